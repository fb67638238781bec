// Stand-in for the maker's RegisterGuiLayersEvent (client, mod bus): no members used.
package net.lorvifen.warfare.fabric.event;

public class RegisterGuiLayersEvent extends Event {
    public RegisterGuiLayersEvent() {
    }
}
