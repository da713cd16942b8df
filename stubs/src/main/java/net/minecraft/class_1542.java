// Stand-in for the game's ItemEntity (Minecraft 1.20.1, intermediary name class_1542).
package net.minecraft;

import java.util.UUID;

public class class_1542 extends class_1297 {
    private class_1799 stack = class_1799.field_8037;
    private int itemAge;
    private int pickupDelay;
    private UUID thrower;
    private UUID owner;

    public class_1542(class_1299<? extends class_1542> type, class_1937 world) {
        super(type, world);
    }

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        this(world, x, y, z, stack, world.field_9229.method_43058() * 0.2 - 0.1, 0.2, world.field_9229.method_43058() * 0.2 - 0.1);
    }

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack, double velocityX, double velocityY, double velocityZ) {
        this(class_1299.field_6052, world);
        this.method_5814(x, y, z);
        this.method_18800(velocityX, velocityY, velocityZ);
        this.stack = stack;
    }

    public class_1542(class_1542 entity) {
        this(entity.method_37908(), entity.method_23317(), entity.method_23318(), entity.method_23321(), entity.stack.method_7972());
        this.itemAge = entity.itemAge;
        this.pickupDelay = entity.pickupDelay;
        this.thrower = entity.thrower;
        this.owner = entity.owner;
    }

    public class_1799 method_6983() { return stack; }
    public void method_6979(class_1799 stack) { this.stack = stack; }
    public void method_6981(UUID thrower) { this.thrower = thrower; }
    public void method_48349(UUID owner) { this.owner = owner; }
    public void method_6982(int pickupDelay) { this.pickupDelay = pickupDelay; }
    public void method_6988() { this.pickupDelay = 10; }
    public boolean method_6977() { return pickupDelay > 0; }
    public int method_6985() { return itemAge; }

    /** Falls, and goes into the first nearby player's inventory once the pickup delay is over. */
    @Override
    public void method_5773() {
        if (stack.method_7960()) {
            this.method_31472();
            return;
        }
        super.method_5773();
        if (this.pickupDelay > 0 && this.pickupDelay != 32767) this.pickupDelay--;
        // Water and lava buoyancy are skipped here; Minecraft floats items up in those fluids
        // instead of applying gravity.
        if (!this.method_5740()) this.method_18799(this.method_18798().method_1031(0.0, -0.04, 0.0));
        this.method_5784(class_1313.field_6308, this.method_18798());
        // Ground drag uses a fixed 0.6 slipperiness; Minecraft reads it from the block below, so
        // ice differs.
        float drag = this.method_24828() ? 0.6F * 0.98F : 0.98F;
        this.method_18799(this.method_18798().method_18805(drag, 0.98, drag));
        if (this.itemAge != -32768) this.itemAge++;
        if (this.method_37908().field_9236) return;
        if (this.itemAge >= 6000) {
            this.method_31472();
            return;
        }
        // Pickup runs inside this tick here; in Minecraft it happens when a player touches the
        // item.
        if (this.pickupDelay == 0) {
            java.util.function.Predicate<class_1657> alive = player -> player.method_5805() && !player.method_7325();
            for (Object o : this.method_37908().method_8390(class_1657.class, this.method_5829().method_1009(1.0, 0.5, 1.0), alive)) {
                class_1657 player = (class_1657) o;
                if (owner != null && !owner.equals(player.method_5667())) continue;
                int before = stack.method_7947();
                if (player.method_31548().method_7394(stack)) {
                    player.method_6103(this, before);
                    this.method_31472();
                    return;
                }
            }
        }
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (this.method_5679(source)) return false;
        // Any damage removes the item here; Minecraft gives item entities 5 health.
        if (!this.method_37908().field_9236) this.method_31472();
        return true;
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        nbt.method_10569("Age", itemAge);
        nbt.method_10569("PickupDelay", pickupDelay);
        if (thrower != null) nbt.method_25927("Thrower", thrower);
        if (owner != null) nbt.method_25927("Owner", owner);
        if (!stack.method_7960()) nbt.method_10566("Item", stack.method_7953(new class_2487()));
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        itemAge = nbt.method_10550("Age");
        if (nbt.method_10545("PickupDelay")) pickupDelay = nbt.method_10550("PickupDelay");
        if (nbt.method_25928("Thrower")) thrower = nbt.method_25926("Thrower");
        if (nbt.method_25928("Owner")) owner = nbt.method_25926("Owner");
        if (nbt.method_10545("Item")) stack = class_1799.method_7915(nbt.method_10562("Item"));
    }
}
