/*
 * Keeps passive status effects, knockback scaling and regeneration lockouts in step with the
 * powers held by players and mobs. tick expects repeated calls per entity, since every effect it
 * applies lasts only 40 ticks. It strips everything when no power is active, and swaps passive
 * boosts for penalties when the V-system disables passives. Otherwise it refreshes boost effects
 * whose levels come from passive tiers. Four UUID-keyed maps hold lockout deadlines, mob heal
 * schedules, and which effects and amplifiers this class applied, so removal only clears effects
 * it still owns; lockRegeneration and remove also change that shared state.
 */
package lorvalin.compoundv.power;

import lorvalin.compoundv.config.VSystemConfig;
import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.passive.PassiveStatEffects;
import lorvalin.compoundv.power.mob.MobPowerManager;
import lorvalin.compoundv.power.mob.MobVSystemManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;

public final class SupePassiveEffects {
    private static final double DEFAULT_KNOCKBACK_MULTIPLIER = 0.3D;
    /**
     * Duration given to every passive and penalty effect; both appliers refresh once fewer than
     * half (20 ticks) remain, and the removers only clear effects at or below this length.
     */
    private static final int PASSIVE_EFFECT_TICKS = 40;
    private static final int PLAYER_REGENERATION_LOCKOUT_TICKS = 100;
    private static final int MOB_REGENERATION_LOCKOUT_TICKS = 200;
    /**
     * Health restored per mob heal step; the step interval comes from tickMobRegeneration.
     */
    private static final float MOB_REGENERATION_HEAL = 0.5F;
    /**
     * World time in ticks until which regeneration stays off, per entity UUID; lockRegeneration
     * writes it and isRegenerationLocked expires it lazily.
     */
    private static final Map<UUID, Long> REGENERATION_LOCKOUT_UNTIL = new ConcurrentHashMap<>();
    /**
     * Next world tick at which a mob may heal; cleared whenever regeneration stops, so the
     * schedule restarts one full interval later.
     */
    private static final Map<UUID, Long> NEXT_MOB_REGENERATION_TICK = new ConcurrentHashMap<>();
    /**
     * Amplifier this class last applied for each effect per entity, letting removeOwnedEffect tell
     * its own effect from one of the same type applied elsewhere.
     */
    private static final Map<UUID, Map<class_1291, Integer>> POWER_EFFECT_AMPLIFIERS = new ConcurrentHashMap<>();
    /**
     * Penalty effects this class applied per entity; removePenaltyEffect only clears those listed
     * here.
     */
    private static final Map<UUID, Set<class_1291>> TOXICITY_PENALTY_EFFECTS = new ConcurrentHashMap<>();

    private SupePassiveEffects() {
    }

    /**
     * True only for a non-null entity passing method_5805 that is either a player holding at least
     * one own power or a mob with an effective power; any other entity type yields false.
     */
    public static boolean hasActivePower(class_1309 entity) {
        if (entity == null || !entity.method_5805()) {
            return false;
        }

        if (entity instanceof class_1657 player) {
            return !PowerManager.getData(player).getPowers().isEmpty();
        }

        return entity instanceof class_1308 mob && MobPowerManager.getEffectivePower(mob) != null;
    }

