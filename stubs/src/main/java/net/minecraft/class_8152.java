// Stand-in for the game's Targeter (Minecraft 1.20.1, intermediary name class_8152).
package net.minecraft;

public interface class_8152 {
    class_1309 method_5968();
}
