// Stand-in for the game's CrossbowUser (Minecraft 1.20.1, intermediary name class_3745).
package net.minecraft;

public interface class_3745 {
    class_1309 method_5968();
    void method_7110(boolean charging);
}