    public static void tick(class_1309 entity) {
        if (entity == null) {
            return;
        }

        // Losing every power clears the effects, the lockout and the heal schedule at once.
        if (!hasActivePower(entity)) {
            remove(entity);
            return;
        }

        // While passives are disabled, owned boosts are stripped and no regeneration runs; a
        // severe penalty keeps field_5909 at amplifier 1, and field_5911 is dropped either way.
        if (disablesPassiveEffects(entity)) {
            removeOwnedEffect(entity, class_1294.field_5924);
            NEXT_MOB_REGENERATION_TICK.remove(entity.method_5667());
            removeOwnedEffect(entity, class_1294.field_5907);
            removeOwnedEffect(entity, class_1294.field_5910);
            if (hasSeverePenalty(entity)) {
                applyPenaltyEffect(entity, class_1294.field_5909, 1);
            } else {
                removePenaltyEffect(entity, class_1294.field_5909);
            }
            removePenaltyEffect(entity, class_1294.field_5911);
            return;
        }

        // Passives are active here, so penalty effects left from an earlier disabled phase are
        // cleared.
        removePenaltyEffect(entity, class_1294.field_5909);
        removePenaltyEffect(entity, class_1294.field_5911);

        // Mobs heal through direct health steps rather than an effect, so they take a separate
        // branch; players get field_5924 at the regeneration amplifier.
        if (isRegenerationLocked(entity)) {
            removeOwnedEffect(entity, class_1294.field_5924);
            NEXT_MOB_REGENERATION_TICK.remove(entity.method_5667());
        } else if (entity instanceof class_1308 mob) {
            tickMobRegeneration(mob);
        } else {
            applyAdjustedEffect(entity, class_1294.field_5924, regenerationAmplifier(entity));
        }

        applyAdjustedEffect(entity, class_1294.field_5907, resistanceAmplifier(entity));
        applyAdjustedEffect(entity, class_1294.field_5910, strengthAmplifier(entity));
    }

    /**
     * Players count both their own and copied powers; mobs count only their effective power.
     */
    private static boolean has(class_1309 entity, Power power) {
        if (entity instanceof class_1657 player) {
            return PowerManager.has(player, power)
                    || CopiedPowerAccess.hasCopiedPower(player, power);
        }

        return entity instanceof class_1308 mob && MobPowerManager.hasEffectivePower(mob, power);
    }

    /**
     * Takes the lowest multiplier among the listed powers held, so the strongest reduction wins:
     * LASER_EYES plus FATHER_SPEECH gives min(0.3, 0.8) = 0.3, and SUPER_STRENGTH always gives
     * 0.0. Unpowered entities keep 1.0.
     */
    public static double knockbackMultiplier(class_1309 entity) {
        if (!hasActivePower(entity)) {
            return 1.0D;
        }

        double multiplier = 1.0D;
        if (has(entity, ModPowers.SUPER_STRENGTH)) {
            multiplier = Math.min(multiplier, 0.0D);
        }
        if (has(entity, ModPowers.LASER_EYES)) {
            multiplier = Math.min(multiplier, DEFAULT_KNOCKBACK_MULTIPLIER);
        }
        if (has(entity, ModPowers.HEAT_VISION)) {
            multiplier = Math.min(multiplier, DEFAULT_KNOCKBACK_MULTIPLIER);
        }
        if (has(entity, ModPowers.SOLDIER_BOY)) {
            multiplier = Math.min(multiplier, DEFAULT_KNOCKBACK_MULTIPLIER);
        }
        if (has(entity, ModPowers.BOMBSIGHT)) {
            multiplier = Math.min(multiplier, DEFAULT_KNOCKBACK_MULTIPLIER);
        }
        if (has(entity, ModPowers.SUPER_SPEED)) {
            multiplier = Math.min(multiplier, DEFAULT_KNOCKBACK_MULTIPLIER);
        }
        if (has(entity, ModPowers.GRANITE_BLAST)) {
            multiplier = Math.min(multiplier, 0.5D);
        }
        if (has(entity, ModPowers.BUTCHER)) {
            multiplier = Math.min(multiplier, 0.5D);
        }
        if (has(entity, ModPowers.LOVE_SAUSAGE)) {
            multiplier = Math.min(multiplier, 0.5D);
        }
        if (has(entity, ModPowers.FATHER_SPEECH)) {
            multiplier = Math.min(multiplier, 0.8D);
        }
        if (has(entity, ModPowers.STORMFRONT)) {
            multiplier = Math.min(multiplier, 0.5D);
        }
        if (has(entity, ModPowers.STARLIGHT)) {
            multiplier = Math.min(multiplier, 0.8D);
        }
        if (has(entity, ModPowers.BLACK_NOIR)) {
            multiplier = Math.min(multiplier, 0.5D);
        }
        if (has(entity, ModPowers.TRANSLUCENT)) {
            multiplier = Math.min(multiplier, 0.5D);
        }
        if (has(entity, ModPowers.NECROMANCER)) {
            multiplier = Math.min(multiplier, 0.8D);
        }
        if (has(entity, ModPowers.JETSTREAK)) {
            multiplier = Math.min(multiplier, 0.8D);
        }
        if (has(entity, ModPowers.HARPER)) {
            multiplier = Math.min(multiplier, 0.8D);
        }
        if (has(entity, ModPowers.KIMIKO)) {
            multiplier = Math.min(multiplier, DEFAULT_KNOCKBACK_MULTIPLIER);
        }
        if (has(entity, ModPowers.BLOOD_MANIPULATION)) {
            multiplier = Math.min(multiplier, 0.5D);
        }
        // Powered entities without a listed power still get the default reduction.
        return multiplier == 1.0D ? DEFAULT_KNOCKBACK_MULTIPLIER : multiplier;
    }

