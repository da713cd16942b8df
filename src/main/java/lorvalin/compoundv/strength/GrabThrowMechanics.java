/*
 * Decides how a grabbed body leaves the hand: capture settles a direction, checks for an active
 * sprint reentry and builds a Launch through velocity; spinFor picks a tumble axis from that
 * direction; playRelease fires a shockwave for the top tier only. The server-player and
 * no-direction overloads all end in the four-argument capture. Speed is the configured horizontal
 * throw speed times the tier's force multiplier and the mass multiplier.
 */
package lorvalin.compoundv.strength;

import lorvalin.compoundv.flight.FlightAerodynamicsManager;
import lorvalin.compoundv.laser.LaserConfig;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3532;

/**
 * Pure launch, spin, and release-shockwave decisions for a newly launched grabbed body.
 */
public final class GrabThrowMechanics {
    private GrabThrowMechanics() {}

    public record Launch(class_243 direction, class_243 velocity, float reentryIntensity) {}
    public record Spin(boolean enabled, float axisX, float axisZ) {}

    public static Launch capture(class_3222 player, GrabTier tier, double tierMassMultiplier) {
        return capture((class_1309) player, tier, tierMassMultiplier);
    }

    public static Launch capture(class_1309 player, GrabTier tier, double tierMassMultiplier) {
        return capture(player, tier, tierMassMultiplier, player.method_5828(1.0F));
    }

    public static Launch capture(class_1309 player, GrabTier tier, double tierMassMultiplier,
                                 class_243 requestedDirection) {
        // A null or near-zero requested direction falls back to the holder's look direction, so a
        // zero vector is never normalised.
        class_243 direction = requestedDirection == null || requestedDirection.method_1027() < 1.0E-8D
                ? player.method_5828(1.0F).method_1029()
                : requestedDirection.method_1029();
        boolean boosted = FlightAerodynamicsManager.isSprintReentryActive(player);
        // Intensity stays zero unless a sprint reentry is active, so ordinary throws record zero
        // in the Launch.
        float intensity = boosted ? FlightAerodynamicsManager.intensity(player) : 0.0F;
        class_243 velocity = velocity(direction, player.method_18798(), LaserConfig.current().grabThrowHorizontal,
                tier, tierMassMultiplier, boosted, intensity);
        return new Launch(direction, velocity, intensity);
    }

    public static class_243 velocity(class_243 direction, class_243 holderVelocity, double baseSpeed, GrabTier tier,
                                 double tierMassMultiplier, boolean sprintReentry, float intensity) {
        // The boost runs from 1.75 to 2.25 as the clamped intensity goes from 0 to 1; e.g.
        // intensity 0.5 gives 2.0.
        double sprintBoost = sprintReentry ? 1.75D + class_3532.method_15363(intensity, 0.0F, 1.0F) * 0.50D : 1.0D;
        // E.g. base speed 2, LEVEL_3 force 2.0, mass multiplier 1 and no boost give speed 4 along
        // the direction.
        class_243 authored = direction.method_1029()
                .method_1021(baseSpeed * tier.throwForceMultiplier() * tierMassMultiplier * sprintBoost);
        // Only a sprint reentry throw carries half of the holder's own velocity.
        return sprintReentry ? authored.method_1019(holderVelocity.method_1021(0.50D)) : authored;
    }

    public static boolean hasReleaseShockwave(GrabTier tier) {
        return tier == GrabTier.LEVEL_3;
    }

    /** Spin axis is horizontal and perpendicular to the travel direction; steep upward throws do not spin. */
    public static Spin spinFor(class_243 direction) {
        // Drops the vertical part; a straight up or down throw has no horizontal part and falls
        // back to +Z.
        class_243 travel = new class_243(direction.field_1352, 0.0D, direction.field_1350);
        travel = travel.method_1027() > 1.0E-6D ? travel.method_1029() : new class_243(0.0D, 0.0D, 1.0D);
        // The axis is the horizontal travel turned a quarter turn, e.g. travel (1,0,0) gives axis
        // x 0, z -1; spin is off when the direction's vertical component is above 0.65.
        return new Spin(direction.field_1351 <= 0.65D, (float) travel.field_1350, (float) -travel.field_1352);
    }

    public static void playRelease(class_3222 player, class_1297 released, GrabTier tier, class_243 direction) {
        playRelease((class_1309) player, released, tier, direction);
    }

    /**
     * Only LEVEL_3 triggers a shockwave; the other tiers do nothing here.
     */
    public static void playRelease(class_1309 player, class_1297 released, GrabTier tier, class_243 direction) {
        if (hasReleaseShockwave(tier)) {
            SuperStrengthShockwave.triggerTierThreeGrabThrow(player, released, direction);
        }
    }
}
