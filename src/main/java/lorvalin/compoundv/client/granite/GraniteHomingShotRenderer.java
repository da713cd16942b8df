/*
 * Draws a homing shot as a chain of energy beam segments along the path the entity actually flew,
 * with a charged orb at its head. Each frame, the interpolated head position is recorded into a
 * per-entity TrailState held in a WeakHashMap. That state drops points beyond a count cap and
 * beyond the current segment length. renderPoints then appends the live head or, when fewer than
 * four points exist, substitutes a straight line back along the render direction. shapeTrail adds
 * a travelling wave perpendicular to the path, and every segment is drawn relative to the head,
 * which is the origin of the matrix stack.
 */
package lorvalin.compoundv.client.granite;

import lorvalin.compoundv.client.render.AbilityBloom;
import lorvalin.compoundv.client.render.AbilityRenderLayers;
import lorvalin.compoundv.client.render.BeamRenderLayers;
import lorvalin.compoundv.client.render.BeamRenderStyle;
import lorvalin.compoundv.client.render.ChargedOrbRenderer;
import lorvalin.compoundv.client.render.EnergyBeamRenderer;
import lorvalin.compoundv.client.render.FiskBeamExperiment;
import lorvalin.compoundv.granite.GraniteHomingShotEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_5617;
import net.minecraft.class_897;

import org.joml.Matrix4f;

/** Renders the Granite homing shot as a wavy energy trail capped by a charged orb. */
@Environment(EnvType.CLIENT)
public final class GraniteHomingShotRenderer extends class_897<GraniteHomingShotEntity> {
    /**
     * Returned by method_3931; the visible drawing goes through the beam and orb renderers
     * instead.
     */
    private static final class_2960 TEXTURE = new class_2960("textures/misc/white.png");
    /**
     * Caps the number of recorded positions before the length trim runs.
     */
    private static final int MAXIMUM_TRAIL_POINTS = 48;
    /**
     * Weak keys let a trail disappear once its entity is no longer referenced, since no entry is
     * removed here.
     */
    private static final Map<GraniteHomingShotEntity, TrailState> TRAILS = new WeakHashMap<>();

    public GraniteHomingShotRenderer(class_5617.class_5618 context) {
        super(context);
        this.field_4673 = 0.0f;
        this.field_4672 = 0.0f;
    }

    @Override
    public boolean method_3933(
            GraniteHomingShotEntity entity,
            class_4604 frustum,
            double x,
            double y,
            double z
    ) {
        // Always reports visible, so the trail, which can stretch far behind the head, is never
        // culled by the frustum test.
        return true;
    }

