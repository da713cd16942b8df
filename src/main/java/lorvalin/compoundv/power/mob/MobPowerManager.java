/*
 * Keeps each mob's power state in the MobPowerData reached through MobPowerHolder and handles
 * lookup, granting, revoking, energy, cooldowns and the per-tick update. Every operation starts
 * with getData, so a mob without that data makes each method return false, 0, null or an empty
 * map, or do nothing. The only state held here is COMBAT_ACTIVATION_TICKS, which maps a mob UUID
 * to the tick before which combat ticking is skipped: deferCombatActivation writes it,
 * isCombatActivationDeferred drops expired entries, and revoke, revokeAll and tick remove entries.
 * tick fixes the per-tick order: availability reconcile, cooldowns, copied-power expiry, staggered
 * ownership reconcile, passives, resources, V-System, then combat and idle recovery.
 */
package lorvalin.compoundv.power.mob;

import lorvalin.compoundv.butcher.ButcherSupportManager;
import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.config.MobPowersConfig;
import lorvalin.compoundv.config.VSystemConfig;
import lorvalin.compoundv.harper.HarperNetworking;
import lorvalin.compoundv.laser.LaserColor;
import lorvalin.compoundv.passive.PassiveGrantService;
import lorvalin.compoundv.passive.PassiveRuntimeRegistry;
import lorvalin.compoundv.passive.energy.EnergyModifiers;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerAvailabilityManager;
import lorvalin.compoundv.power.PowerGrantWeights;
import lorvalin.compoundv.power.PowerRegistry;
import lorvalin.compoundv.power.SafeModeManager;
import lorvalin.compoundv.power.SupePassiveEffects;
import lorvalin.compoundv.power.ability.AbilityRequirementRegistry;
import lorvalin.compoundv.shifter.ShifterMobManager;
import lorvalin.compoundv.suppression.PowerSuppressionPylon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1308;
import net.minecraft.class_1422;
import net.minecraft.class_1528;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7260;

/**
 * Static-only holder; the private constructor means it is never instantiated.
 */
public final class MobPowerManager {

    public static final double DEFAULT_ENERGY_REGEN_PER_SECOND = 5.0;
    /**
     * markEnergyUsed writes this into the data's recharge delay after each positive, limited
     * energy spend, replacing any remaining delay rather than adding to it.
     */
    public static final int ENERGY_RECHARGE_DELAY_TICKS = 40;
    /**
     * Multiplies the natural power chance for class_1422 mobs; for example, a chance of 0.05
     * becomes 0.01.
     */
    private static final double FISH_NATURAL_POWER_CHANCE_MULTIPLIER = 0.20;
    /**
     * Period of the staggered ownership reconcile in tick; each mob reconciles once in every 20
     * ticks, at a phase taken from its UUID hash.
     */
    private static final int OWNERSHIP_RECONCILE_INTERVAL_TICKS = 20;
    /**
     * Maps a mob UUID to the absolute tick at which combat ticking may resume. Entries are removed
     * when read after they expire, and also on revoke, revokeAll and the early exits in tick.
     */
    private static final Map<UUID, Long> COMBAT_ACTIVATION_TICKS = new HashMap<>();

    private MobPowerManager() {
    }

    /**
     * A null mob also fails the instanceof test, so null in gives null out, and every caller
     * treats that null as a mob with no powers.
     */
    public static MobPowerData getData(class_1308 mob) {
        if (mob instanceof MobPowerHolder holder) {
            return holder.compoundv$getMobPowerData();
        }
        return null;
    }

    /** True if the mob currently owns the specific power identifier. */
    public static boolean has(class_1308 mob, Power power) {
        // A null power returns false without touching the mob; otherwise the identifier overload
        // runs, so its availability check applies too.
        return power != null && has(mob, power.getId());
    }

    /** True if the power is enabled and the mob's data contains it. */
    public static boolean has(class_1308 mob, class_2960 powerId) {
        MobPowerData data = getData(mob);
        // A disabled power reads as not owned even while it is still in the data list, until
        // something revokes it.
        return PowerAvailabilityManager.isEnabled(powerId) && data != null && data.has(powerId);
    }

    public static boolean hasAny(class_1308 mob) {
        // Unlike has, this applies no availability filter, so a mob holding only disabled powers
        // still counts.
        MobPowerData data = getData(mob);
        return data != null && data.hasAny();
    }

    /** Returns the effective power. */
    public static Power getActivePower(class_1308 mob) {
        return getEffectivePower(mob);
    }

