/*
 * Stores and spends per-power energy on mobs, keeping each reserve in MobPowerData under the
 * power's id. maximum picks each power's cap from its config, falling back to fixed defaults.
 * initialize seeds the reserve and any extra resources, tryConsume spends them, recoverIdle
 * refills them, and clear removes them. MobStore exposes the same data through the id-keyed
 * PowerResourceStore interface. Its caps come from maximum(class_2960), which handles the extra
 * resource keys first and otherwise resolves the id to a power. When a mob has no MobPowerData,
 * the per-mob reads and writes return 0, false or do nothing.
 */
package lorvalin.compoundv.power.mob;

import lorvalin.compoundv.config.MobPowersConfig;
import lorvalin.compoundv.hughie.HughieConfig;
import lorvalin.compoundv.intangibility.IntangibilityConfig;
import lorvalin.compoundv.jetstreak.JetstreakConfig;
import lorvalin.compoundv.kimiko.KimikoConfig;
import lorvalin.compoundv.lamplighter.LamplighterConfig;
import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.malchemical.MalchemicalConfig;
import lorvalin.compoundv.naqib.NaqibConfig;
import lorvalin.compoundv.ohfather.FatherSpeechConfig;
import lorvalin.compoundv.passive.energy.EnergyModifiers;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerRegistry;
import lorvalin.compoundv.power.caster.PowerResourceStore;
import lorvalin.compoundv.soldierboy.SoldierBoyConfig;
import lorvalin.compoundv.speed.SuperSpeedConfig;
import lorvalin.compoundv.starlight.StarlightConfig;
import lorvalin.compoundv.starlight.StarlightManager;
import lorvalin.compoundv.stormfront.StormfrontConfig;
import lorvalin.compoundv.strength.SuperStrengthConfig;
import lorvalin.compoundv.termite.TermiteConfig;
import lorvalin.compoundv.translucent.TranslucentConfig;

import net.minecraft.class_1308;
import net.minecraft.class_2960;

/**
 * Thin adapter between Compound V's shared power definitions and mob-local energy.
 */
public final class MobResourceAccess {
    /**
     * These extra resource keys sit in the same MobPowerData as the power reserves.
     * maximum(class_2960) gives each of them its own cap.
     */
    public static final class_2960 LAMPLIGHTER_FIRE =
            class_2960.method_43902("compoundv", "lamplighter_fire");
    public static final class_2960 LAMPLIGHTER_WETNESS =
            class_2960.method_43902("compoundv", "lamplighter_wetness");
    public static final class_2960 STORMFRONT_RAIN =
            class_2960.method_43902("compoundv", "stormfront_rain");
    /**
     * STORMFRONT_RAIN and KIMIKO_DOWNED are capped at 1.0, so writes through MobStore keep them
     * within 0..1.
     */
    public static final class_2960 KIMIKO_DOWNED =
            class_2960.method_43902("compoundv", "kimiko_downed");

    /** Heat from 0.0 through 100.0 and an overheat cooldown in ticks. */
    public static final class_2960 GRANITE_HEAT =
            class_2960.method_43902("compoundv", "granite_heat");
    /**
     * Capped at 1200 * 60 = 72000 when set through MobStore.
     */
    public static final class_2960 GRANITE_OVERHEAT_TICKS =
            class_2960.method_43902("compoundv", "granite_overheat_ticks");
    /** One-time marker so Blood Manipulation mobs receive their initial reserve only once. */
    private static final class_2960 BLOOD_MOB_GROUND_FEED_INITIALIZED =
            class_2960.method_43902("compoundv", "blood_mob_ground_feed_initialized");
    /**
     * Applied as min(200, 100) = 100, so a new Blood Manipulation mob starts at half its fixed 200
     * maximum.
     */
    private static final double BLOOD_MOB_INITIAL_RESERVE = 100.0;
    /**
     * A mob's Hughie maximum is a third of the configured value; 100 becomes about 33.33.
     */
    private static final double HUGHIE_MOB_ENERGY_FRACTION = 1.0 / 3.0;

    /**
     * Used by recoverIdle to turn per-second rates into per-call amounts.
     */
    private static final double TICKS_PER_SECOND = 20.0;

    private MobResourceAccess() {
    }

