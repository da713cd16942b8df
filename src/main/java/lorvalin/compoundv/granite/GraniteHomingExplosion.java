/*
 * Resolves a Granite homing blast at a point on the server. It applies a direct hit to one target,
 * then splash damage to other living entities within a radius, then distance-weighted block
 * breaking. All sizes, damages and chances come from GraniteBlastConfig. A seed feeds a stateless
 * hash, so which blocks break depends only on the seed and each block's position.
 */
package lorvalin.compoundv.granite;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.power.SafeModeManager;

import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;

final class GraniteHomingExplosion {
    private GraniteHomingExplosion() {}

    static void detonate(class_3218 world, class_243 center, class_1309 owner,
            class_1309 directTarget, GraniteBlastConfig config, long seed) {
        // Nothing happens without an owner, because both damage sources and all block-permission
        // checks are built from it.
        if (owner == null) {
            return;
        }

        // Entities are damaged before any terrain is removed.
        damageEntities(world, center, owner, directTarget, config);
        breakTerrain(world, center, owner, config, seed);
    }

    private static void damageEntities(class_3218 world, class_243 center, class_1309 owner,
            class_1309 directTarget, GraniteBlastConfig config) {
        // The direct hit needs a non-null target that passes method_5805 and a positive configured
        // damage, and it uses the direct damage type.
        if (directTarget != null && directTarget.method_5805() && config.homingDirectHitDamage > 0.0D) {
            damageWithoutKnockback(world, directTarget, owner, config.homingDirectHitDamage, true);
        }

        double radius = config.homingExplosionDamageRadius;
        if (radius <= 0.0D || config.homingExplosionDamage <= 0.0D) {
            return;
        }
        // The query box is a cube extending radius on every side of center. The predicate drops
        // the owner and the direct target by comparing method_5667 values, so the direct target is
        // not hit a second time by the splash.
        class_238 box = new class_238(center, center).method_1014(radius);
        List<class_1309> targets = world.method_8390(class_1309.class, box, target ->
                target.method_5805() && !target.method_7325()
                        && !target.method_5667().equals(owner.method_5667())
                        && (directTarget == null || !target.method_5667().equals(directTarget.method_5667())));
        for (class_1309 target : targets) {
            class_238 targetBox = target.method_5829();
            // Clamping each coordinate of center into the target's box gives the box point nearest
            // to center, so large entities are reached by their edge. Example: radius 3, center at
            // the origin, and a box spanning x 2.5 to 3.1 whose y and z ranges contain 0 gives
            // (2.5, 0, 0). Its squared distance is 6.25, which is at most 9, so the target is hit.
            class_243 nearest = new class_243(
                    class_3532.method_15350(center.field_1352, targetBox.field_1323, targetBox.field_1320),
                    class_3532.method_15350(center.field_1351, targetBox.field_1322, targetBox.field_1325),
                    class_3532.method_15350(center.field_1350, targetBox.field_1321, targetBox.field_1324));
            if (nearest.method_1025(center) <= radius * radius) {
                damageWithoutKnockback(world, target, owner, config.homingExplosionDamage, false);
            }
        }
    }

    private static void damageWithoutKnockback(class_3218 world, class_1309 target,
            class_1309 owner, double amount, boolean direct) {
        // Velocity read before the hit is written back after it, so the damage call leaves the
        // target's motion unchanged. field_6008 is set to 0 both before and after the call.
        class_243 velocity = target.method_18798();
        target.field_6008 = 0;
        target.method_5643(ModDamageTypes.source(world, direct
                ? ModDamageTypes.GRANITE_HOMING_DIRECT
                : ModDamageTypes.GRANITE_HOMING_EXPLOSION, owner), (float) amount);
        target.method_18799(velocity);
        target.field_6008 = 0;
    }

    private static void breakTerrain(class_3218 world, class_243 center, class_1309 owner,
            GraniteBlastConfig config, long seed) {
        if (!SafeModeManager.canModifyBlocks(owner)) {
            return;
        }
        float strength = (float) config.homingExplosionStrength;
        double radius = config.homingTerrainRadius;
        if (strength <= 0.0F || radius <= 0.0D) {
            return;
        }

        // The loop walks a cube of half-side extent around the block containing center. The
        // normalized distance test below keeps only blocks whose centers lie within radius, which
        // rounds the cube into a sphere.
        int extent = class_3532.method_15384(radius);
        class_2338 origin = class_2338.method_49638(center);
        for (class_2338 source : class_2338.method_10097(origin.method_10069(-extent, -extent, -extent),
                origin.method_10069(extent, extent, extent))) {
            class_2338 pos = source.method_10062();
            class_243 blockCenter = class_243.method_24953(pos);
            double normalizedDistance = blockCenter.method_1022(center) / radius;
            // Blocks outside the radius, blocks the owner may not modify, and positions where
            // method_8321 returns non-null are skipped.
            if (normalizedDistance > 1.0D || !canModifyAt(world, owner, pos) || world.method_8321(pos) != null) {
                continue;
            }
            class_2680 state = world.method_8320(pos);
            if (state.method_26215()) {
                continue;
            }
            float hardness = state.method_26214(world, pos);
            if (hardness < 0.0F) {
                continue;
            }
            // Any resistance above eight times strength survives outright; with strength 4, that
            // means anything over 32.
            double resistance = Math.max(0.0D, state.method_26204().method_9520());
            if (resistance > strength * 8.0D) {
                continue;
            }

            double exposure = Math.max(0.0D, 1.0D - normalizedDistance);
            // Example with strength 4 at half radius (exposure 0.5): resistance 30 gives a factor
            // of 30/31 ≈ 0.968 and a chance of about 0.65. Resistance 6 gives a factor of about
            // 4.29 and a raw value of 2.89, which clamps to 1.
            double resistanceFactor = strength * 7.5D / (resistance + 1.0D);
            double chance = class_3532.method_15350(exposure * 1.35D * resistanceFactor, 0.0D, 1.0D);
            // Both rolls hash the seed with the packed position, so a given seed and block always
            // give the same outcome. The drop roll mixes in an extra constant so it differs from
            // the break roll. A drop chance of 0 never drops, and 1 or more always drops.
            if (unitRandom(seed ^ pos.method_10063()) <= chance) {
                boolean drop = unitRandom(seed ^ pos.method_10063() ^ 0x6a09e667f3bcc909L)
                        < config.homingBlockDropChance;
                world.method_8651(pos, drop, owner);
            }
        }
    }

    private static boolean canModifyAt(class_3218 world, class_1309 owner, class_2338 pos) {
        // Owners of type class_3222 are checked with method_8505 for that player. Any other owner
        // is checked only through method_8621.
        return owner instanceof class_3222 player
                ? world.method_8505(player, pos)
                : world.method_8621().method_11952(pos);
    }

    private static double unitRandom(long value) {
        // Alternating shifts and multiplies spread every input bit across the whole value. The top
        // 53 bits, scaled by 2^-53, then give a double in [0, 1).
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        value ^= value >>> 33;
        return (value >>> 11) * (1.0D / (1L << 53));
    }
}