    /** Temporary copied power takes priority; then first supported fixed-list power. */
    public static Power getEffectivePower(class_1308 mob) {
        MobPowerData data = getData(mob);
        if (data == null) {
            return null;
        }
        // A copied power wins only if it is enabled and has a real behavior adapter; if not, the
        // search falls back to the mob's own list.
        if (data.hasCopiedPower()) {
            Power copied = PowerRegistry.get(data.getCopiedPower());
            if (PowerAvailabilityManager.isEnabled(copied) && MobPowerBehaviorRegistry.hasRealAdapter(copied)) {
                return copied;
            }
        }
        // List order decides: with powers [A, B] where A is disabled, B is returned.
        for (class_2960 id : data.getPowers()) {
            Power power = PowerRegistry.get(id);
            if (PowerAvailabilityManager.isEnabled(power) && MobPowerBehaviorRegistry.isSupportedAssignment(power)) {
                return power;
            }
        }
        // grant treats this null as "had no power" when it decides whether to fill resources.
        return null;
    }

    public static boolean hasEffectivePower(class_1308 mob, Power power) {
        Power active = getEffectivePower(mob);
        // Compared through PowerRegistry.samePower on identifiers rather than by object identity.
        return active != null && power != null && PowerRegistry.samePower(active.getId(), power.getId());
    }

    /** Identifier of the effective power, or null. */
    public static class_2960 getActivePowerId(class_1308 mob) {
        Power power = getActivePower(mob);
        return power == null ? null : power.getId();
    }

    public static boolean grant(class_1308 mob, Power power) {
        // Refused when method_8608 on the mob's method_37908 is true. The power is resolved again
        // through the registry, so only a registered id reaches the identifier overload.
        if (mob == null || mob.method_37908().method_8608() || power == null) {
            return false;
        }
        Power registered = PowerRegistry.get(power.getId());
        return registered != null && grant(mob, registered.getId());
    }

    /**
     * Add one power identifier to the mob's power list. A successful grant
     * establishes full resources only when the mob had no supported power
     * before the insertion.
     */
    public static boolean grant(class_1308 mob, class_2960 powerId) {
        MobPowerData data = getData(mob);
        Power power = powerId == null ? null : PowerRegistry.get(powerId);
        // Hidden, disabled or unsupported powers are refused before any state changes, so a mob
        // never receives a power that has no supported behavior assignment.
        if (mob == null || mob.method_37908().method_8608() || data == null || power == null || power.isHiddenFromAcquisition() || !PowerAvailabilityManager.isEnabled(power) || !MobPowerBehaviorRegistry.isSupportedAssignment(power)) {
            return false;
        }

        // Measured before insertion. A mob whose listed powers are all disabled or unsupported
        // also counts as having none and gets full resources.
        boolean hadNoPower = getEffectivePower(mob) == null;
        // If data.grant reports no change, none of the side effects below run.
        if (!data.grant(powerId)) {
            return false;
        }
        if (hadNoPower) {
            // V and energy are set to 100 only for the first usable power; adding another power
            // keeps the current levels.
            data.setVAmount(100.0);
            data.setEnergy(100.0);
        }
        // Passive ownership is reconciled first, then resources and beam color are set up for the
        // new power.
        PassiveGrantService.reconcileOwnership(mob);
        MobResourceAccess.initialize(mob, power);
        // overwrite is true, so a successful grant rerolls the beam color even when a color was
        // already stored.
        initializeBeamColor(mob, power, true);
        // The passive effects tick right away only when method_5805 is true.
        if (mob.method_5805()) {
            SupePassiveEffects.tick(mob);
        }
        return true;
    }

