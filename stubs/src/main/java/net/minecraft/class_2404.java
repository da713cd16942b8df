// Stand-in for the game's FluidBlock (Minecraft 1.20.1, intermediary name class_2404).
package net.minecraft;

public class class_2404 extends class_2248 {
    private static final class_265 COLLISION_SHAPE = class_2248.method_9541(0.0, 0.0, 0.0, 16.0, 8.0, 16.0);
    protected final class_3609 field_11279;

    public class_2404(class_3609 fluid, class_4970.class_2251 settings) {
        super(settings);
        this.field_11279 = fluid;
    }

    @Override public class_3610 method_9545(class_2680 state) { return field_11279.method_15785(); }
    @Override public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) { return class_259.method_1073(); }
    /** Solid only for an entity standing above it that its shape context lets walk on the fluid. */
    @Override public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        if (context instanceof class_3727 entityContext && entityContext.method_32480() != null
                && entityContext.method_32480().method_23318() >= pos.method_10264() + 0.5 - 1.0E-5
                && entityContext.method_27866(world.method_8316(pos.method_10084()), state.method_26227())) {
            return COLLISION_SHAPE;
        }
        return class_259.method_1073();
    }
}
