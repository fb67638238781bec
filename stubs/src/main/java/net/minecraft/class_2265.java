// Stand-in for Minecraft's DefaultPosArgument (Yarn net.minecraft.command.argument.DefaultPosArgument): x y z
// with optional ~ per axis.
package net.minecraft;

public class class_2265 implements class_2267 {
    private final class_2278 x;
    private final class_2278 y;
    private final class_2278 z;

    public class_2265(class_2278 x, class_2278 y, class_2278 z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public class_243 method_9708(class_2168 source) {
        class_243 at = source.method_9222();
        return new class_243(x.method_9740(at.field_1352), y.method_9740(at.field_1351), z.method_9740(at.field_1350));
    }

    @Override
    public class_241 method_9709(class_2168 source) {
        class_241 rotation = source.method_9210();
        return new class_241((float) x.method_9740(rotation.field_1343), (float) y.method_9740(rotation.field_1342));
    }

    @Override
    public boolean method_9705() {
        return x.method_9741();
    }

    @Override
    public boolean method_9706() {
        return y.method_9741();
    }

    @Override
    public boolean method_9707() {
        return z.method_9741();
    }
}
