// Stand-in for the game's Stainable (Minecraft 1.20.1, intermediary name class_4275).
package net.minecraft;

public interface class_4275 {
    class_1767 method_10622();
}
