// Stand-in for the game's Particle (Minecraft 1.20.1, intermediary name class_703).
package net.minecraft;

public abstract class class_703 {
    public double field_3838;
    public int field_3847;
    public double field_3850;
    public double field_3852;
    public double field_3854;
    public double field_3856;
    public double field_3858;
    public boolean field_3862;
    public int field_3866;
    public double field_3869;
    public double field_3871;
    public double field_3874;
    protected class_703() {}
    public class_703(class_638 arg0, double arg1, double arg2, double arg3) {}
    public class_703(class_638 arg0, double arg1, double arg2, double arg3, double arg4, double arg5, double arg6) {}
    public class_3999 method_18122() { return null; }
    public int method_3068(float arg0) { return 0; }
    public void method_3069(double arg0, double arg1, double arg2) {  }
    public void method_3070() {  }
    public void method_3077(int arg0) {  }
    public void method_3083(float arg0) {  }
    public void method_3084(float arg0, float arg1, float arg2) {  }
    public void method_3085() {  }
    public boolean method_3086() { return false; }
    public class_703 method_3087(float arg0) { return null; }
    public void method_34753(double arg0, double arg1, double arg2) {  }
}
