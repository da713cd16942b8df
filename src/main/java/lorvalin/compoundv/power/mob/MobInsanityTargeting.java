/*
 * Picks and vets attack targets for powered mobs on the server. acquireVisibleTarget is the entry
 * point: ordinary mobs only keep their current or own target, while mobs in insanity mode search a
 * box around themselves, preferring players, then mobs of another entity type, then mobs of their
 * own type, keeping an acquirable current target at each tier before searching. Every candidate
 * passes canAcquire, which adds a sight check (method_6057) and a squared-distance limit to
 * isBaseTarget. canRetain uses the same base rules with a possibly longer range and no sight
 * check, and all ranges are read from MobPowersConfig on each call.
 */
package lorvalin.compoundv.power.mob;

import lorvalin.compoundv.butcher.ButcherTentacleEntity;
import lorvalin.compoundv.config.MobPowersConfig;
import lorvalin.compoundv.kimiko.KimikoManager;
import lorvalin.compoundv.necromancer.NecromancerManager;

import java.util.function.Predicate;

import net.minecraft.class_1267;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_3218;

/**
 * Targeting rules for powered mobs, including the insanity mode in which they attack any mob.
 */
public final class MobInsanityTargeting {

    private MobInsanityTargeting() {}

    public static class_1309 acquireVisibleTarget(class_1308 mob, class_1309 current) {
        // Returns null on the client or for a null mob, since the searches below need the server
        // world.
        if (mob == null || !(mob.method_37908() instanceof class_3218 world)) return null;
        // Without insanity there is no search: the passed-in target wins, then the mob's own
        // target (method_5968), each only if canAcquire accepts it.
        if (!usesInsanity(mob)) {
            if (canAcquire(mob, current)) return current;
            class_1309 target = mob.method_5968();
            return canAcquire(mob, target) ? target : null;
        }

        double range = acquisitionRange();
        // The box reaches range blocks past the mob's bounding box, so its corners lie farther
        // than range and canAcquire trims them. With range 16, a mob 16 blocks off on two axes is
        // inside the box but at squared distance 512 > 256, so it is rejected.
        class_238 box = mob.method_5829().method_1014(range);
        // Each tier keeps an acquirable current target of that tier before searching, so the mob
        // does not switch between equally valid targets.
        if (current instanceof class_1657 && canAcquire(mob, current)) return current;

        class_1309 player = nearestPlayer(world, mob, box);
        if (player != null) return player;

        // Second tier: mobs whose entity type differs from this mob's; same-type mobs are picked
        // only when none of these is in reach.
        if (current instanceof class_1308 currentMob && currentMob.method_5864() != mob.method_5864()
                && canAcquire(mob, current)) return current;

        class_1309 foreign = nearest(world, mob, box, class_1308.class,
                candidate -> candidate.method_5864() != mob.method_5864());
        if (foreign != null) return foreign;

        if (current instanceof class_1308 currentMob && currentMob.method_5864() == mob.method_5864()
                && canAcquire(mob, current)) return current;

        // Null when nothing in the box passes canAcquire.
        return nearest(world, mob, box, class_1308.class,
                candidate -> candidate.method_5864() == mob.method_5864());
    }

    /**
     * Scans the world's player list instead of an entity query, keeping the closest player whose
     * box meets the search box and who passes canAcquire; the strict less-than keeps the earlier
     * of two equally near players.
     */
    private static class_1657 nearestPlayer(class_3218 world, class_1308 mob, class_238 box) {
        class_1657 best = null;
        double distance = Double.POSITIVE_INFINITY;
        for (class_1657 candidate : world.method_18456()) {
            if (!inArea(box, candidate) || !canAcquire(mob, candidate)) continue;
            double candidateDistance = mob.method_5858(candidate);
            if (candidateDistance < distance) { best = candidate; distance = candidateDistance; }
        }
        return best;
    }

