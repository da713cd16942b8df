/*
 * Runs one server tick of a flame stream from a living carrier. tick aims from the right-hand
 * point along the carrier's facing vector and clips the stream at the first block it meets. It
 * broadcasts the stream shape every tick. On separate configured tick intervals it calls
 * damageCone to hurt entities inside a widening cone and igniteSpread to set fire to blocks around
 * the aim. Block changes and player damage pass through canModify, canModifyAt and pvpAllowed. All
 * tuning is read from LamplighterConfig.current() on every call.
 */
package lorvalin.compoundv.lamplighter;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.SafeModeManager;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1928;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4770;
import net.minecraft.class_5321;
import net.minecraft.class_8110;

public final class FlameStreamEngine {
    private FlameStreamEngine() {
    }

    public static void tick(class_1309 carrier, class_5321<class_8110> damageType,
                            LamplighterManager.FireStyle style,
                            int ticksSinceActivation) {
        // Overload without a visual profile uses LAMPLIGHTER.
        tick(carrier, damageType, style, VisualProfile.LAMPLIGHTER, ticksSinceActivation);
    }

    public static void tick(class_1309 carrier, class_5321<class_8110> damageType,
                            LamplighterManager.FireStyle style,
                            VisualProfile visualProfile,
                            int ticksSinceActivation) {
        // A null carrier, or one whose world is not a class_3218, makes the whole tick a no-op.
        if (carrier == null || !(carrier.method_37908() instanceof class_3218 world)) {
            return;
        }
        LamplighterConfig config = LamplighterConfig.current();
        class_243 start = LamplighterManager.rightHandPoint(carrier);
        class_243 direction = normalized(carrier.method_5720());
        // The base length is config.streamRange, scaled through EmpoweredPowerModifiers with the
        // stream range multiplier.
        double range = EmpoweredPowerModifiers.effective(carrier,
                EmpoweredPowerModifiers.Numeric.LAMPLIGHTER_STREAM_RANGE_MULTIPLIER, config.streamRange);
        class_243 requestedEnd = start.method_1019(direction.method_1021(range));
        class_3965 blockHit = world.method_17742(new class_3959(start, requestedEnd,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1347, carrier));
        // On a field_1332 hit the stream ends at the hit point, otherwise at full range; for
        // example, a hit 5 blocks out gives length 5 even though range stays 12.
        class_243 end = blockHit.method_17783() == class_239.class_240.field_1332
                ? blockHit.method_17784() : requestedEnd;
        double length = start.method_1022(end);
        LamplighterNetworking.broadcastStream(carrier, true, start, direction, length,
                carrier.method_6051().method_43055(), style.ordinal(), visualProfile.ordinal());

        // Math.max(1, …) keeps the modulo from dividing by zero; with an interval of 5, damage
        // lands on ticks 0, 5, 10 and so on, counted from activation.
        if (ticksSinceActivation % Math.max(1, config.streamDamageIntervalTicks) == 0) {
            damageCone(world, carrier, damageType, start, end, config);
        }
        if (ticksSinceActivation % Math.max(1, config.streamSurfaceIgnitionIntervalTicks) == 0) {
            // Ignition probes get the full range rather than the clipped length, because each
            // probe casts its own ray.
            igniteSpread(world, carrier, start, direction, range, config);
        }
    }

    private static void igniteSpread(class_3218 world, class_1309 carrier, class_243 start,
                                     class_243 direction, double range,
                                     LamplighterConfig config) {
        if (!canModify(carrier, world) || config.streamSurfaceIgnitionChance <= 0.0D) {
            return;
        }
        // Two axes are derived from the stream direction to tilt probes sideways; when the first
        // result is nearly zero length, the x axis stands in so normalising it stays defined.
        class_243 axisA = direction.method_1036(new class_243(0.0D, 1.0D, 0.0D));
        if (axisA.method_1027() < 1.0E-8D) {
            axisA = new class_243(1.0D, 0.0D, 0.0D);
        }
        axisA = axisA.method_1029();
        class_243 axisB = axisA.method_1036(direction).method_1029();
        // The spread angle becomes a sideways offset per unit of distance: 3.5 degrees gives about
        // 0.061, roughly 0.73 blocks off the centre line at 12 blocks.
        double maxOffset = Math.tan(Math.toRadians(config.streamSurfaceSpreadDegrees));
        for (int probe = 0; probe < config.streamSurfaceProbeCount; probe++) {
            double angle = carrier.method_6051().method_43058() * Math.PI * 2.0D;
            // Taking the square root of a uniform sample spreads probes evenly over the disc
            // instead of bunching them near the centre.
            double offset = Math.sqrt(carrier.method_6051().method_43058()) * maxOffset;
            class_243 probeDirection = direction
                    .method_1019(axisA.method_1021(Math.cos(angle) * offset))
                    .method_1019(axisB.method_1021(Math.sin(angle) * offset))
                    .method_1029();
            class_3965 probeHit = world.method_17742(new class_3959(start,
                    start.method_1019(probeDirection.method_1021(range)),
                    class_3959.class_3960.field_17558, class_3959.class_242.field_1347, carrier));
            // Every probe that reports a field_1332 hit rolls again against the chance, so at 0.5
            // about half of the hitting probes call igniteSurface.
            if (probeHit.method_17783() == class_239.class_240.field_1332
                    && carrier.method_6051().method_43058() <= config.streamSurfaceIgnitionChance) {
                igniteSurface(world, carrier, probeHit);
            }
        }
    }

