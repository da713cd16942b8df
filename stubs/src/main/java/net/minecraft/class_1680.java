// Stand-in for the game's SnowballEntity (Minecraft 1.20.1, intermediary name class_1680).
package net.minecraft;

/**
 * The game's snowball sends status 3 for its particles on hitting something; this stub sends none.
 */
public class class_1680 extends class_3857 {
    public class_1680(class_1299<? extends class_1680> type, class_1937 world) {
        super(type, world);
    }

    public class_1680(class_1937 world, class_1309 owner) {
        super(class_1299.field_6068, owner, world);
    }

    public class_1680(class_1937 world, double x, double y, double z) {
        super(class_1299.field_6068, x, y, z, world);
    }

    @Override
    protected class_1792 method_16942() { return class_1802.field_8543; }

    @Override
    protected void method_7454(class_3966 entityHitResult) {
        class_1297 target = entityHitResult.method_17782();
        target.method_5643(this.method_48923().method_48811(this, this.method_24921()), target instanceof class_1545 ? 3.0F : 0.0F);
    }

    @Override
    protected void method_7488(class_239 hitResult) {
        super.method_7488(hitResult);
        if (!this.method_37908().field_9236) this.method_31472();
    }
}
