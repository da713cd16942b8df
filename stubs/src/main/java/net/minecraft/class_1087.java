// Stand-in for the game's BakedModel (Minecraft 1.20.1, intermediary name class_1087).
package net.minecraft;

public interface class_1087 {
}
