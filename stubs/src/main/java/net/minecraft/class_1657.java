// Stand-in for Minecraft's PlayerEntity (Yarn net.minecraft.entity.player.PlayerEntity): profile, inventory,
// hands backed by the inventory, chat messages.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1309 {
    private final GameProfile gameProfile;
    private final class_1661 inventory;
    public final class_1723 field_7498;
    private boolean creative;
    private boolean spectator;

    protected class_1657(class_1937 world, GameProfile gameProfile) {
        super(class_1299.field_6097, world);
        this.gameProfile = gameProfile;
        this.inventory = new class_1661(this);
        this.field_7498 = new class_1723(inventory, world == null || !world.field_9236, this);
        method_5826(gameProfile.getId());
    }

    /** PlayerEntity.tick: living tick, then the inventory's items tick. */
    @Override
    public void method_5773() {
        super.method_5773();
        inventory.method_7381();
    }

    public GameProfile method_7334() {
        return gameProfile;
    }

    public class_1661 method_31548() {
        return inventory;
    }

    @Override
    public class_1799 method_6047() {
        return inventory.method_7391();
    }

    @Override
    public class_1799 method_6079() {
        return inventory.offHandStack();
    }

    @Override
    public void method_6122(class_1268 hand, class_1799 stack) {
        if (hand == class_1268.field_5808) {
            inventory.method_5447(inventory.field_7545, stack);
        } else {
            inventory.method_5447(class_1661.OFF_HAND_SLOT, stack);
        }
    }

    @Override
    protected class_2561 method_23315() {
        return class_2561.method_43470(gameProfile.getName());
    }

    public boolean method_7337() {
        return creative;
    }

    @Override
    public boolean method_7325() {
        return spectator;
    }

    /** Sets the game mode flags (creative / spectator). */
    public void setGameMode(boolean creative, boolean spectator) {
        this.creative = creative;
        this.spectator = spectator;
    }

    /** PlayerEntity.isUsingSpyglass: no spyglass item exists in this game, so never. */
    public boolean method_31550() {
        return false;
    }

    @Override
    public float method_5751() {
        return 1.62F;
    }

    /** PlayerEntity.dropItem: throws the stack forward from eye height. */
    public class_1542 method_7328(class_1799 stack, boolean retainOwnership) {
        if (stack.method_7960() || method_37908() == null) {
            return null;
        }
        // retainOwnership is ignored and no pickup delay is set, whereas Minecraft gives the
        // dropped item its thrower and a pickup delay.
        class_1542 item = new class_1542(method_37908(), method_23317(), method_23320() - 0.3, method_23321(), stack);
        item.method_18799(method_5720().method_1021(0.3));
        method_37908().method_8649(item);
        return item;
    }

    public abstract void method_7353(class_2561 message, boolean overlay);

    @Override
    public void method_43496(class_2561 message) {
        method_7353(message, false);
    }

    @Override
    public String toString() {
        return "Player[" + gameProfile.getName() + "/" + method_5628() + "]";
    }
}
