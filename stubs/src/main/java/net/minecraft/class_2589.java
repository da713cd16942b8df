// Stand-in for the game's BrewingStandBlockEntity (Minecraft 1.20.1, intermediary name class_2589).
package net.minecraft;

/** Slots 0-2 hold bottles, 3 the ingredient, 4 fuel (which the stand-in does not need). A brew takes 400 ticks. */
public class class_2589 extends class_2624 {
    int field_11878;

    public class_2589(class_2338 pos, class_2680 state) { super(class_2591.BREWING_STAND, pos, state, 5); }

    public static void method_31665(class_1937 world, class_2338 pos, class_2680 state, class_2589 blockEntity) {
        if (!method_11027(blockEntity.inventory)) {
            blockEntity.field_11878 = 0;
        } else if (blockEntity.field_11878 == 0) {
            blockEntity.field_11878 = 400;
        } else if (--blockEntity.field_11878 == 0) {
            method_11029(world, pos, blockEntity.inventory);
            blockEntity.method_5431();
        }
    }

    /** Whether the ingredient turns at least one of the bottles into another potion. */
    private static boolean method_11027(class_2371<class_1799> slots) {
        class_1799 ingredient = slots.get(3);
        if (ingredient.method_7960()) return false;
        for (int i = 0; i < 3; i++) {
            class_1799 bottle = slots.get(i);
            if (!bottle.method_7960() && class_1845.brew(class_1844.method_8063(bottle), ingredient.method_7909()) != null) return true;
        }
        return false;
    }

    private static void method_11029(class_1937 world, class_2338 pos, class_2371<class_1799> slots) {
        class_1799 ingredient = slots.get(3);
        for (int i = 0; i < 3; i++) {
            class_1799 bottle = slots.get(i);
            if (bottle.method_7960()) continue;
            class_1842 result = class_1845.brew(class_1844.method_8063(bottle), ingredient.method_7909());
            if (result != null) slots.set(i, class_1844.method_8061(bottle.method_7972(), result));
        }
        ingredient.method_7934(1);
        world.method_20290(1035, pos, 0);
    }

    public boolean method_5437(int slot, class_1799 stack) {
        if (slot == 3) return true;
        if (slot == 4) return stack.method_31574(class_1802.field_8183);
        return slot < 3 && (stack.method_31574(class_1802.field_8574) || stack.method_31574(class_1802.field_8436)
                || stack.method_31574(class_1802.field_8150) || stack.method_31574(class_1802.field_8469)) && method_5438(slot).method_7960();
    }
}
