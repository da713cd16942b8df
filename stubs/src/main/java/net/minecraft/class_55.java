// Stand-in for the game's LootPool (Minecraft 1.20.1, intermediary name class_55).
package net.minecraft;

public class class_55 {
    protected class_55() {}
    public class_55(class_79[] arg0, class_5341[] arg1, class_117[] arg2, class_5658 arg3, class_5658 arg4) {}
    public static class_55.class_56 method_347() { return null; }
    public static class class_56 {
        protected class_56() {}
        public class_55.class_56 method_351(class_79.class_80 arg0) { return null; }
        public class_55.class_56 method_352(class_5658 arg0) { return null; }
    }
}
