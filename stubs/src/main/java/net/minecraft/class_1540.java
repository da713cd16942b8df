// Stand-in for the game's FallingBlockEntity (Minecraft 1.20.1, intermediary name class_1540).
package net.minecraft;

public class class_1540 extends class_1297 {
    private class_2680 block;
    public int field_7192;
    public boolean field_7193 = true;
    private boolean hurtEntities;
    private int fallHurtMax = 40;
    private float fallHurtAmount;

    public class_1540(class_1299<? extends class_1540> type, class_1937 world) {
        super(type, world);
    }

    public class_1540(class_1937 world, double x, double y, double z, class_2680 block) {
        this(class_1299.field_6089, world);
        this.block = block;
        this.method_5814(x, y, z);
        this.method_18799(class_243.field_1353);
        this.field_6014 = x;
        this.field_6036 = y;
        this.field_5969 = z;
    }

    public static class_1540 method_40005(class_1937 world, class_2338 pos, class_2680 state) {
        class_1540 entity = new class_1540(world, pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, state);
        // The game leaves the block's fluid behind; this always leaves air.
        world.method_8652(pos, class_2246.field_10124.method_9564(), 3);
        world.method_8649(entity);
        return entity;
    }

    public class_2680 method_6962() { return block; }

    public void method_6965(float fallHurtAmount, int fallHurtMax) {
        this.hurtEntities = true;
        this.fallHurtAmount = fallHurtAmount;
        this.fallHurtMax = fallHurtMax;
    }

    /** Falls; on landing it puts its block back into the world, or drops nothing when it cannot. */
    @Override
    public void method_5773() {
        if (block == null || block.method_26215()) {
            this.method_31472();
            return;
        }
        super.method_5773();
        this.field_7192++;
        if (!this.method_5740()) this.method_18799(this.method_18798().method_1031(0.0, -0.04, 0.0));
        this.method_5784(class_1313.field_6308, this.method_18798());
        if (!this.method_37908().field_9236) {
            class_2338 pos = this.method_24515();
            if (this.method_24828()) {
                this.method_18799(this.method_18798().method_18805(0.7, -0.5, 0.7));
                if (!this.method_31481()) {
                    this.method_31472();
                    // The game places into any replaceable block the state can stand at, and drops
                    // the block as an item otherwise; here only air takes it.
                    if (this.method_37908().method_8320(pos).method_26215()) {
                        this.method_37908().method_8652(pos, block, 3);
                    }
                }
            } else if (this.field_7192 > 600 || pos.method_10264() < -64) {
                this.method_31472();
            }
        }
        this.method_18799(this.method_18798().method_1021(0.98));
    }

    @Override
    public boolean method_5747(float fallDistance, float damageMultiplier, class_1282 damageSource) {
        if (!hurtEntities) return false;
        int blocks = (int) Math.ceil(fallDistance - 1.0F);
        if (blocks < 0) return false;
        float damage = Math.min((float) Math.floor(blocks * fallHurtAmount), fallHurtMax);
        java.util.function.Predicate<class_1297> alive = class_1297::method_5805;
        for (Object o : this.method_37908().method_8333(this, this.method_5829(), alive)) {
            ((class_1297) o).method_5643(this.method_48923().method_48798(this), damage);
        }
        return false;
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        // The game saves the full state under BlockState; here only the block id is kept.
        if (block != null) nbt.method_10582("Block", String.valueOf(class_7923.field_41175.method_10221(block.method_26204())));
        nbt.method_10569("Time", field_7192);
        nbt.method_10556("DropItem", field_7193);
        nbt.method_10556("HurtEntities", hurtEntities);
        nbt.method_10548("FallHurtAmount", fallHurtAmount);
        nbt.method_10569("FallHurtMax", fallHurtMax);
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        if (nbt.method_10545("Block")) {
            class_2248 stored = class_7923.field_41175.method_10223(class_2960.method_12829(nbt.method_10558("Block")));
            if (stored != null) block = stored.method_9564();
        }
        field_7192 = nbt.method_10550("Time");
        if (nbt.method_10545("DropItem")) field_7193 = nbt.method_10577("DropItem");
        hurtEntities = nbt.method_10577("HurtEntities");
        fallHurtAmount = nbt.method_10583("FallHurtAmount");
        if (nbt.method_10545("FallHurtMax")) fallHurtMax = nbt.method_10550("FallHurtMax");
    }
}
