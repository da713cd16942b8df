// Stand-in for the game's DoorBlock (Minecraft 1.20.1, intermediary name class_2323).
package net.minecraft;

public class class_2323 extends class_2248 {
    public class_2323(class_4970.class_2251 settings, class_8177 blockSetType) { super(settings); }

    /**
     * Only open is built; the game's door also has facing, half, hinge, powered.
     */
    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(class_2741.field_12537); }

    public static boolean method_24796(class_2680 state) { return state.method_26204() instanceof class_2323; }
    public void method_10033(class_1297 entity, class_1937 world, class_2680 state, class_2338 pos, boolean open) {
        if (state.method_27852(this) && state.method_11654(class_2741.field_12537) != open) {
            world.method_8652(pos, state.method_11657(class_2741.field_12537, open), 10);
        }
    }
}
