// Stand-in for the game's Potions (Minecraft 1.20.1, intermediary name class_1847).
package net.minecraft;

public class class_1847 {
    public static class_1842 field_8991;
    public static class_1842 field_8999;
    protected class_1847() {}
}
