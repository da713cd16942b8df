// Stand-in for the game's WitherSkullEntity (Minecraft 1.20.1, intermediary name class_1687).
package net.minecraft;

/**
 * The game's skull may also give its target wither and heals its owner after a kill; this stub
 * only deals 8 damage.
 */
public class class_1687 extends class_1676 {
    public class_1687(class_1299<? extends class_1687> type, class_1937 world) {
        super(type, world);
    }

    public class_1687(class_1937 world, class_1309 owner, double directionX, double directionY, double directionZ) {
        this(class_1299.field_6130, world);
        this.method_7432(owner);
        this.method_5808(owner.method_23317(), owner.method_23318(), owner.method_23321(), owner.method_36454(), owner.method_36455());
        this.method_18799(new class_243(directionX, directionY, directionZ).method_1029().method_1021(0.1));
    }

    @Override
    public void method_5773() {
        super.method_5773();
        this.moveAndCollide();
    }

    @Override
    protected void method_7454(class_3966 entityHitResult) {
        if (this.method_37908().field_9236) return;
        class_1297 target = entityHitResult.method_17782();
        class_1297 owner = this.method_24921();
        target.method_5643(this.method_48923().method_48796(this, owner), 8.0F);
    }

    @Override
    protected void method_7488(class_239 hitResult) {
        super.method_7488(hitResult);
        if (!this.method_37908().field_9236) {
            this.method_37908().method_8537(this, this.method_23317(), this.method_23318(), this.method_23321(), 1.0F, false, class_1937.class_7867.field_40888);
            this.method_31472();
        }
    }
}