    /**
     * Roll natural acquisition for an unassigned mob.
     */
    public static boolean tryGrantNaturalPower(class_1308 mob) {
        // Needs a class_3218 world and a mob with no powers at all, disabled ones included. A mob
        // that already holds anything is never rolled again.
        if (mob == null || !(mob.method_37908() instanceof class_3218 world) || hasAny(mob)) {
            return false;
        }
        // A suppression pylon reported for the mob's method_24515 position blocks the roll
        // entirely.
        if (PowerSuppressionPylon.suppressesNaturalPower(world, mob.method_24515())) {
            return false;
        }
        // The base chance comes from the server-wide progression state.
        double chance = MobPowerProgressionState.get(world.method_8503()).currentChance();
        // class_1528 and class_7260 mobs multiply the chance by the boss multiplier, capped at
        // 1.0; for example, 0.1 × 3 gives 0.3, and 0.5 × 3 gives 1.0.
        if (mob instanceof class_1528 || mob instanceof class_7260) {
            chance = Math.min(1.0, chance * MobPowersConfig.current().naturalMobPowerBossMultiplier);
        }
        // Fish scaling is applied after the boss cap.
        chance = applyFishNaturalPowerChance(chance, mob instanceof class_1422);
        // !(chance > 0.0) also rejects NaN. The roll passes only if it is strictly below the
        // chance, so a chance of 0.25 accepts rolls from 0.0 up to but not including 0.25.
        if (!(chance > 0.0) || mob.method_6051().method_43058() >= chance) {
            return false;
        }
        // Weighted pick with a filter that excludes THE_SHIFTER unless ShifterMobManager accepts
        // this mob as a natural host.
        Power power = PowerGrantWeights.naturalMob(mob.method_6051(), candidate ->
                !PowerRegistry.samePower(candidate.getId(), ModPowers.THE_SHIFTER.getId())
                        || ShifterMobManager.isNaturalHost(mob));
        // grant can still refuse the pick, for example when it is null or disabled; then no extra
        // rolls happen and the mob stays unassigned.
        if (!grant(mob, power)) {
            return false;
        }
        MobPowerData data = getData(mob);
        MobPowersConfig config = MobPowersConfig.current();
        if (data != null) {
            // V-One abilities need two things: the power must have V-One unlocks and a separate
            // percent roll must pass. The empowered flag is rolled on its own.
            data.setVOneAbilitiesUnlocked(AbilityRequirementRegistry.hasVOneUnlocks(power.getId())
                    && rollPercent(mob.method_6051().method_43058(), config.naturalMobVOneAbilityChance));
            data.setEmpowered(rollPercent(mob.method_6051().method_43058(), config.naturalMobEmpoweredChance));
        }
        // Natural grants apply the configured mob safe mode.
        SafeModeManager.set(mob, MobPowersConfig.current().mobPowerSafeMode);
        return true;
    }

    /** Scales the natural power chance down for fish. */
    static double applyFishNaturalPowerChance(double chance, boolean fish) {
        return fish ? chance * FISH_NATURAL_POWER_CHANCE_MULTIPLIER : chance;
    }

    /** Converts a percentage config (capped at 100) into a probability gate. */
    static boolean rollPercent(double roll, double chancePercent) {
        // Both inputs must be finite, and the roll must lie in [0, 1). Roll 0.42 with 50 passes
        // because 0.42 < 0.5; a percent of 150 is capped to 100, so every valid roll passes; a
        // percent of 0 or less never passes.
        return Double.isFinite(roll)
                && roll >= 0.0
                && roll < 1.0
                && Double.isFinite(chancePercent)
                && chancePercent > 0.0
                && roll < Math.min(100.0, chancePercent) / 100.0;
    }

    /**
     * A mob that already has an effective power keeps it and gets permanent V set to 100.
     * Otherwise a weighted CompoundV pick is granted, and null is returned if grant refuses it.
     */
    public static Power grantCompoundVIfNone(class_1308 mob) {
        Power existing = getEffectivePower(mob);
        if (existing != null) {
            MobVSystemManager.setPermanentV(mob, 100.0);
            return existing;
        }
        Power power = PowerGrantWeights.compoundV(mob.method_6051());
        return grant(mob, power) ? power : null;
    }

    /**
     * Grants a CompoundV 24 power if the mob has none. Mobs that already have a
     * power receive the configured temporary V restore instead.
     */
    public static Power grantCompoundV24IfNone(class_1308 mob) {
        // Unlike the CompoundV path, an existing power only gets the configured temporary V added,
        // and a new grant sets temporary V to 100 instead of permanent V.
        Power existing = getEffectivePower(mob);
        if (existing != null) {
            MobVSystemManager.addTemporaryV(mob, VSystemConfig.current().temporaryVRestore);
            return existing;
        }
        Power power = PowerGrantWeights.compoundV24(mob.method_6051());
        if (!grant(mob, power)) {
            return null;
        }
        MobVSystemManager.setTemporaryV(mob, 100.0);
        return power;
    }

    /**
     * Both branches force V-One abilities unlocked and the mob empowered. Only the existing-power
     * branch also sets permanent V to 100.
     */
    public static Power grantVOneIfNone(class_1308 mob) {
        Power existing = getEffectivePower(mob);
        if (existing != null) {
            MobVSystemManager.setPermanentV(mob, 100.0);
            setVOneState(mob, true, true);
            return existing;
        }
        Power power = PowerGrantWeights.vOneSurvivor(mob.method_6051());
        if (!grant(mob, power)) {
            return null;
        }
        setVOneState(mob, true, true);
        return power;
    }

