// Stand-in for the game's RaycastContext (Minecraft 1.20.1, intermediary name class_3959).
package net.minecraft;

public class class_3959 {
    private final class_243 start;
    private final class_243 end;
    private final class_3959.class_3960 shapeType;
    private final class_3959.class_242 fluid;
    private final class_3726 shapeContext;

    public class_3959(class_243 start, class_243 end, class_3959.class_3960 shapeType, class_3959.class_242 fluid, class_1297 entity) {
        this.start = start; this.end = end; this.shapeType = shapeType; this.fluid = fluid;
        this.shapeContext = entity == null ? class_3726.method_16194() : new class_3727(entity);
    }

    public class_243 method_17750() { return start; }
    public class_243 method_17747() { return end; }
    public class_265 method_17748(class_2680 state, class_1922 world, class_2338 pos) {
        return switch (shapeType) {
            case field_17558 -> state.method_26194(world, pos, shapeContext);
            // VISUAL takes the outline shape here, where the game uses the camera collision shape.
            case field_17559, field_23142 -> state.method_26172(world, pos, shapeContext);
        };
    }
    /** A full cube for a fluid the handling counts (source blocks, or any), else nothing. */
    public class_265 method_17749(class_3610 state, class_1922 world, class_2338 pos) {
        // The game returns the fluid's own shape, whose height follows its level, not always a
        // whole cube.
        boolean hit = !state.method_15769() && (fluid == class_242.field_1345 || fluid == class_242.field_1347 && state.method_15771());
        return hit ? class_259.method_1077() : class_259.method_1073();
    }

    public static enum class_242 {
        field_1348, // NONE
        field_1347, // SOURCE_ONLY
        field_1345; // ANY
    }

    public static enum class_3960 {
        field_17558, // COLLIDER
        field_17559, // OUTLINE
        field_23142; // VISUAL
    }

    public static interface class_3961 {
    }
}
