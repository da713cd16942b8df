// Stand-in for the game's PlayerAssociatedNetworkHandler (Minecraft 1.20.1, intermediary name class_5629).
package net.minecraft;

public interface class_5629 {
    void method_14364(class_2596<?> packet);
}