    /**
     * Mobs wait 200 ticks and players 100, unless the entity has empowered tier 2, where the
     * configured lockout replaces both. The deadline is the current world time plus the lockout,
     * the mob heal schedule is reset, and field_5924 is removed whatever its source.
     */
    public static void lockRegeneration(class_1309 entity) {
        if (!hasActivePower(entity)) {
            return;
        }

        int lockout = entity instanceof class_1308 ? MOB_REGENERATION_LOCKOUT_TICKS : PLAYER_REGENERATION_LOCKOUT_TICKS;
        if (EmpoweredManager.hasTier(entity, 2)) {
            lockout = VSystemConfig.current().empoweredRegenerationLockoutTicks;
        }
        REGENERATION_LOCKOUT_UNTIL.put(entity.method_5667(), entity.method_37908().method_8510() + lockout);
        NEXT_MOB_REGENERATION_TICK.remove(entity.method_5667());
        entity.method_6016(class_1294.field_5924);
    }

    /**
     * Clears both penalty effects, the owned boost effects and all timing state for the entity;
     * null is ignored.
     */
    public static void remove(class_1309 entity) {
        if (entity == null) {
            return;
        }

        removeOwnedEffect(entity, class_1294.field_5924);
        removeOwnedEffect(entity, class_1294.field_5907);
        removeOwnedEffect(entity, class_1294.field_5910);
        removePenaltyEffect(entity, class_1294.field_5909);
        removePenaltyEffect(entity, class_1294.field_5911);
        REGENERATION_LOCKOUT_UNTIL.remove(entity.method_5667());
        NEXT_MOB_REGENERATION_TICK.remove(entity.method_5667());
    }

    /**
     * A missing entry reads as deadline 0, so the entity is unlocked. An expired deadline is
     * removed only if it still equals the value read, so a lockout written meanwhile by
     * lockRegeneration survives.
     */
    private static boolean isRegenerationLocked(class_1309 entity) {
        long until = REGENERATION_LOCKOUT_UNTIL.getOrDefault(entity.method_5667(), 0L);
        if (until <= entity.method_37908().method_8510()) {
            REGENERATION_LOCKOUT_UNTIL.remove(entity.method_5667(), until);
            return false;
        }

        return true;
    }

    /**
     * Highest SUPER_DURABILITY tier across active powers minus one, since amplifier 0 is the first
     * level; with no matching power the result is -1, which callers treat as no effect.
     */
    private static int resistanceAmplifier(class_1309 entity) {
        int level = 0;
        for (Power power : activePowers(entity)) {
            if (!PassiveAccess.hasForPower(entity, PassiveRegistry.SUPER_DURABILITY, power)) {
                continue;
            }
            level = Math.max(level, PassiveStatEffects.appliedTierForPower(entity, PassiveRegistry.SUPER_DURABILITY, power));
        }
        return level - 1;
    }

