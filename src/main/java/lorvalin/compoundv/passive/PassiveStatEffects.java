/*
 * Works out passive tiers for players and mobs from their active power, copied power, manual
 * grants and stored tier overrides. A positive stored override always wins and is clamped to the
 * passive's range. FLIGHT and STORM_FLIGHT tiers depend only on which power grants them, while
 * durability, strength and regeneration read levels from a PassiveEffectProfiles profile chosen by
 * the wearer's kind. effectiveTier takes the highest tier over all sources, appliedTierForPower
 * gives the level to issue right now, and configuredTier ignores the wearer altogether.
 */
package lorvalin.compoundv.passive;

import lorvalin.compoundv.power.CopiedPowerAccess;
import lorvalin.compoundv.power.EmpoweredManager;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PassiveEffectProfiles;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.PowerRegistry;
import lorvalin.compoundv.power.mob.MobPowerData;
import lorvalin.compoundv.power.mob.MobPowerManager;
import lorvalin.compoundv.translucent.TranslucentManager;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2960;

/**
 * Resolves passive tiers from powers, tier overrides and manual grants.
 */
public final class PassiveStatEffects {
    private PassiveStatEffects() {
    }

    /**
     * These six passives are the only tiered ones; any other passive gets a maxTier of 0 and an
     * effectiveTier of 0.
     */
    public static boolean isTiered(PassiveDefinition passive) {
        return passive == PassiveRegistry.EMPOWERED
                || passive == PassiveRegistry.FLIGHT
                || passive == PassiveRegistry.STORM_FLIGHT
                || passive == PassiveRegistry.SUPER_DURABILITY
                || passive == PassiveRegistry.SUPER_STRENGTH_EFFECT
                || passive == PassiveRegistry.SUPER_REGENERATION;
    }

    /**
     * The final fallback of 4 only reaches SUPER_STRENGTH_EFFECT, since the other five tiered
     * passives are matched above it.
     */
    public static int maxTier(PassiveDefinition passive) {
        if (passive == PassiveRegistry.EMPOWERED) {
            return 2;
        }
        if (passive == PassiveRegistry.FLIGHT) {
            return 2;
        }
        if (passive == PassiveRegistry.STORM_FLIGHT) {
            return 2;
        }
        if (passive == PassiveRegistry.SUPER_DURABILITY || passive == PassiveRegistry.SUPER_REGENERATION) {
            return 5;
        }
        return isTiered(passive) ? 4 : 0;
    }

    /**
     * min is applied before max, so the result is at least 1 even for an untiered passive: tier 3
     * on an untiered passive gives min(0, 3) = 0 and then 1, while SUPER_DURABILITY with 9 gives 5
     * and with -2 gives 1.
     */
    public static int clampTier(PassiveDefinition passive, int tier) {
        return Math.max(1, Math.min(maxTier(passive), tier));
    }

    /**
     * A null wearer or power yields 0, which lets callers pass a missing active or copied power
     * directly and still take a maximum.
     */
    public static int tierForPower(class_1309 wearer, PassiveDefinition passive, Power power) {
        if (wearer == null || power == null) {
            return 0;
        }

        // The profile is picked by wearer kind: class_1308 first, then class_1657, otherwise the
        // power alone.
        PassiveEffectProfiles.Profile base = wearer instanceof class_1308 mob
                ? PassiveEffectProfiles.forMob(mob, power)
                : wearer instanceof class_1657 owner
                ? PassiveEffectProfiles.forPlayer(owner, power)
                : PassiveEffectProfiles.forPower(power);

        int override = PassiveStateAccess.tierOverride(wearer, passive);
        if (override > 0) {
            return clampTier(passive, override);
        }

        if (passive == PassiveRegistry.FLIGHT) {
            return flightTierFor(wearer, power);
        }
        if (passive == PassiveRegistry.STORM_FLIGHT) {
            return stormFlightTier(power);
        }
        // For durability and strength this takes the larger of the normal and invisible levels, so
        // the tier counts the invisible bonus whether or not the wearer is currently invisible.
        return tier(base, passive);
    }

    /**
     * Returns the level that should actually be issued to the entity.
     *
     * <p>Translucent's invisible levels only count while the entity is
     * invisible.</p>
     */
    public static int appliedTierForPower(class_1309 wearer, PassiveDefinition passive, Power power) {
        // The override and flight rules match tierForPower; only the profile-based passives
        // differ. With resistance 1 and invisible resistance 3 under TRANSLUCENT, tierForPower
        // reports 3, while this returns 1 when visible and 3 when invisible.
        if (wearer == null || power == null) {
            return 0;
        }

        int override = PassiveStateAccess.tierOverride(wearer, passive);
        if (override > 0) {
            return clampTier(passive, override);
        }

        if (passive == PassiveRegistry.FLIGHT) {
            return flightTierFor(wearer, power);
        }
        if (passive == PassiveRegistry.STORM_FLIGHT) {
            return stormFlightTier(power);
        }

        PassiveEffectProfiles.Profile profile = wearer instanceof class_1308 mob
                ? PassiveEffectProfiles.forMob(mob, power)
                : wearer instanceof class_1657 owner
                ? PassiveEffectProfiles.forPlayer(owner, power)
                : PassiveEffectProfiles.forPower(power);

        if (passive == PassiveRegistry.SUPER_DURABILITY) {
            int level = profile.resistanceLevel();
            if (power == ModPowers.TRANSLUCENT && TranslucentManager.isInvisible(wearer)) {
                level = Math.max(level, profile.invisibleResistanceLevel());
            }
            return level;
        }

        if (passive == PassiveRegistry.SUPER_STRENGTH_EFFECT) {
            int level = profile.strengthLevel();
            if (power == ModPowers.TRANSLUCENT && TranslucentManager.isInvisible(wearer)) {
                level = Math.max(level, profile.invisibleStrengthLevel());
            }
            return level;
        }

        if (passive == PassiveRegistry.SUPER_REGENERATION) {
            return profile.regenerationLevel();
        }

        // Tiered passives without a profile rule here, such as EMPOWERED, get 0.
        return 0;
    }

