// Stand-in for the game's FireBlock (Minecraft 1.20.1, intermediary name class_2358).
package net.minecraft;

public class class_2358 extends class_4770 {
    public class_2358(class_4970.class_2251 settings) { super(settings, 1.0F); }

    @Override public void method_9615(class_2680 state, class_1937 world, class_2338 pos, class_2680 oldState, boolean notify) {
        world.method_39279(pos, this, 30 + world.field_9229.method_43048(10));
    }
    /** Burns out over air, else keeps burning and asks for its next tick. */
    @Override public void method_9588(class_2680 state, class_3218 world, class_2338 pos, class_5819 random) {
        if (world.method_8320(pos.method_10074()).method_26215() && random.method_43048(4) == 0) {
            world.method_8650(pos, false);
            return;
        }
        world.method_39279(pos, this, 30 + random.method_43048(10));
    }
}
