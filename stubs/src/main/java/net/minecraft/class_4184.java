// Stand-in for the game's Camera (Minecraft 1.20.1, intermediary name class_4184).
package net.minecraft;

public class class_4184 {
    public class_1297 field_18711;
    protected class_4184() {}
    public void method_19325(float arg0, float arg1) {  }
    public class_243 method_19326() { return null; }
    public void method_19327(double arg0, double arg1, double arg2) {  }
    public float method_19329() { return 0; }
    public float method_19330() { return 0; }
    public class_1297 method_19331() { return null; }
    public org.joml.Quaternionf method_23767() { return null; }
}
