/*
 * Computes the 3D shape of butcher tentacles as cubic Bezier curves in world space, oriented by
 * the owner's body yaw. root places each of the four slot anchors around the owner's torso. curve
 * builds a Curve from that anchor to a tip, with control points and wave parameters that depend on
 * the mode, the tentacle's length and whether it is a mirrored attack tentacle.
 * attackApproachPoint samples a path from an origin to a coil start, bending the path around the
 * owner's body when the target lies behind them. Curve.sample evaluates the Bezier and adds two
 * sine waves across it.
 */
package lorvalin.compoundv.butcher;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_3532;

public final class ButcherTentacleGeometry
{
    private ButcherTentacleGeometry()
    {
    }

    /**
     * The slot index picks the anchor: odd slots sit on the right and even slots on the left,
     * while slots 0 and 1 sit higher (0.72 of height) than slots 2 and up (0.55). The forward and
     * sideways offsets scale with the owner's width but have floors. For width 0.6, side is
     * max(0.12, 0.126) = 0.126 and forward is max(0.15, 0.162) = 0.162.
     */
    public static class_243 root(class_1297 owner, int slot, float bodyYaw, class_243 ownerPosition)
    {
        double radians = Math.toRadians(bodyYaw);
        // Yaw 0 gives forward (0,0,1) and sideways (1,0,0), while yaw 90 gives forward (-1,0,0)
        // and sideways (0,0,1). Sideways is forward rotated a quarter turn in the horizontal
        // plane.
        class_243 horizontalForward = new class_243(-Math.sin(radians), 0.0, Math.cos(radians));
        class_243 sideways = new class_243(horizontalForward.field_1350, 0.0, -horizontalForward.field_1352);
        boolean right = (slot & 1) == 1;
        boolean upper = slot < 2;
        double side = (right ? 1.0 : -1.0) * Math.max(0.12, owner.method_17681() * 0.21);
        double height = owner.method_17682() * (upper ? 0.72 : 0.55);
        double forward = Math.max(0.15, owner.method_17681() * 0.27);
        return ownerPosition
                .method_1031(0.0, height, 0.0)
                .method_1019(horizontalForward.method_1021(forward))
                .method_1019(sideways.method_1021(side));
    }

