/*
 * Registers Little Cricket's mob abilities and implements the giant stomp. register() adds a stomp
 * spec backed by this adapter and a hunter spec backed by TermiteMobAbilityAdapter, then lets
 * GrowthAmbushMobAbilityAdapter add its own specs. For the stomp, canStart() gates on the target,
 * the caster's state, the scale ratio and a per-mob energy threshold. start() asks TermiteManager
 * for the caster's maximum scale, and tick() ends the ability when the duration runs out or growth
 * did not happen. tickMovement() steers the mob past the target each tick, and stop() clears its
 * navigation. The spec's duration and cooldown are copied from config when register() runs, while
 * tick() re-reads the duration each time.
 */
package lorvalin.compoundv.littlecricket;

import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.mob.MobAbilityRuntime;
import lorvalin.compoundv.power.mob.MobAbilitySpec;
import lorvalin.compoundv.power.mob.MobCombatMemory;
import lorvalin.compoundv.power.mob.MobCombatSnapshot;
import lorvalin.compoundv.power.mob.MobPowerAbilityAdapter;
import lorvalin.compoundv.power.mob.MobPowerBehaviorRegistry;
import lorvalin.compoundv.power.mob.MobResourceAccess;
import lorvalin.compoundv.size.EntitySizeManager;
import lorvalin.compoundv.termite.GrowthAmbushMobAbilityAdapter;
import lorvalin.compoundv.termite.TermiteConfig;
import lorvalin.compoundv.termite.TermiteManager;
import lorvalin.compoundv.termite.TermiteMobAbilityAdapter;

import java.util.List;
import java.util.Map;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2960;

/**
 * Mob behaviour for Little Cricket's giant stomp: the mob grows to its maximum scale and walks over its target.
 * Scale changes are delegated to Termite's manager.
 */
public final class LittleCricketMobAbilityAdapter implements MobPowerAbilityAdapter {
    /**
     * Minimum ratio of the caster's maximum scale to the target's scale. A maximum of 5 against a
     * target at 1 gives 5 and passes, but against a target at 2.5 it gives 2 and fails.
     */
    private static final double MINIMUM_STOMP_SCALE = 2.5D;
    /**
     * The overshoot is max(2.0, body width × 0.70), so a width of 5 gives 3.5 blocks and a width
     * of 2 gives 1.4, which rises to 2.0.
     */
    private static final double STOMP_OVERSHOOT_BODY_WIDTHS = 0.70D;
    private static final double MINIMUM_STOMP_OVERSHOOT = 2.0D;

    /**
     * Single shared adapter; the constructor is private, so both the registered spec and callers
     * use this instance.
     */
    public static final LittleCricketMobAbilityAdapter INSTANCE = new LittleCricketMobAbilityAdapter();

    private LittleCricketMobAbilityAdapter() {
    }

    public static void register(Map<class_2960, List<MobAbilitySpec>> specs) {
        LittleCricketConfig config = LittleCricketConfig.current();
        TermiteConfig termite = TermiteConfig.current();
        // Duration and cooldown come from the config values current at the moment register() runs.
        MobPowerBehaviorRegistry.add(specs, ModPowers.LITTLE_CRICKET, new MobAbilitySpec(
                MobPowerBehaviorRegistry.ability("little_cricket_giant_stomp"), ModPowers.LITTLE_CRICKET,
                class_2960.method_43902("compoundv", "little_cricket/instant_growth"),
                MobAbilitySpec.WeightClass.CHARGED, MobAbilitySpec.CooldownClass.CLOSE_AOE,
                config.mobGiantDurationTicks, config.mobGiantCooldownTicks, 0.0D, 24.0D,
                MobAbilitySpec.AirbornePolicy.GROUND_ONLY, true, true, true, false, INSTANCE));
        // The hunter ability reuses Termite's mob adapter.
        MobPowerBehaviorRegistry.add(specs, ModPowers.LITTLE_CRICKET, new MobAbilitySpec(
                MobPowerBehaviorRegistry.ability("little_cricket_hunter"), ModPowers.LITTLE_CRICKET,
                class_2960.method_43902("compoundv", "little_cricket/instant_shrink"),
                MobAbilitySpec.WeightClass.CHARGED, MobAbilitySpec.CooldownClass.ULTIMATE,
                termite.mobApproachTimeoutTicks + termite.transitionTicks + 20, termite.internalEntryCooldownTicks, 0.0D, 8.0D,
                MobAbilitySpec.AirbornePolicy.ANY, true, true, true, false, TermiteMobAbilityAdapter.INSTANCE));
        GrowthAmbushMobAbilityAdapter.register(specs, ModPowers.LITTLE_CRICKET);
    }

