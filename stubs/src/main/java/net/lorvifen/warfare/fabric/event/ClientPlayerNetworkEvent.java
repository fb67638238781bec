// Stand-in for the maker's ClientPlayerNetworkEvent holder: LoggingOut is posted when the client disconnects.
package net.lorvifen.warfare.fabric.event;

public abstract class ClientPlayerNetworkEvent extends Event {
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut() {
        }
    }
}
