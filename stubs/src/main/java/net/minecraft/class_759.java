// Stand-in for the game's HeldItemRenderer (Minecraft 1.20.1, intermediary name class_759).
package net.minecraft;

public class class_759 {
    protected class_759() {}
    public class_759(class_310 arg0, class_898 arg1, class_918 arg2) {}
}
