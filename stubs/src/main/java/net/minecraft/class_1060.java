// Stand-in for the game's TextureManager (Minecraft 1.20.1, intermediary name class_1060).
package net.minecraft;

public class class_1060 {
    protected class_1060() {}
    public class_1044 method_4619(class_2960 arg0) { return null; }
}
