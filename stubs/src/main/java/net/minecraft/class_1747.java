// Stand-in for the game's BlockItem (Minecraft 1.20.1, intermediary name class_1747).
package net.minecraft;

public class class_1747 extends class_1792 {
    protected class_1747() {}
    public class_1747(class_2248 arg0, class_1792.class_1793 arg1) {}
    public class_2248 method_7711() { return null; }
}
