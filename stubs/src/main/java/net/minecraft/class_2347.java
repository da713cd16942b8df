// Stand-in for the game's ItemDispenserBehavior (Minecraft 1.20.1, intermediary name class_2347).
package net.minecraft;

public class class_2347 implements class_2357 {
    protected class_2347() {}
    public class_1799 method_10135(class_2342 arg0, class_1799 arg1) { return null; }
    public void method_10136(class_2342 arg0) {  }
}
