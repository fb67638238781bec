// Stand-in for Minecraft's LookingPosArgument (Yarn net.minecraft.command.argument.LookingPosArgument): ^left ^up
// ^forward relative to the source's rotation.
package net.minecraft;

public class class_2268 implements class_2267 {
    private final double x;
    private final double y;
    private final double z;

    public class_2268(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public class_243 method_9708(class_2168 source) {
        class_241 rotation = source.method_9210();
        // The base point is the plain source position with no entity anchor, unlike Minecraft,
        // where an eyes-anchored source resolves from its eye height.
        class_243 at = source.method_9222();
        double rad = Math.PI / 180.0;
        double f = Math.cos((rotation.field_1342 + 90.0F) * rad);
        double g = Math.sin((rotation.field_1342 + 90.0F) * rad);
        double h = Math.cos(-rotation.field_1343 * rad);
        double i = Math.sin(-rotation.field_1343 * rad);
        double j = Math.cos((-rotation.field_1343 + 90.0F) * rad);
        double k = Math.sin((-rotation.field_1343 + 90.0F) * rad);
        class_243 forward = new class_243(f * h, i, g * h);
        class_243 up = new class_243(f * j, k, g * j);
        class_243 left = forward.method_1036(up).method_1021(-1.0);
        double dx = forward.field_1352 * z + up.field_1352 * y + left.field_1352 * x;
        double dy = forward.field_1351 * z + up.field_1351 * y + left.field_1351 * x;
        double dz = forward.field_1350 * z + up.field_1350 * y + left.field_1350 * x;
        return new class_243(at.field_1352 + dx, at.field_1351 + dy, at.field_1350 + dz);
    }

    @Override
    public class_241 method_9709(class_2168 source) {
        return class_241.field_1340;
    }

    @Override
    public boolean method_9705() {
        return true;
    }

    @Override
    public boolean method_9706() {
        return true;
    }

    @Override
    public boolean method_9707() {
        return true;
    }
}