    public static Curve curve(
            class_1297 owner,
            int slot,
            class_243 tip,
            ButcherTentacleMode mode,
            float bodyYaw,
            class_243 ownerPosition,
            double time,
            boolean mirroredAttack
    )
    {
        class_243 origin = root(owner, slot, bodyYaw, ownerPosition);
        class_243 axis = tip.method_1020(origin);
        // The length floor of 0.001 keeps the normalisation below from dividing by zero when the
        // tip sits on the root.
        double length = Math.max(0.001, axis.method_1033());
        class_243 forward = axis.method_1021(1.0 / length);

        class_243 up = new class_243(0.0, 1.0, 0.0);
        class_243 side = forward.method_1036(up);
        // When the tentacle points straight up or down, the cross product with world-up vanishes,
        // so a fixed x axis is used instead of normalising a near-zero vector.
        if (side.method_1027() < 0.000001)
        {
            side = new class_243(1.0, 0.0, 0.0);
        }
        else
        {
            side = side.method_1029();
        }

        // Even (left) slots flip the wave side, so paired tentacles undulate as mirror images.
        if ((slot & 1) == 0)
        {
            side = side.method_1021(-1.0);
        }

        // This second wave axis is perpendicular to both the flipped side and the tentacle
        // direction. It drives the lift wave in Curve.sample.
        class_243 secondarySide = side.method_1036(forward).method_1029();
        double radians = Math.toRadians(bodyYaw);
        class_243 horizontalForward = new class_243(-Math.sin(radians), 0.0, Math.cos(radians));
        class_243 bodySide = new class_243(horizontalForward.field_1350, 0.0, -horizontalForward.field_1352);
        double sideSign = (slot & 1) == 1 ? 1.0 : -1.0;
        class_243 bodySideDirection = bodySide.method_1021(sideSign);

        boolean poised = mode == ButcherTentacleMode.SUPPORT_POISED;
        boolean anchored = mode == ButcherTentacleMode.SUPPORT_ANCHORED;
        boolean retracting = mode == ButcherTentacleMode.RETRACTING;
        // The phase advances with time at a rate that depends on the mode. The slot * 1.71 offset
        // keeps the four tentacles out of step with each other.
        double sway = time * (poised ? 0.16 : anchored ? 0.11 : retracting ? 0.22 : 0.22) + slot * 1.71;
        // Spread, outward offset and wave strength all grow with length but are capped. For a
        // 5-block default-mode tentacle, spread is min(0.94, 0.62) = 0.62, outward is min(0.58,
        // 0.35) = 0.35, and strength is min(0.14, 0.09) = 0.09. Mirrored attacks use smaller caps,
        // for example a spread of 0.395 at the same length.
        double spread = mirroredAttack ? Math.min(0.48, 0.22 + length * 0.035)
                : Math.min(poised ? 1.18 : retracting ? 0.52 : 0.94, 0.32 + length * 0.06);
        double outward = mirroredAttack ? Math.min(0.38, 0.18 + length * 0.018)
                : Math.min(0.58, 0.2 + length * 0.03);
        double lift = slot < 2 ? 0.38 : -0.20;
        double strength = Math.min(mirroredAttack ? 0.045 : poised ? 0.48 : anchored ? 0.075
                : retracting ? 0.035 : 0.14,
                length * (poised ? 0.06 : anchored ? 0.009 : retracting ? 0.005 : 0.018));
        double breathing = Math.sin(sway * 0.61 + 0.8) * strength * 0.45;

        // The first control point pushes out to the body side and up or down near the root. The
        // second sits 58–68% along the straight axis with a reduced side offset, so the curve bows
        // outward near the body and then straightens toward the tip.
        class_243 controlOne = origin
                .method_1019(horizontalForward.method_1021(outward))
                .method_1019(bodySideDirection.method_1021(spread))
                .method_1019(up.method_1021(lift + breathing));
        class_243 controlTwo = origin
                .method_1019(axis.method_1021(mirroredAttack ? 0.58 : 0.68))
                .method_1019(bodySideDirection.method_1021(spread * (mirroredAttack ? 0.22 : anchored ? 0.42 : 0.52)))
                .method_1019(horizontalForward.method_1021(0.10))
                .method_1019(up.method_1021(lift * 0.24 - breathing * 0.35));

        return new Curve(origin, controlOne, controlTwo, tip, side, secondarySide, strength, sway);
    }