    private static void damageCone(class_3218 world, class_1309 carrier,
                                   class_5321<class_8110> damageType, class_243 start,
                                   class_243 end, LamplighterConfig config) {
        class_243 axis = end.method_1020(start);
        double length = axis.method_1033();
        // A zero-length stream or a damage rate of 0 deals nothing.
        if (length <= 1.0E-6D || config.streamDamagePerSecond <= 0.0D) {
            return;
        }
        class_243 axisDirection = axis.method_1021(1.0D / length);
        double maximumRadius = Math.max(config.streamStartRadius, config.streamEndRadius);
        class_238 search = new class_238(start, end).method_1014(maximumRadius);
        // The per-second rate is spread over the interval: 40 per second every 5 ticks gives 40 ×
        // 5 / 20 = 10 per hit.
        float damage = (float) (config.streamDamagePerSecond
                * Math.max(1, config.streamDamageIntervalTicks) / 20.0D);
        // A coarse search box around start and end, widened by the larger radius, gathers
        // candidates other than the carrier with method_5805 true and method_7325 false; the exact
        // cone test follows.
        for (class_1309 victim : world.method_8390(class_1309.class, search, candidate ->
                candidate != carrier && candidate.method_5805() && !candidate.method_7325())) {
            if (!pvpAllowed(carrier, victim)) {
                continue;
            }
            class_243 relative = victim.method_5829().method_1005().method_1020(start);
            // Projects the victim's box centre onto the stream axis; a point behind the hand or
            // past the end is skipped.
            double along = relative.method_1026(axisDirection);
            if (along < 0.0D || along > length) {
                continue;
            }
            double progress = along / length;
            // The radius grows linearly along the stream: halfway along with defaults gives 0.35 +
            // 0.95 × 0.5 = 0.825.
            double radius = lerp(config.streamStartRadius, config.streamEndRadius, progress);
            class_243 closest = start.method_1019(axisDirection.method_1021(along));
            // A victim counts as hit when its box, grown by that radius, contains the nearest
            // point on the axis.
            if (!victim.method_5829().method_1014(radius).method_1006(closest)) {
                continue;
            }
            // Velocity and field_6037 are saved before the damage call and restored after it, so
            // the damage does not change how the victim moves.
            class_243 velocity = victim.method_18798();
            boolean velocityChanged = victim.field_6037;
            victim.method_5643(ModDamageTypes.source(world, damageType, carrier), damage);
            victim.method_18799(velocity);
            victim.field_6037 = velocityChanged;
            if (config.streamIgniteTicks > 0) {
                // Burning time is passed in whole seconds rounded up, at least 1: 80 ticks gives
                // 4, 30 ticks gives 2.
                victim.method_5639(Math.max(1, (int) Math.ceil(config.streamIgniteTicks / 20.0D)));
            }
        }
    }

    public static boolean igniteSurface(class_3218 world, class_1309 carrier, class_3965 hit) {
        if (!canModify(carrier, world)) {
            return false;
        }
        // Fire is placed in the block beside the hit face, not in the block that was hit.
        class_2338 target = hit.method_17777().method_10093(hit.method_17780());
        // Fails unless the target passes canModifyAt, its state reports method_26215 true and
        // method_8321 returns null; the method returns true only when fire is actually placed.
        if (!canModifyAt(carrier, world, target) || !world.method_8320(target).method_26215()
                || world.method_8321(target) != null) {
            return false;
        }
        class_2680 fire = class_4770.method_24416(world, target);
        // The state from class_4770.method_24416 is placed only when method_26184 accepts it at
        // that position.
        if (!fire.method_26184(world, target)) {
            return false;
        }
        world.method_8501(target, fire);
        return true;
    }

    public static boolean canModifyAt(class_1309 carrier, class_3218 world, class_2338 target) {
        // All three checks must pass, and the last applies only when the carrier is a class_3222.
        return world.method_22340(target) && world.method_8621().method_11952(target)
                && (!(carrier instanceof class_3222 player) || world.method_8505(player, target));
    }

    public static boolean canModify(class_1309 carrier, class_3218 world) {
        // SafeModeManager must allow the carrier, and class_1308 carriers additionally need the
        // field_19388 game rule on.
        return SafeModeManager.canModifyBlocks(carrier)
                && (!(carrier instanceof class_1308)
                || world.method_8450().method_8355(class_1928.field_19388));
    }

    public static boolean pvpAllowed(class_1309 attacker, class_1309 victim) {
        // Only a class_3222 attacking a class_1657 depends on the server's method_3852, and is
        // refused when there is no server; every other pairing is allowed.
        return !(attacker instanceof class_3222 && victim instanceof class_1657)
                || (attacker.method_5682() != null
                && attacker.method_5682().method_3852());
    }

    private static class_243 normalized(class_243 vector) {
        // A near-zero vector becomes (0, 0, 1), so callers always get a unit direction.
        return vector.method_1027() < 1.0E-8D ? new class_243(0.0D, 0.0D, 1.0D) : vector.method_1029();
    }

    private static double lerp(double start, double end, double progress) {
        // Progress is clamped to 0..1, so a point exactly at the end gets the end radius.
        double clamped = Math.max(0.0D, Math.min(1.0D, progress));
        return start + (end - start) * clamped;
    }


    /**
     * The ordinal is broadcast with every stream, so reordering or inserting constants changes
     * what already-sent values mean.
     */
    public enum VisualProfile {
        LAMPLIGHTER,
        GOLDEN_BOY
    }
}
