// Stand-in for the game's BlockColorProvider (Minecraft 1.20.1, intermediary name class_322).
package net.minecraft;

@FunctionalInterface
public interface class_322 {
    int method_1697(class_2680 state, class_1920 world, class_2338 pos, int tintIndex);
}
