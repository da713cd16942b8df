// Stand-in for the game's FallingBlockEntity (Minecraft 1.20.1, intermediary name class_1540).
package net.minecraft;

public class class_1540 extends class_1297 {
    public boolean field_7193;
    protected class_1540() {}
    public class_1540(class_1937 arg0, double arg1, double arg2, double arg3, class_2680 arg4) {}
    public static class_1540 method_40005(class_1937 arg0, class_2338 arg1, class_2680 arg2) { return null; }
    public void method_6965(float arg0, int arg1) {  }
}
