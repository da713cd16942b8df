// Stand-in for the game's BakedModelManager (Minecraft 1.20.1, intermediary name class_1092).
package net.minecraft;

public class class_1092 {
    protected class_1092() {}
    public class_1059 method_24153(class_2960 arg0) { return null; }
}
