// Stand-in for the game's HopperBlockEntity (Minecraft 1.20.1, yarn name net.minecraft.block.entity.HopperBlockEntity; its intermediary name is not in mc-names.tsv): five slots that pass items down and take in item entities above.
package net.minecraft;

import java.util.stream.IntStream;

/**
 * Each server tick counts the cooldown down; at 0 the hopper passes one item into the container it faces (below, through
 * the side it enters by) and takes in the item entities in its bowl or the block above; when either moved anything, it
 * waits 8 ticks.
 */
public class HopperBlockEntity extends class_2624 {
    private int transferCooldown = -1;

    public HopperBlockEntity(class_2338 pos, class_2680 state) { super(class_2591.HOPPER, pos, state, 5); }

    public static void serverTick(class_1937 world, class_2338 pos, class_2680 state, HopperBlockEntity hopper) {
        if (--hopper.transferCooldown > 0) return;
        hopper.transferCooldown = 0;
        boolean moved = !hopper.method_5442() && insert(world, pos, hopper);
        if (!hopper.isFull()) moved |= extract(world, pos, hopper);
        if (moved) {
            hopper.transferCooldown = 8;
            hopper.method_5431();
        }
    }

    private boolean isFull() {
        for (class_1799 stack : inventory) if (stack.method_7960() || stack.method_7947() != stack.method_7914()) return false;
        return true;
    }

    private static boolean insert(class_1937 world, class_2338 pos, HopperBlockEntity hopper) {
        if (!(world.method_8321(pos.method_10074()) instanceof class_1263 target)) return false;
        for (int i = 0; i < hopper.method_5439(); i++) {
            if (hopper.method_5438(i).method_7960()) continue;
            class_1799 copy = hopper.method_5438(i).method_7972();
            if (transfer(target, hopper.method_5434(i, 1), class_2350.field_11036).method_7960()) {
                target.method_5431();
                return true;
            }
            hopper.method_5447(i, copy);
        }
        return false;
    }

    private static boolean extract(class_1937 world, class_2338 pos, HopperBlockEntity hopper) {
        class_238 area = new class_238(pos.method_10263(), pos.method_10264() + 11.0 / 16.0, pos.method_10260(), pos.method_10263() + 1, pos.method_10264() + 2, pos.method_10260() + 1);
        for (class_1542 item : world.method_8390(class_1542.class, area, class_1297::method_5805)) {
            class_1799 rest = transfer(hopper, item.method_6983().method_7972(), null);
            if (rest.method_7960()) {
                item.method_31472();
                return true;
            }
            item.method_6979(rest);
        }
        return false;
    }

    /** Into the slots reachable from that side (every slot when no side is given), each as the inventory's rules allow. */
    private static class_1799 transfer(class_1263 to, class_1799 stack, class_2350 side) {
        int[] slots = to instanceof SidedInventory sided && side != null ? sided.getAvailableSlots(side) : IntStream.range(0, to.method_5439()).toArray();
        for (int i = 0; i < slots.length && !stack.method_7960(); i++) {
            int slot = slots[i];
            if (!to.method_5437(slot, stack) || to instanceof SidedInventory sided && !sided.canInsert(slot, stack, side)) continue;
            class_1799 present = to.method_5438(slot);
            if (present.method_7960()) {
                to.method_5447(slot, stack);
                stack = class_1799.field_8037;
            } else if (class_1799.method_31577(present, stack)) {
                int moved = Math.min(stack.method_7947(), stack.method_7914() - present.method_7947());
                stack.method_7934(moved);
                present.method_7933(moved);
                if (moved > 0) to.method_5431();
            }
        }
        return stack;
    }
}
