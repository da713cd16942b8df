// Stand-in for the game's LootTable (Minecraft 1.20.1, intermediary name class_52).
package net.minecraft;

public class class_52 {
    protected class_52() {}
    public class_52(class_176 arg0, class_2960 arg1, class_55[] arg2, class_117[] arg3) {}
    public static class class_53 {
        protected class_53() {}
        public class_52.class_53 method_336(class_55.class_56 arg0) { return null; }
    }
}
