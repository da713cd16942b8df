// Stand-in for the game's ResourcePack (Minecraft 1.20.1, intermediary name class_3262).
package net.minecraft;

public interface class_3262 {
    String method_14409();
}
