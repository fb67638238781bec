// Stand-in for the maker's RegisterPayloadHandlersEvent: posted on a mod bus so channels register their packets.
package net.lorvifen.warfare.fabric.event;

public class RegisterPayloadHandlersEvent extends Event {
    public RegisterPayloadHandlersEvent() {
    }
}
