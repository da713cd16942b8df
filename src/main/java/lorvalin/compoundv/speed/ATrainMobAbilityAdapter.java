/*
 * Adapts the three super-speed mob abilities, sprint, clap and Sandevistan, to
 * MobPowerAbilityAdapter. register adds one MobAbilitySpec per ability, each with its own adapter
 * instance tagged with an Action. Every interface method switches on that Action and forwards to
 * SuperSpeedManager, ATrainAbilityManager or SandevistanManager. The clap pauses the always-on
 * sprint when it starts, releasing Sandevistan resumes it, and stop and depower both go through
 * release.
 */
package lorvalin.compoundv.speed;

import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.ability.AbilityRequirementRegistry;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.mob.MobAbilityRuntime;
import lorvalin.compoundv.power.mob.MobAbilitySpec;
import lorvalin.compoundv.power.mob.MobPowerAbilityAdapter;
import lorvalin.compoundv.power.mob.MobPowerBehaviorRegistry;
import lorvalin.compoundv.power.mob.MobPowerCombatManager;

import java.util.List;
import java.util.Map;

import net.minecraft.class_1308;
import net.minecraft.class_2960;

public final class ATrainMobAbilityAdapter implements MobPowerAbilityAdapter {
    private enum Action { SPRINT, CLAP, SANDEVISTAN }
    /**
     * Set once at construction; it selects the branch taken in every switch below.
     */
    private final Action action;

    private ATrainMobAbilityAdapter(Action action) { this.action = action; }

    public static void register(Map<class_2960, List<MobAbilitySpec>> specs) {
        Power power = ModPowers.SUPER_SPEED;
        // The clap's integer after CLOSE_AOE is clapWindupTicks + 40 with a floor of 30, read from
        // LaserConfig.current() when register runs. A windup of 20 gives 60, and a windup of -20
        // gives 30.
        MobPowerBehaviorRegistry.add(specs, power,
                new MobAbilitySpec(MobPowerBehaviorRegistry.ability("a_train_supersprint"), power, class_2960.method_43902("compoundv", "supersprint"), MobAbilitySpec.WeightClass.NORMAL, MobAbilitySpec.CooldownClass.MOBILITY, 160, 10, 2.0D, 48.0D, true, true, true, true, false, new ATrainMobAbilityAdapter(Action.SPRINT)),
                new MobAbilitySpec(MobPowerBehaviorRegistry.ability("a_train_clap"), power, class_2960.method_43902("compoundv", "clap"), MobAbilitySpec.WeightClass.CHARGED, MobAbilitySpec.CooldownClass.CLOSE_AOE, Math.max(30, LaserConfig.current().clapWindupTicks + 40), 30, 2.0D, 40.0D, true, true, true, true, false, new ATrainMobAbilityAdapter(Action.CLAP)),
                new MobAbilitySpec(MobPowerBehaviorRegistry.ability("a_train_sandevistan"), power, class_2960.method_43902("compoundv", "sandevistan"), MobAbilitySpec.WeightClass.UTILITY, MobAbilitySpec.CooldownClass.FIELD, 100, 60, 2.0D, 48.0D, false, true, true, true, true, new ATrainMobAbilityAdapter(Action.SANDEVISTAN)));
    }

    @Override public boolean canStart(MobPowerCaster caster, MobAbilitySpec spec) {
        // Clap and Sandevistan wait until stamina recovery is over.
        if (action != Action.SPRINT && SuperSpeedManager.isMobStaRecovering(caster)) return false;
        return switch (action) {
            // SPRINT is never approved here. Its running effect comes from idleTick calling
            // tickAlwaysOnMob.
            case SPRINT -> false;
            // The clap needs a class_1308 mob whose movement SuperSpeedManager does not currently
            // own, and ATrainAbilityManager.canStartClap must also pass.
            case CLAP -> caster.entity() instanceof class_1308 mob && !SuperSpeedManager.ownsMobMovement(mob) && ATrainAbilityManager.canStartClap(caster);
            // The unlock check for A_TRAIN_SANDEVISTAN runs first, and SandevistanManager.canStart
            // is consulted only if it passes.
            case SANDEVISTAN -> AbilityRequirementRegistry.isUnlocked(caster.entity(), AbilityRequirementRegistry.A_TRAIN_SANDEVISTAN) && SandevistanManager.canStart(caster);
        };
    }

