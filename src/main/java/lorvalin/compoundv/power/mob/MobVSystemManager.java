/*
 * Tracks each mob's V amount and V toxicity on the MobPowerData that MobPowerManager returns, with
 * each public change gated by the GeneralConfig switches. V is either a permanent percent or,
 * while a temporary timer is set, a percent derived from the remaining ticks. Toxicity is
 * permanent plus temporary, raised to at least 50 while the Godolkin virus is present. Every
 * toxicity change clears the lethal flag once the total drops below the lethal threshold, then
 * calls checkLethalToxicity, which deals fatal damage once per crossing. tick runs once per mob
 * tick: it counts the temporary timer down, revokes powers when V runs out, then runs
 * tickToxicity.
 */
package lorvalin.compoundv.power.mob;

import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.config.VSystemConfig;
import lorvalin.compoundv.effect.ModStatusEffects;
import lorvalin.compoundv.power.ImmunoblockerManager;
import lorvalin.compoundv.power.PowerDamageRules;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.VToxicityRules;

import net.minecraft.class_1293;
import net.minecraft.class_1308;
import net.minecraft.class_3218;

public final class MobVSystemManager {
    /**
     * Damage passed to PowerDamageRules.applyMobFatalToxicity, large enough to kill outright.
     */
    private static final float FATAL_DAMAGE = 10000.0F;

    private MobVSystemManager() {
    }

    /**
     * A running temporary timer takes precedence over the stored permanent amount; a missing
     * record counts as 0.
     */
    public static double getVAmount(MobPowerData data) {
        if (data == null) {
            return 0.0;
        }
        return data.hasTemporaryPowerTimer()
                ? VSystemManager.temporaryPercent(data.getTemporaryPowerTicks())
                : data.getVAmount();
    }

    public static double getVAmount(class_1308 mob) {
        return getVAmount(MobPowerManager.getData(mob));
    }

    /**
     * Unlike addTemporaryV, this is not gated by enableVAmountSystem.
     */
    public static void setTemporaryV(class_1308 mob, double percent) {
        MobPowerData data = MobPowerManager.getData(mob);
        if (data != null) {
            data.setTemporaryPowerTicks(VSystemManager.ticksForTemporaryPercent(percent));
        }
    }

    public static void addTemporaryV(class_1308 mob, double amount) {
        if (!GeneralConfig.current().enableVAmountSystem) return;
        MobPowerData data = MobPowerManager.getData(mob);
        if (data == null) {
            return;
        }
        adjustTemporaryTicks(data, amount);
    }

    /**
     * Clearing the timer first is what makes getVAmount report the new permanent value instead of
     * the temporary percent.
     */
    public static void setPermanentV(class_1308 mob, double percent) {
        MobPowerData data = MobPowerManager.getData(mob);
        if (data != null) {
            data.clearTemporaryPowerTimer();
            data.setVAmount(percent);
        }
    }

    /**
     * Goes through setPermanentV, so any running temporary timer is dropped as well.
     */
    public static void addPermanentV(class_1308 mob, double amount) {
        if (!GeneralConfig.current().enableVAmountSystem) return;
        MobPowerData data = MobPowerManager.getData(mob);
        if (data != null) {
            setPermanentV(mob, data.getVAmount() + amount);
        }
    }

    /**
     * Writes all four values without checking the enable switches, then re-evaluates the lethal
     * flag so an admin-lowered total can be killed again by a later crossing.
     */
    public static void setAdminValues(
            class_1308 mob,
            double permanentV,
            double temporaryV,
            double permanentToxicity,
            double temporaryToxicity
    ) {
        MobPowerData data = MobPowerManager.getData(mob);
        if (data == null) {
            return;
        }
        data.setVAmount(permanentV);
        data.setTemporaryPowerTicks(VSystemManager.ticksForTemporaryPercent(temporaryV));
        data.setPermanentToxicity(permanentToxicity);
        data.setTemporaryToxicity(temporaryToxicity);
        if (getTotalToxicity(mob) < VSystemConfig.current().lethalToxicityThreshold) {
            data.setToxicityLethalTriggered(false);
        }
        checkLethalToxicity(mob);
    }

