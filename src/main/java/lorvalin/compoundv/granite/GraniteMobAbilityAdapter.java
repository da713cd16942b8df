/*
 * Registers five mob-usable Granite Blast abilities and runs them by delegating to
 * GraniteBlastManager. Each ability spec carries a variation id whose path ends in its cast name.
 * cast() reads that path back to recover the cast, and every lifecycle hook relies on it:
 * canStart, start, tick, then stop. tacticalScoreModifier biases choice from the target's range,
 * sight line and height, and from the last ability used. This steers mobs to alternate tap and
 * barrage, open with the beam, and save homing for targets that are far away, hidden or airborne.
 */
package lorvalin.compoundv.granite;

import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.mob.MobAbilityRuntime;
import lorvalin.compoundv.power.mob.MobAbilitySpec;
import lorvalin.compoundv.power.mob.MobCombatMemory;
import lorvalin.compoundv.power.mob.MobCombatSnapshot;
import lorvalin.compoundv.power.mob.MobPowerAbilityAdapter;
import lorvalin.compoundv.power.mob.MobPowerBehaviorRegistry;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2960;

public final class GraniteMobAbilityAdapter implements MobPowerAbilityAdapter {
    public static final GraniteMobAbilityAdapter INSTANCE = new GraniteMobAbilityAdapter();

    private GraniteMobAbilityAdapter() {}

    /**
     * Abilities are registered in this order: beam, tap, barrage, charged shot and homing barrage.
     * The numbers are max ticks, cooldown ticks, and minimum and maximum range. The last flag
     * marks sustained casts.
     */
    public static void register(Map<class_2960, List<MobAbilitySpec>> specs) {
        MobPowerBehaviorRegistry.add(specs, ModPowers.GRANITE_BLAST,
                spec("granite_standard", GraniteBlastManager.Cast.STANDARD_BEAM, MobAbilitySpec.WeightClass.NORMAL,
                        MobAbilitySpec.CooldownClass.SUSTAINED, 60, 40, 2.0, 48.0, true),
                spec("granite_bullet_tap", GraniteBlastManager.Cast.BULLET_TAP, MobAbilitySpec.WeightClass.NORMAL,
                        MobAbilitySpec.CooldownClass.BASIC, 1, 40, 2.0, 36.0, false),
                spec("granite_bullet_barrage", GraniteBlastManager.Cast.BULLET_BARRAGE, MobAbilitySpec.WeightClass.NORMAL,
                        MobAbilitySpec.CooldownClass.SUSTAINED, 60, 40, 3.0, 40.0, true),
                spec("granite_charged", GraniteBlastManager.Cast.CHARGED_SHOT, MobAbilitySpec.WeightClass.CHARGED,
                        MobAbilitySpec.CooldownClass.CHARGED, 240, 120, 4.0, 48.0, false),
                spec("granite_homing", GraniteBlastManager.Cast.HOMING_BARRAGE, MobAbilitySpec.WeightClass.CHARGED,
                        MobAbilitySpec.CooldownClass.SUSTAINED, 60, 40, 6.0, 64.0, true));
    }

    private static MobAbilitySpec spec(String name, GraniteBlastManager.Cast cast,
            MobAbilitySpec.WeightClass weight, MobAbilitySpec.CooldownClass cooldown, int maxTicks,
            int cooldownTicks, double minRange, double maxRange, boolean sustained) {
        class_2960 id = MobPowerBehaviorRegistry.ability(name);
        // The variation path is "granite/" plus the cast name in lower case; for example,
        // HOMING_BARRAGE becomes "granite/homing_barrage". cast() depends on this form.
        return new MobAbilitySpec(id, ModPowers.GRANITE_BLAST,
                class_2960.method_43902("compoundv", "granite/" + cast.name().toLowerCase(Locale.ROOT)),
                weight, cooldown, maxTicks, cooldownTicks, minRange, maxRange,
                false, true, sustained, true,
                cast == GraniteBlastManager.Cast.STANDARD_BEAM
                        || cast == GraniteBlastManager.Cast.CHARGED_SHOT
                        || cast == GraniteBlastManager.Cast.HOMING_BARRAGE,
                INSTANCE);
    }

    @Override
    public boolean canStart(MobPowerCaster caster, MobAbilitySpec spec) {
        // A spec whose variation does not name a cast can never start.
        GraniteBlastManager.Cast cast = cast(spec);
        return cast != null && GraniteBlastManager.canStart(caster, cast);
    }

    @Override
    public boolean start(MobPowerCaster caster, MobAbilitySpec spec, MobAbilityRuntime runtime) {
        GraniteBlastManager.Cast cast = cast(spec);
        if (cast == null) return false;
        // The cast ordinal is stored under "cast" before the manager is asked to start, so it is
        // set even when start returns false.
        runtime.set("cast", cast.ordinal());
        return GraniteBlastManager.start(caster, cast, caster.lockedTarget());
    }

    @Override
    public MobPowerAbilityAdapter.TickResult tick(MobPowerCaster caster, MobAbilityRuntime runtime) {
        GraniteBlastManager.Cast cast = cast(runtime.spec());
        if (cast == null) return MobPowerAbilityAdapter.TickResult.ABORTED;
        // Every cast except the charged shot is released once the runtime age reaches the spec's
        // maxTicks. For example, the beam is released from age 60 on, and release is called on
        // every later tick until the manager reports finished.
        if (cast != GraniteBlastManager.Cast.CHARGED_SHOT && runtime.age() >= runtime.spec().maxTicks()) {
            GraniteBlastManager.release(caster);
        }
        GraniteBlastManager.tick(caster);
        return GraniteBlastManager.isFinished(caster)
                ? MobPowerAbilityAdapter.TickResult.FINISHED
                : MobPowerAbilityAdapter.TickResult.ACTIVE;
    }

