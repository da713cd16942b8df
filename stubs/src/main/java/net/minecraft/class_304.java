// Stand-in for the game's KeyBinding (Minecraft 1.20.1, intermediary name class_304).
package net.minecraft;

public class class_304 implements java.lang.Comparable<class_304> {
    protected class_304() {}
    public class_304(String arg0, class_3675.class_307 arg1, int arg2, String arg3) {}
    public class_304(String arg0, int arg1, String arg2) {}
    public boolean method_1417(int arg0, int arg1) { return false; }
    public void method_1422(class_3675.class_306 arg0) {  }
    public static void method_1426() {  }
    public boolean method_1433(int arg0) { return false; }
    public boolean method_1434() { return false; }
    public boolean method_1436() { return false; }
    public class_2561 method_16007() { return null; }
    public void method_23481(boolean arg0) {  }
}
