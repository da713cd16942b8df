/*
 * Builds the point path for a tendril latched onto a living target. The path is a wavy cubic
 * Bézier approach from the hand root to the target, followed by a coil around a band of the
 * target's body. Everything is computed in the renderer's local frame, where the tip argument
 * stands for the tendril entity's position. create returns null when the tendril is not latched or
 * its target is missing or dead, which tells BloodTendrilGeometry.draw to sample its own path.
 * bodyAxis and fallbackRadial choose the directions the coil wraps around, and the wrap progress
 * sets how far the coil has closed.
 */
package lorvalin.compoundv.client.blood;

import lorvalin.compoundv.blood.BloodTendrilEntity;
import lorvalin.compoundv.blood.BloodTendrilMode;
import lorvalin.compoundv.client.speed.SandevistanClient;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_4050;

@Environment(EnvType.CLIENT)
final class BloodTendrilWrapGeometry {
    private static final int APPROACH_SEGMENTS = 14;
    private static final int COIL_SEGMENTS = 28;

    private BloodTendrilWrapGeometry() {
    }

    static List<class_243> create(BloodTendrilEntity tendril, class_243 root, class_243 tip, float tickDelta) {
        if (tendril.getTendrilMode() != BloodTendrilMode.LATCHED) {
            return null;
        }
        class_1297 raw = tendril.method_37908().method_8469(tendril.getTargetEntityId());
        if (!(raw instanceof class_1309 target) || !target.method_5805()) {
            return null;
        }

        class_243 centerOffset = target.method_5829().method_1005().method_1020(target.method_19538());
        // Subtracting the tendril's render position from the tip turns world positions into the
        // local frame; center is the target's bounding-box centre expressed in that frame.
        class_243 frameOrigin = tip.method_1020(SandevistanClient.renderPosition(tendril, tickDelta));
        class_243 center = SandevistanClient.renderPosition(target, tickDelta)
            .method_1019(centerOffset)
            .method_1019(frameOrigin);
        class_243 axis = bodyAxis(target, tickDelta);
        // A mostly vertical axis uses the height alone, otherwise the larger of width and height;
        // an upright target 1.8 tall gives an extent of 1.8 and a band offset of ±0.414.
        double longitudinalExtent = Math.max(0.18, Math.abs(axis.field_1351) > 0.7
            ? (double) target.method_17682()
            : Math.max(target.method_17681(), target.method_17682()));
        // Shift the coil band along the body axis, in opposite directions for each hand.
        double band = (tendril.isLeftHand() ? 1.0 : -1.0) * longitudinalExtent * 0.23;
        class_243 bandCenter = center.method_1019(axis.method_1021(band));

        class_243 radial = root.method_1020(bandCenter);
        // Removing the axis component leaves the direction from the body toward the root within
        // the coil plane, so the coil begins on the side facing the hand.
        radial = radial.method_1020(axis.method_1021(radial.method_1026(axis)));
        if (radial.method_1027() < 1.0e-6) {
            radial = fallbackRadial(target, axis, tickDelta);
        }
        radial = radial.method_1029();
        class_243 tangent = axis.method_1036(radial).method_1029();

        double handedness = tendril.isLeftHand() ? 1.0 : -1.0;
        // A target 0.6 wide gives radius 0.377; pitch is capped at 0.18, which an extent of 1.8
        // (0.198) already reaches.
        double radius = Math.max(0.13, target.method_17681() * 0.52 + 0.065);
        double pitch = Math.min(0.18, longitudinalExtent * 0.11);
        double progress = smooth(tendril.getWrapProgress());

        // coilStart is exactly the coil point at wrapped 0 (angle 0, axial offset -pitch/2), so
        // the approach curve ends where the coil begins.
        class_243 coilStart = bandCenter.method_1019(radial.method_1021(radius)).method_1020(axis.method_1021(pitch * 0.5));
        double distance = root.method_1022(coilStart);
        class_243 controlOne = root
            .method_1019(tangent.method_1021(handedness * Math.min(0.62, 0.30 + distance * 0.05)))
            .method_1019(axis.method_1021(tendril.isLeftHand() ? 0.18 : -0.10));
        class_243 controlTwo = root.method_35590(coilStart, 0.68)
            .method_1019(tangent.method_1021(handedness * Math.min(0.30, distance * 0.035)));

        double phase = (tendril.field_6012 + tickDelta) * 0.24 + tendril.method_5628() * 0.71;
        // The wiggle amplitude grows with distance up to 0.12, for example 0.05 at distance 2; the
        // sine envelope is zero at t 0 and t 1, so the wave never moves the two ends.
        double amplitude = Math.min(0.12, distance * 0.025);
        List<class_243> points = new ArrayList<>(APPROACH_SEGMENTS + COIL_SEGMENTS + 1);
        for (int index = 0; index <= APPROACH_SEGMENTS; index++) {
            double t = index / (double) APPROACH_SEGMENTS;
            double envelope = Math.sin(Math.PI * t);
            class_243 wave = tangent.method_1021(Math.sin(phase - t * Math.PI * 3.2) * envelope * amplitude)
                .method_1019(axis.method_1021(Math.sin(phase * 0.77 - t * Math.PI * 4.0) * envelope * amplitude * 0.45));
            points.add(cubic(root, controlOne, controlTwo, coilStart, t).method_1019(wave));
        }

        // Progress 0 still adds one coil point, equal to coilStart, which forms a zero-length
        // chunk that the geometry skips; progress 1 adds 28 points covering 1.18 turns, for 43
        // points in all.
        int wrappedSegments = Math.max(1, (int) Math.ceil(COIL_SEGMENTS * progress));
        for (int index = 1; index <= wrappedSegments; index++) {
            double local = index / (double) wrappedSegments;
            double wrapped = local * progress;
            // handedness sets the winding direction, so left and right tendrils coil opposite
            // ways.
            double angle = handedness * Math.PI * 2.0 * 1.18 * wrapped;
            class_243 around = radial.method_1021(Math.cos(angle) * radius)
                .method_1019(tangent.method_1021(Math.sin(angle) * radius));
            points.add(bandCenter.method_1019(around).method_1019(axis.method_1021((wrapped - 0.5) * pitch)));
        }

        return List.copyOf(points);
    }

