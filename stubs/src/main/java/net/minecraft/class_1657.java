// Stand-in for the game's PlayerEntity (Minecraft 1.20.1, intermediary name class_1657).
package net.minecraft;

public abstract class class_1657 extends class_1309 {
    public static class_4048 field_18135;
    public float field_7483;
    public double field_7499;
    public double field_7500;
    public double field_7502;
    public float field_7505;
    public class_1703 field_7512;
    public class_2940 field_7518;
    public double field_7521;
    public double field_7522;
    public double field_7524;
    protected class_1657() {}
    public class_1657(class_1937 arg0, class_2338 arg1, float arg2, com.mojang.authlib.GameProfile arg3) {}
    public java.util.OptionalInt method_17355(class_3908 arg0) { return null; }
    public void method_17356(class_3414 arg0, class_3419 arg1, float arg2, float arg3) {  }
    public void method_23669() {  }
    public void method_23670() {  }
    public class_1661 method_31548() { return null; }
    public class_1656 method_31549() { return null; }
    public boolean method_7256(class_1657 arg0) { return false; }
    public boolean method_7270(class_1799 arg0) { return false; }
    public void method_7283(class_1306 arg0) {  }
    public class_1542 method_7328(class_1799 arg0, boolean arg1) { return null; }
    public com.mojang.authlib.GameProfile method_7334() { return null; }
    public boolean method_7337() { return false; }
    public class_1702 method_7344() { return null; }
    public boolean method_7348(class_1664 arg0) { return false; }
    public void method_7353(class_2561 arg0, boolean arg1) {  }
    public void method_7355() {  }
}
