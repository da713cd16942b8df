// Stand-in for the game's ArmorItem (Minecraft 1.20.1, intermediary name class_1738).
package net.minecraft;

public class class_1738 extends class_1792 implements class_5151 {
    protected class_1738() {}
    public class_1738(class_1741 arg0, class_1738.class_8051 arg1, class_1792.class_1793 arg2) {}
    public float method_26353() { return 0; }
    public int method_7687() { return 0; }
    public static enum class_8051 {
        ;
    }
}
