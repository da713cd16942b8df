// Stand-in for the game's ItemConvertible (Minecraft 1.20.1, intermediary name class_1935).
package net.minecraft;

public interface class_1935 {
    class_1792 method_8389();
}
