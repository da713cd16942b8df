// Stand-in for the game's GenericContainerScreenHandler (Minecraft 1.20.1, intermediary name class_1707).
package net.minecraft;

public class class_1707 extends class_1703 {
    private final class_1263 inventory;
    private final int rows;

    public class_1707(class_3917<?> type, int syncId, class_1661 playerInventory, int rows) {
        this(type, syncId, playerInventory, new class_1277(9 * rows), rows);
    }

    /**
     * Unlike the game's handler, which checks that the inventory holds rows * 9 stacks and tells
     * it when the player opens it and later closes it, this stub does none of these.
     */
    public class_1707(class_3917<?> type, int syncId, class_1661 playerInventory, class_1263 inventory, int rows) {
        super(type, syncId);
        this.inventory = inventory;
        this.rows = rows;
        int offset = (rows - 4) * 18;
        for (int i = 0; i < rows * 9; i++) addSlot(new class_1735(inventory, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        for (int i = 9; i < 36; i++) addSlot(new class_1735(playerInventory, i, 8 + i % 9 * 18, 103 + (i / 9 - 1) * 18 + offset));
        for (int i = 0; i < 9; i++) addSlot(new class_1735(playerInventory, i, 8 + i * 18, 161 + offset));
    }

    /** From the container into the player's inventory (hotbar end first), from the player's inventory into the container. */
    @Override
    public class_1799 quickMove(class_1657 player, int slotIndex) {
        class_1735 slot = slots.get(slotIndex);
        class_1799 stack = slot.method_7677();
        if (stack.method_7960()) return class_1799.field_8037;
        class_1799 original = stack.method_7972();
        boolean moved = slotIndex < rows * 9 ? insertItem(stack, rows * 9, slots.size(), true) : insertItem(stack, 0, rows * 9, false);
        if (!moved) return class_1799.field_8037;
        slot.setStack(stack.method_7960() ? class_1799.field_8037 : stack);
        return original;
    }

    public static class_1707 method_19245(int syncId, class_1661 playerInventory, class_1263 inventory) {
        return new class_1707(class_3917.field_17326, syncId, playerInventory, inventory, 3);
    }

    public class_1263 method_7629() { return inventory; }
    public int method_17388() { return rows; }

    @Override
    public boolean method_7597(class_1657 player) { return inventory.method_5443(player); }
}
