// Stand-in for the game's PlayerInventory (Minecraft 1.20.1, intermediary name class_1661).
package net.minecraft;

import java.util.List;

public class class_1661 implements class_1263 {
    public final class_2371<class_1799> field_7547 = class_2371.method_10213(36, class_1799.field_8037);
    public final class_2371<class_1799> field_7548 = class_2371.method_10213(4, class_1799.field_8037);
    public final class_2371<class_1799> field_7544 = class_2371.method_10213(1, class_1799.field_8037);
    private final List<class_2371<class_1799>> combined = List.of(field_7547, field_7548, field_7544);
    public int field_7545;
    public final class_1657 field_7546;

    public class_1661(class_1657 player) {
        this.field_7546 = player;
    }

    public class_1799 method_7391() {
        return field_7545 >= 0 && field_7545 < 9 ? field_7547.get(field_7545) : class_1799.field_8037;
    }

    public static int method_7368() { return 9; }

    public int method_7376() {
        for (int i = 0; i < field_7547.size(); i++) if (field_7547.get(i).method_7960()) return i;
        return -1;
    }

    public int method_7395(class_1799 stack) {
        for (int i = 0; i < field_7547.size(); i++) {
            class_1799 own = field_7547.get(i);
            if (!own.method_7960() && class_1799.method_31577(stack, own)) return i;
        }
        return -1;
    }

    /** Adds the stack to matching stacks first, then to empty slots; true when all of it fit. */
    public boolean method_7394(class_1799 stack) {
        // Returns false here when only part fits; Minecraft's returns true once any items went in.
        // In creative mode it empties the stack and returns true.
        if (stack.method_7960()) return false;
        // Only main slots in order are searched; Minecraft tries the selected slot and the offhand
        // first.
        for (int i = 0; i < field_7547.size() && !stack.method_7960(); i++) {
            class_1799 own = field_7547.get(i);
            if (!own.method_7960() && class_1799.method_31577(stack, own)) {
                int moved = Math.min(stack.method_7947(), Math.min(own.method_7914(), this.method_5444()) - own.method_7947());
                if (moved > 0) {
                    own.method_7933(moved);
                    stack.method_7934(moved);
                }
            }
        }
        while (!stack.method_7960()) {
            int slot = this.method_7376();
            if (slot < 0) return false;
            int moved = Math.min(stack.method_7947(), stack.method_7914());
            field_7547.set(slot, stack.method_46651(moved));
            stack.method_7934(moved);
        }
        return true;
    }

    public void method_7398(class_1799 stack) {
        if (!this.method_7394(stack) && !stack.method_7960()) field_7546.method_7328(stack, false);
    }

    public float method_7370(class_2680 block) { return field_7547.get(field_7545).method_7924(block); }

    public void method_7388() {
        for (List<class_1799> list : combined) {
            for (int i = 0; i < list.size(); i++) {
                class_1799 stack = list.get(i);
                if (!stack.method_7960()) {
                    field_7546.method_7329(stack, true, false);
                    list.set(i, class_1799.field_8037);
                }
            }
        }
    }

    public void method_7377(class_1661 other) {
        for (int i = 0; i < this.method_5439(); i++) this.method_5447(i, other.method_5438(i));
        this.field_7545 = other.field_7545;
    }

    public class_2499 method_7384(class_2499 list) {
        for (int i = 0; i < this.method_5439(); i++) {
            class_1799 stack = this.method_5438(i);
            if (stack.method_7960()) continue;
            class_2487 entry = new class_2487();
            // Armor and offhand are saved under flat indices 36 to 40; Minecraft stores armor at
            // 100 to 103 and offhand at 150.
            entry.method_10567("Slot", (byte) i);
            stack.method_7953(entry);
            list.add(entry);
        }
        return list;
    }

    public void method_7397(class_2499 list) {
        this.method_5448();
        for (int i = 0; i < list.size(); i++) {
            class_2487 entry = list.method_10602(i);
            // Minecraft's armor and offhand indices of 100 and up are dropped here.
            int slot = entry.method_10571("Slot") & 255;
            if (slot < this.method_5439()) this.method_5447(slot, class_1799.method_7915(entry));
        }
    }

    private class_2371<class_1799> listFor(int slot) {
        int start = 0;
        for (class_2371<class_1799> list : combined) {
            if (slot < start + list.size()) return list;
            start += list.size();
        }
        return null;
    }

    private int indexIn(int slot) {
        for (class_2371<class_1799> list : combined) {
            if (slot < list.size()) return slot;
            slot -= list.size();
        }
        return -1;
    }

    @Override public int method_5439() { return field_7547.size() + field_7548.size() + field_7544.size(); }
    @Override public boolean method_5442() {
        for (List<class_1799> list : combined) for (class_1799 stack : list) if (!stack.method_7960()) return false;
        return true;
    }
    @Override public class_1799 method_5438(int slot) {
        class_2371<class_1799> list = slot < 0 ? null : listFor(slot);
        return list == null ? class_1799.field_8037 : list.get(indexIn(slot));
    }
    @Override public class_1799 method_5434(int slot, int amount) {
        class_2371<class_1799> list = slot < 0 ? null : listFor(slot);
        return list == null ? class_1799.field_8037 : class_1262.method_5430(list, indexIn(slot), amount);
    }
    @Override public class_1799 method_5441(int slot) {
        class_2371<class_1799> list = slot < 0 ? null : listFor(slot);
        if (list == null) return class_1799.field_8037;
        return list.set(indexIn(slot), class_1799.field_8037);
    }
    @Override public void method_5447(int slot, class_1799 stack) {
        class_2371<class_1799> list = slot < 0 ? null : listFor(slot);
        if (list != null) list.set(indexIn(slot), stack);
    }
    /**
     * Does nothing here; Minecraft's increments the inventory's change counter.
     */
    @Override public void method_5431() { }
    @Override public boolean method_5443(class_1657 player) { return !field_7546.method_31481() && player.method_5858(field_7546) <= 64.0; }
    @Override public void method_5448() {
        for (List<class_1799> list : combined) for (int i = 0; i < list.size(); i++) list.set(i, class_1799.field_8037);
    }
}
