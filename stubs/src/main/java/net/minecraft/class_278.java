// Stand-in for the game's class_278 (Minecraft 1.20.1, intermediary name class_278).
package net.minecraft;

public class class_278 {
    protected class_278() {}
    public void method_1249(float arg0, float arg1, float arg2) {  }
    public void method_1250(org.joml.Matrix4f arg0) {  }
    public void method_1251(float arg0) {  }
    public void method_35656(int arg0, int arg1, int arg2, int arg3) {  }
    public void method_35657(float arg0, float arg1, float arg2, float arg3) {  }
}
