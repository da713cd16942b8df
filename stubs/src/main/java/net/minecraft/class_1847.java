// Stand-in for the game's Potions (Minecraft 1.20.1, intermediary name class_1847).
package net.minecraft;

/**
 * Holds only three effectless potions; the game also registers its effect potions.
 */
public class class_1847 {
    public static final class_1842 field_8984 = register("empty", new class_1842());
    public static final class_1842 field_8991 = register("water", new class_1842());
    public static final class_1842 field_8999 = register("awkward", new class_1842());
    protected class_1847() {}

    private static class_1842 register(String id, class_1842 potion) { return class_2378.method_10230(class_7923.field_41179, new class_2960(id), potion); }
}
