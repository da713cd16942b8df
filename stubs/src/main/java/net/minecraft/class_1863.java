// Stand-in for the game's RecipeManager (Minecraft 1.20.1, intermediary name class_1863).
package net.minecraft;

public class class_1863 {
    protected class_1863() {}
    public java.util.Optional method_8132(class_3956 arg0, class_1263 arg1, class_1937 arg2) { return null; }
}
