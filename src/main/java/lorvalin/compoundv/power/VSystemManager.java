/*
 * Tracks a player's V level and V toxicity, and turns changes to them into HUD updates, power loss
 * and threshold damage. V is held in one of two ways. Normally it is a permanent percent plus a
 * decaying supplement. While a temporary power timer runs, it is only that timer's remaining
 * ticks, converted to percent against the configured temporary duration. Toxicity changes keep a
 * per-player stage bitmask: initializeToxicityStages sets it up, processToxicityThresholdCrossings
 * fires each newly reached threshold once, and rearmToxicityStagesAfterReduction clears bits after
 * toxicity drops. tick drives the countdowns and re-checks stages, and the penalty queries read
 * the same thresholds.
 */
package lorvalin.compoundv.power;

import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.config.VSystemConfig;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.effect.ModStatusEffects;
import lorvalin.compoundv.effect.PhysicalBloodEffects;
import lorvalin.compoundv.necromancer.NecromancerManager;

import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public final class VSystemManager {
    public static final double MAX_PERCENT = 100.0;

    /**
     * Slack on threshold comparisons, so a total that lands a rounding error below a threshold
     * still counts as reaching it.
     */
    private static final double CROSSING_EPSILON = 1.0E-6;
    /**
     * Toxicity must fall more than this many points below a threshold before that stage can fire
     * again, so hovering right at a threshold does not repeat the damage.
     */
    private static final double STAGE_REARM_MARGIN = 1.0;
    private static final int TOXICITY_COUGH_INTERRUPT_TICKS = 6;

    private VSystemManager() {
    }

    /**
     * Returns the effective V percent. Without the timer, it is the stored permanent value plus
     * the supplement's ticks as a percent, clamped to 0–100. With the timer, the permanent value
     * is ignored. For example, with a 1200-tick duration, 300 supplement ticks on top of 50
     * permanent give 75.
     */
    public static double getVAmount(PlayerPowerData data) {
        if (!data.hasTemporaryPowerTimer()) {
            return clampPercent(data.getVAmount() + temporaryPercent(data.getTemporaryVSupplementTicks()));
        }
        return temporaryPercent(data.getTemporaryPowerTicks());
    }

    public static EmpoweredRules.Dose applyPermanentDose(class_3222 player, double amount) {
        return applyPermanentDose(player, amount, true);
    }

    /**
     * The dose is computed from the effective V, so a running supplement or timer counts toward
     * the result. With a timer running, the effective amount plus the absorbed part becomes
     * permanent and setPermanentV ends the timer; the supplement is zeroed first so it is not
     * counted twice. Otherwise only the stored permanent value grows and the supplement keeps
     * running. Overflow goes to EmpoweredManager only when empower is set.
     */
    public static EmpoweredRules.Dose applyPermanentDose(class_3222 player, double amount, boolean empower) {
        PlayerPowerData data = PowerManager.getData(player);
        double before = getVAmount(data);
        EmpoweredRules.Dose dose = EmpoweredRules.calculate(before, amount, false);
        if (data.hasTemporaryPowerTimer()) {
            data.setTemporaryVSupplementTicks(0);
            setPermanentV(player, before + dose.absorbed());
        } else {
            setPermanentV(player, data.getVAmount() + dose.absorbed());
        }
        if (empower) {
            EmpoweredManager.applyOverflow(player, dose);
        }
        return dose;
    }

    public static EmpoweredRules.Dose applyTemporaryDose(class_3222 player, double amount) {
        return applyTemporaryDose(player, amount, true);
    }

    /**
     * While the timer runs, the absorbed amount extends it through addTemporaryV, which does
     * nothing when the V amount system is off. Otherwise the amount becomes supplement ticks added
     * to those already present. They are summed as a long and capped at one full duration, so the
     * supplement never exceeds 100%. A dose that absorbs nothing leaves the supplement and the HUD
     * untouched.
     */
    public static EmpoweredRules.Dose applyTemporaryDose(class_3222 player, double amount, boolean empower) {
        PlayerPowerData data = PowerManager.getData(player);
        EmpoweredRules.Dose dose = EmpoweredRules.calculate(getVAmount(data), amount, true);
        if (data.hasTemporaryPowerTimer()) {
            addTemporaryV(player, dose.absorbed());
        } else if (dose.absorbed() > 0.0) {
            long ticks = (long) data.getTemporaryVSupplementTicks() + ticksForTemporaryPercent(dose.absorbed());
            data.setTemporaryVSupplementTicks((int) Math.min(VSystemConfig.current().temporaryDurationTicks, ticks));
            PowerHudNetworking.sendActivePower(player);
        }
        if (empower) {
            EmpoweredManager.applyOverflow(player, dose);
        }
        return dose;
    }

    /**
     * Converts ticks to a percent of the configured duration, clamped; for example, 600 of 1200
     * ticks is 50.
     */
    public static double temporaryPercent(int remainingTicks) {
        return clampPercent(remainingTicks * MAX_PERCENT / VSystemConfig.current().temporaryDurationTicks);
    }

    /**
     * Inverse of temporaryPercent, rounded up so any positive percent yields at least one tick.
     * For example, with 1200 ticks, 0.01% gives 0.12, which becomes 1.
     */
    public static int ticksForTemporaryPercent(double percent) {
        return (int) Math.ceil(VSystemConfig.current().temporaryDurationTicks
                * clampPercent(percent) / MAX_PERCENT);
    }

    /**
     * Sets the timer ticks for the given percent without touching the permanent value or the
     * supplement.
     */
    public static void setTemporaryV(class_3222 player, double percent) {
        PlayerPowerData data = PowerManager.getData(player);
        int ticks = ticksForTemporaryPercent(percent);
        data.setTemporaryPowerTicks(ticks);
        PowerHudNetworking.sendActivePower(player);
    }

    /**
     * Overwrites all four values at once. Stages are initialized before the change, so the old
     * toxicity is the baseline. If the damage-event total dropped, bits for thresholds now well
     * below it are cleared. The lethal flag resets once the total, including any virus floor, is
     * under the lethal threshold. The final crossing check can damage the player for any stage the
     * new values reach.
     */
    public static void setAdminValues(class_3222 player, double permanentV, double temporaryV,
                                      double permanentToxicity, double temporaryToxicity) {
        PlayerPowerData data = PowerManager.getData(player);
        initializeToxicityStages(player);
        double toxicityBefore = getDamageEventToxicity(data);
        data.setVAmount(permanentV);
        data.setTemporaryPowerTicks(ticksForTemporaryPercent(temporaryV));
        data.setTemporaryVSupplementTicks(0);
        data.setVToxicity(permanentToxicity);
        data.setTemporaryToxicity(temporaryToxicity);
        if (getDamageEventToxicity(data) < toxicityBefore) {
            rearmToxicityStagesAfterReduction(player);
        }
        if (getTotalToxicity(player) < VSystemConfig.current().lethalToxicityThreshold) {
            data.setToxicityLethalTriggered(false);
        }
        PowerHudNetworking.sendActivePower(player);
        processToxicityThresholdCrossings(player);
    }

    /**
     * Shifts the temporary timer by a percent delta; does nothing when the V amount system is off.
     */
    public static void addTemporaryV(class_3222 player, double amount) {
        if (!GeneralConfig.current().enableVAmountSystem) {
            return;
        }
        PlayerPowerData data = PowerManager.getData(player);
        adjustTemporaryTicks(data, amount);
        PowerHudNetworking.sendActivePower(player);
    }

    /**
     * Clears the temporary timer before storing the value, so afterwards getVAmount reads V as
     * permanent plus supplement.
     */
    public static void setPermanentV(class_3222 player, double percent) {
        PlayerPowerData data = PowerManager.getData(player);
        data.clearTemporaryPowerTimer();
        data.setVAmount(percent);
        PowerHudNetworking.sendActivePower(player);
    }

    /**
     * Adds to the stored permanent value only; the supplement is not part of the base.
     */
    public static void addPermanentV(class_3222 player, double amount) {
        if (!GeneralConfig.current().enableVAmountSystem) {
            return;
        }
        setPermanentV(player, PowerManager.getData(player).getVAmount() + amount);
    }

    /**
     * Total without the Godolkin virus floor, for callers that only hold the stored data.
     */
    public static double getTotalToxicity(PlayerPowerData data) {
        return VToxicityRules.total(data.getVToxicity(), data.getTemporaryToxicity(), false);
    }

    /**
     * Total including the virus floor of 99 while the player has the Godolkin virus effect.
     */
    public static double getTotalToxicity(class_1657 player) {
        PlayerPowerData data = PowerManager.getData(player);
        return VToxicityRules.total(data.getVToxicity(), data.getTemporaryToxicity(),
                player.method_6059(ModStatusEffects.GODOLKIN_VIRUS));
    }

    /**
     * Returns temporary toxicity as shown, so the virus floor appears as temporary. For example,
     * 30 permanent and 10 temporary with the virus give a total of 99 and a remainder of 69, so 69
     * is shown instead of 10.
     */
    public static double getDisplayedTemporaryToxicity(class_3222 player) {
        PlayerPowerData data = PowerManager.getData(player);
        double permanent = clampPercent(data.getVToxicity());
        double effectiveRemainder = Math.max(0.0, getTotalToxicity(player) - permanent);
        return clampPercent(Math.max(data.getTemporaryToxicity(), effectiveRemainder));
    }

    /**
     * When the shown value comes from the virus rather than from stored temporary toxicity, the
     * countdown follows the virus effect's remaining duration. Otherwise it is derived from the
     * temporary decay rate.
     */
    public static int getTemporaryToxicityTicksRemaining(class_3222 player) {
        PlayerPowerData data = PowerManager.getData(player);
        double displayed = getDisplayedTemporaryToxicity(player);
        if (displayed > data.getTemporaryToxicity() + CROSSING_EPSILON) {
            class_1293 virus = player.method_6112(ModStatusEffects.GODOLKIN_VIRUS);
            if (virus != null) {
                return Math.max(0, virus.method_5584());
            }
        }
        return VToxicityRules.temporaryTicksRemaining(data.getTemporaryToxicity());
    }

    /**
     * Replaces permanent toxicity in the same sequence as setAdminValues: snapshot the stages,
     * rearm only on a decrease, reset the lethal flag below the lethal threshold, update the HUD,
     * then fire any newly reached stage.
     */
    public static void setToxicity(class_3222 player, double percent) {
        if (!GeneralConfig.current().enableVToxicitySystem) {
            return;
        }
        PlayerPowerData data = PowerManager.getData(player);
        initializeToxicityStages(player);
        double toxicityBefore = getDamageEventToxicity(data);
        data.setVToxicity(percent);
        if (getDamageEventToxicity(data) < toxicityBefore) {
            rearmToxicityStagesAfterReduction(player);
        }
        if (getTotalToxicity(player) < VSystemConfig.current().lethalToxicityThreshold) {
            data.setToxicityLethalTriggered(false);
        }
        PowerHudNetworking.sendActivePower(player);
        processToxicityThresholdCrossings(player);
    }

    /**
     * Adds to temporary toxicity. No rearm step runs here, so stage bits only clear later through
     * tick or another rearm.
     */
    public static void addTemporaryToxicity(class_3222 player, double percent) {
        if (!GeneralConfig.current().enableVToxicitySystem) {
            return;
        }
        PlayerPowerData data = PowerManager.getData(player);
        initializeToxicityStages(player);
        data.setTemporaryToxicity(data.getTemporaryToxicity() + percent);
        if (getTotalToxicity(player) < VSystemConfig.current().lethalToxicityThreshold) {
            data.setToxicityLethalTriggered(false);
        }
        PowerHudNetworking.sendActivePower(player);
        processToxicityThresholdCrossings(player);
    }

    /**
     * Takes the amount from permanent toxicity first, then from temporary. For example, removing
     * 15 from 10 permanent and 20 temporary leaves 0 and 15. Stages are always rearmed here, and
     * then the crossing check runs on the reduced total.
     */
    public static void removeToxicity(class_3222 player, double amount) {
        if (!GeneralConfig.current().enableVToxicitySystem || amount <= 0) {
            return;
        }
        PlayerPowerData data = PowerManager.getData(player);
        initializeToxicityStages(player);
        double toRemove = amount;
        if (data.getVToxicity() > 0) {
            double removed = Math.min(toRemove, data.getVToxicity());
            data.setVToxicity(data.getVToxicity() - removed);
            toRemove -= removed;
        }
        if (toRemove > 0 && data.getTemporaryToxicity() > 0) {
            double removed = Math.min(toRemove, data.getTemporaryToxicity());
            data.setTemporaryToxicity(data.getTemporaryToxicity() - removed);
        }
        if (getTotalToxicity(player) < VSystemConfig.current().lethalToxicityThreshold) {
            data.setToxicityLethalTriggered(false);
        }
        rearmToxicityStagesAfterReduction(player);
        PowerHudNetworking.sendActivePower(player);
        processToxicityThresholdCrossings(player);
    }

    /**
     * Routes through setToxicity so stage and lethal handling apply; the sum is clamped to 0–100
     * first.
     */
    public static void addToxicity(class_3222 player, double amount) {
        if (!GeneralConfig.current().enableVToxicitySystem) {
            return;
        }
        setToxicity(player, clampPercent(PowerManager.getData(player).getVToxicity() + amount));
    }

    /**
     * Applies the configured death V loss. hadTemporaryPower is read before the loss, so the
     * revoke check below uses the mode the player was in when they died. With a timer, the loss
     * comes off the timer's ticks.
     */
    public static void onDeathCopy(class_3222 player) {
        PlayerPowerData data = PowerManager.getData(player);
        VSystemConfig config = VSystemConfig.current();
        boolean hadTemporaryPower = data.hasTemporaryPowerTimer();
        if (GeneralConfig.current().enableVAmountSystem) {
            if (hadTemporaryPower) {
                adjustTemporaryTicks(data, -config.deathVLoss);
            } else {
                // This is the part of the loss the permanent value cannot cover, and it is taken
                // from the supplement instead. For example, 5 permanent with a loss of 20 leaves
                // 15, which with a 1200-tick duration removes 180 supplement ticks.
                double remainingLoss = Math.max(0.0, config.deathVLoss - data.getVAmount());
                data.setVAmount(data.getVAmount() - config.deathVLoss);
                if (remainingLoss > 0 && data.getTemporaryVSupplementTicks() > 0) {
                    long lossTicks = Math.round(config.temporaryDurationTicks * remainingLoss / MAX_PERCENT);
                    data.setTemporaryVSupplementTicks((int) Math.max(0,
                            data.getTemporaryVSupplementTicks() - lossTicks));
                }
            }
        }
        // With a timer, powers are revoked once the timer has no ticks left; otherwise, once
        // effective V, supplement included, is zero or less.
        if (GeneralConfig.current().enableVAmountSystem
                && (hadTemporaryPower ? data.getTemporaryPowerTicks() <= 0 : getVAmount(data) <= 0.0)) {
            if (hadTemporaryPower) {
                // Timer mode also zeroes the stored permanent value before revoking.
                data.setVAmount(0.0);
            }
            PowerManager.revokeAll(player);
        } else {
            PowerHudNetworking.sendActivePower(player);
        }
    }

    /**
     * Advances per-player V and toxicity state by one step. The supplement counts down only while
     * the player is alive.
     */
    public static void tick(class_3222 player) {
        PlayerPowerData powerData = PowerManager.getData(player);
        if (player.method_5805() && powerData.getTemporaryVSupplementTicks() > 0) {
            powerData.setTemporaryVSupplementTicks(powerData.getTemporaryVSupplementTicks() - 1);
            // When the supplement runs out with no permanent V left, all powers are revoked, but
            // only if the player still holds any.
            if (powerData.getTemporaryVSupplementTicks() == 0 && powerData.getVAmount() <= 0
                    && !powerData.getPowers().isEmpty()) {
                PowerManager.revokeAll(player);
            } else if (!GeneralConfig.current().enableVToxicitySystem
                    && powerData.getTemporaryVSupplementTicks() % 20 == 0) {
                PowerHudNetworking.sendActivePower(player);
            }
        }
        initializeToxicityStages(player);
        ImmunoblockerManager.tick(player);
        if (GeneralConfig.current().enableVToxicitySystem) {
            // Crossings are checked here after the immunoblocker update and again below after the
            // rearm step, so changes from either fire in the same tick.
            processToxicityThresholdCrossings(player);
        }
        // The virus hit counter resets whenever the virus effect is absent.
        if (!player.method_6059(ModStatusEffects.GODOLKIN_VIRUS)) {
            PowerManager.getData(player).setGodolkinVirusHits(0);
        }
        if (GeneralConfig.current().enableVToxicitySystem) {
            PlayerPowerData data = PowerManager.getData(player);
            if (getTotalToxicity(data) < VSystemConfig.current().lethalToxicityThreshold) {
                data.setToxicityLethalTriggered(false);
            }
            // Stages are rearmed only while the immunoblocker state reports no pending tick.
            if (!data.getImmunoblockerState().needsTick()) {
                rearmToxicityStagesAfterReduction(player);
            }
            processToxicityThresholdCrossings(player);
            // Refreshes the HUD every 20 ticks of player age, but only when the player has powers
            // or an immunoblocker state that needs ticks.
            if (player.field_6012 % 20 == 0 && (!data.getPowers().isEmpty() || data.getImmunoblockerState().needsTick())) {
                PowerHudNetworking.sendActivePower(player);
            }
        }
    }

    /**
     * True only in the band from the weakened threshold up to, but not including, the disabled
     * threshold, and only for players holding powers. At or above the disabled threshold,
     * disablesPassiveEffects applies instead.
     */
    public static boolean weakensPassiveEffects(class_1657 player) {
        if (!GeneralConfig.current().enableVToxicitySystem) {
            return false;
        }
        if (PowerManager.getData(player).getPowers().isEmpty()) {
            return false;
        }
        double toxicity = getTotalToxicity(player);
        VSystemConfig config = VSystemConfig.current();
        return toxicity >= config.weakenedEffectsThreshold
                && toxicity < config.disabledEffectsThreshold;
    }

    public static boolean disablesPassiveEffects(class_1657 player) {
        return GeneralConfig.current().enableVToxicitySystem
                && !PowerManager.getData(player).getPowers().isEmpty()
                && getTotalToxicity(player) >= VSystemConfig.current().disabledEffectsThreshold;
    }

    /**
     * Like the checks around it, this uses the total with the virus floor, so the virus alone can
     * reach any threshold at or below 99.
     */
    public static boolean hasAbilityPenalty(class_1657 player) {
        return GeneralConfig.current().enableVToxicitySystem
                && !PowerManager.getData(player).getPowers().isEmpty()
                && getTotalToxicity(player) >= VSystemConfig.current().abilityPenaltyThreshold;
    }

    public static boolean hasSeverePenalty(class_1657 player) {
        return GeneralConfig.current().enableVToxicitySystem
                && !PowerManager.getData(player).getPowers().isEmpty()
                && getTotalToxicity(player) >= VSystemConfig.current().severePenaltyThreshold;
    }

    /**
     * Non-finite and non-positive costs become 0. Under the ability penalty the cost is
     * multiplied, and a non-finite product is returned as Double.MAX_VALUE.
     */
    public static double adjustResourceCost(class_3222 player, double amount) {
        if (!Double.isFinite(amount)) {
            return 0.0;
        }
        if (amount <= 0.0) {
            return 0.0;
        }
        double adjusted = hasAbilityPenalty(player)
                ? amount * VSystemConfig.current().resourceCostMultiplier
                : amount;
        return Double.isFinite(adjusted) ? adjusted : Double.MAX_VALUE;
    }

    /**
     * Finds the player whose toxicity applies: the attacker itself, or the online owner of a
     * necromancer summon. Direct player damage is scaled only for sources marked as
     * toxicity-scaled abilities, while any damage from an owned summon is scaled. The result never
     * goes below zero.
     */
    public static float modifyAbilityDamage(class_1282 source, float amount) {
        class_1297 attacker = source.method_5529();
        class_3222 player = attacker instanceof class_3222 directPlayer ? directPlayer : necromancerOwner(attacker);
        boolean scaledSource = attacker instanceof class_3222
                ? ModDamageTypes.isToxicityScaledAbility(source)
                : player != null;
        if (player != null && hasAbilityPenalty(player) && scaledSource) {
            return (float) Math.max(0.0, amount * VSystemConfig.current().abilityDamageMultiplier);
        }
        return amount;
    }

    /**
     * Resolves the summon's owner by UUID from the server's player list. Returns null for
     * non-summons, for entities outside a server world, and for owners not found in the list.
     */
    private static class_3222 necromancerOwner(class_1297 attacker) {
        if (attacker == null) {
            return null;
        }
        NecromancerManager.SummonData summon = NecromancerManager.getSummonData(attacker);
        if (summon != null && attacker.method_37908() instanceof class_3218 world) {
            return world.method_8503().method_3760().method_14602(summon.ownerUuid());
        }
        return null;
    }

    /**
     * Converts a percent delta to ticks, rounded, and keeps the timer between 0 and one full
     * duration; the sum is done in long to avoid int overflow. For example, -20 with a 1200-tick
     * duration subtracts 240 ticks.
     */
    private static void adjustTemporaryTicks(PlayerPowerData data, double percentagePoints) {
        int duration = VSystemConfig.current().temporaryDurationTicks;
        long deltaTicks = Math.round(duration * percentagePoints / MAX_PERCENT);
        int ticks = (int) Math.max(0,
                Math.min(duration, data.getTemporaryPowerTicks() + deltaTicks));
        data.setTemporaryPowerTicks(ticks);
    }

    /**
     * A negative mask marks the stages as not yet set up. The first call marks every threshold
     * already reached as fired, so toxicity the player already has deals no stage damage.
     */
    static void initializeToxicityStages(class_3222 player) {
        if (!GeneralConfig.current().enableVToxicitySystem) {
            return;
        }
        PlayerPowerData data = PowerManager.getData(player);
        if (data.getToxicityStageMask() >= 0) {
            return;
        }
        double current = getDamageEventToxicity(data);
        int mask = 0;
        double[] thresholds = toxicityThresholds();
        for (int index = 0; index < thresholds.length; index++) {
            if (current + CROSSING_EPSILON >= thresholds[index]) {
                mask |= 1 << index;
            }
        }
        data.setToxicityEventBaseline(current);
        data.setToxicityStageMask(mask);
    }

    /**
     * Clears the bit of each threshold the toxicity is now more than the margin below. For
     * example, with a threshold of 50, a total of 49.5 keeps the bit and 48.9 clears it, so
     * climbing back to 50 fires the stage again.
     */
    static void rearmToxicityStagesAfterReduction(class_3222 player) {
        if (!GeneralConfig.current().enableVToxicitySystem) {
            return;
        }
        initializeToxicityStages(player);
        PlayerPowerData data = PowerManager.getData(player);
        int mask = data.getToxicityStageMask();
        double current = getDamageEventToxicity(data);
        double[] thresholds = toxicityThresholds();
        for (int index = 0; index < thresholds.length; index++) {
            if (current < thresholds[index] - STAGE_REARM_MARGIN) {
                mask &= ~(1 << index);
            }
        }
        data.setToxicityEventBaseline(current);
        data.setToxicityStageMask(mask);
    }

    /**
     * Sets the bit of each reached threshold whose bit is clear, then deals the damage of the
     * highest such stage once. For example, jumping from 0 past the first three thresholds sets
     * three bits and deals 10, not 2+6+10. The bits are stored even if the player is dead, so that
     * damage is not dealt later.
     */
    private static void processToxicityThresholdCrossings(class_3222 player) {
        if (!GeneralConfig.current().enableVToxicitySystem) {
            return;
        }
        initializeToxicityStages(player);
        PlayerPowerData data = PowerManager.getData(player);
        double current = getDamageEventToxicity(data);
        data.setToxicityEventBaseline(current);
        double[] thresholds = toxicityThresholds();
        // Damage per stage, indexed in the same order as toxicityThresholds.
        float[] damages = {2.0f, 6.0f, 10.0f, 14.0f, 18.0f};
        // Each mask bit marks a threshold stage that has already fired.
        int mask = data.getToxicityStageMask();
        float triggeredDamage = 0.0f;
        for (int index = 0; index < thresholds.length; index++) {
            double threshold = thresholds[index];
            int bit = 1 << index;
            if (current + CROSSING_EPSILON >= threshold && (mask & bit) == 0) {
                mask |= bit;
                triggeredDamage = Math.max(triggeredDamage, damages[index]);
            }
        }
        data.setToxicityStageMask(mask);
        if (triggeredDamage <= 0.0f || !player.method_5805()) {
            return;
        }
        // A fired stage silences powers, interrupts input, and plays blood and sound effects; only
        // the damage itself is skipped for creative-mode players and spectators.
        PowerSilenceManager.silence(player, 1);
        UncontrolledActivationManager.interruptInput(player, TOXICITY_COUGH_INTERRUPT_TICKS);
        PhysicalBloodEffects.mouthJet(player.method_51469(), player, 32, 1.65f);
        player.method_51469().method_43128(null, player.method_23317(), player.method_23320(),
                player.method_23321(), class_3417.field_15111, class_3419.field_15248, 1.75f, 0.78f);
        if (!player.method_31549().field_7477 && !player.method_7325()) {
            // Clears the hurt-invulnerability timer so recent-hit immunity does not absorb the
            // stage damage.
            player.field_6008 = 0;
            player.method_5643(ModDamageTypes.source(player.method_51469(), ModDamageTypes.V_TOXICITY_FATAL),
                    triggeredDamage);
        }
    }

    /**
     * The order fixes each stage's mask bit and damage entry: weakened, disabled, ability penalty,
     * severe, lethal.
     */
    private static double[] toxicityThresholds() {
        VSystemConfig config = VSystemConfig.current();
        return new double[] {
                config.weakenedEffectsThreshold,
                config.disabledEffectsThreshold,
                config.abilityPenaltyThreshold,
                config.severePenaltyThreshold,
                config.lethalToxicityThreshold
        };
    }

    /**
     * Total without the virus floor, so the virus alone never fires stage damage.
     */
    private static double getDamageEventToxicity(PlayerPowerData data) {
        return VToxicityRules.damageEventTotal(data.getVToxicity(), data.getTemporaryToxicity());
    }

    private static double clampPercent(double value) {
        return Double.isFinite(value) ? Math.max(0.0, Math.min(MAX_PERCENT, value)) : 0.0;
    }
}
