// Stand-in for the game's HeightLimitView (Minecraft 1.20.1, intermediary name class_5539).
package net.minecraft;

public interface class_5539 {
    int method_31605();
    int method_31607();
    default int method_31600() { return method_31607() + method_31605(); }
}
