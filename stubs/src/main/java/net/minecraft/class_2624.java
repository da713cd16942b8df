// Stand-in for the game's LockableContainerBlockEntity (Minecraft 1.20.1, intermediary name class_2624).
package net.minecraft;

/** A block entity holding a fixed number of stacks, saved under "Items". */
public abstract class class_2624 extends class_2586 implements class_1263 {
    protected class_2371<class_1799> inventory;

    protected class_2624(class_2591<?> type, class_2338 pos, class_2680 state, int size) {
        super(type, pos, state);
        this.inventory = class_2371.method_10213(size, class_1799.field_8037);
    }

    @Override public int method_5439() { return inventory.size(); }
    @Override public boolean method_5442() {
        for (class_1799 stack : inventory) if (!stack.method_7960()) return false;
        return true;
    }
    @Override public class_1799 method_5438(int slot) { return inventory.get(slot); }
    @Override public class_1799 method_5434(int slot, int amount) {
        class_1799 removed = class_1262.method_5430(inventory, slot, amount);
        if (!removed.method_7960()) method_5431();
        return removed;
    }
    @Override public class_1799 method_5441(int slot) { return class_1262.method_5428(inventory, slot); }
    @Override public void method_5447(int slot, class_1799 stack) {
        inventory.set(slot, stack);
        if (stack.method_7947() > method_5444()) stack.method_7939(method_5444());
        method_5431();
    }
    /** As the game's: only while this is still the block entity at its position, and within 8 blocks. */
    @Override public boolean method_5443(class_1657 player) { return field_11863 != null && field_11863.method_8321(field_11867) == this && player.method_5649(field_11867.method_10263() + 0.5, field_11867.method_10264() + 0.5, field_11867.method_10260() + 0.5) <= 64.0; }
    @Override public void method_5448() { inventory.clear(); }
    /**
     * No lock or custom name is read or written here, unlike the game.
     */
    @Override public void method_11014(class_2487 nbt) {
        super.method_11014(nbt);
        inventory = class_2371.method_10213(method_5439(), class_1799.field_8037);
        class_1262.method_5429(nbt, inventory);
    }
    @Override protected void method_11007(class_2487 nbt) {
        super.method_11007(nbt);
        class_1262.method_5426(nbt, inventory);
    }
}
