// Stand-in for the game's BlockEntityTicker (Minecraft 1.20.1, intermediary name class_5558).
package net.minecraft;

@FunctionalInterface
public interface class_5558<T extends class_2586> {
    void tick(class_1937 world, class_2338 pos, class_2680 state, T blockEntity);
}
