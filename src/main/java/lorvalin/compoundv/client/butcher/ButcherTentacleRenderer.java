/*
 * Draws a tentacle entity on the client as a chain of six-sided textured tube chunks that ends in
 * a pulsing mouth with two teeth. Every vertex is placed relative to the tentacle's own
 * interpolated position. The render entry looks up the owner by id and then takes one of four
 * paths: a separate renderer for the love-sausage variant, a support path that samples a shared
 * curve from a slot root on the owner, a wrapped coil when ButcherTentacleWrapGeometry returns
 * one, or a straight line from the owner's chest that sways in the lashing modes. Each path draws
 * through drawChunk and drawMouth, which write quads into one buffer bound to the tentacle
 * texture.
 */
package lorvalin.compoundv.client.butcher;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.butcher.ButcherTentacleEntity;
import lorvalin.compoundv.butcher.ButcherTentacleGeometry;
import lorvalin.compoundv.butcher.ButcherTentacleMode;
import lorvalin.compoundv.client.speed.SandevistanClient;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_897;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class ButcherTentacleRenderer extends class_897<ButcherTentacleEntity> {
    private static final class_2960 TEXTURE = TheBoysMod.id("textures/entity/butcher_tentacle.png");
    /**
     * Number of chunks in the straight path. drawChunk repeats its texture rows every 16 chunks,
     * so here each chunk gets exactly one sixteenth of the texture height.
     */
    private static final int SEGMENTS = 16;
    /**
     * Tube radius, the distance from the centre line to each of the six corners, for the straight
     * and wrapped paths. The support path passes its own 0.04928 instead.
     */
    private static final float WIDTH = 0.044F;
    public ButcherTentacleRenderer(class_5617.class_5618 context) {
        super(context);
        this.field_4673 = 0.0F;
    }

    @Override
    public boolean method_3933(ButcherTentacleEntity entity, class_4604 frustum, double x, double y, double z) {
        // Returning true for every frustum keeps the tube drawn even when the entity's own
        // position is out of view but the part reaching back to the owner is still visible.
        return true;
    }

    @Override
    public void method_3936(ButcherTentacleEntity entity, float yaw, float tickDelta, class_4587 matrices,
                            class_4597 vertexConsumers, int light) {
        // All of the geometry is anchored on the owner. If the id no longer resolves in this
        // world, nothing is drawn, and the base render call is skipped too.
        class_1297 owner = entity.method_37908().method_8469(entity.getOwnerEntityId());
        if (owner == null) return;
        // The love-sausage and support variants draw their own body, still run the base render,
        // and then return before the straight-line path.
        if (entity.isLoveSausage()) {
            LoveSausageTentacleRenderer.renderFor(entity, owner, tickDelta, matrices, vertexConsumers, light);
            super.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
            return;
        }
        if (entity.isSupportTentacle()) {
            renderSupport(entity, owner, tickDelta, matrices, vertexConsumers, light);
            super.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
            return;
        }
        // Tentacles flagged as mirrored by a support return here without drawing anything and
        // without the base render call.
        if (entity.isMirroredBySupport()) return;

        // Coordinates are made relative to the tentacle. The chest point becomes start and the
        // tentacle itself is end at the origin; for example, a chest 2 blocks above the entity
        // gives start (0,2,0) and end (0,0,0).
        class_243 entityPos = entity.method_30950(tickDelta);
        class_243 origin = chestPosition(owner, tickDelta);
        class_243 start = origin.method_1020(entityPos);
        class_243 end = class_243.field_1353;
        class_243 forward = end.method_1020(start);
        // If the chest coincides with the tentacle there is no direction to build a frame from, so
        // nothing is drawn.
        if (forward.method_1027() < 1.0E-6) return;

        class_4588 vertices = vertexConsumers.getBuffer(class_1921.method_23578(TEXTURE));
        Matrix4f matrix = matrices.method_23760().method_23761();
        Matrix3f normalMatrix = matrices.method_23760().method_23762();
        // Animation time in ticks, including the fraction between ticks. The sway and the mouth
        // pulse both use it.
        double time = entity.field_6012 + tickDelta;

        // A non-null wrap means the tentacle is latched onto a live target. The coil then replaces
        // the straight path entirely and starts from the same chest origin.
        var wrap = ButcherTentacleWrapGeometry.create(entity, owner, origin, entityPos, tickDelta);
        if (wrap != null) {
            renderWrappedPath(entity, wrap, matrix, normalMatrix, vertices, light, time);
            super.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
            return;
        }

        // This builds a frame around the line. side is horizontal and perpendicular to the line;
        // when the line is vertical the cross product with world up vanishes and side falls back
        // to +X. up is then perpendicular to both.
        class_243 direction = forward.method_1029();
        class_243 side = direction.method_1036(new class_243(0.0, 1.0, 0.0));
        if (side.method_1027() < 1.0E-6) side = new class_243(1.0, 0.0, 0.0); else side = side.method_1029();
        class_243 up = side.method_1036(direction).method_1029();
        boolean hurt = entity.getHurtFlashTicks() > 0;
        class_243 previous = start;
        // Indexing starts at 1 because previous already holds the start point, so 16 chunks cover
        // t from 1/16 to 1.
        for (int index = 1; index <= SEGMENTS; index++) {
            float t = index / (float) SEGMENTS;
            class_243 point = start.method_35590(end, t);
            // In lash/hold the whole tentacle sways, not only the mouth. Each tentacle gets its own
            // deterministic lateral sweep derived from its entity id so that tentacles don't overlap.
            if (entity.getTentacleMode() == ButcherTentacleMode.LASHING
                    || entity.getTentacleMode() == ButcherTentacleMode.LASH_HOLDING) {
                // sin(pi*t) is 0 at both ends and 1 at t = 0.5. The sway therefore leaves the
                // chest and the tip in place and bulges most in the middle.
                double envelope = Math.sin(Math.PI * t);
                // Bits 0 and 1 of the entity id choose one of four lanes. For example, id 6
                // (binary 110) gives side +1 and up -1.
                double laneSide = (entity.method_5628() & 1) == 0 ? 1.0 : -1.0;
                double laneUp = (entity.method_5628() & 2) == 0 ? 1.0 : -1.0;
                // Scaling the id by the golden ratio gives each tentacle its own phase offset for
                // the waves below.
                double phase = entity.method_5628() * 1.61803398875;
                // Each offset is a fixed lane shift plus a travelling wave. With lane +1 at t =
                // 0.5, the side offset ranges from 0.081 to 0.129.
                double livingSide = laneSide * 0.105 + Math.sin(time * 0.24 + t * 5.2 + phase) * 0.024;
                double livingUp = laneUp * 0.052 + Math.sin(time * 0.19 + t * 4.1 + phase * 0.73) * 0.018;
                point = point.method_1019(side.method_1021(livingSide * envelope)).method_1019(up.method_1021(livingUp * envelope));
            }
            // Each chunk runs from the previous point, which may be swayed, to this one, so
            // neighbouring chunks share their end points.
            drawChunk(matrix, normalMatrix, vertices, previous, point, WIDTH, index, light, hurt);
            previous = point;
        }

        // The envelope is zero at t = 1, so previous is the tentacle position. The mouth uses the
        // unswayed line frame built above.
        drawMouth(matrix, normalMatrix, vertices, previous, direction, side, up, time, light, hurt);
        super.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
    }

    /**
     * Draws a precomputed wrap polyline with one chunk for each pair of neighbouring points. The
     * index counts from 1 so the texture rows line up the same way as in the straight path. With
     * fewer than two points there is no segment or mouth direction, so nothing is drawn.
     */
    private static void renderWrappedPath(ButcherTentacleEntity entity, ButcherTentacleWrapGeometry.WrapPath wrap,
                                          Matrix4f matrix, Matrix3f normalMatrix, class_4588 vertices,
                                          int light, double time) {
        java.util.List<class_243> points = wrap.points();
        if (points.size() < 2) return;
        boolean hurt = entity.getHurtFlashTicks() > 0;
        for (int index = 1; index < points.size(); index++) {
            drawChunk(matrix, normalMatrix, vertices, points.get(index - 1), points.get(index),
                    WIDTH, index, light, hurt);
        }

        // The mouth at the head of the restraint faces along the final visible tentacle chunk.
        class_243 end = points.get(points.size() - 1);
        class_243 direction = end.method_1020(points.get(points.size() - 2)).method_1029();
        class_243 side = direction.method_1036(new class_243(0.0, 1.0, 0.0));
        if (side.method_1027() < 1.0E-6) side = new class_243(1.0, 0.0, 0.0); else side = side.method_1029();
        class_243 up = side.method_1036(direction).method_1029();
        drawMouth(matrix, normalMatrix, vertices, end, direction, side, up, time, light, hurt);
    }

    /**
     * The support path roots the tentacle at the owner's support slot, computed from the
     * interpolated body yaw and the position from SandevistanClient. If the tentacle is latched,
     * the coil starts from that root. Otherwise the shared curve is sampled in 24 steps with a
     * slightly wider tube.
     */
    private static void renderSupport(ButcherTentacleEntity entity, class_1297 owner, float tickDelta,
                                      class_4587 matrices, class_4597 vertexConsumers, int light) {
        class_243 entityPos = entity.method_30950(tickDelta);
        class_243 ownerPos = SandevistanClient.renderPosition(owner, tickDelta);
        float bodyYaw = owner.method_36454();
        // For living owners, the yaw is interpolated by tickDelta between field_6220 and
        // field_6283 so the root moves smoothly between ticks. Other entities use method_36454
        // directly.
        if (owner instanceof class_1309 living) bodyYaw = class_3532.method_17821(tickDelta, living.field_6220, living.field_6283);
        class_243 supportRoot = ButcherTentacleGeometry.root(owner, entity.getSupportSlot(), bodyYaw, ownerPos);
        var wrap = ButcherTentacleWrapGeometry.create(entity, owner, supportRoot, entityPos, tickDelta);
        if (wrap != null) {
            class_4588 wrapVertices = vertexConsumers.getBuffer(class_1921.method_23578(TEXTURE));
            renderWrappedPath(entity, wrap, matrices.method_23760().method_23761(),
                    matrices.method_23760().method_23762(), wrapVertices, light, entity.field_6012 + tickDelta);
            return;
        }
        // The curve is animated by the owner's age, while the mouth pulse below uses the
        // tentacle's own age.
        var worldCurve = ButcherTentacleGeometry.curve(owner, entity.getSupportSlot(), entityPos,
                entity.getTentacleMode(), bodyYaw, ownerPos, owner.field_6012 + tickDelta, entity.isMirroringAttack());
        class_4588 vertices = vertexConsumers.getBuffer(class_1921.method_23578(TEXTURE));
        Matrix4f matrix = matrices.method_23760().method_23761();
        Matrix3f normalMatrix = matrices.method_23760().method_23762();
        boolean hurt = entity.getHurtFlashTicks() > 0;
        // Curve samples are in world space. Subtracting entityPos makes them relative to the
        // tentacle, which is the space the pose matrix expects.
        class_243 previous = worldCurve.start().method_1020(entityPos);
        for (int index = 1; index <= 24; index++) {
            class_243 point = worldCurve.sample(index / 24.0).method_1020(entityPos);
            drawChunk(matrix, normalMatrix, vertices, previous, point, 0.04928F, index, light, hurt);
            previous = point;
        }
        // The tip direction spans the last 6% of the curve, from the 0.94 sample to the t = 1
        // point. That is longer than the final chunk, which covers only 1/24 of the curve.
        class_243 beforeTip = worldCurve.sample(0.94).method_1020(entityPos);
        class_243 direction = previous.method_1020(beforeTip).method_1029();
        class_243 side = direction.method_1036(new class_243(0.0, 1.0, 0.0));
        if (side.method_1027() < 1.0E-6) side = new class_243(1.0, 0.0, 0.0); else side = side.method_1029();
        class_243 up = side.method_1036(direction).method_1029();
        drawMouth(matrix, normalMatrix, vertices, previous, direction, side, up, entity.field_6012 + tickDelta, light, hurt);
    }

    @Override
    public class_2960 method_3931(ButcherTentacleEntity entity) {
        return TEXTURE;
    }

    /**
     * Returns a point 72% of the owner's height above its interpolated render position, pushed
     * 0.08 along the body yaw. The horizontal vector is (-sin yaw, 0, cos yaw), so yaw 0 gives
     * (0,0,1) and yaw 90 gives (-1,0,0).
     */
    private static class_243 chestPosition(class_1297 owner, float tickDelta) {
        float yaw = owner.method_36454();
        if (owner instanceof class_1309 living) {
            yaw = class_3532.method_17821(tickDelta, living.field_6220, living.field_6283);
        }
        double radians = Math.toRadians(yaw);
        class_243 horizontal = new class_243(-Math.sin(radians), 0.0, Math.cos(radians));
        return SandevistanClient.renderPosition(owner, tickDelta)
                .method_1031(0.0, owner.method_17682() * 0.72, 0.0)
                .method_1019(horizontal.method_1021(0.08));
    }

    /**
     * Emits one hexagonal tube segment between two points. It builds a frame around the segment
     * and places six faces 60 degrees apart at radius width. Segments shorter than 0.001 are
     * skipped. V takes the chunk's sixteenth of the texture: index 1 maps to 0..1/16, and index 17
     * wraps back to the same range. U runs around the tube in sixths.
     */
    private static void drawChunk(Matrix4f matrix, Matrix3f normalMatrix, class_4588 vertices,
                                  class_243 start, class_243 end, float width, int index, int light, boolean hurt) {
        class_243 direction = end.method_1020(start);
        if (direction.method_1027() < 1.0E-6) return;
        direction = direction.method_1029();
        class_243 side = direction.method_1036(new class_243(0.0, 1.0, 0.0));
        if (side.method_1027() < 1.0E-6) side = new class_243(1.0, 0.0, 0.0); else side = side.method_1029();
        class_243 up = side.method_1036(direction).method_1029();
        float v0 = ((index - 1) % 16) / 16.0F;
        float v1 = ((index - 1) % 16 + 1) / 16.0F;

        int sides = 6;
        for (int face = 0; face < sides; face++) {
            double angle0 = Math.PI * 2.0 * face / sides;
            double angle1 = Math.PI * 2.0 * (face + 1) / sides;
            class_243 radial0 = side.method_1021(Math.cos(angle0) * width).method_1019(up.method_1021(Math.sin(angle0) * width));
            class_243 radial1 = side.method_1021(Math.cos(angle1) * width).method_1019(up.method_1021(Math.sin(angle1) * width));
            float u0 = face / (float) sides;
            float u1 = (face + 1) / (float) sides;
            // Faces whose first edge lies on the upper half gain up to 20 red as a highlight. Face
            // 1, at 60 degrees, gives 112 + round(17.32) = 129, while faces 0, 3, 4 and 5 stay at
            // 112. When hurt, a fixed 232/54/54 replaces the colour.
            int shade = 112 + (int) Math.round(20.0 * Math.max(0.0, Math.sin(angle0)));
            drawTubeFace(matrix, normalMatrix, vertices, start, end, radial0, radial1, u0, v0, u1, v1,
                    hurt ? 232 : shade, hurt ? 54 : 42, hurt ? 54 : 32, light);
        }
    }

    private static void drawTubeFace(Matrix4f matrix, Matrix3f normalMatrix, class_4588 vertices,
                                     class_243 start, class_243 end, class_243 radial0, class_243 radial1,
                                     float u0, float v0, float u1, float v1, int red, int green, int blue, int light) {
        // The corners go start+radial0, start+radial1, end+radial1, end+radial0, walking the face
        // as a loop. The start edge takes v1 and the end edge takes v0.
        vertex(matrix, normalMatrix, vertices, start.method_1019(radial0), u0, v1, red, green, blue, light);
        vertex(matrix, normalMatrix, vertices, start.method_1019(radial1), u1, v1, red, green, blue, light);
        vertex(matrix, normalMatrix, vertices, end.method_1019(radial1), u1, v0, red, green, blue, light);
        vertex(matrix, normalMatrix, vertices, end.method_1019(radial0), u0, v0, red, green, blue, light);
    }

    /**
     * Places a quad 0.042 past the tip, oriented by the tube frame. Its half-width pulses between
     * 0.85 and 1.0 of 0.0726, with a period of about 14 ticks. It samples the texture quarter with
     * u from 0.5 to 1 and v from 0 to 0.5.
     */
    private static void drawMouth(Matrix4f matrix, Matrix3f normalMatrix, class_4588 vertices,
                                  class_243 center, class_243 direction, class_243 side, class_243 up,
                                  double time, int light, boolean hurt) {
        float pulse = 0.85F + 0.15F * (float) Math.sin(time * 0.45);
        float width = 0.0726F * pulse;
        float height = 0.0506F;
        class_243 forward = direction.method_1021(0.042);
        class_243 horizontal = side.method_1021(width);
        class_243 vertical = up.method_1021(height);
        class_243 mouthCenter = center.method_1019(forward);

        drawBillboard(matrix, normalMatrix, vertices, mouthCenter, horizontal, vertical,
                0.5F, 0.0F, 1.0F, 0.5F, hurt ? 190 : 58, hurt ? 20 : 16, hurt ? 28 : 14, light);
        // The teeth sit at plus and minus 45% of the half-width. One hangs from the top edge and
        // the other rises from the bottom edge.
        drawTooth(matrix, normalMatrix, vertices, mouthCenter, horizontal.method_1021(0.45), vertical, true, light);
        drawTooth(matrix, normalMatrix, vertices, mouthCenter, horizontal.method_1021(-0.45), vertical, false, light);
    }

    private static void drawTooth(Matrix4f matrix, Matrix3f normalMatrix, class_4588 vertices, class_243 center,
                                  class_243 offset, class_243 vertical, boolean top, int light) {
        // Each tooth runs from a base at 0.95 of the half-height toward a tip at 0.25, and the tip
        // is pulled 15% further toward the centre. The base is 0.034 wide, measured along the
        // offset direction.
        class_243 base = center.method_1019(offset).method_1019(vertical.method_1021(top ? 0.95 : -0.95));
        class_243 tip = center.method_1019(offset.method_1021(0.85)).method_1019(vertical.method_1021(top ? 0.25 : -0.25));
        class_243 side = offset.method_1029().method_1021(0.017F);
        vertex(matrix, normalMatrix, vertices, base.method_1020(side), 0.50F, 0.50F, 230, 218, 176, light);
        vertex(matrix, normalMatrix, vertices, base.method_1019(side), 0.75F, 0.50F, 230, 218, 176, light);
        // Sending the tip twice collapses this four-vertex quad into a triangle.
        vertex(matrix, normalMatrix, vertices, tip, 0.625F, 0.75F, 250, 238, 196, light);
        vertex(matrix, normalMatrix, vertices, tip, 0.625F, 0.75F, 250, 238, 196, light);
    }

    private static void drawBillboard(Matrix4f matrix, Matrix3f normalMatrix, class_4588 vertices,
                                      class_243 center, class_243 horizontal, class_243 vertical,
                                      float u0, float v0, float u1, float v1,
                                      int red, int green, int blue, int light) {
        // The corners run minus/minus, plus/minus, plus/plus, minus/plus around center, using the
        // half extents horizontal and vertical.
        vertex(matrix, normalMatrix, vertices, center.method_1020(horizontal).method_1020(vertical), u0, v1, red, green, blue, light);
        vertex(matrix, normalMatrix, vertices, center.method_1019(horizontal).method_1020(vertical), u1, v1, red, green, blue, light);
        vertex(matrix, normalMatrix, vertices, center.method_1019(horizontal).method_1019(vertical), u1, v0, red, green, blue, light);
        vertex(matrix, normalMatrix, vertices, center.method_1020(horizontal).method_1019(vertical), u0, v0, red, green, blue, light);
    }

    private static void drawQuad(Matrix4f matrix, Matrix3f normalMatrix, class_4588 vertices,
                                 class_243 start, class_243 end, class_243 side,
                                 float u0, float v0, float u1, float v1,
                                 int red, int green, int blue, int light) {
        vertex(matrix, normalMatrix, vertices, start.method_1020(side), u0, v1, red, green, blue, light);
        vertex(matrix, normalMatrix, vertices, start.method_1019(side), u1, v1, red, green, blue, light);
        vertex(matrix, normalMatrix, vertices, end.method_1019(side), u1, v0, red, green, blue, light);
        vertex(matrix, normalMatrix, vertices, end.method_1020(side), u0, v0, red, green, blue, light);
    }

    private static void vertex(Matrix4f matrix, Matrix3f normalMatrix, class_4588 vertices, class_243 pos,
                               float u, float v, int red, int green, int blue, int light) {
        // Writes one full vertex: the position through the pose matrix, opaque colour, UV, the
        // overlay constant class_4608.field_21444, the packed light, and a fixed (0,1,0) normal
        // through the normal matrix. Every face therefore gets the same normal.
        vertices.method_22918(matrix, (float) pos.field_1352, (float) pos.field_1351, (float) pos.field_1350)
                .method_1336(red, green, blue, 255)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_22916(light)
                .method_23763(normalMatrix, 0.0F, 1.0F, 0.0F)
                .method_1344();
    }
}
