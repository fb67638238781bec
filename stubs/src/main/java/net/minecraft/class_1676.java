// Stand-in for Minecraft's ProjectileEntity (Yarn net.minecraft.entity.projectile.ProjectileEntity): has an owner
// and flies by its velocity.
package net.minecraft;

import java.util.UUID;

public abstract class class_1676 extends class_1297 {
    private UUID ownerUuid;
    private class_1297 owner;

    protected class_1676(class_1299<? extends class_1676> type, class_1937 world) {
        super(type, world);
    }

    public void method_7432(class_1297 owner) {
        this.owner = owner;
        this.ownerUuid = owner == null ? null : owner.method_5667();
    }

    public class_1297 method_24921() {
        if (owner != null && !owner.method_31481()) {
            return owner;
        }
        if (ownerUuid != null && method_37908() instanceof class_3218 world) {
            owner = world.method_14190(ownerUuid);
            return owner;
        }
        return null;
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // Every projectile moves by its velocity here with no collision checks, whereas
        // Minecraft's base projectile tick leaves movement to subclasses.
        method_5814(method_23317() + method_18798().field_1352, method_23318() + method_18798().field_1351,
                method_23321() + method_18798().field_1350);
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        if (ownerUuid != null) {
            nbt.method_25927("Owner", ownerUuid);
        }
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        if (nbt.method_25928("Owner")) {
            ownerUuid = nbt.method_25926("Owner");
        }
    }
}
