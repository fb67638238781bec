// Stand-in for Minecraft's Block (Yarn net.minecraft.block.Block): a block kind with one state.
package net.minecraft;

public class class_2248 {
    private final boolean solid;
    private final class_3610 fluid;
    /**
     * Each block has just this one state; in Minecraft, block properties can give a block many
     * states.
     */
    private final class_2680 defaultState;

    public class_2248(boolean solid, class_3610 fluid) {
        this.solid = solid;
        this.fluid = fluid;
        this.defaultState = new class_2680(this);
    }

    public class_2248(boolean solid) {
        this(solid, class_3612.field_15906.method_15785());
    }

    public class_2680 method_9564() {
        return defaultState;
    }

    /** Whether entities collide with this block. */
    public boolean isSolid() {
        return solid;
    }

    class_3610 fluid() {
        return fluid;
    }

    public String method_9539() {
        class_2960 id = class_7923.field_41175.method_10221(this);
        return "block." + id.method_12836() + "." + id.method_12832().replace('/', '.');
    }

    @Override
    public String toString() {
        return "Block{" + class_7923.field_41175.method_10221(this) + "}";
    }
}
