// Stand-in for the game's BrewingStandScreenHandler (Minecraft 1.20.1, intermediary name class_1708): only the rule of its bottle slots.
package net.minecraft;

public class class_1708 {
    /** A bottle slot of the brewing stand: it takes potions of each kind and glass bottles. */
    static class class_1711 {
        public static boolean method_7631(class_1799 stack) {
            return stack.method_31574(class_1802.field_8574) || stack.method_31574(class_1802.field_8436)
                    || stack.method_31574(class_1802.field_8150) || stack.method_31574(class_1802.field_8469);
        }

        public boolean method_7680(class_1799 stack) {
            return method_7631(stack);
        }
    }
}
