/*
 * A projectile is set up by initialize with an owner, a start point and a direction scaled to the
 * configured fireball speed. On each tick it calls method_5875(true), and on the server it calls
 * method_31472 once its age reaches the configured lifetime. Hitting a living entity other than
 * the owner deals the configured damage and sets the target burning. Hitting a block passes the
 * hit to LamplighterManager.igniteBlock. Both kinds of hit end in impact, and the owner UUID is
 * stored separately so that ownedBy still works after an NBT round trip.
 */
package lorvalin.compoundv.lamplighter;

import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1680;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

public final class LamplighterFireballEntity extends class_1680 {

    /**
     * This holds the owner's UUID separately from the owner passed to method_7432, and it is null
     * when no UUID has been set or loaded.
     */
    private UUID lamplighterOwnerUuid;

    public LamplighterFireballEntity(class_1299<? extends LamplighterFireballEntity> type, class_1937 world) {
        super(type, world);
    }

    /**
     * This must be called once after construction, before the first tick, because the field and
     * the velocity are set only here.
     */
    public void initialize(class_1309 owner, class_243 origin, class_243 direction) {
        method_7432(owner);
        this.lamplighterOwnerUuid = owner.method_5667();
        method_16940(new class_1799(class_1802.field_8814));
        method_5875(true);
        method_33574(origin);
        method_18799(direction.method_1029().method_1021(LamplighterConfig.current().fireballSpeed));
    }

    /**
     * This returns false while no owner is recorded, even when uuid is null.
     */
    public boolean ownedBy(UUID uuid) {
        return lamplighterOwnerUuid != null && lamplighterOwnerUuid.equals(uuid);
    }

    @Override
    public void method_5773() {
        // method_5875(true) is called again on every tick, before the parent tick runs.
        method_5875(true);
        super.method_5773();

        // Only the server side ends the entity on age: with a lifetime of 100, it ends on the
        // first tick where field_6012 reaches 100.
        if (!method_37908().method_8608() && field_6012 >= LamplighterConfig.current().fireballLifetimeTicks) {
            method_31472();
            return;
        }

        if (!method_31481() && method_37908().method_8608()) {
            method_5875(true);
        }
    }

    @Override
    protected class_1792 method_16942() {
        return class_1802.field_8814;
    }

    @Override
    protected void method_7454(class_3966 hit) {
        class_1297 owner = method_24921();
        class_1297 target = hit.method_17782();

        if (owner instanceof class_1309 livingOwner && target instanceof class_1309 livingTarget) {
            // The target is skipped if it is the shooter itself or fails method_5805, but impact
            // below still runs.
            if (livingTarget != livingOwner && livingTarget.method_5805()) {
                class_1282 source = method_37908().method_48963().method_48800(this, livingOwner);
                livingTarget.method_5643(source, (float) LamplighterConfig.current().fireballDamage);
                ignite(livingTarget, LamplighterConfig.current().fireballIgniteTicks);
            }
        }

        impact(hit.method_17784());
    }

    @Override
    protected void method_24920(class_3965 hit) {
        // Blocks are ignited and particles and sound are spawned only when the world is a
        // class_3218.
        if (method_37908() instanceof class_3218 world) {
            LamplighterManager.igniteBlock(world, hit);
        }
        impact(hit.method_17784());
    }

    private void impact(class_243 position) {
        if (method_37908() instanceof class_3218 world) {
            world.method_14199(class_2398.field_11240, position.field_1352, position.field_1351, position.field_1350, 14, 0.22D, 0.22D, 0.22D, 0.06D);
            world.method_14199(class_2398.field_11251, position.field_1352, position.field_1351, position.field_1350, 6, 0.18D, 0.18D, 0.18D, 0.03D);
            world.method_43128(null, position.field_1352, position.field_1351, position.field_1350, class_3417.field_14970, class_3419.field_15248, 0.75F, 1.0F + world.field_9229.method_43057() * 0.15F);
        }
        method_31472();
    }

    /**
     * ticks is converted to whole seconds rounded up with a minimum of 1: for example 50 ticks
     * gives ceil(2.5) = 3, 10 ticks gives 1, and 0 or fewer does nothing.
     */
    private static void ignite(class_1309 target, int ticks) {
        if (ticks > 0) {
            target.method_5639(Math.max(1, (int) Math.ceil(ticks / 20.0D)));
        }
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        // A missing tag clears the field, so ownedBy then returns false for every UUID.
        lamplighterOwnerUuid = nbt.method_25928("LamplighterOwner") ? nbt.method_25926("LamplighterOwner") : null;
    }

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        if (lamplighterOwnerUuid != null) {
            nbt.method_25927("LamplighterOwner", lamplighterOwnerUuid);
        }
    }
}
