/*
 * Runs a server-side Naqib explosion and, when terrain damage is permitted, lifts some of the
 * affected blocks as owned debris. Both public detonate overloads delegate to the private one. It
 * decides whether terrain may be broken, builds the explosion, removes positions that fail
 * canModify and then launches debris. Each debris entity is tagged through NaqibDebrisAccess, so
 * canLand can recheck the owner's permissions at landing and later detonations can count it toward
 * the shared cap.
 */
package lorvalin.compoundv.naqib;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.necromancer.NecromancerManager;
import lorvalin.compoundv.power.SafeModeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1540;
import net.minecraft.class_1927;
import net.minecraft.class_1928;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2743;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Runs Naqib explosions. The caster and damage cap are kept in thread-locals while a detonation runs, so
 * {@link #excludes} and {@link #capDamage} can consult them; the previous values are restored afterwards.
 */
public final class NaqibExplosion {
    private static final ThreadLocal<UUID> CASTER = new ThreadLocal<>();
    private static final ThreadLocal<Float> DAMAGE_CAP = new ThreadLocal<>();
    /**
     * A world-wide limit on tagged debris alive at once, not a per-explosion limit.
     */
    private static final int MAX_ACTIVE_DEBRIS = 512;

    private NaqibExplosion() {}

    public static boolean excludes(class_1297 entity) {
        // Outside a detonation CASTER.get() is null and a UUID never equals null, so no entity is
        // excluded.
        return entity.method_5667().equals(CASTER.get());
    }

    public static float capDamage(float vanillaDamage) {
        var cap = DAMAGE_CAP.get();
        // For example, a base damage of 30 with a cap of 12 gives 12; with no cap set, the damage
        // passes through unchanged.
        return cap == null ? vanillaDamage : Math.min(vanillaDamage, cap);
    }

    /**
     * All three checks must pass; the game-rule check applies only when the actor is a class_1308.
     */
    public static boolean terrainAllowed(class_1309 actor, class_3218 world) {
        return SafeModeManager.canModifyBlocks(actor)
                && NecromancerManager.shouldAllowBossGriefing(actor)
                && (!(actor instanceof class_1308) || world.method_8450().method_8355(class_1928.field_19388));
    }

    /**
     * Detonation that may break terrain and launch up to {@code debrisLimit} debris blocks when the caller grants
     * permission and the actor is allowed to modify terrain.
     */
    public static void detonate(class_1309 actor, class_3218 world, class_243 center, float strength, float damageCap,
                                int debrisLimit, long seed, boolean initialTerrainPermission) {
        // The damage source is built from the actor, so the actor is credited for the explosion's
        // damage.
        detonate(actor, world, center, strength, damageCap, debrisLimit, seed, initialTerrainPermission,
                ModDamageTypes.source(world, ModDamageTypes.NAQIB_EXPLOSION, actor));
    }

    /** Detonation that never modifies terrain. */
    public static void detonate(class_1297 sourceEntity, class_3218 world, class_243 center, float strength, float damageCap, long seed) {
        // A debris limit of 0 and permission false make terrain false in the private method, so no
        // blocks break or lift.
        detonate(sourceEntity, world, center, strength, damageCap, 0, seed, false,
                ModDamageTypes.source(world, ModDamageTypes.NAQIB_EXPLOSION, sourceEntity));
    }

    private static void detonate(class_1297 actor, class_3218 world, class_243 center, float strength, float damageCap,
                                 int debrisLimit, long seed, boolean initialTerrainPermission, class_1282 damage) {
        // A non-living source can never break terrain, because terrainAllowed and canModify need a
        // class_1309.
        var terrainActor = actor instanceof class_1309 living ? living : null;
        var terrain = initialTerrainPermission && terrainActor != null && terrainAllowed(terrainActor, world);
        // The game rule read here depends on whether the actor is a class_1308, and it only
        // matters when terrain is true.
        var decay = world.method_8450().method_8355(actor instanceof class_1308 ? class_1928.field_40881 : class_1928.field_40882);
        var explosion = new class_1927(world, actor, damage, null, center.field_1352, center.field_1351, center.field_1350, strength, terrain,
                !terrain ? class_1927.class_4179.field_40878 : decay ? class_1927.class_4179.field_40879 : class_1927.class_4179.field_18687);

        // Saving the outer values lets a detonation started while another one runs restore the
        // outer caster and cap afterwards.
        var previousCaster = CASTER.get();
        var previousDamageCap = DAMAGE_CAP.get();
        CASTER.set(actor.method_5667());
        // A negative cap becomes 0, so capDamage then returns at most 0 for positive damage.
        DAMAGE_CAP.set(Math.max(0.0F, damageCap));
        try {
            explosion.method_8348();
            if (terrain) {
                // Filtering before launchDebris copies the list means positions failing canModify
                // are neither broken nor lifted.
                explosion.method_8346().removeIf(pos -> !canModify(terrainActor, world, pos));
                launchDebris(terrainActor, world, explosion, center, strength, debrisLimit, seed);
            } else {
                explosion.method_8352();
            }
            explosion.method_8350(false);
            for (var player : explosion.method_8351().keySet()) {
                if (player instanceof class_3222 serverPlayer) serverPlayer.field_13987.method_14364(new class_2743(serverPlayer));
            }
        } finally {
            // remove is used instead of set(null) when no outer value existed, so the thread keeps
            // no leftover entry.
            if (previousCaster == null) CASTER.remove();
            else CASTER.set(previousCaster);
            if (previousDamageCap == null) DAMAGE_CAP.remove();
            else DAMAGE_CAP.set(previousDamageCap);
        }
    }

    /**
     * Shared by the filtering at detonation and the recheck at landing, so the same rules apply at
     * both points.
     */
    static boolean canModify(class_1309 actor, class_3218 world, class_2338 pos) {
        return world.method_22340(pos)
                && world.method_8621().method_11952(pos)
                && (!(actor instanceof class_3222 player) || world.method_8505(player, pos));
    }

    public static boolean canLand(class_1540 block, class_2338 pos) {
        // Debris outside a server world, or without an owner tag, lands without any check.
        if (!(block.method_37908() instanceof class_3218 world)) return true;
        var data = (NaqibDebrisAccess) block;
        var ownerId = data.compoundv$naqibOwner();
        if (ownerId == null) return true;
        // Mob owners are looked up through the world and all others through the server's player
        // list; if the lookup does not yield a class_1309, landing is refused.
        var owner = data.compoundv$naqibMob()
                ? world.method_14190(ownerId)
                : world.method_8503().method_3760().method_14602(ownerId);
        return owner instanceof class_1309 actor
                && terrainAllowed(actor, world) && canModify(actor, world, pos)
                && world.method_8321(pos) == null;
    }

    private static void launchDebris(class_1309 actor, class_3218 world, class_1927 explosion, class_243 center,
                                     float strength, int debrisLimit, long seed) {
        var active = 0;
        // Counts live tagged debris across the whole world, including debris from other
        // explosions.
        for (var entity : world.method_27909()) {
            if (entity instanceof class_1540 && !entity.method_31481()
                    && ((NaqibDebrisAccess) entity).compoundv$naqibOwner() != null) active++;
        }
        // For example, a limit of 64 with 500 active gives min(64, 12) = 12; with 520 active the
        // result is 0 and nothing is lifted.
        var available = Math.min(debrisLimit, Math.max(0, MAX_ACTIVE_DEBRIS - active));
        if (available == 0) return;
        var candidates = new ArrayList<>(explosion.method_8346());
        var random = new Random(seed);
        // The seeded shuffle and the later draws make the choice of blocks repeatable for the same
        // seed and candidate order.
        Collections.shuffle(candidates, random);
        var lifted = 0;
        for (var pos : candidates) {
            if (lifted >= available) break;
            // About one candidate in five is skipped at random; its draw is consumed even when the
            // later checks would have skipped it anyway.
            if (random.nextDouble() >= 0.80D || !canModify(actor, world, pos) || world.method_8321(pos) != null) continue;
            var state = world.method_8320(pos);
            if (state.method_26215() || !state.method_26227().method_15769() || state.method_26214(world, pos) < 0.0F
                    || state.method_31709()
                    || state.method_26220(world, pos).method_1110()) continue;
            var delta = class_243.method_24953(pos).method_1020(center);
            var distance = delta.method_1033();
            // A block at the center itself is launched straight up, because normalizing a
            // near-zero vector is undefined.
            var direction = distance < 0.001D ? new class_243(0.0D, 1.0D, 0.0D) : delta.method_1021(1.0D / distance);
            // For example, strength 24 at distance 12 gives 0.55 + 1.25 × 0.75 = 1.4875, plus up
            // to 0.25; at distance 48 or more only 0.55 plus the random part remains.
            var force = 0.55D + 1.25D * Math.max(0.0D, 1.0D - distance / (strength * 2.0F)) + random.nextDouble() * 0.25D;
            var block = class_1540.method_40005(world, pos, state);
            var data = (NaqibDebrisAccess) block;
            // The tag is what canLand checks and what the active-debris count above counts.
            data.compoundv$setNaqibOwner(actor.method_5667(), actor instanceof class_1308);
            block.field_7193 = false;
            block.method_6965(0.0F, 0);
            // The velocity points away from the center, scaled by force, with an extra 0.30
            // upward.
            block.method_18799(direction.method_1021(force).method_1031(0.0D, 0.30D, 0.0D));
            block.field_6037 = true;
            lifted++;
        }
    }
}
