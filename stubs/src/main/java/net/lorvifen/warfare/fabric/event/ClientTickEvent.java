// Stand-in for the maker's ClientTickEvent holder: Post posted after each client tick.
package net.lorvifen.warfare.fabric.event;

public abstract class ClientTickEvent extends Event {
    public static class Post extends ClientTickEvent {
        public Post() {
        }
    }
}