    /**
     * Does nothing when the mob has no data.
     */
    private static void setVOneState(class_1308 mob, boolean abilitiesUnlocked, boolean empowered) {
        MobPowerData data = getData(mob);
        if (data == null) {
            return;
        }
        data.setVOneAbilitiesUnlocked(abilitiesUnlocked);
        data.setEmpowered(empowered);
    }

    public static boolean hasVOneAbilitiesUnlocked(class_1308 mob) {
        MobPowerData data = getData(mob);
        // Returns false once the mob has no powers, even if the stored flag is still true.
        return data != null && data.hasAny() && data.hasVOneAbilitiesUnlocked();
    }

    public static boolean isEmpowered(class_1308 mob) {
        MobPowerData data = getData(mob);
        return data != null && data.hasAny() && data.isEmpowered();
    }


    /** Roll the mob beam color for laser and granite powers, keeping an existing one unless overwriting. */
    static void initializeBeamColor(class_1308 mob, Power power, boolean overwrite) {
        MobPowerData data = getData(mob);
        if (mob == null || data == null || power == null) {
            return;
        }
        // LASER_EYES and HEAT_VISION share the laser color slot, and GRANITE_BLAST uses the
        // granite slot. Any other power returns without changes.
        boolean laser = PowerRegistry.samePower(power.getId(), ModPowers.LASER_EYES.getId())
                || PowerRegistry.samePower(power.getId(), ModPowers.HEAT_VISION.getId());
        boolean granite = PowerRegistry.samePower(power.getId(), ModPowers.GRANITE_BLAST.getId());
        if (!laser && !granite) {
            return;
        }
        // With overwrite false, a non-null color already in the matching slot is kept.
        if (!overwrite && (laser ? data.getLaserColor(null) : data.getGraniteColor(null)) != null) {
            return;
        }
        // Default colors: GOLD for HEAT_VISION, RED for LASER_EYES, AQUA for GRANITE_BLAST.
        LaserColor defaultColor = PowerRegistry.samePower(power.getId(), ModPowers.HEAT_VISION.getId())
                ? LaserColor.GOLD
                : laser ? LaserColor.RED : LaserColor.AQUA;
        LaserColor selected = randomMobBeamColor(mob, defaultColor);
        if (laser) {
            data.setLaserColor(selected.colorName());
        } else {
            data.setGraniteColor(selected.colorName());
        }
    }

    /** Half the time the default color, otherwise equal odds across the remaining colors. */
    private static LaserColor randomMobBeamColor(class_1308 mob, LaserColor defaultColor) {
        if (mob.method_6051().method_43056()) {
            return defaultColor;
        }
        LaserColor[] colors = LaserColor.values();
        // Draws an index among the colors.length - 1 colors other than the default, then walks the
        // values, skipping defaultColor and counting the index down. If the values were [RED,
        // GOLD, AQUA, X] with default RED, index 1 would give AQUA. Despite the variable's name,
        // the skipped color is whatever defaultColor is.
        int nonRedIndex = mob.method_6051().method_43048(colors.length - 1);
        for (LaserColor color : colors) {
            if (color != defaultColor && nonRedIndex-- == 0) {
                return color;
            }
        }
        return defaultColor;
    }

    public static boolean revoke(class_1308 mob, Power power) {
        return power != null && revoke(mob, power.getId());
    }

    public static boolean revoke(class_1308 mob, class_2960 powerId) {
        MobPowerData data = getData(mob);
        Power revoked = powerId == null ? null : PowerRegistry.get(powerId);
        // Ownership is checked with the registered power's id; a power the mob doesn't hold
        // returns false with no side effects.
        if (data == null || revoked == null || !data.has(revoked.getId())) {
            return false;
        }

        // Combat is stopped, any deferral is dropped and the behavior is depowered while the data
        // still lists the power.
        MobPowerCombatManager.stop(mob, true);
        COMBAT_ACTIVATION_TICKS.remove(mob.method_5667());
        MobPowerBehaviorRegistry.depower(mob, revoked);
        if (!data.revoke(powerId)) {
            return false;
        }
        // Removing the last power clears every power and resource field; otherwise only this
        // power's resources are cleared.
        if (!data.hasAny()) {
            data.clearPowersAndResources();
        } else {
            MobResourceAccess.clear(mob, revoked);
        }
        PassiveGrantService.reconcileOwnership(mob);
        return true;
    }

