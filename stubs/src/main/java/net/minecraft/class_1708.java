// Stand-in for the game's BrewingStandScreenHandler (Minecraft 1.20.1, intermediary name class_1708).
package net.minecraft;

/**
 * The brewing stand's slots (0-2 bottles, 3 the ingredient, 4 fuel) and then the player's inventory (5-31 its main
 * rows, 32-40 its hotbar), each slot with the game's rule for what it takes.
 */
public class class_1708 extends class_1703 {
    private final class_1263 inventory;
    private final class_1735 ingredientSlot;

    /** The client's copy, over an inventory of its own that the server's updates fill. */
    public class_1708(int syncId, class_1661 playerInventory) {
        this(syncId, playerInventory, new class_1277(5));
    }

    public class_1708(int syncId, class_1661 playerInventory, class_1263 inventory) {
        super(class_3917.BREWING_STAND, syncId);
        this.inventory = inventory;
        for (int i = 0; i < 3; i++) addSlot(new class_1711(inventory, i, 56 + 23 * i, 51));
        this.ingredientSlot = addSlot(new class_1735(inventory, 3, 79, 17) {
            @Override public boolean method_7680(class_1799 stack) { return class_1845.isIngredient(stack); }
        });
        addSlot(new class_1735(inventory, 4, 17, 17) {
            @Override public boolean method_7680(class_1799 stack) { return stack.method_31574(class_1802.field_8183); }
        });
        for (int i = 9; i < 36; i++) addSlot(new class_1735(playerInventory, i, 8 + (i % 9) * 18, 84 + (i / 9 - 1) * 18));
        for (int i = 0; i < 9; i++) addSlot(new class_1735(playerInventory, i, 8 + i * 18, 142));
    }

    @Override
    public boolean method_7597(class_1657 player) { return inventory.method_5443(player); }

    /**
     * From the stand into the player's inventory (hotbar end first). From the player's inventory: blaze powder to the fuel
     * slot (then the ingredient slot), an ingredient to the ingredient slot, a single bottle to the bottle slots, anything
     * else between the main rows and the hotbar.
     */
    @Override
    public class_1799 quickMove(class_1657 player, int slotIndex) {
        class_1735 slot = slots.get(slotIndex);
        class_1799 stack = slot.method_7677();
        if (stack.method_7960()) return class_1799.field_8037;
        class_1799 original = stack.method_7972();
        boolean moved;
        if (slotIndex < 5) {
            moved = insertItem(stack, 5, 41, true);
        } else if (slots.get(4).method_7680(stack)) {
            moved = insertItem(stack, 4, 5, false) || ingredientSlot.method_7680(stack) && insertItem(stack, 3, 4, false);
        } else if (ingredientSlot.method_7680(stack)) {
            moved = insertItem(stack, 3, 4, false);
        } else if (class_1711.method_7631(stack) && stack.method_7947() == 1) {
            moved = insertItem(stack, 0, 3, false);
        } else {
            moved = slotIndex < 32 ? insertItem(stack, 32, 41, false) : insertItem(stack, 5, 32, false);
        }
        if (!moved) return class_1799.field_8037;
        slot.setStack(stack.method_7960() ? class_1799.field_8037 : stack);
        return original;
    }

    /** A bottle slot of the brewing stand: it takes potions of each kind and glass bottles, one at a time. */
    static class class_1711 extends class_1735 {
        class_1711(class_1263 inventory, int index, int x, int y) { super(inventory, index, x, y); }

        public static boolean method_7631(class_1799 stack) {
            return stack.method_31574(class_1802.field_8574) || stack.method_31574(class_1802.field_8436)
                    || stack.method_31574(class_1802.field_8150) || stack.method_31574(class_1802.field_8469);
        }

        @Override
        public boolean method_7680(class_1799 stack) {
            return method_7631(stack);
        }

        @Override
        public int maxCount(class_1799 stack) { return 1; }
    }
}