    /**
     * Returns the point at the given progress (0..1) on the path from origin to coilStart. This is
     * a plain straight-line interpolation when the target is in front, a cubic routed past the
     * owner's side when the target is behind, and a smooth blend of the two in between.
     */
    public static class_243 attackApproachPoint(
            class_243 origin,
            class_243 coilStart,
            double ownerWidth,
            boolean loveSausage,
            int role,
            int stableId,
            float bodyYaw,
            double progress)
    {
        double radians = Math.toRadians(bodyYaw);
        class_243 forward = new class_243(-Math.sin(radians), 0.0, Math.cos(radians));
        class_243 side = new class_243(forward.field_1350, 0.0, -forward.field_1352);
        double bodyProbeDistance = ownerWidth * 0.50 + 0.20;
        class_243 bodyProbe = origin.method_1019(forward.method_1021(bodyProbeDistance));

        class_243 toTarget = new class_243(coilStart.field_1352 - origin.field_1352, 0.0,
                coilStart.field_1350 - origin.field_1350);
        // Frontness is the cosine between the horizontal direction to the target and the body's
        // forward. A target directly above or below counts as fully in front.
        double frontness = toTarget.method_1027() < 0.000001
                ? 1.0 : toTarget.method_1029().method_1026(forward);
        // Targets behind the owner are routed around the body instead of straight through it.
        double behind = class_3532.method_15350(-frontness / 0.55, 0.0, 1.0);
        // This smoothstep turns the clamped value into a blend weight. Frontness 0 or more gives 0
        // (direct line), -0.275 gives 0.5 then 0.5 after smoothing, and -0.55 or less gives 1
        // (fully routed).
        behind = behind * behind * (3.0 - behind * 2.0);
        double targetSide = toTarget.method_1026(side);
        // Roles 0 and 1 force the right and left side. Any other role follows the target's side,
        // unless the target is within 0.08 of the centre line; then the parity of stableId
        // decides, so the choice does not flicker between frames.
        double preferredSide = role == 0 ? 1.0
                : role == 1 ? -1.0
                : Math.abs(targetSide) > 0.08 ? Math.signum(targetSide) : (stableId & 1) == 0 ? 1.0 : -1.0;
        double sideDistance = ownerWidth * 0.50 + 0.24 + (loveSausage ? 0.10 : 0.0);
        class_243 sideProbe = bodyProbe.method_1019(side.method_1021(preferredSide * sideDistance));

        // The second probe sits slightly behind the origin on the same side. Together with the
        // first probe, it makes the cubic swing around the flank instead of passing through the
        // body.
        class_243 secondSideProbe = origin
                .method_1020(forward.method_1021(ownerWidth * 0.20))
                .method_1019(side.method_1021(preferredSide * sideDistance));
        class_243 direct = origin.method_35590(coilStart, progress);
        class_243 routed = cubic(origin, sideProbe, secondSideProbe, coilStart, progress);
        return direct.method_35590(routed, behind);
    }

    /**
     * Evaluates a cubic Bezier in Bernstein form. The four weights add to 1, so progress 0 returns
     * start and progress 1 returns end.
     */
    private static class_243 cubic(
            class_243 start,
            class_243 controlOne,
            class_243 controlTwo,
            class_243 end,
            double progress)
    {
        double inverse = 1.0 - progress;
        return start.method_1021(inverse * inverse * inverse)
                .method_1019(controlOne.method_1021(3.0 * inverse * inverse * progress))
                .method_1019(controlTwo.method_1021(3.0 * inverse * progress * progress))
                .method_1019(end.method_1021(progress * progress * progress));
    }

    /**
     * Holds a cubic Bezier plus the wave axes, amplitude and phase produced by curve. Callers
     * sample it at any t to get points along the tentacle.
     */
    public record Curve(
            class_243 start,
            class_243 controlOne,
            class_243 controlTwo,
            class_243 end,
            class_243 waveSide,
            class_243 waveUp,
            double waveAmplitude,
            double phase
    )
    {
        public class_243 sample(double t)
        {
            // t is clamped, so out-of-range inputs return the endpoints. Because the envelope
            // sin(pi*t) is 0 at t=0 and t=1, the waves never move the root or the tip.
            t = class_3532.method_15350(t, 0.0, 1.0);
            double inverse = 1.0 - t;
            class_243 base = start.method_1021(inverse * inverse * inverse)
                    .method_1019(controlOne.method_1021(3.0 * inverse * inverse * t))
                    .method_1019(controlTwo.method_1021(3.0 * inverse * t * t))
                    .method_1019(end.method_1021(t * t * t));
            // Traveling waves along the curve, faded out at both ends.
            double envelope = Math.sin(Math.PI * t);
            // At the middle (t=0.5) the envelope is 1, so the side offset is the full amplitude
            // times sin(phase - 1.175*pi). The lift wave uses a different frequency and 0.48 of
            // the amplitude.
            double sideWave = Math.sin(phase - t * Math.PI * 2.35)
                    * envelope
                    * waveAmplitude;
            double liftWave = Math.sin(phase * 0.73 - t * Math.PI * 3.10 + 1.20)
                    * envelope
                    * waveAmplitude
                    * 0.48;
            return base.method_1019(waveSide.method_1021(sideWave)).method_1019(waveUp.method_1021(liftWave));
        }
    }
}