    /**
     * Same max-tier-minus-one rule, applied to SUPER_STRENGTH_EFFECT.
     */
    private static int strengthAmplifier(class_1309 entity) {
        int level = 0;
        for (Power power : activePowers(entity)) {
            if (!PassiveAccess.hasForPower(entity, PassiveRegistry.SUPER_STRENGTH_EFFECT, power)) {
                continue;
            }
            level = Math.max(level, PassiveStatEffects.appliedTierForPower(entity, PassiveRegistry.SUPER_STRENGTH_EFFECT, power));
        }
        return level - 1;
    }

    /**
     * Same rule for SUPER_REGENERATION; it feeds both the player effect and the mob heal schedule.
     */
    private static int regenerationAmplifier(class_1309 entity) {
        int level = 0;
        for (Power power : activePowers(entity)) {
            if (!PassiveAccess.hasForPower(entity, PassiveRegistry.SUPER_REGENERATION, power)) {
                continue;
            }
            level = Math.max(level, PassiveStatEffects.appliedTierForPower(entity, PassiveRegistry.SUPER_REGENERATION, power));
        }
        return level - 1;
    }

    /**
     * Any field_5924 this class applied is removed first, because mobs heal by explicit steps
     * instead.
     */
    private static void tickMobRegeneration(class_1308 mob) {
        removeOwnedEffect(mob, class_1294.field_5924);

        int amplifier = regenerationAmplifier(mob);
        // Weakening maps amplifier a to ((a+1)/2)-1: 0 becomes -1 and stops healing, 1 and 2
        // become 0, and 3 becomes 1.
        if (weakensPassiveEffects(mob) && amplifier >= 0) {
            amplifier = ((amplifier + 1) / 2) - 1;
        }
        if (amplifier < 0) {
            NEXT_MOB_REGENERATION_TICK.remove(mob.method_5667());
            return;
        }

        // Each amplifier level halves the heal interval.
        int interval = Math.max(1, 50 >> Math.min(5, amplifier));
        long now = mob.method_37908().method_8510();
        // A mob with no schedule starts one interval from now rather than healing at once.
        long next = NEXT_MOB_REGENERATION_TICK.getOrDefault(mob.method_5667(), now + interval);

        if (now >= next) {
            // Healing happens only while method_6032 is below method_6063, but the next slot
            // advances either way.
            if (mob.method_6032() < mob.method_6063()) {
                mob.method_6025(MOB_REGENERATION_HEAL);
            }
            next = now + interval;
        }

        NEXT_MOB_REGENERATION_TICK.put(mob.method_5667(), next);
    }

    /**
     * Mobs have at most one effective power; players are checked against every registered power,
     * own or copied.
     */
    private static List<Power> activePowers(class_1309 entity) {
        if (entity instanceof class_1308 mob) {
            Power power = MobPowerManager.getEffectivePower(mob);
            return power == null ? List.of() : List.of(power);
        }

        if (entity instanceof class_1657 player) {
            return PowerRegistry.values().stream().filter(registered -> has(player, registered)).toList();
        }

        return List.of();
    }

    private static PassiveEffectProfiles.Profile profile(class_1309 entity, Power power) {
        return entity instanceof class_1308 mob
                ? PassiveEffectProfiles.forMob(mob, power)
                : PassiveEffectProfiles.forPlayer((class_1657) entity, power);
    }

    private static boolean weakensPassiveEffects(class_1309 entity) {
        if (entity instanceof class_1308 mob) {
            return MobVSystemManager.weakensPassiveEffects(mob);
        }

        return entity instanceof class_1657 player && VSystemManager.weakensPassiveEffects(player);
    }

    private static boolean disablesPassiveEffects(class_1309 entity) {
        if (entity instanceof class_1308 mob) {
            return MobVSystemManager.disablesPassiveEffects(mob);
        }

        return entity instanceof class_1657 player && VSystemManager.disablesPassiveEffects(player);
    }

    private static boolean hasSeverePenalty(class_1309 entity) {
        if (entity instanceof class_1308 mob) {
            return MobVSystemManager.hasSeverePenalty(mob);
        }

        return entity instanceof class_1657 player && VSystemManager.hasSeverePenalty(player);
    }