    /**
     * Example: permanent 20 and temporary 10 give an ordinary total of, say, 30; with the virus
     * active this returns max(50, 30) = 50, while an ordinary 70 stays 70.
     */
    public static double getTotalToxicity(MobPowerData data, boolean godolkinActive) {
        if (data == null) {
            return 0.0;
        }
        double ordinary = VToxicityRules.total(
                data.getPermanentToxicity(),
                data.getTemporaryToxicity(),
                false
        );
        return godolkinActive ? Math.max(50.0, ordinary) : ordinary;
    }

    public static double getTotalToxicity(class_1308 mob) {
        MobPowerData data = MobPowerManager.getData(mob);
        return getTotalToxicity(
                data,
                mob != null && mob.method_6059(ModStatusEffects.GODOLKIN_VIRUS)
        );
    }

    /**
     * Shows whatever part of the effective total is not permanent, so the virus floor appears as
     * temporary toxicity. Example: permanent 20, temporary 5, virus active gives total 50,
     * remainder 30, displayed 30.
     */
    public static double getDisplayedTemporaryToxicity(class_1308 mob) {
        MobPowerData data = MobPowerManager.getData(mob);
        if (data == null) {
            return 0.0;
        }
        double permanent = clampPercent(data.getPermanentToxicity());
        double effectiveRemainder = Math.max(0.0, getTotalToxicity(mob) - permanent);
        return clampPercent(Math.max(data.getTemporaryToxicity(), effectiveRemainder));
    }

    public static int getTemporaryToxicityTicksRemaining(class_1308 mob) {
        MobPowerData data = MobPowerManager.getData(mob);
        if (data == null) {
            return 0;
        }
        double displayed = getDisplayedTemporaryToxicity(mob);
        // The small epsilon keeps float noise from switching to the virus timer when the displayed
        // value just equals the stored temporary toxicity.
        if (displayed > data.getTemporaryToxicity() + 0.000001) {
            class_1293 virus = mob.method_6112(ModStatusEffects.GODOLKIN_VIRUS);
            if (virus != null) {
                return Math.max(0, virus.method_5584());
            }
        }
        // Otherwise the countdown is derived from the stored temporary amount.
        return VToxicityRules.temporaryTicksRemaining(data.getTemporaryToxicity());
    }

    public static void setToxicity(class_1308 mob, double percent) {
        if (!GeneralConfig.current().enableVToxicitySystem) return;
        MobPowerData data = MobPowerManager.getData(mob);
        if (data != null) {
            data.setPermanentToxicity(percent);
            if (getTotalToxicity(mob) < VSystemConfig.current().lethalToxicityThreshold) {
                data.setToxicityLethalTriggered(false);
            }
            checkLethalToxicity(mob);
        }
    }

    public static void addTemporaryToxicity(class_1308 mob, double percent) {
        if (!GeneralConfig.current().enableVToxicitySystem) return;
        MobPowerData data = MobPowerManager.getData(mob);
        if (data == null) {
            return;
        }
        // Must run before the dose is added: if the mob is already at or above the lethal
        // threshold, clearing the flag lets this new dose trigger the fatal check again.
        rearmLethalTriggerForPositiveDose(mob, percent);
        data.setTemporaryToxicity(data.getTemporaryToxicity() + percent);
        if (getTotalToxicity(mob) < VSystemConfig.current().lethalToxicityThreshold) {
            data.setToxicityLethalTriggered(false);
        }
        checkLethalToxicity(mob);
    }

