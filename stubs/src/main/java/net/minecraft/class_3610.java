// Stand-in for Minecraft's FluidState (Yarn net.minecraft.fluid.FluidState).
package net.minecraft;

/**
 * Holds only the fluid; the game's FluidState also carries properties.
 */
public class class_3610 {
    private final class_3611 fluid;

    public class_3610(class_3611 fluid) {
        this.fluid = fluid;
    }

    public class_3611 method_15772() {
        return fluid;
    }

    public boolean method_15769() {
        return fluid == class_3612.field_15906;
    }

    public boolean method_15767(class_6862<class_3611> tag) {
        return tag.contains(fluid);
    }
}
