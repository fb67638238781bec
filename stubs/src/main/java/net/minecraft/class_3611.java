// Stand-in for Minecraft's Fluid (Yarn net.minecraft.fluid.Fluid).
package net.minecraft;

public class class_3611 {
    private final class_3610 defaultState = new class_3610(this);

    /**
     * Only one state, with no state manager.
     */
    public class_3610 method_15785() {
        return defaultState;
    }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41173.method_10221(this);
        return "Fluid{" + id + "}";
    }
}
