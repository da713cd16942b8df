// Stand-in for the game's I18n (Minecraft 1.20.1, intermediary name class_1074): no language is loaded, so keys translate as translatable texts read.
package net.minecraft;

public class class_1074 {
    private class_1074() {}

    public static String method_4662(String key, Object... args) {
        return class_2561.method_43469(key, args).getString();
    }

    public static boolean method_4663(String key) {
        return false;
    }
}