    @Override
    public boolean canStart(MobPowerCaster caster, MobAbilitySpec spec) {
        // The target is read null-safely so that the combined check below can test caster and
        // target together.
        class_1309 target = caster == null ? null : caster.lockedTarget();
        // Rejects a missing caster or target, a target in a different world from caster.world(), a
        // caster without the power, and one that TermiteManager reports as inside or hosting; the
        // other calls are further checks on target and mob state.
        if (caster == null || target == null || !target.method_5805() || target.method_7325()
                || target.method_37908() != caster.world() || !caster.mob().method_24828()
                || !PowerAbilityAccess.has(caster.entity(), ModPowers.LITTLE_CRICKET)
                || TermiteManager.isInside(caster.entity())
                || TermiteManager.isHost(caster.entity())) {
            return false;
        }

        // The stomp is only worthwhile when the caster's maximum scale clearly dwarfs the target.
        double maximum = TermiteManager.maximumScale(caster.entity());
        // The target scale is floored at 0.01, so the ratio below never divides by zero.
        double targetScale = Math.max(0.01F, EntitySizeManager.scale(target));
        return maximum / targetScale >= MINIMUM_STOMP_SCALE
                && MobResourceAccess.hasAtLeast(caster.mob(), ModPowers.LITTLE_CRICKET, requiredGiantEnergy(caster.mob()));
    }

    /**
     * With a floor of 75 and a maximum of 100, the threshold is 75 + 25 × fraction; masked bits of
     * 511 give about 0.4995 and a threshold near 87.5. A null mob, or a maximum at or below the
     * floor, gets min(floor, maximum).
     */
    public static double requiredGiantEnergy(class_1308 mob) {
        double floor = Math.max(0.0D, LittleCricketConfig.current().mobGiantMinimumEnergy);
        double maximum = MobResourceAccess.maximum(ModPowers.LITTLE_CRICKET);
        if (mob == null || maximum <= floor) {
            return Math.min(floor, maximum);
        }

        // Each mob gets a stable threshold between the floor and the maximum, derived from its UUID.
        long mixed = Integer.toUnsignedLong(mob.method_5667().hashCode());
        // Masking the low ten bits gives 0..1023, so the fraction spans 0.0 to 1.0 inclusive.
        double fraction = (mixed & 1023L) / 1023.0D;
        return Math.min(maximum, floor + (maximum - floor) * fraction);
    }

    @Override
    public boolean start(MobPowerCaster caster, MobAbilitySpec spec, MobAbilityRuntime runtime) {
        // Re-running canStart() means a failed gate returns false without any scale request.
        if (!canStart(caster, spec)) {
            return false;
        }
        float requested = TermiteManager.maximumScale(caster.entity());
        // The start result is TermiteManager's answer, so a refused scale request means the
        // ability does not start.
        return TermiteManager.requestScale(caster.entity(), requested);
    }

    @Override
    public MobPowerAbilityAdapter.TickResult tick(MobPowerCaster caster, MobAbilityRuntime runtime) {
        // Abort checks run before the finish checks, so losing the power or the target aborts even
        // after the duration has passed.
        if (caster == null || !PowerAbilityAccess.has(caster.entity(), ModPowers.LITTLE_CRICKET)
                || TermiteManager.isInside(caster.entity())) {
            return MobPowerAbilityAdapter.TickResult.ABORTED;
        }

        class_1309 target = caster.lockedTarget();
        if (target == null || !target.method_5805() || target.method_7325() || target.method_37908() != caster.world()) {
            return MobPowerAbilityAdapter.TickResult.ABORTED;
        }
        // The duration is re-read from the current config each tick rather than taken from the
        // spec.
        if (runtime.age() >= LittleCricketConfig.current().mobGiantDurationTicks) {
            return MobPowerAbilityAdapter.TickResult.FINISHED;
        }
        // Once the growth transition should be over, a caster that is still small has nothing left to stomp with.
        if (runtime.age() > TermiteConfig.current().transitionTicks + 4
                && EntitySizeManager.scale(caster.entity()) < 2.4999D) {
            return MobPowerAbilityAdapter.TickResult.FINISHED;
        }
        return MobPowerAbilityAdapter.TickResult.ACTIVE;
    }