    /**
     * A null mob maps to PowerResourceStore.NONE. Otherwise a new wrapper is made on each call; it
     * holds only the mob, so every read goes to the mob's current MobPowerData.
     */
    public static PowerResourceStore store(class_1308 mob) {
        return mob == null ? PowerResourceStore.NONE : new MobStore(mob);
    }

    /**
     * The reserve key is the power's own id, so Power-based calls and MobStore's id-based calls
     * address the same entry.
     */
    public static class_2960 key(Power power) {
        return power == null ? null : power.getId();
    }

    /**
     * Powers are compared by identity. A configured value that is non-finite or not above 0 falls
     * back to the default shown; for example, a NaN Super Speed maximum gives 200. Blood
     * Manipulation and Firecracker have fixed caps, and any other power, including null, gets 100.
     */
    public static double maximum(Power power) {
        if (power == ModPowers.SUPER_SPEED) {
            return finitePositive(SuperSpeedConfig.current().maximumEnergy, 200.0D);
        }
        if (power == ModPowers.STARLIGHT) {
            return finitePositive(StarlightConfig.current().maximumEnergy, 300.0D);
        }
        if (power == ModPowers.BLOOD_MANIPULATION) {
            return 200.0D;
        }
        if (power == ModPowers.LASER_EYES || power == ModPowers.HEAT_VISION) {
            return finitePositive(LaserConfig.current().maximumEnergy, 100.0D);
        }
        if (power == ModPowers.FATHER_SPEECH) {
            return finitePositive(FatherSpeechConfig.current().maximumEnergy, 100.0D);
        }
        if (power == ModPowers.STORMFRONT) {
            return finitePositive(StormfrontConfig.current().maximumEnergy, 100.0D);
        }
        if (power == ModPowers.JETSTREAK) {
            return finitePositive(JetstreakConfig.current().maximumEnergy, 100.0D);
        }
        if (power == ModPowers.SOLDIER_BOY || power == ModPowers.BOMBSIGHT) {
            return finitePositive(SoldierBoyConfig.current().maximumEnergy, 100.0D);
        }
        if (power == ModPowers.NAQIB || power == ModPowers.GOLDEN_BOY) {
            return finitePositive(NaqibConfig.current().maximumEnergy, 100.0D);
        }
        if (power == ModPowers.KIMIKO) {
            return finitePositive(KimikoConfig.current().maximumEnergy, 100.0D);
        }
        if (power == ModPowers.TRANSLUCENT) {
            return finitePositive(TranslucentConfig.current().maximumEnergy, 100.0D);
        }
        if (power == ModPowers.HUGHIE) {
            return finitePositive(HughieConfig.current().maximumEnergy, 100.0D)
                    * HUGHIE_MOB_ENERGY_FRACTION;
        }
        if (power == ModPowers.INTANGIBILITY) {
            return finitePositive(IntangibilityConfig.current().maximumEnergy, 100.0D);
        }
        if (power == ModPowers.MALCHEMICAL) {
            return finitePositive(MalchemicalConfig.current().maximumEnergy, 100.0D);
        }
        if (power == ModPowers.LAMPLIGHTER) {
            return finitePositive(LamplighterConfig.current().maximumEnergy, 100.0D);
        }
        if (power == ModPowers.FIRECRACKER) {
            return 100.0D;
        }
        if (power == ModPowers.TERMITE || power == ModPowers.LITTLE_CRICKET) {
            return finitePositive(TermiteConfig.current().maximumEnergy, 100.0D);
        }
        if (power == ModPowers.SUPER_STRENGTH) {
            return finitePositive(SuperStrengthConfig.current().maximumEnergy, 100.0D);
        }
        return 100.0D;
    }

    /**
     * Returns true only for the powers listed. Powers that still hold a reserve, such as Blood
     * Manipulation, Firecracker and Granite Blast, return false here.
     */
    public static boolean hasEnergyMeter(Power power) {
        return power == ModPowers.SUPER_SPEED || power == ModPowers.STARLIGHT
                || power == ModPowers.LASER_EYES || power == ModPowers.HEAT_VISION
                || power == ModPowers.FATHER_SPEECH || power == ModPowers.STORMFRONT
                || power == ModPowers.JETSTREAK || power == ModPowers.SOLDIER_BOY
                || power == ModPowers.BOMBSIGHT
                || power == ModPowers.KIMIKO
                || power == ModPowers.TRANSLUCENT
                || power == ModPowers.NAQIB
                || power == ModPowers.GOLDEN_BOY
                || power == ModPowers.HUGHIE
                || power == ModPowers.INTANGIBILITY
                || power == ModPowers.MALCHEMICAL
                || power == ModPowers.LAMPLIGHTER
                || power == ModPowers.NECROMANCER
                || power == ModPowers.TERMITE || power == ModPowers.LITTLE_CRICKET
                || power == ModPowers.SUPER_STRENGTH;
    }

