// Stand-in for the game's BlockModels (Minecraft 1.20.1, intermediary name class_773).
package net.minecraft;

public class class_773 {
    protected class_773() {}
    public class_1058 method_3339(class_2680 arg0) { return null; }
}
