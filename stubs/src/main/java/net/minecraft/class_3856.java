// Stand-in for the game's FlyingItemEntity (Minecraft 1.20.1, intermediary name class_3856).
package net.minecraft;

public interface class_3856 {
    class_1799 method_7495();
}
