// Stand-in for the game's GameRules (Minecraft 1.20.1, intermediary name class_1928).
package net.minecraft;

public class class_1928 {
    public static class_1928.class_4313 field_19388;
    public static class_1928.class_4313<class_1928.class_4310> field_40881;
    public static class_1928.class_4313<class_1928.class_4310> field_40882;
    protected class_1928() {}
    public class_1928(com.mojang.serialization.DynamicLike arg0) {}
    public class_1928(java.util.Map arg0) {}
    public boolean method_8355(class_1928.class_4313 arg0) { return false; }
    public static class class_4310 {
        protected class_4310() {}
        public class_4310(class_1928.class_4314 arg0, boolean arg1) {}
    }
    public static class class_4313<T> {
        protected class_4313() {}
        public class_4313(String arg0, class_1928.class_5198 arg1) {}
    }
    public static class class_4314<T> {
        protected class_4314() {}
    }
    public static enum class_5198 {
        ;
    }
}
