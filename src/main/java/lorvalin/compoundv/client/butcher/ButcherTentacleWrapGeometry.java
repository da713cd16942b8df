/*
 * Returns null unless the tentacle is latched, or is an anchored support that mirrors an attack,
 * and its visual target id resolves to a living, alive entity. In the null case the renderer uses
 * its other paths. Otherwise it takes the target's body axis from its pose, places a band along
 * that axis according to the restraint role, and builds a frame around the axis that faces the
 * origin. Approach points come from ButcherTentacleGeometry.attackApproachPoint and aim at the
 * coil start. The coil then sweeps around the band for an eased share of one turn.
 */
package lorvalin.compoundv.client.butcher;

import lorvalin.compoundv.butcher.ButcherTentacleEntity;
import lorvalin.compoundv.butcher.ButcherTentacleGeometry;
import lorvalin.compoundv.butcher.ButcherTentacleMode;
import lorvalin.compoundv.client.speed.SandevistanClient;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_4050;

/**
 * Builds the visual path used by latched tentacles: an approach from the given origin to the
 * target, followed by a coil around the target's body. Points are returned relative to the
 * tentacle's render position.
 */
@Environment(EnvType.CLIENT)
final class ButcherTentacleWrapGeometry {
    private static final int APPROACH_SEGMENTS = 12;
    private static final int COIL_SEGMENTS = 26;
    /**
     * Gap added to half the target's width to get the coil radius. Love-sausage tentacles use 0.18
     * instead.
     */
    private static final double TENTACLE_CLEARANCE = 0.045;

    private ButcherTentacleWrapGeometry() {}

    static WrapPath create(ButcherTentacleEntity tentacle, class_1297 owner, class_243 origin,
                           class_243 tentacleRenderPosition, float tickDelta) {
        boolean latched = tentacle.getTentacleMode() == ButcherTentacleMode.LATCHED
                || (tentacle.isMirroringAttack()
                    && tentacle.getTentacleMode() == ButcherTentacleMode.SUPPORT_ANCHORED);
        if (!latched) return null;

        class_1297 rawTarget = tentacle.method_37908().method_8469(tentacle.getVisualTargetEntityId());
        // Missing, non-living or dead targets return null, so no coil is drawn around them.
        if (!(rawTarget instanceof class_1309 target) || !target.method_5805()) return null;
        class_243 renderedTargetPosition = SandevistanClient.renderPosition(target, tickDelta);
        // Apply the offset of the collision hitbox center from the entity position to the rendered position.
        class_243 center = renderedTargetPosition.method_1019(target.method_5829().method_1005().method_1020(target.method_19538()));
        class_243 axis = bodyAxis(target, tickDelta);
        // When the axis is mostly vertical (|y| > 0.7), the extent is the target's height;
        // otherwise it is the larger of width and height. It never drops below 0.18.
        double longitudinalExtent = Math.max(0.18, Math.abs(axis.field_1351) > 0.7
                ? target.method_17682()
                : Math.max(target.method_17681(), target.method_17682()));

        // A restraint role shifts the coil along the body axis: role 0 above the center, role 1 below.
        int role = tentacle.getVisualRestraintRole();
        // For example, a standing target 1.8 tall with role 0 puts the band 0.414 above the
        // centre. Roles other than 0 and 1 stay at the centre.
        double band = role == 0 ? longitudinalExtent * 0.23 : role == 1 ? -longitudinalExtent * 0.23 : 0.0;
        class_243 bandCenter = center.method_1019(axis.method_1021(band));
        class_243 radial = origin.method_1020(bandCenter);
        // Removing the component along the axis flattens the offset onto the plane across the
        // body, so the coil begins on the side facing the origin.
        radial = radial.method_1020(axis.method_1021(radial.method_1026(axis)));
        // An origin on the axis has no facing side, so a direction is taken from the target's look
        // instead.
        if (radial.method_1027() < 1.0E-6) radial = fallbackRadial(target, axis, tickDelta);
        radial = radial.method_1029();
        class_243 tangent = axis.method_1036(radial).method_1029();

        // For example, a target 0.6 wide gives 0.3 + 0.045 = 0.345. The 0.13 floor only applies to
        // non-love-sausage targets narrower than 0.17.
        double radius = Math.max(0.13, target.method_17681() * 0.5
                + (tentacle.isLoveSausage() ? 0.18 : TENTACLE_CLEARANCE));
        // Role 0 winds one way and role 1 the other; other roles follow the parity of the entity
        // id.
        double handedness = role == 1 ? -1.0 : role == 0 ? 1.0 : ((tentacle.method_5628() & 1) == 0 ? 1.0 : -1.0);
        double turns = 1.0;
        // Smoothstep easing of the wrap progress.
        double rawWrap = Math.max(0.0, Math.min(1.0, tentacle.getVisualWrapProgress()));
        // For example, a raw value of 0.5 stays 0.5, while 0.25 becomes 0.15625.
        double wrapProgress = rawWrap * rawWrap * (3.0 - 2.0 * rawWrap);

        // Angle 0 of the coil lands exactly here, so the coil's first point matches this coil
        // start.
        class_243 coilStart = bandCenter.method_1019(radial.method_1021(radius));
        var worldPoints = new ArrayList<class_243>(APPROACH_SEGMENTS + COIL_SEGMENTS + 1);

        // Approach path from the origin to the start of the coil.
        float ownerBodyYaw = owner.method_36454();
        if (owner instanceof class_1309 livingOwner) {
            ownerBodyYaw = class_3532.method_17821(tickDelta, livingOwner.field_6220, livingOwner.field_6283);
        }
        for (int index = 0; index <= APPROACH_SEGMENTS; index++) {
            double progress = index / (double) APPROACH_SEGMENTS;
            worldPoints.add(ButcherTentacleGeometry.attackApproachPoint(origin, coilStart,
                    owner.method_17681(), tentacle.isLoveSausage(), role, tentacle.method_5628(),
                    ownerBodyYaw, progress));
        }
        // Grow the coil from the same endpoint that the approach reaches.
        int wrappedSegments = Math.max(1, (int) Math.ceil(COIL_SEGMENTS * wrapProgress));
        for (int index = 1; index <= wrappedSegments; index++) {
            double localProgress = index / (double) wrappedSegments;
            double progress = localProgress * wrapProgress;
            double angle = handedness * Math.PI * 2.0 * turns * progress;
            class_243 around = radial.method_1021(Math.cos(angle) * radius)
                    .method_1019(tangent.method_1021(Math.sin(angle) * radius));
            worldPoints.add(bandCenter.method_1019(around));
        }

        var localPoints = new ArrayList<class_243>(worldPoints.size());
        // Each point is shifted to be relative to the tentacle's render position, matching the
        // space of the renderer's pose matrix.
        for (class_243 point : worldPoints) localPoints.add(point.method_1020(tentacleRenderPosition));
        return new WrapPath(List.copyOf(localPoints));
    }

