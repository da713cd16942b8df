// Stand-in for the game's MoveControl (Minecraft 1.20.1, intermediary name class_1335).
package net.minecraft;

public class class_1335 {
    protected class_1335() {}
    public class_1335(class_1308 arg0) {}
    public void method_6239(double arg0, double arg1, double arg2, double arg3) {  }
    public void method_6240() {  }
    public boolean method_6241() { return false; }
}
