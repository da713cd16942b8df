/*
 * Applies immunoblocker doses to players and mobs and runs their per-tick decay and rebound. apply
 * asks the entity's ImmunoblockerState for a Dose split into permanent and temporary parts,
 * subtracts it from the stored toxicity and returns the removed total with the protection ticks.
 * tick decays temporary toxicity first, then lets the state return stored toxicity into the
 * remaining room below 100 and adds it back. Player versions also call VSystemManager stage
 * methods and send HUD updates through PowerHudNetworking; mob versions do neither.
 */
package lorvalin.compoundv.power;

import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.config.VSystemConfig;
import lorvalin.compoundv.effect.ModStatusEffects;
import lorvalin.compoundv.power.mob.MobPowerData;
import lorvalin.compoundv.power.mob.MobPowerManager;
import lorvalin.compoundv.power.mob.MobVSystemManager;

import net.minecraft.class_1308;
import net.minecraft.class_3222;

public final class ImmunoblockerManager {
    /**
     * removal is the amount requested from the state (20 or 100); protection and rebound values
     * come from the matching ImmunoblockerState.Grade.
     */
    public enum Grade {
        STANDARD(20.0D, ImmunoblockerState.Grade.STANDARD),
        MILITARY(100.0D, ImmunoblockerState.Grade.MILITARY);

        private final double removal;
        private final ImmunoblockerState.Grade stateGrade;

        Grade(double removal, ImmunoblockerState.Grade stateGrade) {
            this.removal = removal;
            this.stateGrade = stateGrade;
        }

        public double removal() {
            return removal;
        }

        public int protectionSeconds() {
            return stateGrade.baseProtectionSeconds();
        }

        public double reboundPerSecond() {
            return stateGrade.reboundPerSecond();
        }
    }

    private ImmunoblockerManager() {
    }

    public static Application apply(class_3222 player, Grade grade) {
        PlayerPowerData data = PowerManager.getData(player);
        // Stages are initialized before the dose and rearmed only after toxicity has been lowered.
        VSystemManager.initializeToxicityStages(player);
        ImmunoblockerState.Dose dose = data.getImmunoblockerState().applyDose(
                data.getVToxicity(), data.getTemporaryToxicity(), grade.removal, grade.stateGrade);
        data.setVToxicity(data.getVToxicity() - dose.permanent());
        data.setTemporaryToxicity(data.getTemporaryToxicity() - dose.temporary());
        if (grade == Grade.MILITARY) {
            // Military grade cures the Godolkin virus and clears its hit count.
            player.method_6016(ModStatusEffects.GODOLKIN_VIRUS);
            data.setGodolkinVirusHits(0);
        }
        VSystemManager.rearmToxicityStagesAfterReduction(player);
        // The lethal flag is cleared only when total toxicity falls below the configured
        // threshold; otherwise it stays as it was.
        if (VSystemManager.getTotalToxicity(player) < VSystemConfig.current().lethalToxicityThreshold) {
            data.setToxicityLethalTriggered(false);
        }
        PowerHudNetworking.sendActivePower(player);
        return new Application(dose.total(), data.getImmunoblockerState().getProtectionTicks());
    }

    public static Application apply(class_1308 mob, Grade grade) {
        MobPowerData data = MobPowerManager.getData(mob);
        ImmunoblockerState.Dose dose = data.getImmunoblockerState().applyDose(
                data.getPermanentToxicity(), data.getTemporaryToxicity(), grade.removal, grade.stateGrade);
        data.setPermanentToxicity(data.getPermanentToxicity() - dose.permanent());
        data.setTemporaryToxicity(data.getTemporaryToxicity() - dose.temporary());
        if (grade == Grade.MILITARY) {
            mob.method_6016(ModStatusEffects.GODOLKIN_VIRUS);
            data.setGodolkinVirusHits(0);
        }
        if (MobVSystemManager.getTotalToxicity(mob) < VSystemConfig.current().lethalToxicityThreshold) {
            data.setToxicityLethalTriggered(false);
        }
        return new Application(dose.total(), data.getImmunoblockerState().getProtectionTicks());
    }

    public static void tick(class_3222 player) {
        PlayerPowerData data = PowerManager.getData(player);
        ImmunoblockerState state = data.getImmunoblockerState();
        decayTemporaryToxicity(data, state);
        // Sampled after decay but before state.tick, so protection ending during this tick is
        // detected.
        boolean protectionWasActive = state.isProtectionActive();

        // Example: permanent 60 and temporary 25 leave room for 15, which bounds what state.tick
        // may return.
        double capacity = 100.0D - data.getVToxicity() - data.getTemporaryToxicity();
        ImmunoblockerState.ReturnDose returned = state.tick(capacity);
        if (protectionWasActive && !state.isProtectionActive() && state.hasStoredToxicity()) {
            // Notify once when protection ends while toxicity is still stored.
            PowerHudNetworking.sendImmunoblockerNotice(player, 1, state.getStoredToxicity());
            PowerHudNetworking.sendActivePower(player);
        }
        // Nothing returned means no toxicity change and no extra HUD packet.
        if (returned.total() <= 0.0D) {
            return;
        }
        data.setVToxicity(data.getVToxicity() + returned.permanent());
        data.setTemporaryToxicity(data.getTemporaryToxicity() + returned.temporary());
        PowerHudNetworking.sendActivePower(player);
    }

    public static void tick(class_1308 mob) {
        MobPowerData data = MobPowerManager.getData(mob);
        decayTemporaryToxicity(data, data.getImmunoblockerState());
        // Same capacity rule as the player tick, but with no end-of-protection notice and no HUD
        // update.
        double capacity = 100.0D - data.getPermanentToxicity() - data.getTemporaryToxicity();
        ImmunoblockerState.ReturnDose returned = data.getImmunoblockerState().tick(capacity);
        if (returned.total() <= 0.0D) {
            return;
        }
        data.setPermanentToxicity(data.getPermanentToxicity() + returned.permanent());
        data.setTemporaryToxicity(data.getTemporaryToxicity() + returned.temporary());
    }

    private static void decayTemporaryToxicity(PlayerPowerData data, ImmunoblockerState state) {
        if (!GeneralConfig.current().enableVToxicitySystem) {
            return;
        }
        // Example: a budget of 0.05 of which the stored pool takes 0.03 leaves 0.02 to take off
        // live temporary toxicity; skipped entirely when the toxicity system is disabled.
        double budget = VToxicityRules.temporaryDecayPerTick();
        budget -= state.decayStoredTemporary(budget);
        if (budget > 0.0D && data.getTemporaryToxicity() > 0.0D) {
            // Budget not used up by the stored pool decays the live temporary toxicity.
            data.setTemporaryToxicity(data.getTemporaryToxicity() - budget);
        }
    }

    private static void decayTemporaryToxicity(MobPowerData data, ImmunoblockerState state) {
        if (!GeneralConfig.current().enableVToxicitySystem) {
            return;
        }
        double budget = VToxicityRules.temporaryDecayPerTick();
        budget -= state.decayStoredTemporary(budget);
        if (budget > 0.0D && data.getTemporaryToxicity() > 0.0D) {
            // Budget not used up by the stored pool decays the live temporary toxicity.
            data.setTemporaryToxicity(data.getTemporaryToxicity() - budget);
        }
    }

    /**
     * removedToxicity is the dose total actually taken; protectionTicks is read from the state
     * after the dose.
     */
    public record Application(double removedToxicity, int protectionTicks) {
    }
}
