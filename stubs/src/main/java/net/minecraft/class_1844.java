// Stand-in for the game's PotionUtil (Minecraft 1.20.1, intermediary name class_1844).
package net.minecraft;

public class class_1844 {
    protected class_1844() {}

    /** Stores the potion's id under "Potion" (removing it for the empty potion). */
    public static class_1799 method_8061(class_1799 stack, class_1842 potion) {
        class_2960 id = class_7923.field_41179.method_10221(potion);
        if (potion == class_1847.field_8984) {
            if (stack.method_7985()) stack.method_7969().method_10551("Potion");
        } else {
            stack.method_7948().method_10582("Potion", id.toString());
        }
        return stack;
    }
    public static class_1842 method_8063(class_1799 stack) {
        class_2487 nbt = stack.method_7969();
        if (nbt == null || !nbt.method_10545("Potion")) return class_1847.field_8984;
        class_2960 id = class_2960.method_12829(nbt.method_10558("Potion"));
        return class_7923.field_41179.method_10223(id);
    }
    /** A custom colour if the stack has one, else the effects' colours mixed (water blue when none). */
    public static int method_8064(class_1799 stack) {
        class_2487 nbt = stack.method_7969();
        if (nbt != null && nbt.method_10573("CustomPotionColor", 99)) return nbt.method_10550("CustomPotionColor");
        class_1842 potion = method_8063(stack);
        if (potion == class_1847.field_8984) return 0xF800F8;
        if (potion.method_8049().isEmpty()) return 0x385DC6;
        float r = 0, g = 0, b = 0;
        for (class_1293 effect : potion.method_8049()) {
            int color = effect.method_5579().method_5556();
            r += (color >> 16 & 255) / 255.0F; g += (color >> 8 & 255) / 255.0F; b += (color & 255) / 255.0F;
        }
        int n = potion.method_8049().size();
        return (int) (r / n * 255.0F) << 16 | (int) (g / n * 255.0F) << 8 | (int) (b / n * 255.0F);
    }
}
