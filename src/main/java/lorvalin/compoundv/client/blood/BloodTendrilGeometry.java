/*
 * Builds the mesh for one blood tendril as a chain of seven-sided tube chunks. draw takes its path
 * from BloodTendrilWrapGeometry when that returns one, and otherwise from BloodTendrilPath.sample.
 * Each pair of consecutive points becomes a chunk whose width shrinks toward the tip. drawChunk
 * builds a perpendicular frame around the chunk direction and passes each face to drawTubeFace,
 * which writes four textured vertices through vertex. drawDebugMarkers works separately from the
 * tube: when a system property is set it draws line crosses at the root and tip, in the same
 * matrix space the caller supplies.
 */
package lorvalin.compoundv.client.blood;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.blood.BloodTendrilEntity;
import lorvalin.compoundv.blood.BloodTendrilPath;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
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
final class BloodTendrilGeometry {
    private static final class_2960 TEXTURE = TheBoysMod.id("textures/entity/blood_tentacle.png");
    private static final int SEGMENTS = 24;
    private static final float BASE_WIDTH = 0.062F;
    /**
     * Read once when the class initializes, so the property has to be set at launch; changing it
     * later has no effect.
     */
    private static final boolean DEBUG_MARKERS = Boolean.getBoolean("compoundv.bloodRenderDebug");

    private BloodTendrilGeometry() {
    }

    static void draw(class_4587 matrices, class_4597 providers, int light, BloodTendrilEntity tendril,
                     float tickDelta, class_243 root, class_243 tip) {
        // Age plus the partial tick gives a continuous animation clock, which drives both the
        // sampled path and the width ripple below.
        double time = tendril.field_6012 + tickDelta;
        // Null means the tendril is not latched onto a living target, so the free-moving sampled
        // path is used instead.
        List<class_243> path = BloodTendrilWrapGeometry.create(tendril, root, tip, tickDelta);
        if (path == null) {
            path = BloodTendrilPath.sample(
                root,
                tip,
                tendril.getTendrilMode(),
                tendril.isLeftHand(),
                tendril.getExtension(),
                time,
                tendril.method_5628(),
                SEGMENTS
            );
        }
        class_4588 vertices = providers.getBuffer(class_1921.method_23578(TEXTURE));
        Matrix4f matrix = matrices.method_23760().method_23761();
        Matrix3f normalMatrix = matrices.method_23760().method_23762();

        // A single point has no segment; the buffer has already been requested, but nothing is
        // written to it.
        if (path.size() < 2) {
            return;
        }

        int drawableSegments = path.size() - 1;
        class_243 previous = path.get(0);
        for (int index = 1; index <= drawableSegments; index++) {
            // t runs from 1/n up to 1 along the path; with 25 points, index 12 gives t 0.5 and a
            // taper factor of 1 - 0.12 = 0.88.
            float t = (float) index / (float) drawableSegments;
            class_243 point = path.get(index);
            // The 0.08 floor keeps a barely extended tendril visible; at extension 1 and t 0.5 the
            // width is 0.062 * 0.88 * (0.94 to 1.0), roughly 0.051 to 0.055.
            float growth = Math.max(0.08F, tendril.getExtension());
            float width = BASE_WIDTH * growth * (1.0F - t * 0.24F)
                * (0.94F + 0.06F * (float) Math.sin(time * 0.34 + index * 0.82));
            // A chunk uses one width at both of its ends, and neighbouring chunks share no
            // vertices, so a change in width shows as a small step at each joint.
            drawChunk(matrix, normalMatrix, vertices, previous, point, width, index, light);
            previous = point;
        }
    }

    /**
     * Called separately from draw; it returns before requesting any buffer unless the debug
     * property was true at startup.
     */
    static void drawDebugMarkers(class_4587 matrices, class_4597 providers, class_243 root, class_243 tip) {
        if (!DEBUG_MARKERS) {
            return;
        }

        class_4588 lines = providers.getBuffer(class_1921.method_23594());
        Matrix4f matrix = matrices.method_23760().method_23761();
        Matrix3f normals = matrices.method_23760().method_23762();
        // The root cross is green and the tip cross is blue, so the two ends can be told apart.
        drawCross(matrix, normals, lines, root, 0, 255, 0);
        drawCross(matrix, normals, lines, tip, 40, 130, 255);
    }

