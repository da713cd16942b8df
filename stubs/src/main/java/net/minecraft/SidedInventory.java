// Stand-in for the game's SidedInventory (Minecraft 1.20.1, yarn name net.minecraft.inventory.SidedInventory; its intermediary name is not in mc-names.tsv): an inventory whose slots a hopper reaches depend on the side.
package net.minecraft;

public interface SidedInventory extends class_1263 {
    int[] getAvailableSlots(class_2350 side);
    boolean canInsert(int slot, class_1799 stack, class_2350 dir);
}
