// Stand-in for the game's ItemEntity (Minecraft 1.20.1, intermediary name class_1542).
package net.minecraft;

public class class_1542 extends class_1297 {
    protected class_1542() {}
    public class_1542(class_1542 arg0) {}
    public class_1542(class_1937 arg0, double arg1, double arg2, double arg3, class_1799 arg4) {}
    public class_1542(class_1937 arg0, double arg1, double arg2, double arg3, class_1799 arg4, double arg5, double arg6, double arg7) {}
    public boolean method_6977() { return false; }
    public void method_6979(class_1799 arg0) {  }
    public void method_6981(java.util.UUID arg0) {  }
    public void method_6982(int arg0) {  }
    public class_1799 method_6983() { return null; }
    public void method_6988() {  }
}
