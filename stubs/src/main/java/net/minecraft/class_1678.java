// Stand-in for the game's ShulkerBulletEntity (Minecraft 1.20.1, intermediary name class_1678).
package net.minecraft;

/**
 * Unlike the game's bullet, which turns along block axes and saves its target, this stub flies
 * straight and saves none.
 */
public class class_1678 extends class_1676 {
    private class_1297 target;

    public class_1678(class_1299<? extends class_1678> type, class_1937 world) {
        super(type, world);
        this.field_5960 = true;
    }

    public class_1678(class_1937 world, class_1309 owner, class_1297 target, class_2350.class_2351 axis) {
        this(class_1299.field_6100, world);
        this.method_7432(owner);
        this.target = target;
        class_2338 pos = owner.method_24515();
        this.method_5808(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, this.method_36454(), this.method_36455());
    }

    /** Homes on its target at a steady speed; hitting it gives levitation. */
    @Override
    public void method_5773() {
        super.method_5773();
        if (!this.method_37908().field_9236) {
            if (target == null || !target.method_5805()) {
                this.method_5875(false);
            } else {
                this.method_5875(true);
                class_243 aim = new class_243(target.method_23317(), target.method_23323(0.5), target.method_23321()).method_1020(this.method_19538());
                if (aim.method_1027() > 1.0E-7) this.method_18799(aim.method_1029().method_1021(0.15));
            }
        }
        if (!this.method_5740()) this.method_18799(this.method_18798().method_1031(0.0, -0.04, 0.0));
        this.moveAndCollide();
    }

    @Override
    protected void method_7454(class_3966 entityHitResult) {
        class_1297 hit = entityHitResult.method_17782();
        class_1297 owner = this.method_24921();
        class_1309 livingOwner = owner instanceof class_1309 living ? living : null;
        if (hit.method_5643(this.method_48923().method_48800(this, livingOwner), 4.0F) && hit instanceof class_1309 living) {
            // The game credits the owner, if any; this stub always credits the bullet.
            living.method_37222(new class_1293(class_1294.field_5902, 200), this);
        }
    }

    @Override
    protected void method_7488(class_239 hitResult) {
        super.method_7488(hitResult);
        if (!this.method_37908().field_9236) this.method_31472();
    }
}
