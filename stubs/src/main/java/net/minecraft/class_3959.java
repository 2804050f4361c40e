// Stand-in for the game (Yarn: world.RaycastContext), written from the mod's callers.
package net.minecraft;

/** A segment to trace through blocks, which block shape to hit and which fluids count. */
public class class_3959 {
    private final class_243 start;
    private final class_243 end;
    private final class_3959.class_3960 shapeType;
    private final class_3959.class_242 fluid;
    private final class_3726 shapeContext;

    public class_3959(class_243 start, class_243 end, class_3959.class_3960 shapeType, class_3959.class_242 fluidHandling, class_1297 entity) {
        this.start = start;
        this.end = end;
        this.shapeType = shapeType;
        this.fluid = fluidHandling;
        this.shapeContext = entity == null ? class_3726.method_16194() : class_3726.method_16195(entity);
    }

    public class_243 method_17747() { return end; } // getEnd

    public class_243 method_17750() { return start; } // getStart

    public class_265 method_17748(class_2680 state, class_1922 world, class_2338 pos) { // getBlockShape
        return shapeType == class_3959.class_3960.field_17558 ? state.method_26194(world, pos, shapeContext) : state.method_26172(world, pos, shapeContext);
    }

    /** Whether a fluid of this state stops the ray. */
    boolean fluidHandlingAccepts(class_3610 state) {
        return switch (fluid) {
            case field_1348 -> false;
            case field_1347 -> !state.method_15769() && state.method_15771();
            case field_1345 -> !state.method_15769();
            case field_36338 -> state.method_39360(class_3611.WATER);
        };
    }

    // world.RaycastContext$ShapeType
    public enum class_3960 {
        field_17558, // COLLIDER
        field_17559, // OUTLINE
        field_23142, // VISUAL
        field_36338 // FALLDAMAGE_RESETTING
    }

    // world.RaycastContext$FluidHandling
    public enum class_242 {
        field_1348, // NONE
        field_1347, // SOURCE_ONLY
        field_1345, // ANY
        field_36338 // WATER
    }
}
