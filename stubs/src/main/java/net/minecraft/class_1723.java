// Stand-in for the game's PlayerScreenHandler (Minecraft 1.20.1, intermediary name class_1723).
package net.minecraft;

public class class_1723 extends class_1703 {
    protected class_1723() {}
    public class_1723(class_1661 arg0, boolean arg1, class_1657 arg2) {}
}
