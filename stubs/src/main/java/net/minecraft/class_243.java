// Stand-in for the game's Vec3d (Minecraft 1.20.1, intermediary name class_243).
package net.minecraft;

public class class_243 implements class_2374 {
    public double field_1350;
    public double field_1351;
    public double field_1352;
    public static class_243 field_1353;
    protected class_243() {}
    public class_243(double arg0, double arg1, double arg2) {}
    public class_243(org.joml.Vector3f arg0) {}
    public class_243 method_1019(class_243 arg0) { return null; }
    public class_243 method_1020(class_243 arg0) { return null; }
    public class_243 method_1021(double arg0) { return null; }
    public double method_1022(class_243 arg0) { return 0; }
    public class_243 method_1023(double arg0, double arg1, double arg2) { return null; }
    public double method_1025(class_243 arg0) { return 0; }
    public double method_1026(class_243 arg0) { return 0; }
    public double method_1027() { return 0; }
    public double method_1028(double arg0, double arg1, double arg2) { return 0; }
    public class_243 method_1029() { return null; }
    public static class_243 method_1030(float arg0, float arg1) { return null; }
    public class_243 method_1031(double arg0, double arg1, double arg2) { return null; }
    public double method_1033() { return 0; }
    public class_243 method_1036(class_243 arg0) { return null; }
    public class_243 method_18805(double arg0, double arg1, double arg2) { return null; }
    public class_243 method_22882() { return null; }
    public static class_243 method_24953(class_2382 arg0) { return null; }
    public static class_243 method_24954(class_2382 arg0) { return null; }
    public static class_243 method_24955(class_2382 arg0) { return null; }
    public class_243 method_35590(class_243 arg0, double arg1) { return null; }
    public double method_37267() { return 0; }
    public double method_37268() { return 0; }
}