    public static boolean revokeAll(class_1308 mob) {
        MobPowerData data = getData(mob);
        if (data == null) {
            return false;
        }
        // The return value reports whether any power existed before; the cleanup runs either way.
        boolean hadPower = data.hasAny();
        Power copied = data.getCopiedPower() == null ? null : PowerRegistry.get(data.getCopiedPower());
        // Tracks registry ids so a power that appears both in the list and as the copy is
        // depowered only once.
        Set<class_2960> depowered = new LinkedHashSet<>();
        MobPowerCombatManager.stop(mob, true);
        COMBAT_ACTIVATION_TICKS.remove(mob.method_5667());
        // Iterates over a snapshot, so changes to the data's list during depower don't affect the
        // loop.
        for (class_2960 id : new ArrayList<>(data.getPowers())) {
            Power power = PowerRegistry.get(id);
            if (power != null && depowered.add(power.getId())) {
                MobPowerBehaviorRegistry.depower(mob, power);
            }
        }
        if (copied != null && depowered.add(copied.getId())) {
            MobPowerBehaviorRegistry.depower(mob, copied);
        }
        data.clearPowersAndResources();
        // The passive runtime is removed directly instead of reconciling ownership, since no power
        // remains.
        PassiveRuntimeRegistry.remove(mob, false);
        return hadPower;
    }

    public static boolean removeDisabledPowers(class_1308 mob) {
        MobPowerData data = getData(mob);
        if (data == null) {
            return false;
        }
        boolean changed = false;
        // Each disabled listed power goes through revoke, which also reconciles ownership on each
        // call.
        for (class_2960 id : new ArrayList<>(data.getPowers())) {
            if (!PowerAvailabilityManager.isEnabled(id)) {
                changed |= revoke(mob, id);
            }
        }
        class_2960 copiedId = data.getCopiedPower();
        // A disabled copied power is depowered and its resources cleared if the registry still
        // knows it, and the copy is dropped either way.
        if (copiedId != null && !PowerAvailabilityManager.isEnabled(copiedId)) {
            Power copied = PowerRegistry.get(copiedId);
            if (copied != null) {
                MobPowerBehaviorRegistry.depower(mob, copied);
                MobResourceAccess.clear(mob, copied);
            }
            data.clearCopiedPower();
            changed = true;
        }
        if (changed) {
            // One more ownership reconcile runs after any change, covering the copied-power
            // branch, which does not go through revoke.
            PassiveGrantService.reconcileOwnership(mob);
        }
        return changed;
    }

    public static double getEnergy(class_1308 mob) {
        MobPowerData data = getData(mob);
        return data == null ? 0.0 : data.getEnergy();
    }

    public static void setEnergy(class_1308 mob, double amount) {
        MobPowerData data = getData(mob);
        if (data != null) {
            data.setEnergy(amount);
        }
    }

    /** Current-energy spend conditioned by the mob's unlimited-energy modifiers. */
    public static boolean trySpendEnergy(class_1308 mob, double amount) {
        MobPowerData data = getData(mob);
        // Unlimited energy comes from the mob's EnergyModifiers, not from the global setting used
        // by the data-only overload.
        boolean unlimited = EnergyModifiers.hasUnlimitedEnergy(mob);
        boolean spent = data != null && trySpendEnergy(data, amount, unlimited);
        // The recharge delay restarts only after a successful, positive, limited spend, so free or
        // unlimited casts leave it as it is.
        if (spent && amount > 0.0 && !unlimited) {
            markEnergyUsed(mob);
        }
        return spent;
    }

    public static void markEnergyUsed(class_1308 mob) {
        MobPowerData data = getData(mob);
        if (data != null) {
            data.setEnergyRechargeDelayTicks(ENERGY_RECHARGE_DELAY_TICKS);
        }
    }

    /** Current-energy spend conditioned by the global infinite-energy setting. */
    public static boolean trySpendEnergy(MobPowerData data, double amount) {
        // Uses GeneralConfig.infiniteEnergy(). It has no mob, so it never restarts the recharge
        // delay.
        return trySpendEnergy(data, amount, GeneralConfig.infiniteEnergy());
    }

    /** Rejects non-finite or negative amounts; infinite energy always succeeds otherwise. */
    public static boolean trySpendEnergy(MobPowerData data, double amount, boolean infiniteEnergy) {
        // A zero amount passes these checks. With infinite energy the call returns true without
        // touching the data.
        if (data == null || !Double.isFinite(amount) || amount < 0.0) {
            return false;
        }
        return infiniteEnergy || data.trySpendEnergy(amount);
    }

    public static int getGlobalCooldown(class_1308 mob) {
        MobPowerData data = getData(mob);
        return data == null ? 0 : data.getGlobalCooldownTicks();
    }

    /**
     * Each ...Ticks method below behaves exactly like the shorter-named method it calls.
     */
    public static int getGlobalCooldownTicks(class_1308 mob) {
        return getGlobalCooldown(mob);
    }

