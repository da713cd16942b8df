// Stand-in for the game's LookControl (Minecraft 1.20.1, intermediary name class_1333).
package net.minecraft;

public class class_1333 {
    protected class_1333() {}
    public class_1333(class_1308 arg0) {}
    public void method_6226(class_1297 arg0, float arg1, float arg2) {  }
    public void method_6231() {  }
}