    /**
     * Does nothing without mob data or with a null power. The Blood Manipulation block must run
     * before the generic fill below. If it ran after, an absent reserve would be filled to the
     * full 200 instead of the 100 initial reserve. The marker limits that reserve to once per mob.
     */
    public static void initialize(class_1308 mob, Power power) {
        MobPowerData data = MobPowerManager.getData(mob);
        class_2960 resource = key(power);
        if (data == null || resource == null) {
            return;
        }
        if (power == ModPowers.BLOOD_MANIPULATION
                && !data.hasResource(BLOOD_MOB_GROUND_FEED_INITIALIZED)) {
            // Resets the reserve only when it is absent or already full; the 1e-6 tolerance treats
            // 199.9999999 as full. A partly spent reserve is left as it is.
            if (!data.hasResource(resource) || data.getResource(resource) >= maximum(power) - 1.0E-6D) {
                data.setResource(resource, Math.min(maximum(power), BLOOD_MOB_INITIAL_RESERVE));
            }
            data.setResource(BLOOD_MOB_GROUND_FEED_INITIALIZED, 1.0D);
        }
        // Fills a reserve only when it is absent, so calling again keeps the current level.
        if (!data.hasResource(resource)) {
            double initial = power == ModPowers.STARLIGHT
                    // Starts at the larger of the passive cap and the combat reserve, within the maximum.
                    ? Math.min(maximum(power), Math.max(
                            StarlightConfig.current().passiveEnergyCap,
                            StarlightManager.mobCombatReserveEnergy()))
                    : maximum(power);
            data.setResource(resource, initial);
        }
        // Pulls a stored Hughie value down to the one-third cap, for example after the configured
        // maximum was lowered.
        if (power == ModPowers.HUGHIE && data.getResource(resource) > maximum(power)) {
            data.setResource(resource, maximum(power));
        }
        // The extra resources start at 0, and only if they are absent.
        if (power == ModPowers.LAMPLIGHTER) {
            if (!data.hasResource(LAMPLIGHTER_FIRE)) {
                data.setResource(LAMPLIGHTER_FIRE, 0.0D);
            }
            if (!data.hasResource(LAMPLIGHTER_WETNESS)) {
                data.setResource(LAMPLIGHTER_WETNESS, 0.0D);
            }
        }
        if (power == ModPowers.GRANITE_BLAST) {
            if (!data.hasResource(GRANITE_HEAT)) {
                data.setResource(GRANITE_HEAT, 0.0D);
            }
            if (!data.hasResource(GRANITE_OVERHEAT_TICKS)) {
                data.setResource(GRANITE_OVERHEAT_TICKS, 0.0D);
            }
        }
    }

    public static void initializeAll(class_1308 mob, Power power) {
        initialize(mob, power);
    }

    /**
     * Removes the reserve and that power's extra resources. Clearing the blood marker means a
     * later initialize grants the initial reserve again.
     */
    public static void clear(class_1308 mob, Power power) {
        MobPowerData data = MobPowerManager.getData(mob);
        class_2960 resource = key(power);
        if (data != null && resource != null) {
            data.clearResource(resource);
            if (power == ModPowers.LAMPLIGHTER) {
                data.clearResource(LAMPLIGHTER_FIRE);
                data.clearResource(LAMPLIGHTER_WETNESS);
            }
            if (power == ModPowers.GRANITE_BLAST) {
                data.clearResource(GRANITE_HEAT);
                data.clearResource(GRANITE_OVERHEAT_TICKS);
            }
            if (power == ModPowers.BLOOD_MANIPULATION) {
                data.clearResource(BLOOD_MOB_GROUND_FEED_INITIALIZED);
            }
        }
    }

    /**
     * Returns 0 when the mob has no data or the power is null.
     */
    public static double get(class_1308 mob, Power power) {
        MobPowerData data = MobPowerManager.getData(mob);
        class_2960 key = key(power);
        return data == null || key == null ? 0.0D : data.getResource(key);
    }