    @Override
    public void method_3936(
            GraniteHomingShotEntity entity,
            float yaw,
            float tickDelta,
            class_4587 matrices,
            class_4597 providers,
            int light
    ) {
        // Wraps the provider so the beam buffers, the orb and the superclass call all draw through
        // the bloom-aware source.
        providers = AbilityBloom.luminousProvider(providers);
        class_243 direction = entity.getRenderDirection(tickDelta);
        float length = entity.getSegmentLength(tickDelta);
        float width = entity.getBeamWidth();
        // Interpolates between the previous and current tick positions with tickDelta, giving the
        // head position for this frame.
        class_243 head = new class_243(
                class_3532.method_16436(tickDelta, entity.field_6014, entity.method_23317()),
                class_3532.method_16436(tickDelta, entity.field_6036, entity.method_23318()),
                class_3532.method_16436(tickDelta, entity.field_5969, entity.method_23321()));
        TrailState trail = TRAILS.computeIfAbsent(entity, ignored -> new TrailState());
        // Runs every frame, but capture stores a point only once the head has moved at least 0.6
        // from the last one.
        trail.capture(head, length);
        List<class_243> points = trail.renderPoints(head, direction, length);
        Matrix4f matrix = matrices.method_23760().method_23761();
        class_4588 energy = providers.getBuffer(AbilityRenderLayers.lightning());
        class_4588 darkCore = providers.getBuffer(BeamRenderLayers.darkCore());
        List<class_243> shaped = shapeTrail(points, entity, width);
        boolean useFisk = FiskBeamExperiment.isEnabled();
        // Starts at 1 because each segment joins point index-1 to index; renderPoints always
        // yields at least four points, so the divisor below is positive.
        for (int index = 1; index < shaped.size(); ++index) {
            float progress = (float) index / (shaped.size() - 1);
            // Width tapers from 46% at the tail to full at the head and pulses by up to 4%:
            // progress 0.5 with a zero sine gives width * 0.73 * 0.96, about width * 0.70.
            float segmentWidth = width * (0.46f + progress * 0.54f)
                    * (0.96f + 0.04f * class_3532.method_15374(
                            entity.field_6012 * 0.31f + index * 0.83f));
            // Subtracting the head makes each point relative to the entity's render origin, which
            // the matrix already carries.
            class_243 start = shaped.get(index - 1).method_1020(head);
            class_243 end = shaped.get(index).method_1020(head);
            // Both branches draw the same segment with a core of 0.38 of the width; the
            // experimental path takes the provider rather than the pre-fetched buffers.
            if (useFisk) {
                FiskBeamExperiment.drawCameraSpaceBeam(
                        matrix,
                        providers,
                        start,
                        end,
                        entity.getColorRgb(),
                        segmentWidth,
                        segmentWidth * 0.38f,
                        entity.getCoreProfile(),
                        FiskBeamExperiment.Material.NO_BLOOM);
            } else {
                EnergyBeamRenderer.drawCameraSpaceBeam(
                        matrix,
                        energy,
                        darkCore,
                        start,
                        end,
                        entity.getColorRgb(),
                        segmentWidth,
                        segmentWidth * 0.38f,
                        entity.getCoreProfile(),
                        BeamRenderStyle.STANDARD);
            }
        }
        int color = entity.getColorRgb();
        // The orb sits at the origin, which is the head. Its time gains an offset from the low
        // five seed bits, so shots launched together do not pulse in step: a seed ending in 31
        // shifts it by 4.03.
        ChargedOrbRenderer.drawFixed(
                matrices,
                providers,
                class_243.field_1353,
                class_243.field_1353,
                entity.getHeadSize(),
                entity.field_6012 + tickDelta + (entity.getLaunchSeed() & 31L) * 0.13,
                0xffffff,
                color,
                color,
                0.58f);
        super.method_3936(entity, yaw, tickDelta, matrices, providers, light);
    }

    @Override
    public class_2960 method_3931(GraniteHomingShotEntity entity) {
        return TEXTURE;
    }

