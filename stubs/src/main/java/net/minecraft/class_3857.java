// Stand-in for the game's ThrownItemEntity (Minecraft 1.20.1, intermediary name class_3857).
package net.minecraft;

public abstract class class_3857 extends class_1676 implements class_3856 {
    private class_1799 item = class_1799.field_8037;

    protected class_3857(class_1299<? extends class_3857> type, class_1937 world) {
        super(type, world);
    }

    protected class_3857(class_1299<? extends class_3857> type, double x, double y, double z, class_1937 world) {
        this(type, world);
        this.method_5814(x, y, z);
    }

    protected class_3857(class_1299<? extends class_3857> type, class_1309 owner, class_1937 world) {
        this(type, owner.method_23317(), owner.method_23320() - 0.1F, owner.method_23321(), world);
        this.method_7432(owner);
    }

    /**
     * This keeps a full copy of the stack, count included, in a plain field. The game keeps a copy
     * with a count of one in tracked data, and it does not store a plain stack of the default
     * item.
     */
    public void method_16940(class_1799 item) { this.item = item.method_7972(); }

    protected abstract class_1792 method_16942();

    @Override
    public class_1799 method_7495() { return item.method_7960() ? new class_1799(this.method_16942()) : item; }

    protected float method_7490() { return 0.03F; }

    /** Flies one step, hits what is in the way, then slows and falls as thrown things do. */
    @Override
    public void method_5773() {
        super.method_5773();
        this.moveAndCollide();
        float drag = this.method_5799() ? 0.8F : 0.99F;
        this.method_18799(this.method_18798().method_1021(drag));
        if (!this.method_5740()) {
            class_243 velocity = this.method_18798();
            this.method_18800(velocity.field_1352, velocity.field_1351 - this.method_7490(), velocity.field_1350);
        }
    }

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        if (!item.method_7960()) nbt.method_10566("Item", item.method_7953(new class_2487()));
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        if (nbt.method_10545("Item")) this.method_16940(class_1799.method_7915(nbt.method_10562("Item")));
    }
}
