// Stand-in for Minecraft's RaycastContext (Yarn net.minecraft.world.RaycastContext): the segment to trace and
// what counts as a hit.
package net.minecraft;

public class class_3959 {
    private final class_243 start;
    private final class_243 end;
    private final class_3960 shapeType;
    private final class_242 fluidHandling;
    private final class_1297 entity;

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1297 entity) {
        this.start = start;
        this.end = end;
        this.shapeType = shapeType;
        this.fluidHandling = fluidHandling;
        this.entity = entity;
    }

    public class_243 method_17750() {
        return start;
    }

    public class_243 method_17747() {
        return end;
    }

    public class_3960 shapeType() {
        return shapeType;
    }

    public class_242 fluidHandling() {
        return fluidHandling;
    }

    public class_1297 entity() {
        return entity;
    }

    /** RaycastContext.ShapeType. */
    public enum class_3960 {
        /**
         * The only shape type in this stub; the game's ShapeType has several.
         */
        field_17558
    }

    /** RaycastContext.FluidHandling. */
    public enum class_242 {
        /**
         * The only fluid mode in this stub; the game's FluidHandling has several.
         */
        field_1348
    }
}
