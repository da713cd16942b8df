/*
 * Adapts Golden Boy's four mob abilities to the mob power system: one shared instance per action
 * is registered under ModPowers.GOLDEN_BOY, and each callback branches on that instance's action.
 * Fire blast and flame stream hand off to GoldenBoyManager, while self-detonation reuses
 * NaqibManager's charge, ready and release cycle and takes over movement to close on the locked
 * target. The adapter keeps no per-mob state: whether a cast is still running is read back from
 * the managers each tick, and stop tears down the stream or the charge.
 */
package lorvalin.compoundv.goldenboy;

import lorvalin.compoundv.lamplighter.LamplighterConfig;
import lorvalin.compoundv.naqib.NaqibConfig;
import lorvalin.compoundv.naqib.NaqibManager;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.mob.MobAbilityRuntime;
import lorvalin.compoundv.power.mob.MobAbilitySpec;
import lorvalin.compoundv.power.mob.MobCombatMemory;
import lorvalin.compoundv.power.mob.MobCombatSnapshot;
import lorvalin.compoundv.power.mob.MobPowerAbilityAdapter;
import lorvalin.compoundv.power.mob.MobPowerBehaviorRegistry;

import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_2960;

/**
 * Golden Boy's mob abilities.
 *
 * Actions:
 *   fiery aura, fire blast, flame stream (charged sustain), self-detonation at low health.
 */
public final class GoldenBoyMobAbilityAdapter implements MobPowerAbilityAdapter {
    /**
     * Each action maps to exactly one spec in register, and every override branches on it.
     */
    private enum Action { AURA, BOLT, STREAM, SELF_DETONATION }

    /**
     * The instances are shared across all mobs, which works only because the action field is their
     * sole state.
     */
    private static final GoldenBoyMobAbilityAdapter AURA = new GoldenBoyMobAbilityAdapter(Action.AURA);
    private static final GoldenBoyMobAbilityAdapter BOLT = new GoldenBoyMobAbilityAdapter(Action.BOLT);
    private static final GoldenBoyMobAbilityAdapter STREAM = new GoldenBoyMobAbilityAdapter(Action.STREAM);
    private static final GoldenBoyMobAbilityAdapter SELF_DETONATION =
            new GoldenBoyMobAbilityAdapter(Action.SELF_DETONATION);
    /**
     * Shared by atSelfDetonationHealth and tacticalScoreModifier, so the start gate and the score
     * boost switch on together.
     */
    private static final float SELF_DETONATION_HEALTH_THRESHOLD = 0.30F;
    /**
     * Returned as the whole tactical modifier once health is at or below the threshold; otherwise
     * the modifier is 0.0.
     */
    private static final double SELF_DETONATION_LAST_RESORT_SCORE = 100.0;
    private final Action action;

    private GoldenBoyMobAbilityAdapter(Action action) {
        this.action = action;
    }

    /**
     * Adds four specs in the order aura, fire blast, flame stream, self-detonation. Ranges come
     * from GoldenBoyConfig, LamplighterConfig and NaqibConfig at the moment this runs. The
     * self-detonation spec takes NaqibConfig.chargeTicks plus 20, so a chargeTicks of 60 gives 80.
     */
    public static void register(Map<class_2960, List<MobAbilitySpec>> specs) {
        MobPowerBehaviorRegistry.add(specs, ModPowers.GOLDEN_BOY,
                new MobAbilitySpec(GoldenBoyManager.ABILITY, ModPowers.GOLDEN_BOY,
                        class_2960.method_43902("compoundv",
                                "golden_boy/fiery_aura"),
                        MobAbilitySpec.WeightClass.UTILITY, MobAbilitySpec.CooldownClass.FIELD,
                        1, 0, 0.0, 0.0, MobAbilitySpec.AirbornePolicy.ANY, true, false, true,
                        true, AURA),
                new MobAbilitySpec(MobPowerBehaviorRegistry.ability("golden_boy_fire_blast"),
                        ModPowers.GOLDEN_BOY,
                        class_2960.method_43902("compoundv", "golden_boy/fire_blast"),
                        MobAbilitySpec.WeightClass.NORMAL, MobAbilitySpec.CooldownClass.BASIC,
                        1, 30, 7.0, GoldenBoyConfig.current().fireBlastRange,
                        MobAbilitySpec.AirbornePolicy.ANY, true, false, true, false, BOLT),
                new MobAbilitySpec(MobPowerBehaviorRegistry.ability("golden_boy_flame_stream"),
                        ModPowers.GOLDEN_BOY,
                        class_2960.method_43902("compoundv", "golden_boy/flame_stream"),
                        MobAbilitySpec.WeightClass.CHARGED, MobAbilitySpec.CooldownClass.SUSTAINED,
                        40, 60, 2.0, LamplighterConfig.current().streamRange,
                        MobAbilitySpec.AirbornePolicy.ANY, true, true, true, false, STREAM),
                new MobAbilitySpec(GoldenBoyManager.SELF_DETONATION_ABILITY,
                        ModPowers.GOLDEN_BOY,
                        class_2960.method_43902("compoundv",
                                "naqib/self_detonation"),
                        MobAbilitySpec.WeightClass.CHARGED, MobAbilitySpec.CooldownClass.CLOSE_AOE,
                        NaqibConfig.current().chargeTicks + 20, 0, 0.0, 12.0,
                        false, false, false, true, false,
                        SELF_DETONATION));
    }

