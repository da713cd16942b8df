// Stand-in for the game's PotionEntity (Minecraft 1.20.1, intermediary name class_1686).
package net.minecraft;

public class class_1686 extends class_3857 {
    public class_1686(class_1299<? extends class_1686> type, class_1937 world) {
        super(type, world);
    }

    public class_1686(class_1937 world, class_1309 owner) {
        super(class_1299.field_6045, owner, world);
    }

    public class_1686(class_1937 world, double x, double y, double z) {
        super(class_1299.field_6045, x, y, z, world);
    }

    @Override
    protected class_1792 method_16942() { return class_1802.field_8436; }

    @Override
    protected float method_7490() { return 0.05F; }

    /** Breaks: the splash world event at the landing block, then gone. The stand-in applies no potion effects. */
    @Override
    protected void method_7488(class_239 hitResult) {
        super.method_7488(hitResult);
        if (this.method_37908().field_9236) return;
        this.method_37908().method_20290(2002, this.method_24515(), 0);
        this.method_31472();
    }
}
