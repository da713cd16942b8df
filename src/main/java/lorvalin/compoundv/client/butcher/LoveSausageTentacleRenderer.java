/*
 * Draws the tentacle as hand-built textured geometry running from the owner's belly to the
 * tentacle entity, which sits at the render origin. renderFor finds the belly point, then either
 * follows the point list from ButcherTentacleWrapGeometry.create when that returns one, or splits
 * the straight line into SEGMENTS pieces. Each piece goes through drawChunk, and drawMouth caps
 * the last point with a pulsing mouth and two teeth. All geometry ends in vertex, which writes
 * into one buffer bound to one texture, so each part samples a different region of that image. A
 * positive hurt flash counter swaps the body and mouth colors for red tones.
 */
package lorvalin.compoundv.client.butcher;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.butcher.ButcherTentacleEntity;
import lorvalin.compoundv.client.speed.SandevistanClient;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class LoveSausageTentacleRenderer {
    private static final class_2960 TEXTURE = TheBoysMod.id("textures/entity/lovesausage_tentacle.png");
    /**
     * Chunk count on the straight path, and also the length of the texture's repeating v range in
     * drawChunk, so v advances 1/16 per chunk.
     */
    private static final int SEGMENTS = 16;
    /**
     * Half-width in blocks of the side quad, so a chunk is 0.352 wide; the up quad uses 82% of
     * this.
     */
    private static final float WIDTH = 0.176f;
    /**
     * Color of the side-facing quad in each chunk; the SHADOW values color the crossing up-facing
     * quad, so the two read as lit and shaded faces.
     */
    private static final int BODY_R = 220;
    private static final int BODY_G = 185;
    private static final int BODY_B = 155;
    private static final int SHADOW_R = 190;
    private static final int SHADOW_G = 150;
    private static final int SHADOW_B = 125;

    private LoveSausageTentacleRenderer() {
    }

    public static void renderFor(
            ButcherTentacleEntity entity,
            class_1297 owner,
            float tickDelta,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light
    ) {
        class_243 entityPos = entity.method_30950(tickDelta);
        class_243 origin = bellyPosition(owner, tickDelta);

        // Positions are relative to the tentacle entity, which sits at the render origin
        class_243 start = origin.method_1020(entityPos);
        class_243 end = class_243.field_1353;
        class_243 forward = end.method_1020(start);

        // A belly sitting on the entity gives a zero-length line that cannot be normalized, so
        // nothing is drawn, and the wrap path is skipped too.
        if (forward.method_1027() < 1.0E-6) {
            return;
        }

        class_4588 vertices = vertexConsumers.getBuffer(class_1921.method_23578(TEXTURE));
        Matrix4f matrix = matrices.method_23760().method_23761();
        Matrix3f normalMatrix = matrices.method_23760().method_23762();
        // Age plus the partial tick gives a smoothly rising time for the mouth pulse.
        double time = entity.field_6012 + tickDelta;

        ButcherTentacleWrapGeometry.WrapPath wrap = ButcherTentacleWrapGeometry.create(
                entity,
                owner,
                origin,
                entityPos,
                tickDelta
        );

        // A non-null wrap path replaces the straight line entirely.
        if (wrap != null) {
            renderWrappedPath(entity, wrap, matrix, normalMatrix, vertices, light, time);
            return;
        }

        class_243 direction = forward.method_1029();
        // Crossing with world up gives a horizontal axis perpendicular to the tentacle; when the
        // tentacle points straight up or down the product is near zero, so the world X axis is
        // used instead.
        class_243 side = direction.method_1036(new class_243(0.0, 1.0, 0.0));

        if (side.method_1027() < 1.0E-6) {
            side = new class_243(1.0, 0.0, 0.0);
        } else {
            side = side.method_1029();
        }

        // Third axis, perpendicular to both, gives the mouth its vertical extent.
        class_243 up = side.method_1036(direction).method_1029();
        boolean hurt = entity.getHurtFlashTicks() > 0;
        class_243 previous = start;

        // Running from 1 to SEGMENTS inclusive ends exactly on end (t = 16/16 = 1) and hands
        // indices 1 to 16 to drawChunk for texture v; for example index 4 spans t 0.1875 to 0.25.
        for (int index = 1; index <= SEGMENTS; index++) {
            float t = index / (float) SEGMENTS;
            class_243 point = start.method_35590(end, t);
            drawChunk(matrix, normalMatrix, vertices, previous, point, WIDTH, index, light, hurt);
            previous = point;
        }

        // previous now equals end, so the mouth is drawn at the entity.
        drawMouth(matrix, normalMatrix, vertices, previous, direction, side, up, time, light, hurt);
    }

    private static void renderWrappedPath(
            ButcherTentacleEntity entity,
            ButcherTentacleWrapGeometry.WrapPath wrap,
            Matrix4f matrix,
            Matrix3f normalMatrix,
            class_4588 vertices,
            int light,
            double time
    ) {
        List<class_243> points = wrap.points();

        // A single point gives no segment to draw and no direction for the mouth.
        if (points.size() < 2) {
            return;
        }

        boolean hurt = entity.getHurtFlashTicks() > 0;

        // On long paths the index keeps counting past SEGMENTS; drawChunk wraps it with a modulo
        // so the texture repeats.
        for (int index = 1; index < points.size(); index++) {
            drawChunk(
                    matrix,
                    normalMatrix,
                    vertices,
                    points.get(index - 1),
                    points.get(index),
                    WIDTH,
                    index,
                    light,
                    hurt
            );
        }

        class_243 end = points.get(points.size() - 1);
        // The mouth faces along the last segment, from the second-to-last point to the final one.
        class_243 direction = end.method_1020(points.get(points.size() - 2)).method_1029();
        class_243 side = direction.method_1036(new class_243(0.0, 1.0, 0.0));

        if (side.method_1027() < 1.0E-6) {
            side = new class_243(1.0, 0.0, 0.0);
        } else {
            side = side.method_1029();
        }

        class_243 up = side.method_1036(direction).method_1029();
        drawMouth(matrix, normalMatrix, vertices, end, direction, side, up, time, light, hurt);
    }

    private static class_243 bellyPosition(class_1297 owner, float tickDelta) {
        // Only the horizontal part of the look is kept, so pitch does not move the belly; when
        // looking almost straight up or down it stays near zero and is left unnormalized, so the
        // forward nudge nearly vanishes.
        class_243 look = SandevistanClient.renderRotationVec(owner, tickDelta);
        class_243 horizontal = new class_243(look.field_1352, 0.0, look.field_1350);

        if (horizontal.method_1027() > 1.0E-5) {
            horizontal = horizontal.method_1029();
        }

        // Raises the point by 42% of the owner's height and moves it 0.08 blocks toward the
        // facing; for example an owner 1.8 tall gives a belly 0.756 above its position.
        return SandevistanClient.renderPosition(owner, tickDelta)
                .method_1031(0.0, owner.method_17682() * 0.42, 0.0)
                .method_1019(horizontal.method_1021(0.08));
    }

    private static void drawChunk(
            Matrix4f matrix,
            Matrix3f normalMatrix,
            class_4588 vertices,
            class_243 start,
            class_243 end,
            float width,
            int index,
            int light,
            boolean hurt
    ) {
        class_243 direction = end.method_1020(start);

        // Zero-length pieces are skipped because their direction cannot be normalized.
        if (direction.method_1027() < 1.0E-6) {
            return;
        }

        direction = direction.method_1029();

        class_243 side = direction.method_1036(new class_243(0.0, 1.0, 0.0));

        if (side.method_1027() < 1.0E-6) {
            side = new class_243(1.0, 0.0, 0.0);
        } else {
            side = side.method_1029();
        }

        class_243 up = side.method_1036(direction).method_1029();
        float u0 = 0.0f;
        float u1 = 0.5f;
        // v covers the (index - 1) mod 16 strip of the texture: index 1 gets 0 to 0.0625, and
        // index 17 wraps back to 0 to 0.0625; u stays in the left half, while the mouth and teeth
        // use the right half.
        float v0 = ((index - 1) % SEGMENTS) / (float) SEGMENTS;
        float v1 = ((index - 1) % SEGMENTS + 1) / (float) SEGMENTS;
        int r1 = hurt ? 232 : BODY_R;
        int g1 = hurt ? 54 : BODY_G;
        int b1 = hurt ? 54 : BODY_B;
        int r2 = hurt ? 205 : SHADOW_R;
        int g2 = hurt ? 34 : SHADOW_G;
        int b2 = hurt ? 42 : SHADOW_B;

        // Two quads cross along the chunk axis, one spread along side and a narrower one along up,
        // so the chunk shows width from more than one viewing angle.
        drawQuad(
                matrix,
                normalMatrix,
                vertices,
                start,
                end,
                side.method_1021(width),
                u0,
                v0,
                u1,
                v1,
                r1,
                g1,
                b1,
                light
        );

        drawQuad(
                matrix,
                normalMatrix,
                vertices,
                start,
                end,
                up.method_1021(width * 0.82f),
                u0,
                v0,
                u1,
                v1,
                r2,
                g2,
                b2,
                light
        );
    }

    private static void drawMouth(
            Matrix4f matrix,
            Matrix3f normalMatrix,
            class_4588 vertices,
            class_243 center,
            class_243 direction,
            class_243 side,
            class_243 up,
            double time,
            int light,
            boolean hurt
    ) {
        // pulse swings between 0.7 and 1.0 with a period of about 14 ticks (2π / 0.45), so the
        // mouth's half-width ranges from about 0.203 to 0.2904 while its height stays fixed.
        float pulse = 0.85f + 0.15f * (float) Math.sin(time * 0.45);
        float width = 0.2904f * pulse;
        float height = 0.2024f;
        class_243 forward = direction.method_1021(0.042);
        class_243 horizontal = side.method_1021(width);
        class_243 vertical = up.method_1021(height);
        // The mouth is pushed 0.042 past the tip along the tentacle's direction so it sits in
        // front of the last chunk.
        class_243 mouthCenter = center.method_1019(forward);
        int mr = hurt ? 190 : 170;
        int mg = hurt ? 20 : 130;
        int mb = hurt ? 28 : 105;

        // The mouth takes the texture's upper-right quarter, u 0.5 to 1 and v 0 to 0.5.
        drawBillboard(
                matrix,
                normalMatrix,
                vertices,
                mouthCenter,
                horizontal,
                vertical,
                0.5f,
                0.0f,
                1.0f,
                0.5f,
                mr,
                mg,
                mb,
                light
        );

        // Teeth sit at 45% of the half-width: one on the +side hanging from the top edge, one on
        // the -side rising from the bottom edge.
        drawTooth(matrix, normalMatrix, vertices, mouthCenter, horizontal.method_1021(0.45), vertical, true, light);
        drawTooth(matrix, normalMatrix, vertices, mouthCenter, horizontal.method_1021(-0.45), vertical, false, light);
    }

    private static void drawTooth(
            Matrix4f matrix,
            Matrix3f normalMatrix,
            class_4588 vertices,
            class_243 center,
            class_243 offset,
            class_243 vertical,
            boolean top,
            int light
    ) {
        // The base lies at 95% of the half-height toward the top or bottom edge; the tip sits 85%
        // of the way out and only a quarter of the height from center, so the tooth slants inward.
        class_243 base = center.method_1019(offset).method_1019(vertical.method_1021(top ? 0.95 : -0.95));
        class_243 tip = center.method_1019(offset.method_1021(0.85)).method_1019(vertical.method_1021(top ? 0.25 : -0.25));
        // The base is 0.017 blocks to each side along the offset's direction.
        class_243 side = offset.method_1029().method_1021(0.017f);

        // Four vertices are emitted because the buffer takes quads; repeating the tip collapses
        // the fourth corner and leaves a triangle.
        vertex(matrix, normalMatrix, vertices, base.method_1020(side), 0.5f, 0.5f, 230, 218, 200, light);
        vertex(matrix, normalMatrix, vertices, base.method_1019(side), 0.75f, 0.5f, 230, 218, 200, light);
        vertex(matrix, normalMatrix, vertices, tip, 0.625f, 0.75f, 250, 238, 220, light);
        vertex(matrix, normalMatrix, vertices, tip, 0.625f, 0.75f, 250, 238, 220, light);
    }

    private static void drawBillboard(
            Matrix4f matrix,
            Matrix3f normalMatrix,
            class_4588 vertices,
            class_243 center,
            class_243 horizontal,
            class_243 vertical,
            float u0,
            float v0,
            float u1,
            float v1,
            int red,
            int green,
            int blue,
            int light
    ) {
        // Corners go bottom-left, bottom-right, top-right, top-left, with v1 on the -vertical edge
        // so the texture stays upright.
        vertex(matrix, normalMatrix, vertices, center.method_1020(horizontal).method_1020(vertical), u0, v1, red, green, blue, light);
        vertex(matrix, normalMatrix, vertices, center.method_1019(horizontal).method_1020(vertical), u1, v1, red, green, blue, light);
        vertex(matrix, normalMatrix, vertices, center.method_1019(horizontal).method_1019(vertical), u1, v0, red, green, blue, light);
        vertex(matrix, normalMatrix, vertices, center.method_1020(horizontal).method_1019(vertical), u0, v0, red, green, blue, light);
    }

    private static void drawQuad(
            Matrix4f matrix,
            Matrix3f normalMatrix,
            class_4588 vertices,
            class_243 start,
            class_243 end,
            class_243 side,
            float u0,
            float v0,
            float u1,
            float v1,
            int red,
            int green,
            int blue,
            int light
    ) {
        // Corners go start-side, start+side, end+side, end-side in one winding; v1 sits at the
        // start and v0 at the end.
        vertex(matrix, normalMatrix, vertices, start.method_1020(side), u0, v1, red, green, blue, light);
        vertex(matrix, normalMatrix, vertices, start.method_1019(side), u1, v1, red, green, blue, light);
        vertex(matrix, normalMatrix, vertices, end.method_1019(side), u1, v0, red, green, blue, light);
        vertex(matrix, normalMatrix, vertices, end.method_1020(side), u0, v0, red, green, blue, light);
    }

    private static void vertex(
            Matrix4f matrix,
            Matrix3f normalMatrix,
            class_4588 vertices,
            class_243 position,
            float u,
            float v,
            int red,
            int green,
            int blue,
            int light
    ) {
        // Alpha is always 255 and the default overlay is used; the normal is a fixed up vector
        // passed through the normal matrix, so shading ignores which way the quad really faces.
        vertices.method_22918(
                        matrix,
                        (float) position.field_1352,
                        (float) position.field_1351,
                        (float) position.field_1350
                )
                .method_1336(red, green, blue, 255)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_22916(light)
                .method_23763(normalMatrix, 0.0f, 1.0f, 0.0f)
                .method_1344();
    }

}
