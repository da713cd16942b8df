// Stand-in for the game's LlamaSpitEntity (Minecraft 1.20.1, intermediary name class_1673).
package net.minecraft;

/**
 * In the game, spit whose box holds no air, or that touches water, is discarded each tick; this
 * stub keeps moving it.
 */
public class class_1673 extends class_1676 {
    public class_1673(class_1299<? extends class_1673> type, class_1937 world) {
        super(type, world);
    }

    public class_1673(class_1937 world, class_1501 owner) {
        this(class_1299.field_6124, world);
        this.method_7432(owner);
        float bodyYaw = owner.field_6283 * 0.017453292F;
        this.method_5814(owner.method_23317() - (owner.method_17681() + 1.0F) * 0.5 * Math.sin(bodyYaw),
                owner.method_23320() - 0.1F, owner.method_23321() + (owner.method_17681() + 1.0F) * 0.5 * Math.cos(bodyYaw));
    }

    @Override
    public void method_5773() {
        super.method_5773();
        this.moveAndCollide();
        this.method_18799(this.method_18798().method_1021(0.99));
        if (!this.method_5740()) this.method_18799(this.method_18798().method_1031(0.0, -0.06, 0.0));
    }

    @Override
    protected void method_7454(class_3966 entityHitResult) {
        class_1297 owner = this.method_24921();
        if (owner instanceof class_1309 living) {
            entityHitResult.method_17782().method_5643(this.method_48923().method_48800(this, living), 1.0F);
        }
    }

    @Override
    protected void method_7488(class_239 hitResult) {
        super.method_7488(hitResult);
        if (!this.method_37908().field_9236) this.method_31472();
    }
}
