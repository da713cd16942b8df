// Stand-in for the game's Angerable (Minecraft 1.20.1, intermediary name class_5354).
package net.minecraft;

public interface class_5354 {
    class_1309 method_5968();
    void method_5980(class_1309 target);
    boolean method_18395(class_1309 target);
    class_1309 method_6065();
}
