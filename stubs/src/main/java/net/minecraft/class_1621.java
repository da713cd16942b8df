// Stand-in for the game's SlimeEntity (Minecraft 1.20.1, intermediary name class_1621).
package net.minecraft;

public class class_1621 extends class_1308 implements class_1569 {
    private static final class_2940<Integer> SLIME_SIZE = class_2945.method_12791(class_1621.class, class_2943.field_13327);

    public class_1621(class_1299<? extends class_1621> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        this.field_6011.method_12784(SLIME_SIZE, 1);
    }

    public int method_7152() { return this.field_6011.method_12789(SLIME_SIZE); }

    public void method_7161(int size, boolean heal) {
        int clamped = Math.max(1, Math.min(size, 127));
        this.field_6011.method_12778(SLIME_SIZE, clamped);
        this.method_18382();
        // Only max health follows size here; Minecraft also sets speed, attack damage and
        // experience from it.
        this.method_5996(class_5134.field_23716).method_6192(clamped * clamped);
        if (heal) this.method_6033(this.method_6063());
    }

    @Override
    public class_4048 method_18377(class_4050 pose) { return super.method_18377(pose).method_18383(0.255F * this.method_7152()); }

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10569("Size", this.method_7152() - 1);
    }

    @Override
    public void method_5749(class_2487 nbt) {
        this.method_7161(nbt.method_10550("Size") + 1, false);
        super.method_5749(nbt);
    }
}