    /**
     * Reapplies when the effect is missing, at another amplifier, or has fewer than 20 ticks left;
     * an effect at a different amplifier is removed before the new one is added. The amplifier is
     * recorded even when nothing is reapplied.
     */
    private static void applyLockedEffect(class_1309 entity, class_1291 effect, int amplifier) {
        class_1293 current = entity.method_6112(effect);
        if (current == null || current.method_5578() != amplifier || current.method_5584() < PASSIVE_EFFECT_TICKS / 2) {
            if (current != null && current.method_5578() != amplifier) {
                entity.method_6016(effect);
            }
            entity.method_6092(new class_1293(effect, PASSIVE_EFFECT_TICKS, amplifier, true, false, false));
        }

        POWER_EFFECT_AMPLIFIERS.computeIfAbsent(entity.method_5667(), ignored -> new HashMap<>()).put(effect, amplifier);
    }

    private static void applyAdjustedEffect(class_1309 entity, class_1291 effect, int amplifier) {
        // Weakened entities get roughly half the effect level.
        if (weakensPassiveEffects(entity) && amplifier >= 0) {
            // For example, amplifier 3 becomes (4/2)-1 = 1 and amplifier 4 becomes (5/2)-1 = 1.
            amplifier = ((amplifier + 1) / 2) - 1;
        }

        // A negative amplifier, such as -1 from a missing passive or from weakening amplifier 0,
        // removes the owned effect instead.
        if (amplifier >= 0) {
            applyLockedEffect(entity, effect, amplifier);
        } else {
            removeOwnedEffect(entity, effect);
        }
    }

    /**
     * The record is dropped in every case, so a mismatched effect stays on the entity and is no
     * longer tracked; the per-entity map is deleted once empty.
     */
    private static void removeOwnedEffect(class_1309 entity, class_1291 effect) {
        Map<class_1291, Integer> effects = POWER_EFFECT_AMPLIFIERS.get(entity.method_5667());
        Integer amplifier = effects == null ? null : effects.remove(effect);
        class_1293 current = entity.method_6112(effect);
        // Only clear the effect if it still looks like the one this class applied.
        if (amplifier != null && current != null && current.method_5578() == amplifier && current.method_5584() <= PASSIVE_EFFECT_TICKS) {
            entity.method_6016(effect);
        }

        if (effects != null && effects.isEmpty()) {
            POWER_EFFECT_AMPLIFIERS.remove(entity.method_5667());
        }
    }

    /**
     * Unlike applyLockedEffect, only a missing, weaker or expiring current effect triggers a
     * reapply, so a stronger and longer one from elsewhere is kept and not recorded; the effect is
     * listed as owned only when this method adds it.
     */
    private static void applyPenaltyEffect(class_1309 entity, class_1291 effect, int amplifier) {
        class_1293 current = entity.method_6112(effect);
        if (current == null || current.method_5578() < amplifier || current.method_5584() < PASSIVE_EFFECT_TICKS / 2) {
            if (current != null && current.method_5578() != amplifier) {
                entity.method_6016(effect);
            }
            entity.method_6092(new class_1293(effect, PASSIVE_EFFECT_TICKS, amplifier, true, false, false));
            TOXICITY_PENALTY_EFFECTS.computeIfAbsent(entity.method_5667(), ignored -> ConcurrentHashMap.newKeySet()).add(effect);
        }
    }

    /**
     * Does nothing unless the effect is listed as owned; the listing is consumed, and the effect
     * itself is cleared only if at most 40 ticks remain.
     */
    private static void removePenaltyEffect(class_1309 entity, class_1291 effect) {
        Set<class_1291> effects = TOXICITY_PENALTY_EFFECTS.get(entity.method_5667());
        if (effects == null || !effects.remove(effect)) {
            return;
        }

        class_1293 current = entity.method_6112(effect);
        if (current != null && current.method_5584() <= PASSIVE_EFFECT_TICKS) {
            entity.method_6016(effect);
        }
        if (effects.isEmpty()) {
            TOXICITY_PENALTY_EFFECTS.remove(entity.method_5667());
        }
    }
}
