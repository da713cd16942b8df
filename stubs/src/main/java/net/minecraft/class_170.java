// Stand-in for the game's AdvancementRewards (Minecraft 1.20.1, intermediary name class_170).
package net.minecraft;

public class class_170 {
    public static final class_170 field_1167 = new class_170();

    public class_170() {}
}
