// Stand-in for the game's RedstoneView (Minecraft 1.20.1, intermediary name class_8235).
package net.minecraft;

public interface class_8235 extends class_1922 {
    /** Whether a neighbour gives power: a block of redstone, or a state that is powered or carries power. */
    default boolean method_49803(class_2338 pos) {
        for (class_2350 direction : class_2350.values()) {
            class_2680 state = method_8320(pos.method_10093(direction));
            if (state.method_27852(class_2246.field_10002)) return true;
            if (state.method_28498(class_2741.field_12484) && state.method_11654(class_2741.field_12484)) return true;
            if (state.method_28498(class_2741.field_12511) && state.method_11654(class_2741.field_12511) > 0) return true;
        }
        return false;
    }
}
