// Stand-in for the game's NamedScreenHandlerFactory (Minecraft 1.20.1, intermediary name class_3908).
package net.minecraft;

public interface class_3908 {
    class_2561 method_5476();

    class_1703 method_17357(int syncId, class_1661 playerInventory, class_1657 player);
}
