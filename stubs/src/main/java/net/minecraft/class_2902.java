// Stand-in for the game's Heightmap (Minecraft 1.20.1, intermediary name class_2902).
package net.minecraft;

import java.util.function.Predicate;

public class class_2902 {
    protected class_2902() {}

    /** Which blocks count as the top of a column. */
    public static enum class_2903 {
        field_13197(state -> state.method_51366() || !state.method_26227().method_15769()), // MOTION_BLOCKING
        field_13202(state -> !state.method_26215()),                                         // WORLD_SURFACE
        field_13203(state -> (state.method_51366() || !state.method_26227().method_15769()) && !state.method_26164(class_3481.field_15503)); // MOTION_BLOCKING_NO_LEAVES

        private final Predicate<class_2680> blockPredicate;

        class_2903(Predicate<class_2680> blockPredicate) { this.blockPredicate = blockPredicate; }

        public Predicate<class_2680> method_16402() { return blockPredicate; }
    }
}