    public static void setGlobalCooldown(class_1308 mob, int ticks) {
        MobPowerData data = getData(mob);
        if (data != null) {
            data.setGlobalCooldownTicks(ticks);
        }
    }

    public static void setGlobalCooldownTicks(class_1308 mob, int ticks) {
        setGlobalCooldown(mob, ticks);
    }

    public static void clearGlobalCooldown(class_1308 mob) {
        MobPowerData data = getData(mob);
        if (data != null) {
            data.clearGlobalCooldown();
        }
    }

    public static void clearGlobalCooldownTicks(class_1308 mob) {
        clearGlobalCooldown(mob);
    }

    public static int getAbilityCooldown(class_1308 mob, class_2960 abilityId) {
        MobPowerData data = getData(mob);
        return data == null ? 0 : data.getAbilityCooldown(abilityId);
    }

    public static int getAbilityCooldownTicks(class_1308 mob, class_2960 abilityId) {
        return getAbilityCooldown(mob, abilityId);
    }

    public static void setAbilityCooldown(class_1308 mob, class_2960 abilityId, int ticks) {
        MobPowerData data = getData(mob);
        if (data != null) {
            data.setAbilityCooldown(abilityId, ticks);
        }
    }

    public static void setAbilityCooldownTicks(class_1308 mob, class_2960 abilityId, int ticks) {
        setAbilityCooldown(mob, abilityId, ticks);
    }

    public static void clearAbilityCooldown(class_1308 mob, class_2960 abilityId) {
        MobPowerData data = getData(mob);
        if (data != null) {
            data.clearAbilityCooldown(abilityId);
        }
    }

    public static void clearAbilityCooldownTicks(class_1308 mob, class_2960 abilityId) {
        clearAbilityCooldown(mob, abilityId);
    }

    public static void clearCooldowns(class_1308 mob) {
        MobPowerData data = getData(mob);
        if (data != null) {
            data.clearCooldowns();
        }
    }

    public static Map<class_2960, Integer> getAbilityCooldowns(class_1308 mob) {
        MobPowerData data = getData(mob);
        // Returns a read-only view of the data's map, or an empty immutable map when there is no
        // data.
        return data == null ? Map.of() : Collections.unmodifiableMap(data.getAbilityCooldowns());
    }

    public static void tickCooldowns(class_1308 mob) {
        MobPowerData data = getData(mob);
        if (data != null) {
            data.tickCooldowns();
        }
    }

    public static void deferCombatActivation(class_1308 mob, int delayTicks) {
        if (mob == null || mob.method_37908().method_8608() || delayTicks <= 0) {
            return;
        }
        // Stores the absolute tick now + delay and replaces any earlier deferral, even one that
        // would have ended later. At tick 1000 with delay 40, combat resumes once method_8510
        // reaches 1040.
        COMBAT_ACTIVATION_TICKS.put(mob.method_5667(), mob.method_37908().method_8510() + delayTicks);
    }

    public static void interruptAbilities(class_1308 mob, int ticks) {
        if (mob == null || mob.method_37908().method_8608() || ticks <= 0) {
            return;
        }
        MobPowerData data = getData(mob);
        Power power = getEffectivePower(mob);
        if (data == null || power == null) {
            return;
        }
        deferCombatActivation(mob, ticks);
        // The global cooldown is only extended, never shortened: an existing 60 with ticks 20
        // stays 60.
        data.setGlobalCooldownTicks(Math.max(data.getGlobalCooldownTicks(), ticks));
        // Stops combat, depowers the effective power and then clears flight and aim state.
        MobPowerCombatManager.stop(mob, false);
        MobPowerBehaviorRegistry.depower(mob, power);
        MobFlightController.cleanup(mob);
        MobAimController.cleanup(mob);
    }

    public static void releaseAndInterruptAbilities(class_1308 mob, int ticks) {
        if (mob == null || mob.method_37908().method_8608() || ticks <= 0) {
            return;
        }
        MobPowerData data = getData(mob);
        if (data == null || getEffectivePower(mob) == null) {
            return;
        }
        // Unlike interruptAbilities, this releases the current ability through releaseCurrent and
        // leaves the power's behavior undepowered.
        MobPowerCombatManager.releaseCurrent(mob);
        deferCombatActivation(mob, ticks);
        data.setGlobalCooldownTicks(Math.max(data.getGlobalCooldownTicks(), ticks));
        MobFlightController.cleanup(mob);
        MobAimController.cleanup(mob);
    }

