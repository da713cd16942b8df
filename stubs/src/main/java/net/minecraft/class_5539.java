// Stand-in for the game's class_5539 (Minecraft 1.20.1, intermediary name class_5539).
package net.minecraft;

public interface class_5539 {
    default int method_31600() { return 0; }
    default int method_31605() { return 0; }
    default int method_31607() { return 0; }
}
