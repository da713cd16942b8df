// Stand-in for the game's ProjectileEntity (Minecraft 1.20.1, intermediary name class_1676).
package net.minecraft;

public abstract class class_1676 extends class_1297 implements class_8046 {
    protected class_1676() {}
    public void method_24920(class_3965 arg0) {  }
    public void method_7432(class_1297 arg0) {  }
    public void method_7454(class_3966 arg0) {  }
    public void method_7485(double arg0, double arg1, double arg2, float arg3, float arg4) {  }
}