    public static double get(class_1308 mob, class_2960 resource) {
        MobPowerData data = MobPowerManager.getData(mob);
        return data == null ? 0.0D : data.getResource(resource);
    }

    /**
     * Clamps to 0..maximum(power); a non-finite amount stores 0.
     */
    public static void set(class_1308 mob, Power power, double amount) {
        MobPowerData data = MobPowerManager.getData(mob);
        class_2960 key = key(power);
        if (data == null || key == null) {
            return;
        }
        data.setResource(key, clamp(amount, 0.0D, maximum(power)));
    }

    public static void set(class_1308 mob, class_2960 resource, double amount, double maximum) {
        MobPowerData data = MobPowerManager.getData(mob);
        if (data == null || resource == null) {
            return;
        }
        data.setResource(resource, clamp(amount, 0.0D, maximum));
    }

    /**
     * Rejects negative or non-finite amounts. The 1e-9 slack absorbs rounding, so a stored
     * 9.9999999999 passes a check for 10.
     */
    public static boolean hasAtLeast(class_1308 mob, Power power, double amount) {
        return Double.isFinite(amount) && amount >= 0.0D
                && get(mob, power) + 1.0E-9D >= amount;
    }

    /**
     * Amount validation runs first, then the unlimited-energy shortcut, which succeeds even
     * without mob data. The balance check uses the same 1e-9 slack as hasAtLeast. A zero amount
     * succeeds without marking energy as used. For example, 10 stored minus 10 leaves 0 and marks
     * use.
     */
    public static boolean tryConsume(class_1308 mob, Power power, double amount) {
        if (!Double.isFinite(amount) || amount < 0.0D) {
            return false;
        }
        // Mobs with unlimited energy pay nothing.
        if (EnergyModifiers.hasUnlimitedEnergy(mob)) {
            return true;
        }
        MobPowerData data = MobPowerManager.getData(mob);
        class_2960 key = key(power);
        if (data == null || key == null) {
            return false;
        }
        if (data.getResource(key) + 1.0E-9D < amount) {
            return false;
        }
        data.setResource(key, data.getResource(key) - amount);
        if (amount > 0.0D) {
            MobPowerManager.markEnergyUsed(mob);
        }
        return true;
    }

    /**
     * Unlike the Power overload, clamps the new balance into 0..maximum, so a spend allowed by the
     * slack bottoms out at 0.
     */
    public static boolean tryConsume(class_1308 mob, class_2960 resource, double amount, double maximum) {
        if (!Double.isFinite(amount) || amount < 0.0D) return false;
        if (EnergyModifiers.hasUnlimitedEnergy(mob)) return true;
        MobPowerData data = MobPowerManager.getData(mob);
        if (data == null || resource == null || data.getResource(resource) + 1.0E-9D < amount) {
            return false;
        }
        data.setResource(resource, clamp(data.getResource(resource) - amount, 0.0D, maximum));
        if (amount > 0.0D) {
            MobPowerManager.markEnergyUsed(mob);
        }
        return true;
    }

