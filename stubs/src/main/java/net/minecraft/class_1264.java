// Stand-in for the game's ItemScatterer (Minecraft 1.20.1, intermediary name class_1264).
package net.minecraft;

public class class_1264 {
    protected class_1264() {}

    /** Drops each stack of the inventory at the position's block. */
    public static void method_5451(class_1937 world, class_2338 pos, class_1263 inventory) {
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            method_5449(world, pos.method_10263(), pos.method_10264(), pos.method_10260(), inventory.method_5438(slot));
        }
    }

    /** Drops the stack as item entities (at most 21 items each) with a small random push. */
    public static void method_5449(class_1937 world, double x, double y, double z, class_1799 stack) {
        while (!stack.method_7960()) {
            class_1542 item = new class_1542(world, x, y, z, stack.method_7971(world.field_9229.method_43048(21) + 10));
            item.method_18800(world.field_9229.method_43059() * 0.05, world.field_9229.method_43059() * 0.05 + 0.2, world.field_9229.method_43059() * 0.05);
            world.method_8649(item);
        }
    }
}