    private static class_243 bodyAxis(class_1309 target, float tickDelta) {
        class_4050 pose = target.method_18376();
        // For these two poses the body is taken to lie along the look direction rather than
        // upright.
        if (pose == class_4050.field_18079 || pose == class_4050.field_18077) {
            class_243 look = SandevistanClient.renderRotationVec(target, tickDelta);
            if (look.method_1027() > 1.0e-6) {
                return look.method_1029();
            }
        }
        // For this pose the axis follows the direction returned by method_18401 when one is
        // present.
        if (pose == class_4050.field_18078) {
            class_2350 bed = target.method_18401();
            if (bed != null) {
                class_243 direction = class_243.method_24954(bed.method_10163());
                if (direction.method_1027() > 1.0e-6) {
                    return direction.method_1029();
                }
            }
        }
        return new class_243(0.0, 1.0, 0.0);
    }

    private static class_243 fallbackRadial(class_1309 target, class_243 axis, float tickDelta) {
        class_243 look = SandevistanClient.renderRotationVec(target, tickDelta);
        // Projecting the target's look direction off the axis gives a usable radial when the root
        // lies on the axis; if that also vanishes, axis × X is tried and then +Z.
        class_243 radial = look.method_1020(axis.method_1021(look.method_1026(axis)));
        if (radial.method_1027() > 1.0e-6) {
            return radial.method_1029();
        }
        class_243 fallback = axis.method_1036(new class_243(1.0, 0.0, 0.0));
        return fallback.method_1027() > 1.0e-6 ? fallback.method_1029() : new class_243(0.0, 0.0, 1.0);
    }

    private static double smooth(double value) {
        value = Math.max(0.0, Math.min(1.0, value));
        // Smoothstep after clamping to 0..1: an input of 0.25 becomes 0.15625, and 0.5 stays 0.5.
        return value * value * (3.0 - 2.0 * value);
    }

    private static class_243 cubic(class_243 start, class_243 first, class_243 second, class_243 end, double t) {
        // Cubic Bernstein weights: at t 0 the result is start and at t 1 it is end, while the two
        // control points only pull the curve between them.
        double one = 1.0 - t;
        return start.method_1021(one * one * one)
            .method_1019(first.method_1021(3.0 * one * one * t))
            .method_1019(second.method_1021(3.0 * one * t * t))
            .method_1019(end.method_1021(t * t * t));
    }
}