    private static void drawChunk(Matrix4f matrix, Matrix3f normals, class_4588 vertices, class_243 start, class_243 end,
                                  float width, int index, int light) {
        class_243 direction = end.method_1020(start);
        // Zero-length chunks, such as a repeated point in the path, are skipped because
        // normalizing them would divide by almost nothing.
        if (direction.method_1027() < 1.0e-7) {
            return;
        }
        direction = direction.method_1029();
        // The side vector is perpendicular to both the chunk direction and world up; when the
        // chunk points straight up or down the cross product vanishes, so world X is used instead.
        class_243 side = direction.method_1036(new class_243(0.0, 1.0, 0.0));
        if (side.method_1027() < 1.0e-6) {
            side = new class_243(1.0, 0.0, 0.0);
        } else {
            side = side.method_1029();
        }
        // Crossing side with direction gives the third axis, so side and up span the plane
        // perpendicular to the chunk, and the ring is built in that plane.
        class_243 up = side.method_1036(direction).method_1029();
        // Texture V repeats every six chunks: index 1 maps to 0..1/6, index 6 maps to 5/6..1, and
        // index 7 starts over at 0..1/6.
        float v0 = ((index - 1) % 6) / 6.0F;
        float v1 = ((index - 1) % 6 + 1) / 6.0F;
        int sides = 7;

        for (int face = 0; face < sides; face++) {
            double angle0 = Math.PI * 2.0 * face / sides;
            double angle1 = Math.PI * 2.0 * (face + 1) / sides;
            class_243 radial0 = side.method_1021(Math.cos(angle0) * width).method_1019(up.method_1021(Math.sin(angle0) * width));
            class_243 radial1 = side.method_1021(Math.cos(angle1) * width).method_1019(up.method_1021(Math.sin(angle1) * width));
            // Faces whose start angle lies in the upper half of the ring are tinted brighter; face
            // 0 at angle 0 gets 103, 5, 17, while face 2 at 4π/7 (sine about 0.97) gets 126, 12,
            // 26.
            int red = 103 + (int) Math.round(24.0 * Math.max(0.0, Math.sin(angle0)));
            int green = 5 + (int) Math.round(7.0 * Math.max(0.0, Math.sin(angle0)));
            int blue = 17 + (int) Math.round(9.0 * Math.max(0.0, Math.sin(angle0)));
            drawTubeFace(
                matrix,
                normals,
                vertices,
                start,
                end,
                radial0,
                radial1,
                (float) face / sides,
                v0,
                (float) (face + 1) / sides,
                v1,
                red,
                green,
                blue,
                light
            );
        }
    }

    private static void drawTubeFace(Matrix4f matrix, Matrix3f normals, class_4588 vertices, class_243 start, class_243 end,
                                     class_243 radial0, class_243 radial1, float u0, float v0, float u1, float v1,
                                     int red, int green, int blue, int light) {
        // The corners go start-radial0, start-radial1, end-radial1, end-radial0, forming one quad;
        // every vertex has the same colour and a fixed upward normal, so the shading does not
        // change around the tube.
        vertex(matrix, normals, vertices, start.method_1019(radial0), u0, v0, red, green, blue, light);
        vertex(matrix, normals, vertices, start.method_1019(radial1), u1, v0, red, green, blue, light);
        vertex(matrix, normals, vertices, end.method_1019(radial1), u1, v1, red, green, blue, light);
        vertex(matrix, normals, vertices, end.method_1019(radial0), u0, v1, red, green, blue, light);
    }

    private static void drawCross(Matrix4f matrix, Matrix3f normals, class_4588 lines, class_243 point,
                                  int red, int green, int blue) {
        // Each arm reaches 0.11 on either side of the point, giving three axis-aligned strokes
        // 0.22 long.
        float size = 0.11F;
        line(matrix, normals, lines, point.method_1031(-size, 0.0, 0.0), point.method_1031(size, 0.0, 0.0), red, green, blue);
        line(matrix, normals, lines, point.method_1031(0.0, -size, 0.0), point.method_1031(0.0, size, 0.0), red, green, blue);
        line(matrix, normals, lines, point.method_1031(0.0, 0.0, -size), point.method_1031(0.0, 0.0, size), red, green, blue);
    }

    private static void line(Matrix4f matrix, Matrix3f normals, class_4588 lines, class_243 from, class_243 to,
                             int red, int green, int blue) {
        // Line vertices carry only position, opaque colour and a normal, and each call writes one
        // from-to pair.
        lines.method_22918(matrix, (float) from.field_1352, (float) from.field_1351, (float) from.field_1350)
            .method_1336(red, green, blue, 255)
            .method_23763(normals, 0.0F, 1.0F, 0.0F)
            .method_1344();
        lines.method_22918(matrix, (float) to.field_1352, (float) to.field_1351, (float) to.field_1350)
            .method_1336(red, green, blue, 255)
            .method_23763(normals, 0.0F, 1.0F, 0.0F)
            .method_1344();
    }

    private static void vertex(Matrix4f matrix, Matrix3f normals, class_4588 vertices, class_243 position,
                               float u, float v, int red, int green, int blue, int light) {
        // Alpha is always 255, the overlay argument is a fixed constant, and the light value is
        // passed through unchanged from the renderer.
        vertices.method_22918(matrix, (float) position.field_1352, (float) position.field_1351, (float) position.field_1350)
            .method_1336(red, green, blue, 255)
            .method_22913(u, v)
            .method_22922(class_4608.field_21444)
            .method_22916(light)
            .method_23763(normals, 0.0F, 1.0F, 0.0F)
            .method_1344();
    }
}
