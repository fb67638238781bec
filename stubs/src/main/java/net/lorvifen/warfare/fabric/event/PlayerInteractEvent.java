// Stand-in for the maker's PlayerInteractEvent holder: cancellable entity/block/item right-clicks.
package net.lorvifen.warfare.fabric.event;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;

public abstract class PlayerInteractEvent extends PlayerEvent {
    private final class_1268 hand;
    private final class_1799 stack;
    private class_1269 cancellationResult;

    protected PlayerInteractEvent(class_1657 player, class_1268 hand, class_1799 stack) {
        super(player);
        this.hand = hand;
        this.stack = stack;
    }

    public class_1268 getHand() {
        return hand;
    }

    public class_1799 getItemStack() {
        return stack;
    }

    public class_1937 getLevel() {
        return getEntity().method_37908();
    }

    public class_1269 getCancellationResult() {
        return cancellationResult;
    }

    public void setCancellationResult(class_1269 result) {
        this.cancellationResult = result;
    }

    public static class EntityInteract extends PlayerInteractEvent {
        private final class_1297 target;

        public EntityInteract(class_1657 player, class_1268 hand, class_1799 stack, class_1297 target) {
            super(player, hand, stack);
            this.target = target;
        }

        public class_1297 getTarget() {
            return target;
        }
    }

    public static class RightClickBlock extends PlayerInteractEvent {
        private final class_2338 pos;
        private final class_2350 face;

        public RightClickBlock(class_1657 player, class_1268 hand, class_1799 stack, class_2338 pos, class_2350 face) {
            super(player, hand, stack);
            this.pos = pos;
            this.face = face;
        }

        public class_2338 getPos() {
            return pos;
        }

        public class_2350 getFace() {
            return face;
        }
    }

    public static class RightClickItem extends PlayerInteractEvent {
        public RightClickItem(class_1657 player, class_1268 hand, class_1799 stack) {
            super(player, hand, stack);
        }
    }
}
