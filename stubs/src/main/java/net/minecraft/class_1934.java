// Stand-in for the game's GameMode (Minecraft 1.20.1, intermediary name class_1934).
package net.minecraft;

public enum class_1934 {
    field_9215;
    public static class_1934 method_8378(String arg0, class_1934 arg1) { return null; }
    public String method_8381() { return null; }
}