    private static boolean isCombatActivationDeferred(class_1308 mob) {
        Long activationTick = COMBAT_ACTIVATION_TICKS.get(mob.method_5667());
        if (activationTick == null) {
            return false;
        }
        // With a stored 1040, tick 1039 is still deferred; at tick 1040 the entry is removed and
        // combat is allowed.
        if (mob.method_37908().method_8510() < activationTick) {
            return true;
        }
        COMBAT_ACTIVATION_TICKS.remove(mob.method_5667());
        return false;
    }

    /**
     * Shared start gate for behavior adapters. The caller supplies the selected
     * ability, base cost, ability cooldown and global cooldown; the V-System
     * adjusted cost is spent once and both cooldowns are set on success.
     */
    public static boolean tryBeginAbility(
        class_1308 mob,
        class_2960 abilityId,
        double energyCost,
        int abilityCooldownTicks,
        int globalCooldownTicks
    ) {
        MobPowerData data = getData(mob);
        // Every gate runs before any state changes. It fails on an invalid id or cost, a negative
        // cooldown, method_8608 true, method_5805 false, no powers, a severe V penalty, or either
        // cooldown still running.
        if (data == null
            || !isValidAbilityIdentifier(abilityId)
            || !Double.isFinite(energyCost)
            || energyCost < 0.0
            || abilityCooldownTicks < 0
            || globalCooldownTicks < 0
            || mob == null
            || mob.method_37908().method_8608()
            || !mob.method_5805()
            || !data.hasAny()
            || MobVSystemManager.hasSeverePenalty(mob)
            || data.getGlobalCooldownTicks() > 0
            || data.getAbilityCooldown(abilityId) > 0) {
            return false;
        }

        // The V-System adjusts the cost, and a non-finite or negative result is rejected rather
        // than clamped.
        double adjustedCost = MobVSystemManager.adjustResourceCost(mob, energyCost);
        if (!Double.isFinite(adjustedCost) || adjustedCost < 0.0) {
            return false;
        }
        boolean infiniteEnergy = EnergyModifiers.hasUnlimitedEnergy(mob);
        // The 1e-9 tolerance keeps floating-point rounding from rejecting a cost that matches the
        // energy here; data.trySpendEnergy still makes the final decision.
        if (!infiniteEnergy && data.getEnergy() + 0.000000001 < adjustedCost) {
            return false;
        }
        if (!trySpendEnergy(data, adjustedCost, infiniteEnergy)) {
            return false;
        }
        if (adjustedCost > 0.0 && !infiniteEnergy) {
            markEnergyUsed(mob);
        }
        // Both cooldowns were zero at the gate, so plain sets are enough, and they happen only
        // after a successful spend.
        data.setAbilityCooldown(abilityId, abilityCooldownTicks);
        data.setGlobalCooldownTicks(globalCooldownTicks);
        return true;
    }

    /** Checks the start gates and spends the adjusted energy cost. */
    public static boolean tryStartAbility(class_1308 mob, class_2960 abilityId, double energyCost) {
        // Unlike tryBeginAbility, this requires an effective power, sets no cooldowns and does not
        // check the adjusted cost first. A non-finite or negative adjusted cost fails inside
        // trySpendEnergy instead.
        MobPowerData data = getData(mob);
        if (data == null
            || mob == null
            || mob.method_37908().method_8608()
            || !mob.method_5805()
            || !isValidAbilityIdentifier(abilityId)
            || !data.hasAny()
            || getEffectivePower(mob) == null
            || MobVSystemManager.hasSeverePenalty(mob)
            || data.getGlobalCooldownTicks() > 0
            || data.getAbilityCooldown(abilityId) > 0
            || !Double.isFinite(energyCost)
            || energyCost < 0.0) {
            return false;
        }
        double adjusted = MobVSystemManager.adjustResourceCost(mob, energyCost);
        boolean unlimited = EnergyModifiers.hasUnlimitedEnergy(mob);
        boolean spent = trySpendEnergy(data, adjusted, unlimited);
        if (spent && adjusted > 0.0 && !unlimited) {
            markEnergyUsed(mob);
        }
        return spent;
    }

    /** Applies the AI cooldown multiplier to the ability and global cooldowns when an ability stops. */
    public static void applyAbilityCooldownOnStop(class_1308 mob, class_2960 abilityId, int baseCooldown, int globalRecovery) {
        MobPowerData data = getData(mob);
        if (data == null || !isValidAbilityIdentifier(abilityId)) {
            return;
        }
        double multiplier = MobPowersConfig.current().mobAICooldownMultiplier;
        // Negative bases and multipliers clamp to zero. Base 30 and recovery 10 with multiplier
        // 1.5 give ceil(45) = 45 and 15, and each is kept only if it is larger than the current
        // cooldown.
        int ability = (int) Math.ceil(Math.max(0, baseCooldown) * Math.max(0.0, multiplier));
        int recovery = (int) Math.ceil(Math.max(0, globalRecovery) * Math.max(0.0, multiplier));
        data.setAbilityCooldown(abilityId, Math.max(data.getAbilityCooldown(abilityId), ability));
        data.setGlobalCooldownTicks(Math.max(data.getGlobalCooldownTicks(), recovery));
        // The last ability is recorded even when both scaled cooldowns come out as zero.
        data.setLastAbility(abilityId);
    }