    @Override
    public void stop(MobPowerCaster caster, MobAbilityRuntime runtime, boolean aborted) {
        // An aborted run cancels the session; a normal end finishes it.
        if (aborted) GraniteBlastManager.cancel(caster);
        else GraniteBlastManager.finishSession(caster);
    }

    @Override
    public boolean isActive(MobPowerCaster caster, MobAbilityRuntime runtime) {
        return GraniteBlastManager.isActive(caster);
    }

    @Override
    public boolean locksAim(MobPowerCaster caster, MobAbilityRuntime runtime) {
        // Only a charged shot locks aim, and only while the manager reports it does.
        // ownsCommittedLifecycle below uses the same test.
        return runtime != null && cast(runtime.spec()) == GraniteBlastManager.Cast.CHARGED_SHOT
                && GraniteBlastManager.locksAim(caster);
    }

    @Override
    public boolean ownsCommittedLifecycle(MobPowerCaster caster, MobAbilityRuntime runtime) {
        return runtime != null && cast(runtime.spec()) == GraniteBlastManager.Cast.CHARGED_SHOT
                && GraniteBlastManager.locksAim(caster);
    }

    @Override
    public boolean allowsLiveRetargeting(MobPowerCaster caster, MobAbilityRuntime runtime) {
        // A null runtime gives a null cast, so retargeting is refused. Only the beam and the
        // bullet barrage follow a changing target.
        GraniteBlastManager.Cast cast = cast(runtime == null ? null : runtime.spec());
        return cast == GraniteBlastManager.Cast.STANDARD_BEAM
                || cast == GraniteBlastManager.Cast.BULLET_BARRAGE;
    }

    @Override
    public double tacticalScoreModifier(MobPowerCaster caster, MobCombatSnapshot snapshot,
            MobCombatMemory memory, MobAbilitySpec spec) {
        GraniteBlastManager.Cast cast = cast(spec);
        if (cast == null || snapshot == null || memory == null) return 0.0D;
        List<class_2960> history = memory.recentAbilityHistory();
        // The last history entry is the previous ability. An empty history marks the opening move.
        class_2960 previous = history.isEmpty() ? null : history.get(history.size() - 1);
        boolean openingMove = history.isEmpty();
        boolean distant = snapshot.range() >= 28.0D;
        boolean inaccessible = !snapshot.lineOfSight();
        // A target counts as aerial when it is airborne or at least 6 blocks above or below.
        boolean aerial = snapshot.targetAirborne() || Math.abs(snapshot.verticalDifference()) >= 6.0D;
        return switch (cast) {
            // Examples: the beam scores 7.5 as an opening move with sight and 2.0 later without
            // sight. The charged shot always gets 0.
            case STANDARD_BEAM -> (openingMove ? 6.0D : 2.0D) + (snapshot.lineOfSight() ? 1.5D : 0.0D);
            case CHARGED_SHOT -> 0.0D;
            case BULLET_TAP -> {
                double score = 0.5D;
                // Tap and barrage reward alternating. A tap scores 5.0 after a barrage but -1.5
                // after a tap. A barrage scores 4.75 after a tap but -2.75 after a barrage.
                if (is(previous, "granite_bullet_barrage")) score += 4.5D;
                if (is(previous, "granite_bullet_tap")) score -= 2.0D;
                yield score;
            }
            case BULLET_BARRAGE -> {
                double score = 0.25D;
                if (is(previous, "granite_bullet_tap")) score += 4.5D;
                if (is(previous, "granite_bullet_barrage")) score -= 3.0D;
                yield score;
            }
            case HOMING_BARRAGE -> {
                // Homing is practically ruled out against a close, visible, grounded target.
                // Example: range 30 with sight scores 3.0. The same target without sight scores
                // 8.0, which drops to 0 as an opening move.
                if (!distant && !inaccessible && !aerial) yield -100.0D;
                double score = (distant ? 3.0D : 0.0D) + (inaccessible ? 5.0D : 0.0D)
                        + (aerial ? 3.5D : 0.0D);
                yield openingMove ? score - 8.0D : score;
            }
        };
    }

    @Override
    public void idleTick(MobPowerCaster caster) {
        // While idle, the locked target is passed on each call so the manager can prepare homing
        // aim in advance.
        GraniteBlastManager.primeMobHomingTarget(caster, caster.lockedTarget());
    }

    @Override
    public void depower(MobPowerCaster caster) {
        // Losing the power stops any Granite Blast session on the caster's entity.
        GraniteBlastManager.stop(caster.entity());
    }

    private static GraniteBlastManager.Cast cast(MobAbilitySpec spec) {
        if (spec == null) return null;
        // The cast name is the path after the last '/', or the whole path if there is none.
        // Upper-casing "homing_barrage" gives HOMING_BARRAGE. Unknown names fall to the catch and
        // return null.
        String path = spec.variation().method_12832();
        int separator = path.lastIndexOf('/');
        String value = separator < 0 ? path : path.substring(separator + 1);
        try {
            return GraniteBlastManager.Cast.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static boolean is(class_2960 id, String path) {
        // Only the path is compared, so the namespace is ignored and a null id never matches.
        return id != null && path.equals(id.method_12832());
    }
}
