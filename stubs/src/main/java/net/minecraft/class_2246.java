// Stand-in for Minecraft's Blocks (Yarn net.minecraft.block.Blocks): the blocks the flat world is made of.
package net.minecraft;

/**
 * Only these six blocks are registered, unlike Minecraft's Blocks, which registers every vanilla
 * block.
 */
public final class class_2246 {
    public static final class_2248 field_10124 = register("air", new class_2248(false));
    public static final class_2248 field_10340 = register("stone", new class_2248(true));
    public static final class_2248 field_10219 = register("grass_block", new class_2248(true));
    public static final class_2248 field_10566 = register("dirt", new class_2248(true));
    public static final class_2248 field_9987 = register("bedrock", new class_2248(true));
    public static final class_2248 field_10382 = register("water",
            new class_2248(false, class_3612.field_15910.method_15785()));

    private class_2246() {
    }

    private static class_2248 register(String id, class_2248 block) {
        return class_2378.method_10230(class_7923.field_41175, class_2960.method_60656(id), block);
    }
}
