// Stand-in for the game's CampfireBlock (Minecraft 1.20.1, intermediary name class_3922).
package net.minecraft;

public class class_3922 extends class_2237 {
    public static final class_2746 field_17352 = class_2741.field_12548;
    /** The game's campfire shape: the full width, 7/16 high. */
    private static final class_265 SHAPE = class_2248.method_9541(0.0, 0.0, 0.0, 16.0, 7.0, 16.0);
    private final int fireDamage;

    /**
     * The emitsParticles argument is ignored here, and lit is the only state property. The game
     * also keeps signal_fire, waterlogged and facing.
     */
    public class_3922(boolean emitsParticles, int fireDamage, class_4970.class_2251 settings) {
        super(settings);
        this.fireDamage = fireDamage;
        method_9590(method_9564().method_11657(field_17352, true));
    }

    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_17352); }
    @Override public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) { return SHAPE; }
    @Override public class_2464 method_9604(class_2680 state) { return class_2464.field_11458; }
    /**
     * This returns null, where the game creates a campfire block entity.
     */
    @Override public class_2586 method_10123(class_2338 pos, class_2680 state) { return null; }
    @Override public void method_9548(class_2680 state, class_1937 world, class_2338 pos, class_1297 entity) {
        if (state.method_11654(field_17352) && !entity.method_5753()) entity.method_5643(world.method_48963().method_48817(), fireDamage);
    }
}
