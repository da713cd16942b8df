// Stand-in for the game's Enchantments (Minecraft 1.20.1, intermediary name class_1893).
package net.minecraft;

public class class_1893 {
    public static final class_1887 field_9124 = new class_1887("minecraft:fire_aspect");
    public static final class_1887 field_9105 = new class_1887("minecraft:aqua_affinity");

    protected class_1893() {}
}
