// Stand-in for the game's EntityHitResult (Minecraft 1.20.1, intermediary name class_3966).
package net.minecraft;

public class class_3966 extends class_239 {
    protected class_3966() {}
    public class_3966(class_1297 arg0) {}
    public class_3966(class_1297 arg0, class_243 arg1) {}
    public class_1297 method_17782() { return null; }
}