    public static boolean isBaseTarget(class_1308 mob, class_1309 target) {
        // Rejects null, self and targets failing method_5805, then support tentacles or tentacles
        // owned by this mob, targets KimikoManager blocks, method_7325 targets and targets in
        // another world.
        if (mob == null || target == null || target == mob || !target.method_5805()) return false;
        if (target instanceof ButcherTentacleEntity tentacle
                && (tentacle.isSupportTentacle() || tentacle.isOwnedBy(mob))) return false;
        if (KimikoManager.blocksMobTargeting(target)) return false;
        if (target.method_7325() || target.method_37908() != mob.method_37908()) return false;
        // When the mob's own targeting check refuses, only an insane tameable mob can still target
        // an entity passing method_6171 and method_33190, and never a player while the difficulty
        // is class_1267.field_5801.
        if (mob.method_18395(target)) return true;
        return usesInsanity(mob) && mob instanceof class_1321 tameable
                && tameable.method_6171(target) && target.method_33190()
                && (!(target instanceof class_1657)
                || mob.method_37908().method_8407() != class_1267.field_5801);
    }

    public static boolean canRetain(class_1308 mob, class_1309 target) {
        if (!isBaseTarget(mob, target)) return false;
        // Uses the larger of acquisition and retention range: with 16 and 24 a target stays valid
        // out to 24 blocks (squared 576), farther than a new target could be picked.
        double range = Math.max(acquisitionRange(), MobPowersConfig.current().mobAIAggroRetentionRange);
        return mob.method_5858(target) <= range * range;
    }

    public static boolean canAcquire(class_1308 mob, class_1309 target) {
        // Compares squared distances against range squared, so no square root is needed.
        if (!isBaseTarget(mob, target) || !mob.method_6057(target)) return false;
        double range = acquisitionRange();
        return mob.method_5858(target) <= range * range;
    }

    public static class_1309 visiblePlayerPriority(class_1308 mob) {
        // Null outside insanity mode or on the client; otherwise the nearest acquirable player,
        // ignoring any current target.
        if (!usesInsanity(mob) || !(mob.method_37908() instanceof class_3218 world)) return null;
        return nearestPlayer(world, mob, mob.method_5829().method_1014(acquisitionRange()));
    }

    public static boolean usesInsanity(class_1308 mob) {
        // Mobs with necromancer summon data never use insanity, even with the config flag on and a
        // power present.
        return mob != null && MobPowersConfig.current().mobInsanity
                && MobPowerManager.getEffectivePower(mob) != null
                && NecromancerManager.getSummonData(mob) == null;
    }

    public static void enforceRogueTameableState(class_1308 mob) {
        // Only insane tameables are touched; each of the two flags is written only when it is
        // currently set.
        if (!usesInsanity(mob) || !(mob instanceof class_1321 tameable)) return;
        if (tameable.method_24345()) tameable.method_24346(false);
        if (tameable.method_6172()) tameable.method_6179(false);
    }

    private static double acquisitionRange() {
        // Clamped to at least 1 block, so a zero or negative config value still gives range 1.
        return Math.max(1.0, MobPowersConfig.current().mobAIAcquisitionRange);
    }

    private static <T extends class_1309> T nearest(class_3218 world, class_1308 mob, class_238 box,
                                                    Class<T> type,
                                                    Predicate<T> extra) {
        T best = null;
        double distance = Double.POSITIVE_INFINITY;
        // The query applies canAcquire and the optional extra filter (null means no filter) before
        // distances are compared; ties keep the first candidate returned.
        for (T candidate : world.method_8390(type, box,
                living -> canAcquire(mob, living) && (extra == null || extra.test(living)))) {
            double candidateDistance = mob.method_5858(candidate);
            if (candidateDistance < distance) { best = candidate; distance = candidateDistance; }
        }
        return best;
    }

    private static boolean inArea(class_238 box, class_1309 target) {
        // A target counts when its bounding box intersects the box, even if its centre lies
        // outside.
        return box.method_994(target.method_5829());
    }
}
