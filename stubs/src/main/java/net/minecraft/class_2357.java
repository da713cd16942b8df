// Stand-in for the game's DispenserBehavior (Minecraft 1.20.1, intermediary name class_2357).
package net.minecraft;

@FunctionalInterface
public interface class_2357 {
    class_1799 dispense(class_2342 pointer, class_1799 stack);

    /** Puts an entity just outside the dispenser's face, centred on it. */
    static void method_27042(class_2342 pointer, class_1297 entity, class_2350 direction) {
        double x = pointer.method_10216() + direction.method_10148() * 0.5001;
        double y = pointer.method_10214() + direction.method_10164() * 0.5001 - entity.method_17682() / 2.0;
        double z = pointer.method_10215() + direction.method_10165() * 0.5001;
        entity.method_5814(x, y, z);
    }
}
