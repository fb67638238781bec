// Stand-in for the maker's event base class (net.lorvifen.warfare.fabric.event): common root of all bus events.
package net.lorvifen.warfare.fabric.event;

public abstract class Event {
    private boolean canceled;

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    /** Called by the bus once every listener has seen the event. */
    protected void afterPost() {
    }
}
