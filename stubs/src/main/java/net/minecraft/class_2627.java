// Stand-in for the game's ShulkerBoxBlockEntity (Minecraft 1.20.1, intermediary name class_2627).
package net.minecraft;

public class class_2627 extends class_2621 {
    protected class_2627() {}
    public class_2627(class_1767 arg0, class_2338 arg1, class_2680 arg2) {}
    public class_2627(class_2338 arg0, class_2680 arg1) {}
}
