/*
 * Lets a mob with a size power ambush its locked target: it shrinks to the entry scale, walks up
 * to the target and grows on contact. register adds the spec only for Termite and Little Cricket.
 * canStart and start gate the ability and begin the shrink, tickMovement steers and triggers the
 * growth, tick decides when the run finishes or aborts, and stop cleans up. The runtime keys BURST
 * and BURST_AGE are the shared state: tickMovement sets them once the growth request is accepted,
 * and tick and stop read them to tell the approach phase from the burst phase.
 */
package lorvalin.compoundv.termite;

import lorvalin.compoundv.littlecricket.LittleCricketMobAbilityAdapter;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.Power;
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

import java.util.List;
import java.util.Map;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2960;

/** One melee growth burst for locked mobs; energy gates remain Little Cricket-only. */
public final class GrowthAmbushMobAbilityAdapter implements MobPowerAbilityAdapter {
    /**
     * Runtime keys: BURST marks that the growth has been requested, and BURST_AGE stores the
     * runtime age at that moment.
     */
    private static final String BURST = "growth_ambush_burst";
    private static final String BURST_AGE = "growth_ambush_burst_age";
    private static final double APPROACH_SPEED = 1.35D;
    public static final GrowthAmbushMobAbilityAdapter INSTANCE = new GrowthAmbushMobAbilityAdapter();

    private GrowthAmbushMobAbilityAdapter() {
    }

    /**
     * Other powers return at once. The id and variation depend on the power. The duration covers
     * the approach, one transition and 12 spare ticks, so the defaults give 200 + 5 + 12 = 217.
     * Config values are read at registration, so only a new registration picks up later changes.
     */
    public static void register(Map<class_2960, List<MobAbilitySpec>> registry, Power power) {
        if (power != ModPowers.TERMITE && power != ModPowers.LITTLE_CRICKET) {
            return;
        }
        TermiteConfig config = TermiteConfig.current();
        boolean littleCricket = power == ModPowers.LITTLE_CRICKET;
        String id = littleCricket ? "little_cricket_growth_ambush" : "termite_growth_ambush";
        String variation = littleCricket ? "little_cricket/instant_growth" : "termite/size_control";
        MobPowerBehaviorRegistry.add(registry, power, new MobAbilitySpec(
                MobPowerBehaviorRegistry.ability(id), power,
                class_2960.method_43902("compoundv", variation),
                MobAbilitySpec.WeightClass.CHARGED,
                MobAbilitySpec.CooldownClass.CLOSE_AOE,
                config.mobGrowthAmbushApproachTicks + config.transitionTicks + 12,
                config.mobGrowthAmbushCooldownTicks,
                1.5D, 12.0D, MobAbilitySpec.AirbornePolicy.GROUND_ONLY,
                true, true, true, false, INSTANCE));
    }

    @Override
    public boolean canStart(MobPowerCaster caster, MobAbilitySpec spec) {
        // A start needs a living, non-spectator target in the caster's world and a grounded mob
        // with the size power. TermiteManager must report the mob as neither inside nor host, and
        // its current scale must be at most 1.25.
        class_1309 target = caster == null ? null : caster.lockedTarget();
        if (caster == null || target == null || !target.method_5805() || target.method_7325()
                || target.method_37908() != caster.world() || !caster.mob().method_24828()
                || !TermiteManager.hasSizePower(caster.entity())
                || TermiteManager.isInside(caster.entity())
                || TermiteManager.isHost(caster.entity())
                || EntitySizeManager.scale(caster.entity()) > 1.25F) {
            return false;
        }
        // Little Cricket mobs also need enough energy for a giant growth.
        return !PowerAbilityAccess.has(caster.entity(), ModPowers.LITTLE_CRICKET)
                || MobResourceAccess.hasAtLeast(caster.mob(), ModPowers.LITTLE_CRICKET,
                LittleCricketMobAbilityAdapter.requiredGiantEnergy(caster.mob()));
    }

    @Override
    public boolean start(MobPowerCaster caster, MobAbilitySpec spec, MobAbilityRuntime runtime) {
        // Re-checks canStart, then begins the shrink to entryMaximumScale (0.1 by default); if the
        // scale request is rejected, the ability does not start.
        return canStart(caster, spec) && TermiteManager.requestScale(caster.entity(),
                (float) TermiteConfig.current().entryMaximumScale);
    }

