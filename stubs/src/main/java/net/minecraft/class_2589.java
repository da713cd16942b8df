// Stand-in for the game's BrewingStandBlockEntity (Minecraft 1.20.1, intermediary name class_2589).
package net.minecraft;

/**
 * Slots 0-2 hold bottles, 3 the ingredient, 4 fuel. A blaze powder is burned for 20 brews when the fuel runs out;
 * each brew takes one of them and 400 ticks, and stops when its ingredient is taken or changed. A hopper reaches the
 * ingredient from above, the bottles and the ingredient from below, the bottles and the fuel from the sides.
 */
public class class_2589 extends class_2624 implements class_3908, SidedInventory {
    int field_11878;
    private int fuel;
    private class_1792 brewing;

    public class_2589(class_2338 pos, class_2680 state) { super(class_2591.BREWING_STAND, pos, state, 5); }

    public static void method_31665(class_1937 world, class_2338 pos, class_2680 state, class_2589 blockEntity) {
        class_1799 fuelStack = blockEntity.inventory.get(4);
        if (blockEntity.fuel <= 0 && fuelStack.method_31574(class_1802.field_8183)) {
            blockEntity.fuel = 20;
            fuelStack.method_7934(1);
            blockEntity.method_5431();
        }
        boolean canCraft = method_11027(blockEntity.inventory);
        class_1799 ingredient = blockEntity.inventory.get(3);
        if (blockEntity.field_11878 > 0) {
            if (--blockEntity.field_11878 == 0 && canCraft) {
                method_11029(world, pos, blockEntity.inventory);
                blockEntity.method_5431();
            } else if (!canCraft || !ingredient.method_31574(blockEntity.brewing)) {
                blockEntity.field_11878 = 0;
                blockEntity.method_5431();
            }
        } else if (canCraft && blockEntity.fuel > 0) {
            blockEntity.fuel--;
            blockEntity.field_11878 = 400;
            blockEntity.brewing = ingredient.method_7909();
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
        if (slot == 3) return class_1845.isIngredient(stack);
        if (slot == 4) return stack.method_31574(class_1802.field_8183);
        return slot < 3 && (stack.method_31574(class_1802.field_8574) || stack.method_31574(class_1802.field_8436)
                || stack.method_31574(class_1802.field_8150) || stack.method_31574(class_1802.field_8469)) && method_5438(slot).method_7960();
    }

    @Override public int[] getAvailableSlots(class_2350 side) {
        return side == class_2350.field_11036 ? new int[]{3} : side == class_2350.field_11033 ? new int[]{0, 1, 2, 3} : new int[]{0, 1, 2, 4};
    }
    @Override public boolean canInsert(int slot, class_1799 stack, class_2350 dir) { return method_5437(slot, stack); }

    @Override public class_2561 method_5476() { return class_2561.method_43471("container.brewing"); }
    @Override public class_1703 method_17357(int syncId, class_1661 playerInventory, class_1657 player) { return new class_1708(syncId, playerInventory, this); }
}
