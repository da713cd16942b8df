// Stand-in for the game's Brain (Minecraft 1.20.1, intermediary name class_4095).
package net.minecraft;

public class class_4095<E extends class_1309> {
    protected class_4095() {}
    public void method_18875(class_4140 arg0) {  }
    public void method_18878(class_4140 arg0, Object arg1) {  }
    public java.util.Optional method_18904(class_4140 arg0) { return null; }
    public void method_24525(class_4140 arg0, Object arg1, long arg2) {  }
    public long method_36978(class_4140 arg0) { return 0; }
}
