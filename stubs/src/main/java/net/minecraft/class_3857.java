// Stand-in for the game's class_3857 (Minecraft 1.20.1, intermediary name class_3857).
package net.minecraft;

public abstract class class_3857 extends class_1676 implements class_3856 {
    protected class_3857() {}
    public void method_16940(class_1799 arg0) {  }
    public class_1792 method_16942() { return null; }
}
