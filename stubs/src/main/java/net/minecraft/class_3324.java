// Stand-in for the game's PlayerManager (Minecraft 1.20.1, intermediary name class_3324).
package net.minecraft;

public class class_3324 {
    protected class_3324() {}
    public java.util.List method_14571() { return null; }
    public class_3222 method_14602(java.util.UUID arg0) { return null; }
    public void method_43514(class_2561 arg0, boolean arg1) {  }
    public void method_43673(class_7471 arg0, class_3222 arg1, class_2556.class_7602 arg2) {  }
    public void method_44166(class_7471 arg0, class_2168 arg1, class_2556.class_7602 arg2) {  }
}
