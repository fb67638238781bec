// Stand-in for Minecraft's BlockState (Yarn net.minecraft.block.BlockState): the state of a block position.
package net.minecraft;

public class class_2680 {
    private final class_2248 block;

    public class_2680(class_2248 block) {
        this.block = block;
    }

    public class_2248 method_26204() {
        return block;
    }

    public boolean method_26215() {
        return block == class_2246.field_10124;
    }

    public class_3610 method_26227() {
        return block.fluid();
    }

    /** Whether entities collide with this state. */
    public boolean isSolid() {
        return block.isSolid();
    }

    @Override
    public String toString() {
        return "Block{" + class_7923.field_41175.method_10221(block) + "}";
    }
}
