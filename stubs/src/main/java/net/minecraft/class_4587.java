// Stand-in for the game's MatrixStack (Minecraft 1.20.1, intermediary name class_4587).
package net.minecraft;

public class class_4587 {
    protected class_4587() {}
    public void method_22903() {  }
    public void method_22904(double arg0, double arg1, double arg2) {  }
    public void method_22905(float arg0, float arg1, float arg2) {  }
    public void method_22907(org.joml.Quaternionf arg0) {  }
    public void method_22909() {  }
    public class_4587.class_4665 method_23760() { return null; }
    public void method_34425(org.joml.Matrix4f arg0) {  }
    public void method_34426() {  }
    public void method_46416(float arg0, float arg1, float arg2) {  }
    public static class class_4665 {
        protected class_4665() {}
        public class_4665(org.joml.Matrix4f arg0, org.joml.Matrix3f arg1) {}
        public org.joml.Matrix4f method_23761() { return null; }
        public org.joml.Matrix3f method_23762() { return null; }
    }
}
