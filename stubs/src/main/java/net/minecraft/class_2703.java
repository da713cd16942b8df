// Stand-in for the game's PlayerListS2CPacket (Minecraft 1.20.1, intermediary name class_2703).
package net.minecraft;

public class class_2703 implements class_2596<class_2602> {
    protected class_2703() {}
    public class_2703(class_2540 arg0) {}
    public class_2703(class_2703.class_5893 arg0, class_3222 arg1) {}
    public class_2703(java.util.EnumSet arg0, java.util.Collection arg1) {}
    public static class class_2705 {
        protected class_2705() {}
        public class_2705(class_3222 arg0) {}
    }
    public static enum class_5893 {
        field_29136;
        public static interface class_7829 {
        }
        public static interface class_7830 {
        }
    }
}
