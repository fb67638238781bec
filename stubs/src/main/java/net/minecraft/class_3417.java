// Stand-in for Minecraft's SoundEvents (Yarn net.minecraft.sound.SoundEvents): the registered sounds.
package net.minecraft;

/**
 * Registers just two sounds, unlike the game's SoundEvents, which holds hundreds.
 */
public final class class_3417 {
    public static final class_6880.class_6883<class_3414> field_15152 = reference("entity.generic.explode");
    public static final class_3414 field_12494 = register("entity.experience_orb.pickup");

    private class_3417() {
    }

    private static class_3414 register(String id) {
        class_2960 key = class_2960.method_60656(id);
        return class_2378.method_10230(class_7923.field_41172, key, class_3414.method_47908(key));
    }

    private static class_6880.class_6883<class_3414> reference(String id) {
        return new class_6880.class_6883<>(register(id));
    }
}
