// Stand-in for Minecraft's EntityNavigation (Yarn net.minecraft.entity.ai.pathing.EntityNavigation): walks its
// mob straight toward the requested point.
package net.minecraft;

public class class_1408 {
    private final class_1308 entity;
    private class_243 target;
    private double speed;

    public class_1408(class_1308 entity) {
        this.entity = entity;
    }

    public boolean method_6337(double x, double y, double z, double speed) {
        this.target = new class_243(x, y, z);
        this.speed = speed;
        return true;
    }

    public void method_6340() {
        target = null;
    }

    public boolean method_6357() {
        return target == null;
    }

    /** The point being walked to, or null when idle. */
    public class_243 target() {
        return target;
    }

    /** EntityNavigation.tick: steps toward the target, stops within half a block. */
    public void method_6360() {
        if (target == null) {
            return;
        }
        double dx = target.field_1352 - entity.method_23317();
        double dz = target.field_1350 - entity.method_23321();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < 0.5) {
            target = null;
            return;
        }
        double step = Math.min(distance, 0.25 * speed);
        class_243 velocity = entity.method_18798();
        entity.method_18800(dx / distance * step, velocity.field_1351, dz / distance * step);
        entity.method_36456((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
    }
}
