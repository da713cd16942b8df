// Stand-in for the game's FoodComponent (Minecraft 1.20.1, intermediary name class_4174).
package net.minecraft;

public class class_4174 {
    protected class_4174() {}
    public class_4174(int arg0, float arg1, boolean arg2, boolean arg3, boolean arg4, java.util.List arg5) {}
    public int method_19230() { return 0; }
    public float method_19231() { return 0; }
    public static class class_4175 {
        protected class_4175() {}
        public class_4174.class_4175 method_19237(float arg0) { return null; }
        public class_4174.class_4175 method_19238(int arg0) { return null; }
        public class_4174.class_4175 method_19240() { return null; }
        public class_4174 method_19242() { return null; }
    }
}
