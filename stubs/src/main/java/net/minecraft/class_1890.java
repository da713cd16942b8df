// Stand-in for the game's EnchantmentHelper (Minecraft 1.20.1, intermediary name class_1890).
package net.minecraft;

public class class_1890 {
    protected class_1890() {}

    /** The level in the stack's "Enchantments" list ({id, lvl} entries), 0 when absent. */
    public static int method_8225(class_1887 enchantment, class_1799 stack) {
        if (stack.method_7960()) return 0;
        class_2499 enchantments = stack.method_7921();
        if (enchantments == null) return 0;
        for (int i = 0; i < enchantments.size(); i++) {
            class_2487 entry = enchantments.method_10602(i);
            if (enchantment.id().equals(entry.method_10558("id"))) return Math.max(0, Math.min(255, entry.method_10550("lvl")));
        }
        return 0;
    }

    public static boolean method_8200(class_1309 entity) {
        return method_8225(class_1893.field_9105, entity.method_6118(class_1304.field_6169)) > 0;
    }
}
