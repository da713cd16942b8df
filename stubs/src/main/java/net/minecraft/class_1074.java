// Stand-in for the game's I18n (Minecraft 1.20.1, intermediary name class_1074).
package net.minecraft;

public class class_1074 {
    protected class_1074() {}
    public static String method_4662(String arg0, Object[] arg1) { return null; }
    public static boolean method_4663(String arg0) { return false; }
}