    @Override
    public boolean canStart(MobPowerCaster caster, MobAbilitySpec spec) {
        // The aura never starts through this path, and no action can start while a stream is
        // running, not even a second stream.
        if (caster == null) return false;
        if (action == Action.AURA) return false;
        if (GoldenBoyManager.isStreaming(caster.entity())) return false;
        if (action == Action.SELF_DETONATION) {
            // Self-detonation also needs low health and a usable Naqib state that is not already
            // charging, so a cast cannot begin twice.
            return atSelfDetonationHealth(caster.mob())
                    && NaqibManager.usable(caster.mob())
                    && !NaqibManager.charging(caster.mob());
        }
        return true;
    }

    @Override
    public double tacticalScoreModifier(MobPowerCaster caster, MobCombatSnapshot snapshot,
                                        MobCombatMemory memory, MobAbilitySpec spec) {
        if (action != Action.SELF_DETONATION || snapshot == null) return 0.0;
        // Example: healthFraction 0.25 returns 100.0, and 0.31 returns 0.0.
        return snapshot.healthFraction() <= SELF_DETONATION_HEALTH_THRESHOLD
                ? SELF_DETONATION_LAST_RESORT_SCORE : 0.0;
    }

    private static boolean atSelfDetonationHealth(class_1309 mob) {
        // Requiring method_6063 above zero keeps a zero value from passing the test. Example: with
        // method_6063 at 20.0, the check passes once method_6032 is 6.0 or less.
        return mob != null
                && mob.method_6063() > 0.0F
                && mob.method_6032() <= mob.method_6063() * SELF_DETONATION_HEALTH_THRESHOLD;
    }

    @Override
    public boolean start(MobPowerCaster caster, MobAbilitySpec spec, MobAbilityRuntime runtime) {
        // The aura returns false here too, so canStart and start both refuse it.
        return switch (action) {
            case AURA -> false;
            case BOLT -> GoldenBoyManager.startMobBolt(caster.mob());
            case STREAM -> GoldenBoyManager.startMobStream(caster.mob());
            case SELF_DETONATION -> NaqibManager.startGoldenBoy(caster.mob());
        };
    }

    @Override
    public TickResult tick(MobPowerCaster caster, MobAbilityRuntime runtime) {
        // The bolt is fired in full by start, so its cast ends on the first tick.
        if (action == Action.BOLT) return TickResult.FINISHED;
        if (action == Action.SELF_DETONATION) {
            class_1309 target = caster.lockedTarget();
            // Any loss of target, a target in another world, or a charge that has stopped aborts
            // the cast, and stop then cancels it.
            if (target == null || !target.method_5805()
                    || target.method_37908() != caster.world()
                    || !NaqibManager.usable(caster.mob())
                    || !NaqibManager.charging(caster.mob()))
                return TickResult.ABORTED;
            // Stays ACTIVE until NaqibManager reports the charge ready.
            if (!NaqibManager.ready(caster.mob())) return TickResult.ACTIVE;
            double range = NaqibConfig.current().explosionStrength * 2.0;
            // Distance is checked against range squared. Example: explosionStrength 4.0 gives
            // range 8.0, so anything past 64.0 aborts. A failed method_6057 check also aborts.
            if (caster.mob().method_5858(target) > range * range
                    || !caster.mob().method_6057(target)) return TickResult.ABORTED;
            // A successful release finishes the cast; a failed one aborts it.
            return NaqibManager.release(caster.mob())
                    ? TickResult.FINISHED : TickResult.ABORTED;
        }
        // The stream stays ACTIVE as long as GoldenBoyManager reports it. The aura and any stream
        // that has ended both fall through to FINISHED.
        return action == Action.STREAM
                && GoldenBoyManager.isStreaming(caster.entity())
                ? TickResult.ACTIVE : TickResult.FINISHED;
    }

    @Override
    public boolean ownsMovement(MobPowerCaster caster, MobAbilityRuntime runtime) {
        // Only self-detonation drives the mob itself, through tickMovement.
        return action == Action.SELF_DETONATION;
    }

    @Override
    public void tickMovement(MobPowerCaster caster, MobAbilityRuntime runtime) {
        if (action != Action.SELF_DETONATION) return;
        class_1309 target = caster.lockedTarget();
        if (target == null) return;
        // Beyond 9.0, which is 3 squared, the mob keeps calling method_6335 toward the target;
        // inside it, method_6340 is called.
        caster.trackLockedTarget(8.0);
        if (caster.mob().method_5858(target) > 9.0)
            caster.mob().method_5942().method_6335(target, 1.0);
        else caster.mob().method_5942().method_6340();
    }

    @Override public void stop(MobPowerCaster caster, MobAbilityRuntime runtime, boolean aborted) {
        // Runs whether the cast aborted or finished, so the stream and the Naqib charge are always
        // cleared at the end.
        if (action == Action.STREAM && caster != null)
            GoldenBoyManager.stopMobStream(caster.mob());
        if (action == Action.SELF_DETONATION && caster != null)
            NaqibManager.cancel(caster.mob());
    }

    @Override
    public boolean isActive(MobPowerCaster caster, MobAbilityRuntime runtime) {
        if (caster == null) return false;
        // Only the aura, the stream and a charging self-detonation report active; the bolt always
        // reports false.
        return action == Action.AURA
                ? GoldenBoyManager.isActive(caster.entity())
                : action == Action.STREAM
                    ? GoldenBoyManager.isStreaming(caster.entity())
                    : action == Action.SELF_DETONATION
                        && NaqibManager.charging(caster.mob());
    }

    @Override
    public void depower(MobPowerCaster caster) {
        // Golden Boy cleanup only; no Naqib call is made here.
        if (caster != null) GoldenBoyManager.onMobDepowered(caster.mob());
    }
}
