/*
 * Keeps a registry of per-power energy meters and applies the shared energy rules to them:
 * recharge scaling, unlimited energy, spending, snapshot and restore. Spending uses the meter of
 * the player's effective power from HarperManager. Snapshot and restore use the power they are
 * given. Mob spending skips the registry and goes to MobPowerManager. All maxima pass through
 * saneMaximum and all read values pass through clamp before they are used.
 */
package lorvalin.compoundv.passive.energy;

import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.harper.HarperManager;
import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.mob.MobPowerManager;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Common interface for passives that modify existing power-specific energy resources.
 */
public final class EnergyModifiers {
    /**
     * Keyed by power id. Filled by register and read without locking by the lookup methods.
     */
    private static final Map<class_2960, PlayerMeter> PLAYER_METERS = new LinkedHashMap<>();

    private EnergyModifiers() {
    }

    /**
     * Registers a view of a power-specific resource; a second meter for the same power is rejected.
     */
    public static synchronized void register(Power power, PlayerMeter meter) {
        if (power == null || meter == null) {
            throw new IllegalArgumentException("power and meter are required");
        }
        if (PLAYER_METERS.putIfAbsent(power.getId(), meter) != null) {
            throw new IllegalArgumentException("Duplicate player energy meter: " + power.getId());
        }
    }

    /** Storm Empowerment speeds up recharge by half under rain. */
    public static double rechargeMultiplier(class_1309 entity) {
        // Needs a non-null entity, method_8419 true on its world, and the Storm Empowerment
        // passive at runtime. Otherwise the multiplier is 1.0.
        return entity != null && entity.method_37908().method_8419() && PassiveAccess.hasRuntime(entity, PassiveRegistry.STORM_EMPOWERMENT) ? 1.5 : 1.0;
    }

    public static double modifyRecharge(class_1309 entity, double existingDelta) {
        // Only positive finite deltas are scaled. For example, 2.0 becomes 3.0 under the storm
        // bonus, while zero, drains and NaN come back unchanged.
        if (!Double.isFinite(existingDelta) || existingDelta <= 0.0) {
            return existingDelta;
        }
        return existingDelta * rechargeMultiplier(entity);
    }

    public static boolean hasUnlimitedEnergy(class_1309 entity) {
        if (GeneralConfig.infiniteEnergy()) {
            return true;
        }
        // The config switch is checked first and needs no entity. Otherwise method_8546 must hold
        // on the entity's world and the entity must have Storm Empowerment.
        return entity != null && entity.method_37908().method_8546() && PassiveAccess.hasRuntime(entity, PassiveRegistry.STORM_EMPOWERMENT);
    }

    /**
     * Spends from the meter of the player's effective power; with unlimited energy the meter is refilled instead.
     */
    public static boolean trySpendCurrent(class_3222 player, double requested) {
        if (player == null || !Double.isFinite(requested) || requested < 0.0) {
            return false;
        }
        PlayerMeter meter = meter(player);
        // A player whose effective power has no meter, or a zero request, always succeeds and
        // leaves the store untouched.
        if (meter == null || requested == 0.0) {
            return true;
        }
        double maximum = saneMaximum(meter.maximum(player));
        // Under unlimited energy the spend always succeeds and the meter is topped up to its
        // maximum instead of being drawn down.
        if (hasUnlimitedEnergy(player)) {
            meter.set(player, maximum);
            return true;
        }
        double current = clamp(meter.current(player), 0.0, maximum);
        // The 1e-6 slack lets rounding drift pass. With current 4.9999995 and a request of 5, the
        // spend goes ahead and the stored value becomes about -0.0000005.
        if (current + 1.0e-6 < requested) {
            return false;
        }
        meter.set(player, current - requested);
        return true;
    }

    /** Keeps the meter at its maximum while energy is unlimited. */
    public static void keepCurrentFull(class_3222 player) {
        PlayerMeter meter = meter(player);
        if (meter != null && hasUnlimitedEnergy(player)) {
            meter.set(player, saneMaximum(meter.maximum(player)));
        }
    }

    /** Returns NaN for powers without a resource meter. */
    public static double snapshot(class_3222 player, Power power) {
        // Looks up the meter of the power it is given, not the effective power. NaN marks a null
        // power, a power with no meter, or a null player.
        PlayerMeter meter = power == null ? null : PLAYER_METERS.get(power.getId());
        if (player == null || meter == null) {
            return Double.NaN;
        }
        double maximum = saneMaximum(meter.maximum(player));
        return clamp(meter.current(player), 0.0, maximum);
    }

    /** Sets the power's meter to the given value, clamped to its range. */
    public static boolean restore(class_3222 player, Power power, double value) {
        // Non-finite values are refused with false. Finite values are clamped, so -3 is stored as
        // 0 and 500 against a maximum of 50 is stored as 50.
        PlayerMeter meter = power == null ? null : PLAYER_METERS.get(power.getId());
        if (player == null || meter == null || !Double.isFinite(value)) {
            return false;
        }
        meter.set(player, clamp(value, 0.0, saneMaximum(meter.maximum(player))));
        return true;
    }

    public static boolean trySpendMobCurrent(class_1308 mob, double requested) {
        if (mob == null || !Double.isFinite(requested) || requested < 0.0) {
            return false;
        }
        // Both unlimited energy and a zero request succeed without calling MobPowerManager.
        if (hasUnlimitedEnergy(mob) || requested == 0.0) {
            return true;
        }
        return MobPowerManager.trySpendEnergy(mob, requested);
    }

    private static PlayerMeter meter(class_3222 player) {
        Power effective = player == null ? null : HarperManager.getEffectivePower(player);
        return effective == null ? null : PLAYER_METERS.get(effective.getId());
    }

    private static double saneMaximum(double value) {
        // A maximum that is non-finite, zero or negative falls back to 100. For example, a
        // reported maximum of 0 becomes 100.
        return Double.isFinite(value) && value > 0.0 ? value : 100.0;
    }

    private static double clamp(double value, double minimum, double maximum) {
        // A non-finite value is treated as full. A NaN current with a maximum of 50 reads as 50.
        if (!Double.isFinite(value)) {
            return maximum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * The view each power registers onto its own energy store. The callers here pass set() values
     * in the 0-to-maximum range, apart from the small overdraw that trySpendCurrent allows.
     */
    public interface PlayerMeter {
        double current(class_3222 player);

        double maximum(class_3222 player);

        void set(class_3222 player, double value);
    }
}
