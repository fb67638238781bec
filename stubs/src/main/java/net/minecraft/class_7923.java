// Stand-in for Minecraft's Registries (Yarn net.minecraft.registry.Registries): the built-in registries.
package net.minecraft;

public final class class_7923 {
    public static final class_2378<class_3414> field_41172 =
            new class_2370<>(class_2960.method_60656("sound_event"));
    public static final class_7922<class_3611> field_41173 =
            new class_2348<>("minecraft:empty", class_2960.method_60656("fluid"));
    public static final class_7922<class_2248> field_41175 =
            new class_2348<>("minecraft:air", class_2960.method_60656("block"));
    public static final class_7922<class_1299<?>> field_41177 =
            new class_2348<>("minecraft:pig", class_2960.method_60656("entity_type"));
    public static final class_7922<class_1792> field_41178 =
            new class_2348<>("minecraft:air", class_2960.method_60656("item"));

    static {
        // Fills the registries on class load by initializing the holder classes, unlike the game,
        // which does it in a separate bootstrap step.
        bootstrap();
    }

    private class_7923() {
    }

    /** Loads the vanilla entry holders so their entries are in the registries. */
    private static void bootstrap() {
        for (String holder : new String[]{"class_3612", "class_2246", "class_1802", "class_1299", "class_3417"}) {
            try {
                Class.forName("net.minecraft." + holder, true, class_7923.class.getClassLoader());
            } catch (ClassNotFoundException missing) {
                throw new IllegalStateException(missing);
            }
        }
    }
}
