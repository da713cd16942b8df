// Stand-in for the game's NetherPortalBlock (Minecraft 1.20.1, intermediary name class_2423).
package net.minecraft;

public class class_2423 extends class_2248 {
    public static final class_2754<class_2350.class_2351> field_11310 =
            class_2754.method_11849("axis", class_2350.class_2351.class, class_2350.class_2351.field_11048, class_2350.class_2351.field_11051);

    public class_2423(class_4970.class_2251 settings) { super(settings); }

    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(field_11310); }
    /**
     * Empty here; the game returns a thin slab spanning the axis.
     */
    @Override public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) { return class_259.method_1073(); }
}