    @Override public boolean start(MobPowerCaster caster, MobAbilitySpec spec, MobAbilityRuntime runtime) {
        return switch (action) {
            case SPRINT -> SuperSpeedManager.startAlwaysOnMob(caster);
            // The always-on sprint is paused before the clap starts and stays paused even when
            // startClap returns false.
            case CLAP -> { SuperSpeedManager.pauseAlwaysOnMob(caster); yield ATrainAbilityManager.startClap(caster); }
            case SANDEVISTAN -> SandevistanManager.start(caster);
        };
    }

    @Override public MobPowerAbilityAdapter.TickResult tick(MobPowerCaster caster, MobAbilityRuntime runtime) {
        return switch (action) {
            // A false tick ends sprint and Sandevistan as ABORTED but ends the clap as FINISHED,
            // so only the clap treats running out as normal completion.
            case SPRINT -> SuperSpeedManager.tick(caster) ? MobPowerAbilityAdapter.TickResult.ACTIVE : MobPowerAbilityAdapter.TickResult.ABORTED;
            case CLAP -> ATrainAbilityManager.tickClap(caster) ? MobPowerAbilityAdapter.TickResult.ACTIVE : MobPowerAbilityAdapter.TickResult.FINISHED;
            case SANDEVISTAN -> SandevistanManager.tick(caster) ? MobPowerAbilityAdapter.TickResult.ACTIVE : MobPowerAbilityAdapter.TickResult.ABORTED;
        };
    }

    @Override public void release(MobPowerCaster caster, MobAbilityRuntime runtime) {
        switch (action) {
            case SPRINT -> SuperSpeedManager.release(caster);
            case CLAP -> ATrainAbilityManager.release(caster);
            // Sandevistan is released first, and only then does the always-on sprint resume.
            case SANDEVISTAN -> { SandevistanManager.release(caster); SuperSpeedManager.resumeAlwaysOnMob(caster); }
        }
    }
    /**
     * aborted is ignored and release always runs, so a normal finish and an abort clean up the
     * same way.
     */
    @Override public void stop(MobPowerCaster caster, MobAbilityRuntime runtime, boolean aborted) { release(caster, runtime); }
    @Override public boolean isActive(MobPowerCaster caster, MobAbilityRuntime runtime) {
        return switch (action) {
            case SPRINT -> SuperSpeedManager.isActive(caster);
            case CLAP -> ATrainAbilityManager.isClapActive(caster);
            // Sandevistan activity is looked up by the caster's entity, not by the caster.
            case SANDEVISTAN -> SandevistanManager.isActive(caster.entity());
        };
    }
    /**
     * Only the clap locks aim; only Sandevistan owns its committed lifecycle and allows live
     * retargeting.
     */
    @Override public boolean locksAim(MobPowerCaster caster, MobAbilityRuntime runtime) { return action == Action.CLAP; }
    @Override public boolean ownsCommittedLifecycle(MobPowerCaster caster, MobAbilityRuntime runtime) { return action == Action.SANDEVISTAN; }
    @Override public boolean allowsLiveRetargeting(MobPowerCaster caster, MobAbilityRuntime runtime) { return action == Action.SANDEVISTAN; }
    @Override public void tickMovement(MobPowerCaster caster, MobAbilityRuntime runtime) {
        // Movement ticks only do work for Sandevistan, where they run melee through
        // MobPowerCombatManager.
        if (action != Action.SANDEVISTAN) return;
        MobPowerCombatManager.tickSandevistanMelee(caster);
    }
    @Override public void idleTick(MobPowerCaster caster) {
        // Keeps the always-on sprint ticking while the mob has a target and is not
        // inside Sandevistan or aiming another ability.
        if (action == Action.SPRINT && caster.entity() instanceof class_1308 mob && caster.lockedTarget() != null && !SandevistanManager.isActive(mob) && !MobPowerCombatManager.hasActiveAim(mob)) SuperSpeedManager.tickAlwaysOnMob(caster);
    }
    /**
     * release never reads its runtime argument, so the null passed here reaches no code.
     */
    @Override public void depower(MobPowerCaster caster) { release(caster, null); }
}