    /**
     * A manual grant with no positive override is tier 1.
     */
    public static int tierForManualGrant(class_1309 wearer, PassiveDefinition passive) {
        int override = PassiveStateAccess.tierOverride(wearer, passive);
        return override > 0 ? clampTier(passive, override) : 1;
    }

    /**
     * Resolves the displayed tier across all sources for one passive.
     */
    public static int effectiveTier(class_1309 wearer, PassiveDefinition passive) {
        // EMPOWERED is delegated before the disabled check, so a disabled entry does not zero it
        // here.
        if (passive == PassiveRegistry.EMPOWERED) {
            return EmpoweredManager.tier(wearer);
        }
        if (!isTiered(passive) || wearer == null || PassiveStateAccess.isDisabled(wearer, passive)) {
            return 0;
        }

        // Each source can only raise best, so sources that yield 0 have no effect.
        int best = 0;
        if (wearer instanceof class_1657 player) {
            best = Math.max(best, tierForPower(wearer, passive, PowerManager.getActivePower(player)));
            if (CopiedPowerAccess.allowsBorrowedPassive(passive)) {
                best = Math.max(best, tierForPower(wearer, passive, CopiedPowerAccess.getCopiedPower(player)));
            }
            if (PowerManager.getData(player).getManualPassives().contains(passive.id())) {
                best = Math.max(best, tierForManualGrant(wearer, passive));
            }
        } else if (wearer instanceof class_1308 mob) {
            MobPowerData data = MobPowerManager.getData(mob);
            // A mob without power data stays at tier 0.
            if (data != null) {
                for (class_2960 id : data.getPowers()) {
                    best = Math.max(best, tierForPower(wearer, passive, PowerRegistry.get(id)));
                    break;
                }
                if (data.hasCopiedPower() && CopiedPowerAccess.allowsBorrowedPassive(passive)) {
                    best = Math.max(best, tierForPower(wearer, passive, PowerRegistry.get(data.getCopiedPower())));
                }
                if (data.getManualPassives().contains(passive.id())) {
                    best = Math.max(best, tierForManualGrant(wearer, passive));
                }
            }
        }
        return best;
    }

    /**
     * Ignores tier overrides and Golden Boy's Empowered modifier, using the power-only profile and
     * the default flight tier.
     */
    public static int configuredTier(PassiveDefinition passive, Power power) {
        if (power == null) {
            return 0;
        }
        if (passive == PassiveRegistry.FLIGHT) {
            return defaultFlightTier(power);
        }
        if (passive == PassiveRegistry.STORM_FLIGHT) {
            return stormFlightTier(power);
        }
        return tier(PassiveEffectProfiles.forPower(power), passive);
    }

    public static int effectiveFlightTier(class_1309 wearer) {
        // For example, storm flight 1 and flight 2 give 2.
        return Math.max(effectiveTier(wearer, PassiveRegistry.STORM_FLIGHT), effectiveTier(wearer, PassiveRegistry.FLIGHT));
    }

    private static int defaultFlightTier(Power power) {
        if (power == null || !PassiveRegistry.grants(power, PassiveRegistry.FLIGHT)) {
            return 0;
        }
        // Any other power that grants FLIGHT gets tier 1.
        return power == ModPowers.LASER_EYES || power == ModPowers.BOMBSIGHT ? 2 : 1;
    }

    /** Golden Boy's flight tier can be raised by Empowered modifiers. */
    private static int flightTierFor(class_1309 wearer, Power power) {
        // base is passed to effectiveLevel as its default and kept as a floor, and the final clamp
        // caps the result at 2; a modifier level of 5 therefore still gives 2.
        int base = defaultFlightTier(power);
        if (base <= 0) {
            return 0;
        }
        if (power == ModPowers.GOLDEN_BOY) {
            base = Math.max(base, EmpoweredPowerModifiers.effectiveLevel(
                    wearer,
                    EmpoweredPowerModifiers.Numeric.GOLDEN_BOY_FLIGHT_TIER,
                    base));
        }
        return clampTier(PassiveRegistry.FLIGHT, base);
    }

    private static int stormFlightTier(Power power) {
        if (power == null || !PassiveRegistry.grants(power, PassiveRegistry.STORM_FLIGHT)) {
            return 0;
        }
        // Any other power that grants STORM_FLIGHT gets tier 1.
        return power == ModPowers.SIXSEVEN ? 2 : 1;
    }

    private static int tier(PassiveEffectProfiles.Profile profile, PassiveDefinition passive) {
        // The larger of the normal and invisible levels is returned for both durability and
        // strength.
        if (passive == PassiveRegistry.SUPER_DURABILITY) {
            return Math.max(profile.resistanceLevel(), profile.invisibleResistanceLevel());
        }
        if (passive == PassiveRegistry.SUPER_STRENGTH_EFFECT) {
            return Math.max(profile.strengthLevel(), profile.invisibleStrengthLevel());
        }
        if (passive == PassiveRegistry.SUPER_REGENERATION) {
            return profile.regenerationLevel();
        }
        return 0;
    }
}
