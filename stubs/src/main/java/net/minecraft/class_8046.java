// Stand-in for the game's Ownable (Minecraft 1.20.1, intermediary name class_8046).
package net.minecraft;

public interface class_8046 {
    class_1297 method_24921();
}
