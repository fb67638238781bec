// Stand-in for Minecraft's GameOptions (Yarn net.minecraft.client.option.GameOptions): key bindings and view options.
package net.minecraft;

public class class_315 {
    public final class_304 field_1894 = new class_304("key.forward", 87, "key.categories.movement");
    public final class_304 field_1913 = new class_304("key.left", 65, "key.categories.movement");
    public final class_304 field_1881 = new class_304("key.back", 83, "key.categories.movement");
    public final class_304 field_1849 = new class_304("key.right", 68, "key.categories.movement");
    public final class_304 field_1903 = new class_304("key.jump", 32, "key.categories.movement");
    public final class_304 field_1832 = new class_304("key.sneak", 340, "key.categories.movement");
    public boolean field_1842;
    private class_5498 perspective = class_5498.field_26664;
    private int viewDistance = 12;

    public class_5498 method_31044() {
        return perspective;
    }

    public void method_31043(class_5498 perspective) {
        this.perspective = perspective;
    }

    /**
     * Always 12 here, while Minecraft's clamped view distance also caps the option at the server's
     * view distance.
     */
    public int method_38521() {
        return viewDistance;
    }
}
