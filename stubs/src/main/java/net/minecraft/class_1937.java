// Stand-in for the game's World (Minecraft 1.20.1, intermediary name class_1937).
package net.minecraft;

public abstract class class_1937 implements class_1936, class_8235 {
    public static class_5321 field_25179;
    public static class_5321 field_25181;
    public class_5819 field_9229;
    public boolean field_9236;
    protected class_1937() {}
    public class_1937(class_5269 arg0, class_5321 arg1, class_5455 arg2, class_6880 arg3, java.util.function.Supplier arg4, boolean arg5, boolean arg6, long arg7, int arg8) {}
    public class_5321 method_27983() { return null; }
    public void method_43128(class_1657 arg0, double arg1, double arg2, double arg3, class_3414 arg4, class_3419 arg5, float arg6, float arg7) {  }
    public class_8109 method_48963() { return null; }
    public void method_8413(class_2338 arg0, class_2680 arg1, class_2680 arg2, int arg3) {  }
    public boolean method_8419() { return false; }
    public void method_8427(class_2338 arg0, class_2248 arg1, int arg2, int arg3) {  }
    public float method_8430(float arg0) { return 0; }
    public class_1863 method_8433() { return null; }
    public class_1928 method_8450() { return null; }
    public class_1297 method_8469(int arg0) { return null; }
    public void method_8486(double arg0, double arg1, double arg2, class_3414 arg3, class_3419 arg4, float arg5, float arg6, boolean arg7) {  }
    public boolean method_8501(class_2338 arg0, class_2680 arg1) { return false; }
    public boolean method_8505(class_1657 arg0, class_2338 arg1) { return false; }
    public long method_8510() { return 0; }
    public void method_8517(int arg0, class_2338 arg1, int arg2) {  }
    public boolean method_8530() { return false; }
    public long method_8532() { return 0; }
    public class_1927 method_8537(class_1297 arg0, double arg1, double arg2, double arg3, float arg4, boolean arg5, class_1937.class_7867 arg6) { return null; }
    public boolean method_8546() { return false; }
    public static enum class_7867 {
        field_40888, field_40891;
    }
}
