// Stand-in for the game's PhaseType (Minecraft 1.20.1, intermediary name class_1527).
package net.minecraft;

public class class_1527<T extends class_1521> {
    public static class_1527 field_7068;
    public static class_1527 field_7069;
    public static class_1527 field_7075;
    public static class_1527 field_7078;
    protected class_1527() {}
    public class_1527(int arg0, Class arg1, String arg2) {}
}
