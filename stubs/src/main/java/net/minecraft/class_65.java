// Stand-in for the game's AlternativeEntry (Minecraft 1.20.1, intermediary name class_65).
package net.minecraft;

public class class_65 {
    protected class_65() {}
    public static class_65.class_66 method_386(class_79.class_80[] arg0) { return null; }
    public static class class_66 {
        protected class_66() {}
    }
}