    @Override
    public void tickMovement(MobPowerCaster caster, MobAbilityRuntime runtime) {
        class_1308 mob = caster == null ? null : caster.mob();
        class_1309 target = caster == null ? null : caster.lockedTarget();
        if (mob == null || target == null) {
            return;
        }

        mob.method_5988().method_6226(target, 30.0F, 30.0F);
        // The horizontal offset from mob to target has its vertical part zeroed. If the mob stands
        // on the target, the flattened look vector is used instead, and +Z is the last resort, so
        // the normalization below never sees a zero vector.
        class_243 horizontal = target.method_19538().method_1020(mob.method_19538()).method_18805(1.0D, 0.0D, 1.0D);
        if (horizontal.method_1027() < 1.0E-6D) {
            class_243 look = mob.method_5828(1.0F);
            horizontal = new class_243(look.field_1352, 0.0D, look.field_1350);
        }
        if (horizontal.method_1027() < 1.0E-6D) {
            horizontal = new class_243(0.0D, 0.0D, 1.0D);
        }

        // Aim past the target so the mob walks straight over it.
        double overshoot = Math.max(MINIMUM_STOMP_OVERSHOOT, mob.method_17681() * STOMP_OVERSHOOT_BODY_WIDTHS);
        // The destination lies overshoot blocks beyond the target along that direction. Navigation
        // uses its x and z, a y taken from the target's method_5829 box, and the configured
        // approach speed.
        class_243 destination = target.method_19538().method_1019(horizontal.method_1029().method_1021(overshoot));
        mob.method_5942().method_6337(destination.field_1352, target.method_5829().field_1322, destination.field_1350,
                LittleCricketConfig.current().mobGiantApproachSpeed);

        // Jump when an obstacle blocks the approach.
        if (mob.field_5976 && mob.method_24828()) {
            mob.method_5993().method_6233();
        }
    }

    @Override
    public boolean ownsMovement(MobPowerCaster caster, MobAbilityRuntime runtime) {
        // Always true, so the ability keeps control of movement for its whole run.
        return true;
    }

    @Override
    public boolean isActive(MobPowerCaster caster, MobAbilityRuntime runtime) {
        // Stays active only while the caster still has the power.
        return caster != null && PowerAbilityAccess.has(caster.entity(), ModPowers.LITTLE_CRICKET);
    }

    @Override
    public double tacticalScoreModifier(MobPowerCaster caster, MobCombatSnapshot snapshot, MobCombatMemory memory,
            MobAbilitySpec spec) {
        if (snapshot == null) {
            return 0.0D;
        }

        // Starts from 6, subtracts 4 for an airborne target or a vertical gap over 3, and
        // subtracts 5 below 35% resource; both penalties together give -3.
        double score = 6.0D;
        if (snapshot.targetAirborne() || Math.abs(snapshot.verticalDifference()) > 3.0D) {
            score -= 4.0D;
        }
        if (snapshot.resourceFraction() < 0.35D) {
            score -= 5.0D;
        }
        return score;
    }

    @Override
    public void stop(MobPowerCaster caster, MobAbilityRuntime runtime, boolean aborted) {
        if (caster == null) {
            return;
        }

        // Clears navigation so the mob stops heading for the overshoot point; stop() does not
        // change the caster's scale.
        caster.mob().method_5942().method_6340();
    }

    @Override
    public void depower(MobPowerCaster caster) {
        if (caster != null) {
            // Losing the power hands cleanup to TermiteManager.onPowerLost.
            TermiteManager.onPowerLost(caster.entity());
        }
    }
}
