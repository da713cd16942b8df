// Stand-in for the game's Biome (Minecraft 1.20.1, intermediary name class_1959).
package net.minecraft;

public class class_1959 {
    protected class_1959() {}
    public class_1959(class_1959.class_5482 arg0, class_4763 arg1, class_5485 arg2, class_5483 arg3) {}
    public class_1959.class_1963 method_48162(class_2338 arg0) { return null; }
    public boolean method_48163() { return false; }
    public float method_8712() { return 0; }
    public static enum class_1963 {
        field_9382, field_9383;
    }
    public static class class_5482 {
        protected class_5482() {}
    }
}
