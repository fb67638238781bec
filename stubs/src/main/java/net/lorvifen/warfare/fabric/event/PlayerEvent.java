// Stand-in for the maker's PlayerEvent holder: events about one player (PlayerLoggedOutEvent).
package net.lorvifen.warfare.fabric.event;

import net.minecraft.class_1657;

public abstract class PlayerEvent extends Event {
    private final class_1657 player;

    protected PlayerEvent(class_1657 player) {
        this.player = player;
    }

    public class_1657 getEntity() {
        return player;
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(class_1657 player) {
            super(player);
        }
    }
}
