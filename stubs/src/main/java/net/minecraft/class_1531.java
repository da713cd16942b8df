// Stand-in for the game's ArmorStandEntity (Minecraft 1.20.1, intermediary name class_1531).
package net.minecraft;

/**
 * Has none of the game's armour stand poses, arms or damage handling.
 */
public class class_1531 extends class_1309 {
    public class_1531(class_1299<? extends class_1531> type, class_1937 world) {
        super(type, world);
    }

    public class_1531(class_1937 world, double x, double y, double z) {
        this(class_1299.field_6131, world);
        this.method_5814(x, y, z);
    }

    @Override
    public boolean method_5810() { return false; }
}