    /**
     * Each call counts as one tick, since per-second rates are divided by TICKS_PER_SECOND.
     */
    public static void recoverIdle(class_1308 mob, Power power) {
        // Blood Manipulation does not regenerate while idle.
        if (power == null || power == ModPowers.BLOOD_MANIPULATION) {
            return;
        }
        MobPowerData data = MobPowerManager.getData(mob);
        class_2960 key = key(power);
        if (data == null || key == null) {
            return;
        }

        double max = maximum(power);
        // An unlimited-energy mob is refilled to its maximum immediately.
        if (EnergyModifiers.hasUnlimitedEnergy(mob)) {
            data.setResource(key, max);
            return;
        }
        // While the recharge delay is positive, neither the generic energy nor the reserve
        // recovers.
        if (data.getEnergyRechargeDelayTicks() > 0) {
            return;
        }

        // Generic energy recovers first, then the power's own reserve.
        double genericPerTick = EnergyModifiers.modifyRecharge(mob,
                0.25 * MobPowersConfig.current().mobAIRecoveryMultiplier);
        if (Double.isFinite(genericPerTick) && genericPerTick > 0.0D) {
            data.setEnergy(data.getEnergy() + genericPerTick);
        }

        // Outside its recharge state, Starlight refills only up to the passive cap; while
        // recharging it can reach the full maximum.
        boolean starlightRecovery = power == ModPowers.STARLIGHT
                && StarlightManager.isMobRecharging(mob);
        double cap = power == ModPowers.STARLIGHT && !starlightRecovery
                ? Math.min(max, StarlightConfig.current().passiveEnergyCap)
                : max;
        // Picks the per-second rate for the power. The fallback scales the maximum directly: a
        // maximum of 100 and a value of 0.05 give 5 per second.
        double perSecond = (power == ModPowers.LASER_EYES || power == ModPowers.HEAT_VISION)
                ? LaserConfig.current().idleRechargePerSecond
                : power == ModPowers.STORMFRONT
                ? StormfrontConfig.current().idleRechargePerSecond
                : power == ModPowers.STARLIGHT
                ? starlightRecovery
                // No gradual recovery while the mob is absorbing.
                ? StarlightManager.isMobAbsorbing(mob) ? 0.0D
                        : StarlightManager.mobRecoveryEnergyPerSecond()
                : StarlightConfig.current().passiveRechargePerSecond
                : power == ModPowers.JETSTREAK
                ? JetstreakConfig.current().idleRechargePerSecond
                : (power == ModPowers.TERMITE || power == ModPowers.LITTLE_CRICKET)
                ? TermiteConfig.current().idleRechargePerSecond
                : power == ModPowers.SUPER_STRENGTH
                ? SuperStrengthConfig.current().idleRechargePerSecond
                : max * MobPowersConfig.current().mobAIManualResourceRecoveryPercentPerSecond;
        // For example, 10 per second with a multiplier of 1 gives 10 / 20 = 0.5 per tick before
        // EnergyModifiers.
        double perTick = EnergyModifiers.modifyRecharge(mob,
                perSecond / TICKS_PER_SECOND * MobPowersConfig.current().mobAIRecoveryMultiplier);
        if (Double.isFinite(perTick) && perTick > 0.0D) {
            // The outer max means recovery never lowers the reserve. A Starlight reserve already
            // above the passive cap stays where it is instead of being cut down.
            data.setResource(key, Math.max(data.getResource(key),
                    Math.min(cap, data.getResource(key) + perTick)));
        }
        if (power == ModPowers.STARLIGHT) {
            // Keep the Starlight reserve within its maximum.
            data.setResource(key, Math.min(max, data.getResource(key)));
        }
    }

    /**
     * Keeps value only when it is finite and above 0; otherwise returns fallback.
     */
    private static double finitePositive(double value, double fallback) {
        return Double.isFinite(value) && value > 0.0D ? value : fallback;
    }

    /**
     * A non-finite value clamps to minimum rather than to either bound by sign.
     */
    private static double clamp(double value, double minimum, double maximum) {
        if (!Double.isFinite(value)) return minimum;
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * The extra keys use the fixed caps shown; for any other id, the cap of the power it names
     * applies. An unknown id gets 100 and a null id gets 0.
     */
    private static double maximum(class_2960 resource) {
        if (resource == null) return 0.0D;
        if (resource.equals(LAMPLIGHTER_FIRE)) {
            return finitePositive(LamplighterConfig.current().maximumFire, 30.0D);
        }
        if (resource.equals(LAMPLIGHTER_WETNESS)) return 100.0D;
        if (resource.equals(STORMFRONT_RAIN) || resource.equals(KIMIKO_DOWNED)) return 1.0D;
        if (resource.equals(GRANITE_HEAT)) return 100.0D;
        if (resource.equals(GRANITE_OVERHEAT_TICKS)) return 1200.0D * 60.0D;
        Power power = PowerRegistry.get(resource);
        return power == null ? 100.0D : maximum(power);
    }

    /**
     * Routes PowerResourceStore calls to the static methods, passing each key's cap so writes and
     * spends stay within 0..maximum(key).
     */
    private record MobStore(class_1308 mob) implements PowerResourceStore {
        @Override
        public double get(class_2960 key) {
            return MobResourceAccess.get(mob, key);
        }

        @Override
        public double maximum(class_2960 key) {
            return MobResourceAccess.maximum(key);
        }

        @Override
        public void set(class_2960 key, double value) {
            MobResourceAccess.set(mob, key, value, maximum(key));
        }

        @Override
        public boolean tryConsume(class_2960 key, double amount) {
            return MobResourceAccess.tryConsume(mob, key, amount, maximum(key));
        }
    }
}
