// Stand-in for the game's AbstractBlock (Minecraft 1.20.1, intermediary name class_4970).
package net.minecraft;

public abstract class class_4970 {
    protected class_4970() {}
    public class_4970(class_4970.class_2251 arg0) {}
    public class_265 method_25959(class_2680 arg0, class_1922 arg1, class_2338 arg2) { return null; }
    public class_1792 method_8389() { return null; }
    public class_265 method_9530(class_2680 arg0, class_1922 arg1, class_2338 arg2, class_3726 arg3) { return null; }
    public class_1269 method_9534(class_2680 arg0, class_1937 arg1, class_2338 arg2, class_1657 arg3, class_1268 arg4, class_3965 arg5) { return null; }
    public void method_9536(class_2680 arg0, class_1937 arg1, class_2338 arg2, class_2680 arg3, boolean arg4) {  }
    public void method_9548(class_2680 arg0, class_1937 arg1, class_2338 arg2, class_1297 arg3) {  }
    public class_265 method_9549(class_2680 arg0, class_1922 arg1, class_2338 arg2, class_3726 arg3) { return null; }
    public class_2680 method_9559(class_2680 arg0, class_2350 arg1, class_2680 arg2, class_1936 arg3, class_2338 arg4, class_2338 arg5) { return null; }
    public class_2680 method_9569(class_2680 arg0, class_2415 arg1) { return null; }
    public class_2680 method_9598(class_2680 arg0, class_2470 arg1) { return null; }
    public class_2464 method_9604(class_2680 arg0) { return null; }
    public void method_9612(class_2680 arg0, class_1937 arg1, class_2338 arg2, class_2248 arg3, class_2338 arg4, boolean arg5) {  }
    public void method_9615(class_2680 arg0, class_1937 arg1, class_2338 arg2, class_2680 arg3, boolean arg4) {  }
    public static class class_2251 {
        protected class_2251() {}
        public class_4970.class_2251 method_22488() { return null; }
        public class_4970.class_2251 method_26236(class_4970.class_4973 arg0) { return null; }
        public static class_4970.class_2251 method_9630(class_4970 arg0) { return null; }
        public class_4970.class_2251 method_9631(java.util.function.ToIntFunction arg0) { return null; }
        public class_4970.class_2251 method_9632(float arg0) { return null; }
    }
    public static abstract class class_4971 {
        protected class_4971() {}
        public boolean method_26164(class_6862 arg0) { return false; }
        public class_265 method_26172(class_1922 arg0, class_2338 arg1, class_3726 arg2) { return null; }
        public boolean method_26184(class_4538 arg0, class_2338 arg1) { return false; }
        public class_2680 method_26186(class_2470 arg0) { return null; }
        public int method_26193(class_1922 arg0, class_2338 arg1) { return 0; }
        public class_265 method_26194(class_1922 arg0, class_2338 arg1, class_3726 arg2) { return null; }
        public class_2248 method_26204() { return null; }
        public boolean method_26212(class_1922 arg0, class_2338 arg1) { return false; }
        public float method_26214(class_1922 arg0, class_2338 arg1) { return 0; }
        public boolean method_26215() { return false; }
        public class_2464 method_26217() { return null; }
        public class_265 method_26218(class_1922 arg0, class_2338 arg1) { return null; }
        public class_265 method_26220(class_1922 arg0, class_2338 arg1) { return null; }
        public class_3610 method_26227() { return null; }
        public class_2498 method_26231() { return null; }
        public boolean method_27852(class_2248 arg0) { return false; }
        public boolean method_29291() { return false; }
        public boolean method_31709() { return false; }
        public boolean method_45474() { return false; }
        public boolean method_50011() { return false; }
        public boolean method_51366() { return false; }
    }
    public static interface class_4973 {
    }
}
