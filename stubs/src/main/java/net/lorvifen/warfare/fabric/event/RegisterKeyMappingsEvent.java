// Stand-in for the maker's RegisterKeyMappingsEvent (client, mod bus): no members used.
package net.lorvifen.warfare.fabric.event;

public class RegisterKeyMappingsEvent extends Event {
    public RegisterKeyMappingsEvent() {
    }
}
