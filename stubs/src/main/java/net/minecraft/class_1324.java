// Stand-in for the game's EntityAttributeInstance (Minecraft 1.20.1, intermediary name class_1324).
package net.minecraft;

public class class_1324 {
    protected class_1324() {}
    public class_1324(class_1320 arg0, java.util.function.Consumer arg1) {}
    public void method_26835(class_1322 arg0) {  }
    public void method_26837(class_1322 arg0) {  }
    public void method_6192(double arg0) {  }
    public double method_6194() { return 0; }
    public class_1322 method_6199(java.util.UUID arg0) { return null; }
    public void method_6200(java.util.UUID arg0) {  }
    public double method_6201() { return 0; }
}
