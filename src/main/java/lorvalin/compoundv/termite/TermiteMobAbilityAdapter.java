package lorvalin.compoundv.termite;

import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.mob.MobAbilityRuntime;
import lorvalin.compoundv.power.mob.MobAbilitySpec;
import lorvalin.compoundv.power.mob.MobCombatMemory;
import lorvalin.compoundv.power.mob.MobCombatSnapshot;
import lorvalin.compoundv.power.mob.MobPowerAbilityAdapter;
import lorvalin.compoundv.power.mob.MobPowerBehaviorRegistry;
import lorvalin.compoundv.size.EntitySizeManager;

import java.util.List;
import java.util.Map;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2960;

/**
 * The mob hunter, shared by Termite and Little Cricket: shrink to entry size, crawl to the locked
 * target, get inside it, and grow back out through it. Registration also adds Termite's growth
 * ambush.
 */
public final class TermiteMobAbilityAdapter implements MobPowerAbilityAdapter {
    private static final String ENTERED_AGE = "termite_hunter_entered_age";
    private static final String BURST = "termite_hunter_burst";
    private static final double APPROACH_SPEED = 1.2D;
    /**
     * Ticks spent inside the host before growing, so the entry reads before the burst.
     */
    private static final int INSIDE_DELAY_TICKS = 10;

    public static final TermiteMobAbilityAdapter INSTANCE = new TermiteMobAbilityAdapter();

    private TermiteMobAbilityAdapter() {
    }

    /**
     * Timing matches Little Cricket's hunter: approach timeout plus transition plus 20 ticks, with
     * the internal entry cooldown as its cooldown.
     */
    public static void register(Map<class_2960, List<MobAbilitySpec>> specs) {
        TermiteConfig config = TermiteConfig.current();
        MobPowerBehaviorRegistry.add(specs, ModPowers.TERMITE, new MobAbilitySpec(
                MobPowerBehaviorRegistry.ability("termite_hunter"), ModPowers.TERMITE,
                class_2960.method_43902("compoundv", "termite/instant_shrink"),
                MobAbilitySpec.WeightClass.CHARGED, MobAbilitySpec.CooldownClass.ULTIMATE,
                config.mobApproachTimeoutTicks + config.transitionTicks + 20, config.internalEntryCooldownTicks, 0.0D, 8.0D,
                MobAbilitySpec.AirbornePolicy.ANY, true, true, true, false, INSTANCE));
        GrowthAmbushMobAbilityAdapter.register(specs, ModPowers.TERMITE);
    }

    @Override
    public boolean canStart(MobPowerCaster caster, MobAbilitySpec spec) {
        class_1309 target = caster == null ? null : caster.lockedTarget();
        // The target must be a live, non-spectator host in the same world that holds no termite,
        // and the caster must have a size power and be neither inside a host nor hosting one.
        return caster != null && target != null && target.method_5805() && !target.method_7325()
                && target.method_37908() == caster.world()
                && TermiteManager.hasSizePower(caster.entity())
                && !TermiteManager.isInside(caster.entity())
                && !TermiteManager.isHost(caster.entity())
                && !TermiteManager.isHost(target)
                && !TermiteManager.isInside(target);
    }

    @Override
    public boolean start(MobPowerCaster caster, MobAbilitySpec spec, MobAbilityRuntime runtime) {
        // Starts by shrinking to entry size; a refused shrink means no hunt.
        return canStart(caster, spec) && TermiteManager.requestScale(caster.entity(),
                (float) TermiteConfig.current().entryMaximumScale);
    }

    @Override
    public TickResult tick(MobPowerCaster caster, MobAbilityRuntime runtime) {
        if (caster == null || !TermiteManager.hasSizePower(caster.entity())) {
            return TickResult.ABORTED;
        }
        // After the burst the hunt is over once the growth transition has run.
        if (runtime.has(BURST)) {
            return runtime.age() >= runtime.get(BURST) + TermiteConfig.current().transitionTicks
                    ? TickResult.FINISHED : TickResult.ACTIVE;
        }
        class_1309 target = caster.lockedTarget();
        if (target == null || !target.method_5805() || target.method_7325() || target.method_37908() != caster.world()) {
            return TickResult.ABORTED;
        }
        if (runtime.has(ENTERED_AGE)) {
            // Thrown out of the host (for example by a sneak or a lost power) before the burst.
            return TermiteManager.isInsideHost(caster.entity(), target) ? TickResult.ACTIVE : TickResult.ABORTED;
        }
        return runtime.age() > TermiteConfig.current().mobApproachTimeoutTicks ? TickResult.ABORTED : TickResult.ACTIVE;
    }

    @Override
    public void tickMovement(MobPowerCaster caster, MobAbilityRuntime runtime) {
        class_1308 mob = caster == null ? null : caster.mob();
        class_1309 target = caster == null ? null : caster.lockedTarget();
        if (mob == null || target == null || runtime.has(BURST)) {
            return;
        }
        if (TermiteManager.isInsideHost(mob, target)) {
            if (!runtime.has(ENTERED_AGE)) {
                runtime.set(ENTERED_AGE, runtime.age());
            }
            // Growing past entry size while inside bursts out through the host.
            if (runtime.age() >= runtime.get(ENTERED_AGE) + INSIDE_DELAY_TICKS
                    && TermiteManager.requestScale(mob, 1.0F)) {
                runtime.set(BURST, runtime.age());
            }
            return;
        }
        float entryScale = (float) TermiteConfig.current().entryMaximumScale;
        if (EntitySizeManager.scale(mob) > entryScale + 0.0001F) {
            // Hold still until the shrink reaches entry size.
            mob.method_5942().method_6340();
            return;
        }
        mob.method_5988().method_6226(target, 30.0F, 30.0F);
        mob.method_5942().method_6337(target.method_23317(), target.method_5829().field_1322,
                target.method_23321(), APPROACH_SPEED);
        double dx = target.method_23317() - mob.method_23317();
        double dz = target.method_23321() - mob.method_23321();
        // Close enough once the mob stands under the host's footprint (half its width plus a small
        // margin) and its feet are no higher than the host's lower body.
        double reach = target.method_17681() * 0.5D + 0.12D;
        if (dx * dx + dz * dz > reach * reach
                || mob.method_23318() > target.method_5829().field_1322 + target.method_17682() * 0.45D) {
            return;
        }
        mob.method_5942().method_6340();
        TermiteManager.tryAttach(mob, target);
    }

    @Override
    public boolean ownsMovement(MobPowerCaster caster, MobAbilityRuntime runtime) {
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
        // A tiny crawler cannot reach a target in the air or far above it.
        double score = 3.0D;
        if (snapshot.targetAirborne() || Math.abs(snapshot.verticalDifference()) > 2.5D) {
            score -= 4.0D;
        }
        return score;
    }

    /**
     * An aborted hunt leaves any host and returns to normal size, unless an emergency resize is
     * already under way. After a burst the termite is already out and full size.
     */
    @Override
    public void stop(MobPowerCaster caster, MobAbilityRuntime runtime, boolean aborted) {
        if (caster == null) {
            return;
        }
        caster.mob().method_5942().method_6340();
        if (aborted && !runtime.has(BURST) && !runtime.has("emergency_size_escape")) {
            TermiteManager.abortHunt(caster.entity());
        }
    }

    @Override
    public void depower(MobPowerCaster caster) {
        if (caster != null) {
            TermiteManager.onPowerLost(caster.entity());
        }
    }
}