    public static void tick(class_1308 mob) {
        // Availability is reconciled first, so later reads see the reconciled power state.
        PowerAvailabilityManager.reconcile(mob);
        MobPowerData data = getData(mob);
        // With no tickable data, every side registry is cleaned. ButcherSupportManager.cleanup
        // receives true here and false in the not-alive branch below.
        if (data == null || !data.needsTick()) {
            if (mob != null) {
                COMBAT_ACTIVATION_TICKS.remove(mob.method_5667());
            }
            if (mob != null) {
                ButcherSupportManager.cleanup(mob, true);
            }
            MobFlightController.cleanup(mob);
            MobAimController.cleanup(mob);
            return;
        }

        // Cooldowns tick even for a mob whose method_5805 is false, because this runs before that
        // check.
        data.tickCooldowns();
        if (mob == null || !mob.method_5805()) {
            if (mob != null) {
                COMBAT_ACTIVATION_TICKS.remove(mob.method_5667());
            }
            if (mob != null) {
                ButcherSupportManager.cleanup(mob, false);
            }
            MobFlightController.cleanup(mob);
            MobAimController.cleanup(mob);
            PassiveRuntimeRegistry.remove(mob, false);
            return;
        }

        // Unlimited energy pins energy at 100 on every tick.
        if (data.hasAny() && EnergyModifiers.hasUnlimitedEnergy(mob)) {
            data.setEnergy(100.0);
        }

        // The copied id is captured before tickCopiedPower so the code can tell that the copy
        // expired during this tick.
        class_2960 previousCopiedPower = data.getCopiedPower();
        data.tickCopiedPower();
        boolean copiedPowerExpired = previousCopiedPower != null && !data.hasCopiedPower();
        if (copiedPowerExpired) {
            Power expired = PowerRegistry.get(previousCopiedPower);
            if (expired != null) {
                MobResourceAccess.clear(mob, expired);
            }
            long now = mob.method_37908().method_8510();
            // Broadcasts display status 1 for the window from now to now + 100.
            HarperNetworking.broadcastMobDisplayStatus(mob, (byte) 1, now, now + 100L);
        }

        // Ownership is reconciled once per interval, staggered across mobs by UUID.
        long phase = Math.floorMod(mob.method_5667().hashCode(), OWNERSHIP_RECONCILE_INTERVAL_TICKS);
        // A UUID hash of 47 gives phase 7, so the reconcile runs at ticks 7, 27, 47 and so on. An
        // expiry forces an immediate reconcile whatever the phase.
        if (copiedPowerExpired
            || Math.floorMod(mob.method_37908().method_8510(), OWNERSHIP_RECONCILE_INTERVAL_TICKS) == phase) {
            PassiveGrantService.reconcileOwnership(mob);
        }
        PassiveRuntimeRegistry.tick(mob);
        // Resources are initialized for whichever power is effective now, which may have changed
        // when the copy expired.
        Power active = getEffectivePower(mob);
        if (active != null) {
            MobResourceAccess.initialize(mob, active);
        }
        ButcherSupportManager.tickMob(mob);
        MobVSystemManager.tick(mob);
        // Data and method_5805 are read again after the updates above instead of reusing the
        // earlier values.
        if (mob.method_5805() && getData(mob) != null && getData(mob).hasAny()) {
            if (!isCombatActivationDeferred(mob)) {
                MobPowerCombatManager.tick(mob);
            }
            // Idle recovery runs even while combat is deferred, and it receives whatever
            // getEffectivePower returns, null included.
            MobResourceAccess.recoverIdle(mob, getEffectivePower(mob));
        }
    }

    /** Rejects null or identifiers that do not parse back from their string form. */
    private static boolean isValidAbilityIdentifier(class_2960 abilityId) {
        if (abilityId == null) {
            return false;
        }
        try {
            // The identifier must parse back through method_12829 from its string form; a null
            // result or a RuntimeException both count as invalid, so such keys never reach the
            // cooldown map.
            return class_2960.method_12829(abilityId.toString()) != null;
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
