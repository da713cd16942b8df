// Stand-in for the game's ToolMaterial (Minecraft 1.20.1, intermediary name class_1832).
package net.minecraft;

public interface class_1832 {
    int method_8025();
    float method_8028();
}
