// Stand-in for the game's RegistryKey (Minecraft 1.20.1, intermediary name class_5321).
package net.minecraft;

public class class_5321<T> {
    protected class_5321() {}
    public class_5321(class_2960 arg0, class_2960 arg1) {}
    public class_2960 method_29177() { return null; }
    public static class_5321 method_29179(class_5321 arg0, class_2960 arg1) { return null; }
}