    /**
     * Permanent toxicity is drained first and only the leftover comes off temporary toxicity.
     * Example: permanent 3, temporary 10, removing 5 leaves 0 and 8. Unlike the adders, it never
     * calls checkLethalToxicity.
     */
    public static void removeToxicity(class_1308 mob, double amount) {
        if (!GeneralConfig.current().enableVToxicitySystem || amount <= 0.0) return;
        MobPowerData data = MobPowerManager.getData(mob);
        if (data == null) {
            return;
        }
        double remaining = amount;
        if (data.getPermanentToxicity() > 0.0) {
            double removed = Math.min(remaining, data.getPermanentToxicity());
            data.setPermanentToxicity(data.getPermanentToxicity() - removed);
            remaining -= removed;
        }
        if (remaining > 0.0 && data.getTemporaryToxicity() > 0.0) {
            data.setTemporaryToxicity(data.getTemporaryToxicity() - Math.min(
                    remaining,
                    data.getTemporaryToxicity()
            ));
        }
        if (getTotalToxicity(mob) < VSystemConfig.current().lethalToxicityThreshold) {
            data.setToxicityLethalTriggered(false);
        }
    }

    public static void addToxicity(class_1308 mob, double amount) {
        if (!GeneralConfig.current().enableVToxicitySystem) return;
        MobPowerData data = MobPowerManager.getData(mob);
        if (data == null) {
            return;
        }
        rearmLethalTriggerForPositiveDose(mob, amount);
        // setToxicity replaces the permanent value, so the current permanent amount is added here
        // to make this an increment.
        setToxicity(mob, data.getPermanentToxicity() + amount);
    }

    public static boolean weakensPassiveEffects(class_1308 mob) {
        if (!toxicityApplies(mob)) return false;
        double toxicity = getTotalToxicity(mob);
        VSystemConfig config = VSystemConfig.current();
        // Weakened is a band: from weakenedEffectsThreshold up to, but not including,
        // disabledEffectsThreshold, where disablesPassiveEffects takes over.
        return toxicity >= config.weakenedEffectsThreshold
                && toxicity < config.disabledEffectsThreshold;
    }

    public static boolean disablesPassiveEffects(class_1308 mob) {
        return toxicityApplies(mob)
                && getTotalToxicity(mob) >= VSystemConfig.current().disabledEffectsThreshold;
    }

    public static boolean hasAbilityPenalty(class_1308 mob) {
        return toxicityApplies(mob)
                && getTotalToxicity(mob) >= VSystemConfig.current().abilityPenaltyThreshold;
    }

    public static boolean hasSeverePenalty(class_1308 mob) {
        return toxicityApplies(mob)
                && getTotalToxicity(mob) >= VSystemConfig.current().severePenaltyThreshold;
    }

    public static double adjustResourceCost(class_1308 mob, double amount) {
        // Non-finite or non-positive costs come back as 0.
        if (!Double.isFinite(amount) || amount <= 0.0) return amount <= 0.0 && Double.isFinite(amount) ? 0.0 : 0.0;
        double adjusted = hasAbilityPenalty(mob)
                ? amount * VSystemConfig.current().resourceCostMultiplier
                : amount;
        // A multiplied cost that overflows to infinity is capped at Double.MAX_VALUE, so it stays
        // finite yet cannot be paid.
        return Double.isFinite(adjusted) ? adjusted : Double.MAX_VALUE;
    }

    public static void tick(class_1308 mob) {
        MobPowerData data = MobPowerManager.getData(mob);
        if (data == null) {
            return;
        }
        if (GeneralConfig.current().enableVAmountSystem) {
            // The timer is decremented before the check, so a timer at 1 expires on this tick and
            // revokes all powers.
            if (data.hasTemporaryPowerTimer()) {
                int remaining = data.getTemporaryPowerTicks() - 1;
                data.setTemporaryPowerTicks(remaining);
                if (remaining <= 0 && data.hasAny()) {
                    MobPowerManager.revokeAll(mob);
                }
            }
            // Also catches a permanent V of 0 or less, since getVAmount falls back to the stored
            // amount when no timer runs.
            if (GeneralConfig.current().enableVAmountSystem
                    && data.hasAny()
                    && getVAmount(data) <= 0.0) {
                MobPowerManager.revokeAll(mob);
            }
        }
        tickToxicity(mob);
    }

