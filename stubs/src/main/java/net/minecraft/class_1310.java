// Stand-in for the game's EntityGroup (Minecraft 1.20.1, intermediary name class_1310).
package net.minecraft;

public class class_1310 {
    public static class_1310 field_6289;
    public static class_1310 field_6290;
    protected class_1310() {}
}