    @Override
    public TickResult tick(MobPowerCaster caster, MobAbilityRuntime runtime) {
        // Aborts when the size power is gone, the target is dead, a spectator or in another world,
        // or TermiteManager reports the mob as inside.
        if (caster == null || !TermiteManager.hasSizePower(caster.entity())) {
            return TickResult.ABORTED;
        }
        class_1309 target = caster.lockedTarget();
        if (target == null || !target.method_5805() || target.method_7325()
                || target.method_37908() != caster.world() || TermiteManager.isInside(caster.entity())) {
            return TickResult.ABORTED;
        }
        // After the burst the run lasts transitionTicks more: a burst at age 80 with a transition
        // of 5 finishes at age 85. Before the burst, the approach is abandoned once age passes
        // mobGrowthAmbushApproachTicks, at 201 with the default 200.
        if (runtime.has(BURST)) {
            return runtime.age() >= runtime.get(BURST_AGE) + TermiteConfig.current().transitionTicks
                    ? TickResult.FINISHED : TickResult.ACTIVE;
        }
        return runtime.age() > TermiteConfig.current().mobGrowthAmbushApproachTicks
                ? TickResult.ABORTED : TickResult.ACTIVE;
    }

    @Override
    public void tickMovement(MobPowerCaster caster, MobAbilityRuntime runtime) {
        class_1308 mob = caster == null ? null : caster.mob();
        class_1309 target = caster == null ? null : caster.lockedTarget();
        // There is nothing left to steer once the burst has been requested.
        if (mob == null || target == null || runtime.has(BURST)) {
            return;
        }
        float entryScale = (float) TermiteConfig.current().entryMaximumScale;
        // The small tolerance keeps float rounding from leaving the mob frozen just above the
        // entry scale.
        if (EntitySizeManager.scale(mob) > entryScale + 0.0001F) {
            // Hold still until the shrink reaches entry scale.
            mob.method_5942().method_6340();
            return;
        }
        mob.method_5988().method_6226(target, 30.0F, 30.0F);
        // Paths toward the bottom of the target's bounding box at APPROACH_SPEED.
        mob.method_5942().method_6337(target.method_23317(), target.method_5829().field_1322,
                target.method_23321(), APPROACH_SPEED);
        double dx = target.method_23317() - mob.method_23317();
        double dz = target.method_23321() - mob.method_23321();
        // Contact distance is half the summed widths plus 0.16, and never below 0.42. Two mobs 0.6
        // wide give 0.76, which is compared squared (0.5776) with the horizontal gap. A gap
        // between mid-heights larger than the target's height also counts as no contact.
        double contact = Math.max(0.42D, (target.method_17681() + mob.method_17681()) * 0.5D + 0.16D);
        if (dx * dx + dz * dz > contact * contact
                || Math.abs(target.method_23323(0.5D) - mob.method_23323(0.5D)) > target.method_17682()) {
            return;
        }
        // In contact: stop moving and grow.
        mob.method_5942().method_6340();
        // Little Cricket mobs grow to their maximum scale; others return to the normal scale of
        // 1.0.
        float growthScale = PowerAbilityAccess.has(mob, ModPowers.LITTLE_CRICKET)
                ? TermiteManager.maximumScale(mob) : 1.0F;
        // BURST is recorded only when the scale request is accepted, so a refused request is tried
        // again on the next movement tick.
        if (TermiteManager.requestScale(mob, growthScale)) {
            runtime.set(BURST, 1.0D);
            runtime.set(BURST_AGE, runtime.age());
        }
    }

    @Override
    public boolean ownsMovement(MobPowerCaster caster, MobAbilityRuntime runtime) {
        // Movement stays with this adapter for the whole run, including the burst phase, where
        // tickMovement returns early.
        return true;
    }

    @Override
    public boolean isActive(MobPowerCaster caster, MobAbilityRuntime runtime) {
        return caster != null && TermiteManager.hasSizePower(caster.entity());
    }

    @Override
    public double tacticalScoreModifier(MobPowerCaster caster, MobCombatSnapshot snapshot,
                                        MobCombatMemory memory, MobAbilitySpec spec) {
        if (snapshot == null) {
            return 0.0D;
        }
        // The base preference is 2.25. It drops by 3 to -0.75 when the target is airborne or more
        // than 2.5 blocks above or below.
        double score = 2.25D;
        if (snapshot.targetAirborne() || Math.abs(snapshot.verticalDifference()) > 2.5D) {
            score -= 3.0D;
        }
        return score;
    }

    @Override
    public void stop(MobPowerCaster caster, MobAbilityRuntime runtime, boolean aborted) {
        if (caster == null) {
            return;
        }
        // Navigation always halts. An aborted run that never burst is set back to scale 1.0 so the
        // mob is not left shrunk, unless the runtime carries the emergency_size_escape key.
        caster.mob().method_5942().method_6340();
        if (aborted && !runtime.has(BURST) && !runtime.has("emergency_size_escape")) {
            TermiteManager.requestScale(caster.entity(), 1.0F);
        }
    }

    @Override
    public void depower(MobPowerCaster caster) {
        if (caster != null) {
            TermiteManager.onPowerLost(caster.entity());
        }
    }
}
