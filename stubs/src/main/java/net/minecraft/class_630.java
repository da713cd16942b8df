// Stand-in for the game's ModelPart (Minecraft 1.20.1, intermediary name class_630).
package net.minecraft;

public class class_630 {
    public float field_3654;
    public float field_3655;
    public float field_3657;
    public boolean field_3665;
    public float field_3674;
    public float field_3675;
    public boolean field_38456;
    protected class_630() {}
    public class_630(java.util.List arg0, java.util.Map arg1) {}
    public void method_22698(class_4587 arg0, class_4588 arg1, int arg2, int arg3) {  }
    public void method_22699(class_4587 arg0, class_4588 arg1, int arg2, int arg3, float arg4, float arg5, float arg6, float arg7) {  }
    public void method_22703(class_4587 arg0) {  }
    public class_630 method_32086(String arg0) { return null; }
    public boolean method_32087() { return false; }
    public static class class_593 {
        public class_630.class_618[] field_3502;
        protected class_593() {}
        public class_593(class_630.class_618[] arg0, float arg1, float arg2, float arg3, float arg4, float arg5, float arg6, boolean arg7, class_2350 arg8) {}
    }
    public static class class_618 {
        public float field_3603;
        public float field_3604;
        public org.joml.Vector3f field_3605;
        protected class_618() {}
        public class_618(float arg0, float arg1, float arg2, float arg3, float arg4) {}
        public class_618(org.joml.Vector3f arg0, float arg1, float arg2) {}
    }
    public static class class_628 {
        public float field_3643;
        public float field_3644;
        public float field_3645;
        public float field_3646;
        public float field_3647;
        public float field_3648;
        protected class_628() {}
        public class_628(int arg0, int arg1, float arg2, float arg3, float arg4, float arg5, float arg6, float arg7, float arg8, float arg9, float arg10, boolean arg11, float arg12, float arg13, java.util.Set arg14) {}
    }
}
