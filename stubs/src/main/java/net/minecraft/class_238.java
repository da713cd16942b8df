// Stand-in for the game's Box (Minecraft 1.20.1, intermediary name class_238).
package net.minecraft;

public class class_238 {
    public double field_1320;
    public double field_1321;
    public double field_1322;
    public double field_1323;
    public double field_1324;
    public double field_1325;
    protected class_238() {}
    public class_238(class_2338 arg0) {}
    public class_238(class_2338 arg0, class_2338 arg1) {}
    public class_238(class_243 arg0, class_243 arg1) {}
    public class_238(double arg0, double arg1, double arg2, double arg3, double arg4, double arg5) {}
    public class_243 method_1005() { return null; }
    public boolean method_1006(class_243 arg0) { return false; }
    public class_238 method_1009(double arg0, double arg1, double arg2) { return null; }
    public class_238 method_1011(double arg0) { return null; }
    public class_238 method_1012(double arg0, double arg1, double arg2) { return null; }
    public class_238 method_1014(double arg0) { return null; }
    public class_238 method_18804(class_243 arg0) { return null; }
    public static class_238 method_30048(class_243 arg0, double arg1, double arg2, double arg3) { return null; }
    public double method_49271(class_243 arg0) { return 0; }
    public class_238 method_989(double arg0, double arg1, double arg2) { return null; }
    public class_238 method_991(class_238 arg0) { return null; }
    public java.util.Optional method_992(class_243 arg0, class_243 arg1) { return null; }
    public boolean method_994(class_238 arg0) { return false; }
    public class_238 method_997(class_243 arg0) { return null; }
}
