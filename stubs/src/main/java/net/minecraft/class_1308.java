// Stand-in for the game's MobEntity (Minecraft 1.20.1, intermediary name class_1308).
package net.minecraft;

public abstract class class_1308 extends class_1309 implements class_8152 {
    /** Bits: 1 AI disabled, 2 left handed, 4 attacking. */
    private static final class_2940<Byte> MOB_FLAGS = class_2945.method_12791(class_1308.class, class_2943.field_13319);

    public int field_6194;
    public final class_1355 field_6201;
    public final class_1355 field_6185;
    protected class_1333 field_6206;
    protected class_1335 field_6207;
    protected class_1334 field_6204;
    protected class_1408 field_6189;
    private class_1309 target;
    private boolean persistent;
    private final float[] handDropChances = new float[2];
    private final float[] armorDropChances = new float[4];

    protected class_1308(class_1299<? extends class_1308> type, class_1937 world) {
        super(type, world);
        this.field_6201 = new class_1355(() -> null);
        this.field_6185 = new class_1355(() -> null);
        this.field_6206 = new class_1333(this);
        this.field_6207 = new class_1335(this);
        this.field_6204 = new class_1334(this);
        this.field_6189 = this.method_5965(world);
        java.util.Arrays.fill(handDropChances, 0.085F);
        java.util.Arrays.fill(armorDropChances, 0.085F);
        if (world != null && !world.field_9236) this.method_5959();
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        this.field_6011.method_12784(MOB_FLAGS, (byte) 0);
    }

    public static class_5132.class_5133 method_26828() {
        return class_1309.method_26827().method_26868(class_5134.field_23717, 16.0).method_26867(class_5134.field_23722);
    }

    protected void method_5959() { }
    protected class_1408 method_5965(class_1937 world) { return new class_1409(this, world); }
    protected boolean method_23734() { return false; }

    // ---- controls ----
    public class_1408 method_5942() { return field_6189; }
    public class_1335 method_5962() { return field_6207; }
    public class_1333 method_5988() { return field_6206; }
    public class_1334 method_5993() { return field_6204; }
    public int method_5978() { return 40; }
    public int method_5986() { return 75; }
    public void method_5930(float forwardSpeed) { this.field_6250 = forwardSpeed; }
    public void method_5976(float upwardSpeed) { this.field_6227 = upwardSpeed; }
    public void method_5938(float sidewaysSpeed) { this.field_6212 = sidewaysSpeed; }
    @Override
    public void method_6125(float movementSpeed) {
        super.method_6125(movementSpeed);
        this.method_5930(movementSpeed);
    }

    // ---- target ----
    public class_1309 method_5968() { return target; }
    public void method_5980(class_1309 target) { this.target = target; }
    @Override
    public boolean method_5973(class_1299<?> type) { return type != class_1299.field_6116; }
    public boolean method_42150(class_1309 entity) {
        double reach = this.method_17681() * 2.0F * this.method_17681() * 2.0F + entity.method_17681();
        return this.method_5649(entity.method_23317(), entity.method_23318(), entity.method_23321()) <= reach;
    }
    @Override
    public boolean method_6121(class_1297 target) {
        float damage = (float) this.method_26825(class_5134.field_23721);
        float knockback = (float) this.method_26825(class_5134.field_23722);
        boolean hit = target.method_5643(this.method_48923().method_48812(this), damage);
        // Minecraft also adds enchantment damage, knockback and fire aspect, and slows the
        // attacker's own horizontal velocity to 0.6 after a hit; this stub does neither.
        if (hit) {
            if (knockback > 0.0F && target instanceof class_1309 living) {
                float yawRad = this.method_36454() * 0.017453292F;
                living.method_6005(knockback * 0.5F, Math.sin(yawRad), -Math.cos(yawRad));
            }
            this.method_6114(target);
        }
        return hit;
    }

    // ---- flags ----
    private boolean mobFlag(int mask) { return (this.field_6011.method_12789(MOB_FLAGS) & mask) != 0; }
    private void setMobFlag(int mask, boolean value) {
        byte flags = this.field_6011.method_12789(MOB_FLAGS);
        this.field_6011.method_12778(MOB_FLAGS, (byte) (value ? flags | mask : flags & ~mask));
    }
    public boolean method_5987() { return mobFlag(1); }
    public void method_5977(boolean aiDisabled) { setMobFlag(1, aiDisabled); }
    public boolean method_5961() { return mobFlag(2); }
    public void method_5937(boolean leftHanded) { setMobFlag(2, leftHanded); }
    public boolean method_6510() { return mobFlag(4); }
    public void method_19540(boolean attacking) { setMobFlag(4, attacking); }
    @Override
    public class_1306 method_6068() { return this.method_5961() ? class_1306.field_6182 : class_1306.field_6183; }
    public void method_5971() { this.persistent = true; }
    public boolean method_17326() { return persistent; }
    public void method_7217(boolean baby) { }
    public void method_5946(class_1304 slot, float chance) {
        if (slot.method_5925() == class_1304.class_1305.field_6177) handDropChances[slot.method_5927()] = chance;
        else armorDropChances[slot.method_5927()] = chance;
    }

    // ---- spawning ----
    public class_1315 method_5943(class_5425 world, class_1266 difficulty, class_3730 spawnReason, class_1315 entityData, class_2487 entityNbt) {
        // Minecraft also gives the follow range a random spawn bonus modifier here; this stub only
        // rolls left-handedness.
        this.method_5937(this.field_5974.method_43057() < 0.05F);
        return entityData;
    }

    // ---- interaction ----
    @Override
    public class_1269 method_5688(class_1657 player, class_1268 hand) {
        if (!this.method_5805()) return class_1269.field_5811;
        // Unlike Minecraft, there is no leash handling or item use before the interaction.
        return this.method_5992(player, hand);
    }
    protected class_1269 method_5992(class_1657 player, class_1268 hand) { return class_1269.field_5811; }

    // ---- sounds ----
    protected class_3414 method_5994() { return null; }
    public void method_5966() {
        class_3414 sound = this.method_5994();
        if (sound != null) this.method_5783(sound, this.method_6107(), this.method_6017());
    }
    protected boolean method_5972() { return false; }

    // ---- ticking ----
    @Override
    public void method_5773() {
        // Minecraft's mob tick also updates the leash and refreshes goal controls every fifth tick
        // on the server; this stub adds nothing.
        super.method_5773();
    }

    @Override
    protected final void method_6023() {
        if (this.method_5987()) return;
        // Both selectors tick in full every tick, while Minecraft ticks them fully only every
        // other tick and also counts despawn time and clears the sight cache.
        this.field_6185.method_6275();
        this.field_6201.method_6275();
        this.field_6189.method_6360();
        this.method_5958();
        this.field_6207.method_6240();
        this.field_6206.method_6231();
        this.field_6204.method_6234();
    }

    protected void method_5958() { }

    // ---- NBT ----
    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        // Minecraft also saves items, drop chances, loot pickup, leash and death loot table; this
        // stub saves only these three.
        nbt.method_10556("PersistenceRequired", persistent);
        nbt.method_10556("LeftHanded", this.method_5961());
        if (this.method_5987()) nbt.method_10556("NoAI", true);
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        this.persistent = nbt.method_10577("PersistenceRequired");
        this.method_5937(nbt.method_10577("LeftHanded"));
        this.method_5977(nbt.method_10577("NoAI"));
    }
}
