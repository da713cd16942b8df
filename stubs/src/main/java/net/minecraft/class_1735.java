// Stand-in for the game's Slot (Minecraft 1.20.1, intermediary name class_1735).
package net.minecraft;

/** One stack of an inventory, as a screen handler shows it; subclasses narrow what it takes and how many. */
public class class_1735 {
    public final class_1263 field_7871;
    private final int index;
    /** Where the slot sits in its screen's background (its top left corner, 16 pixels square). */
    public final int x;
    public final int y;

    public class_1735(class_1263 inventory, int index, int x, int y) {
        this.field_7871 = inventory;
        this.index = index;
        this.x = x;
        this.y = y;
    }

    public boolean method_7680(class_1799 stack) { return true; }
    public class_1799 method_7677() { return field_7871.method_5438(index); }

    public void setStack(class_1799 stack) {
        field_7871.method_5447(index, stack);
        field_7871.method_5431();
    }

    /** How many of the stack the slot holds at most. */
    public int maxCount(class_1799 stack) { return Math.min(field_7871.method_5444(), stack.method_7914()); }

    public class_1799 takeStack(int amount) { return field_7871.method_5434(index, amount); }

    /** The player took this stack out of the slot. */
    public void method_7667(class_1657 player, class_1799 stack) { field_7871.method_5431(); }
}