    public static void tickToxicity(class_1308 mob) {
        MobPowerData data = MobPowerManager.getData(mob);
        // Immunoblocker ticking and the virus hit reset run even when the toxicity system is
        // disabled.
        ImmunoblockerManager.tick(mob);
        if (data != null && !mob.method_6059(ModStatusEffects.GODOLKIN_VIRUS)) {
            // The hit count is zeroed whenever the virus effect is absent.
            data.setGodolkinVirusHits(0);
        }
        if (!GeneralConfig.current().enableVToxicitySystem) {
            return;
        }
        if (data == null) return;
        // Re-checking every tick lets toxicity that dropped below the threshold rearm the flag,
        // and lets a total already over it kill a mob whose flag is clear.
        if (getTotalToxicity(mob) < VSystemConfig.current().lethalToxicityThreshold) {
            data.setToxicityLethalTriggered(false);
        }
        checkLethalToxicity(mob);
    }

    /**
     * Fires only for a live mob with an effective power, at or above the lethal threshold, and
     * only while the flag is clear. Setting the flag before dealing damage stops repeat hits until
     * the total falls back below the threshold. Damage is applied only when the mob's world is a
     * class_3218.
     */
    private static void checkLethalToxicity(class_1308 mob) {
        if (!GeneralConfig.current().enableVToxicitySystem || mob == null || !mob.method_5805()) return;
        MobPowerData data = MobPowerManager.getData(mob);
        if (data == null || MobPowerManager.getEffectivePower(mob) == null) {
            return;
        }
        if (getTotalToxicity(mob) < VSystemConfig.current().lethalToxicityThreshold) return;
        if (data.isToxicityLethalTriggered()) return;
        data.setToxicityLethalTriggered(true);
        if (mob.method_37908() instanceof class_3218 world) {
            PowerDamageRules.applyMobFatalToxicity(mob, world, FATAL_DAMAGE);
        }
    }

    private static void rearmLethalTriggerForPositiveDose(class_1308 mob, double amount) {
        if (amount > 0.0
                && getTotalToxicity(mob)
                >= VSystemConfig.current().lethalToxicityThreshold) {
            MobPowerData data = MobPowerManager.getData(mob);
            if (data != null) {
                data.setToxicityLethalTriggered(false);
            }
        }
    }

    private static boolean toxicityApplies(class_1308 mob) {
        return GeneralConfig.current().enableVToxicitySystem
                && MobPowerManager.getEffectivePower(mob) != null;
    }

    /**
     * Converts percentage points into ticks of the configured temporary duration. Example: with
     * 6000 duration ticks, +10 points adds 600 ticks; from 5800 that gives 6400, clamped to 6000.
     * Negative points shorten the timer, never below 0. Working in long keeps the sum from
     * overflowing int.
     */
    private static void adjustTemporaryTicks(MobPowerData data, double percentagePoints) {
        if (!Double.isFinite(percentagePoints)) {
            return;
        }
        long deltaTicks = Math.round(
                VSystemConfig.current().temporaryDurationTicks * percentagePoints / 100.0
        );
        long next = data.getTemporaryPowerTicks() + deltaTicks;
        int maximum = Math.max(0, VSystemConfig.current().temporaryDurationTicks);
        data.setTemporaryPowerTicks((int) Math.max(0L, Math.min(maximum, next)));
    }

    private static double clampPercent(double value) {
        // NaN and infinities map to 0 rather than to a bound.
        return Double.isFinite(value) ? Math.max(0.0, Math.min(100.0, value)) : 0.0;
    }
}
