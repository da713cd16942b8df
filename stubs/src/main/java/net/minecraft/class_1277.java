// Stand-in for the game's SimpleInventory (Minecraft 1.20.1, intermediary name class_1277).
package net.minecraft;

public class class_1277 implements class_1263 {
    private final int size;
    public final class_2371<class_1799> field_5828;

    public class_1277(int size) {
        this.size = size;
        this.field_5828 = class_2371.method_10213(size, class_1799.field_8037);
    }

    public class_1277(class_1799... items) {
        this.size = items.length;
        this.field_5828 = class_2371.method_10213(items.length, class_1799.field_8037);
        for (int i = 0; i < items.length; i++) field_5828.set(i, items[i]);
    }

    @Override public int method_5439() { return size; }
    @Override public boolean method_5442() {
        for (class_1799 stack : field_5828) if (!stack.method_7960()) return false;
        return true;
    }
    @Override public class_1799 method_5438(int slot) { return slot >= 0 && slot < field_5828.size() ? field_5828.get(slot) : class_1799.field_8037; }
    @Override public class_1799 method_5434(int slot, int amount) {
        class_1799 removed = class_1262.method_5430(field_5828, slot, amount);
        if (!removed.method_7960()) this.method_5431();
        return removed;
    }
    /**
     * Out-of-range slots give the empty stack in this stub; the game's SimpleInventory reads the
     * list directly and throws.
     */
    @Override public class_1799 method_5441(int slot) { return class_1262.method_5428(field_5828, slot); }
    @Override public void method_5447(int slot, class_1799 stack) {
        field_5828.set(slot, stack);
        if (!stack.method_7960() && stack.method_7947() > this.method_5444()) stack.method_7939(this.method_5444());
        this.method_5431();
    }
    /**
     * Does nothing in this stub; the game's SimpleInventory notifies its registered listeners on
     * every change.
     */
    @Override public void method_5431() { }
    @Override public boolean method_5443(class_1657 player) { return true; }
    @Override public void method_5448() {
        for (int i = 0; i < field_5828.size(); i++) field_5828.set(i, class_1799.field_8037);
        this.method_5431();
    }
}