    private static List<class_243> shapeTrail(
            List<class_243> points,
            GraniteHomingShotEntity entity,
            float width
    ) {
        List<class_243> shaped = new ArrayList<>(points.size());
        int last = points.size() - 1;
        // The low 16 bits of the launch seed give each shot a fixed phase between 0 and about 47.8
        // radians.
        double seedPhase = (entity.getLaunchSeed() & 0xffffL) * 0.00073;
        double[] distanceFromHead = new double[points.size()];
        // Walks backwards so each entry holds the path length from that point to the head, which
        // is the last point and keeps 0.
        for (int index = last - 1; index >= 0; --index) {
            distanceFromHead[index] = distanceFromHead[index + 1]
                    + points.get(index).method_1022(points.get(index + 1));
        }
        // Entry 0 is the whole trail length; the floor keeps the division below finite when every
        // point coincides.
        double totalLength = Math.max(1.0e-5, distanceFromHead[0]);
        for (int index = 0; index <= last; ++index) {
            class_243 point = points.get(index);
            // Leaves both ends in place so the wave meets the tail and the orb exactly.
            if (index == 0 || index == last) {
                shaped.add(point);
                continue;
            }
            // Takes the tangent from the neighbours on either side of the point.
            class_243 tangent = points.get(Math.min(last, index + 1))
                    .method_1020(points.get(Math.max(0, index - 1)));
            // When both neighbours are in the same place there is no direction, so the point stays
            // unshaped.
            if (tangent.method_1027() < 1.0e-6) {
                shaped.add(point);
                continue;
            }
            tangent = tangent.method_1029();
            // Crossing with world up gives a horizontal side vector; when the trail runs straight
            // up or down that cross is zero, so world X is used instead.
            class_243 side = tangent.method_1036(new class_243(0.0, 1.0, 0.0));
            if (side.method_1027() < 1.0e-6) {
                side = tangent.method_1036(new class_243(1.0, 0.0, 0.0));
            }
            side = side.method_1029();
            // Completes a frame perpendicular to both the tangent and the side vector.
            class_243 up = side.method_1036(tangent).method_1029();
            // Progress is 0 at the tail and 1 at the head, so sin(pi * progress) makes the wave
            // largest mid-trail and zero at both ends.
            double progress = 1.0 - distanceFromHead[index] / totalLength;
            double envelope = Math.sin(Math.PI * progress);
            // Before the envelope, the amplitude is 0.65 of the width clamped to 0.16..0.24: width
            // 0.3 gives 0.195, and width 1 gives 0.24.
            double amplitude = class_3532.method_15350(width * 0.65, 0.16, 0.24) * envelope;
            // Phase rises with entity age and falls with distance from the head, so crests travel
            // from the head toward the tail.
            double phase = seedPhase + entity.field_6012 * 0.07
                    - distanceFromHead[index] * 0.34;
            // The side offset uses the full amplitude, while the up offset uses 0.42 of it at 0.73
            // of the frequency, so the two axes drift out of step instead of forming a flat
            // zigzag.
            shaped.add(point
                    .method_1019(side.method_1021(Math.sin(phase) * amplitude))
                    .method_1019(up.method_1021(Math.cos(phase * 0.73) * amplitude * 0.42)));
        }
        return shaped;
    }

    /**
     * Holds world-space head positions for one shot, oldest first, so the last entry is the most
     * recently captured head.
     */
    @Environment(EnvType.CLIENT)
    private static final class TrailState {
        private final List<class_243> points = new ArrayList<>();

        private void capture(class_243 position, double maximumLength) {
            // Adds a point only at 0.6 or more from the previous one, so a slow or stationary shot
            // does not fill the list with near-duplicates.
            if (points.isEmpty()
                    || points.get(points.size() - 1).method_1022(position) >= 0.6) {
                points.add(position);
            }
            // Applies the count cap first and then the length trim; both remove from the oldest
            // end.
            while (points.size() > MAXIMUM_TRAIL_POINTS) {
                points.remove(0);
            }
            // Trims tail points until the path fits maximumLength but always keeps two, so a
            // maximumLength of 0 stops at two points.
            while (points.size() > 2 && pathLength() > maximumLength) {
                points.remove(0);
            }
        }

        private List<class_243> renderPoints(
                class_243 head,
                class_243 direction,
                double desiredLength
        ) {
            List<class_243> result = new ArrayList<>(points);
            // Appends the live head unless it coincides with the last captured point, so the drawn
            // trail always reaches the interpolated head.
            if (result.isEmpty()
                    || result.get(result.size() - 1).method_1025(head) > 1.0e-6) {
                result.add(head);
            }
            // With fewer than four points, as just after spawning, the recorded path is replaced
            // by nine evenly spaced points from desiredLength behind the head, along direction, up
            // to the head itself at progress 1.
            if (result.size() < 4) {
                result.clear();
                int segments = 8;
                for (int index = 0; index <= segments; ++index) {
                    double progress = (double) index / segments;
                    result.add(head.method_1020(direction.method_1021(
                            desiredLength * (1.0 - progress))));
                }
            }
            return result;
        }

        /**
         * Sums the distances between consecutive points, giving 0 for fewer than two points.
         */
        private double pathLength() {
            double length = 0.0;
            for (int index = 1; index < points.size(); ++index) {
                length += points.get(index - 1).method_1022(points.get(index));
            }
            return length;
        }
    }
}