    /**
     * For poses field_18079 and field_18077 the axis is the look direction. For field_18078 it is
     * the direction from method_18401. Any other pose, or a zero-length vector, gives world up.
     */
    private static class_243 bodyAxis(class_1309 target, float tickDelta) {
        class_4050 pose = target.method_18376();
        if (pose == class_4050.field_18079 || pose == class_4050.field_18077) {
            class_243 look = SandevistanClient.renderRotationVec(target, tickDelta);
            if (look.method_1027() > 1.0E-6) return look.method_1029();
        }
        if (pose == class_4050.field_18078) {
            class_2350 sleeping = target.method_18401();
            if (sleeping != null) {
                class_243 direction = class_243.method_24954(sleeping.method_10163());
                if (direction.method_1027() > 1.0E-6) return direction.method_1029();
            }
        }
        return new class_243(0.0, 1.0, 0.0);
    }

    /**
     * Flattens the look direction onto the plane across the axis. If the look lies along the axis,
     * it uses axis cross +X, and if that also vanishes it uses +Z.
     */
    private static class_243 fallbackRadial(class_1309 target, class_243 axis, float tickDelta) {
        class_243 look = SandevistanClient.renderRotationVec(target, tickDelta);
        class_243 radial = look.method_1020(axis.method_1021(look.method_1026(axis)));
        if (radial.method_1027() > 1.0E-6) return radial.method_1029();
        class_243 fallback = axis.method_1036(new class_243(1.0, 0.0, 0.0));
        return fallback.method_1027() > 1.0E-6 ? fallback.method_1029() : new class_243(0.0, 0.0, 1.0);
    }

    @Environment(EnvType.CLIENT)
    record WrapPath(List<class_243> points) {}
}
