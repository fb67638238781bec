// Stand-in for Minecraft's WorldChunk (Yarn net.minecraft.world.chunk.WorldChunk): one always-loaded 16x16 column;
// block changes go through here into the world's block map.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2818 {
    private final class_1937 world;
    private final class_1923 pos;
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();

    public class_2818(class_1937 world, class_1923 pos) {
        this.world = world;
        this.pos = pos;
    }

    public class_1923 method_12004() {
        return pos;
    }

    public class_1937 method_12200() {
        return world;
    }

    public class_2680 method_8320(class_2338 pos) {
        return world.method_8320(pos);
    }

    /** WorldChunk.setBlockState: returns the previous state, or null when nothing changed. */
    public class_2680 method_12010(class_2338 pos, class_2680 state, boolean moved) {
        class_2680 old = world.method_8320(pos);
        if (old == state) {
            return null;
        }
        world.storeBlockState(pos, state);
        return old;
    }

    public void method_12007(class_2586 blockEntity) {
        blockEntities.put(blockEntity.method_11016(), blockEntity);
    }

    public void method_12041(class_2338 pos) {
        blockEntities.remove(pos);
    }

    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }
}
