// Stand-in for the game's Enchantments (Minecraft 1.20.1, intermediary name class_1893).
package net.minecraft;

public class class_1893 {
    public static class_1887 field_9124;
    protected class_1893() {}
}
