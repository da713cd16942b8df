/*
 * Draws animated fire sheets under both legs of a humanoid model while its owner flies. render
 * rejects hidden or special-pass cases, eases the visibility fraction, sizes the flame from the
 * owner's speed and flight mode, then calls renderFoot once per leg. renderFoot moves to the foot
 * and emits crossed, double-sided sheets through doubleSidedX and doubleSidedZ, which build each
 * face with quad and vertex. Two vertex buffers are filled in the same call: a base layer, and a
 * smaller, brighter core written to the emissive buffer.
 */
package lorvalin.compoundv.client.goldenboy;

import lorvalin.compoundv.client.hearing.SuperHearingClient;
import lorvalin.compoundv.client.homelander.HomelanderXrayVision;
import lorvalin.compoundv.client.speed.AfterimageRenderContext;
import lorvalin.compoundv.client.translucent.TranslucentClient;
import lorvalin.compoundv.laser.LaserVisionNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_572;
import net.minecraft.class_630;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class GoldenBoyFlightBooster {
    private static final class_2960 FIRE_LAYER_0 = class_2960.method_43902("minecraft", "block/fire_0");
    private static final class_2960 FIRE_LAYER_1 = class_2960.method_43902("minecraft", "block/fire_1");

    /**
     * Offset along the leg part's local y axis from its pivot to where the flames start.
     */
    private static final float FOOT_Y = 0.75F;
    /**
     * Gap between each pair of parallel sheets, so layered sheets don't occupy the same plane.
     */
    private static final float SHEET_SEPARATION = 0.045F;

    private GoldenBoyFlightBooster() {
    }

    public static void render(class_1309 rendered, class_1309 owner, class_572<?> model, class_4587 matrices,
                              class_4597 consumers, float partialTick, float visibility, int flightMode) {
        // Nothing is drawn when the owner is missing or removed, when either entity fails the
        // listed state checks, or while an afterimage, translucency or outline pass is active for
        // the owner.
        if (owner == null || owner.method_31481() || owner.method_5799() || rendered.method_5767()
                || owner.method_5767() || AfterimageRenderContext.isRendering()
                || TranslucentClient.isInvisible(owner)
                || SuperHearingClient.isRenderingOutline(owner)
                || HomelanderXrayVision.isRenderingOutline(owner)) {
            return;
        }

        // The value is clamped to 0..1 and then smoothstepped; for example, visibility 0.25
        // becomes 0.0625 * 2.5 = 0.15625, so the flames grow slowly at first.
        float eased = smooth(class_3532.method_15363(visibility, 0.0F, 1.0F));
        // Below this the sheets would be nearly zero length and almost fully transparent, so
        // drawing is skipped.
        if (eased <= 0.001F) {
            return;
        }

        class_310 client = class_310.method_1551();
        // Both sprites come from the same atlas that both buffers bind, so their UV ranges are
        // valid in either buffer.
        class_1058 layer0 = client.method_1554().method_24153(class_1059.field_5275).method_4608(FIRE_LAYER_0);
        class_1058 layer1 = client.method_1554().method_24153(class_1059.field_5275).method_4608(FIRE_LAYER_1);
        // One buffer takes the base sheets and the other the emissive core; renderFoot writes to
        // both.
        class_4588 baseVertices = consumers.getBuffer(class_1921.method_23580(class_1059.field_5275));
        class_4588 emissiveVertices = consumers.getBuffer(class_1921.method_42600(class_1059.field_5275));

        // Speed is capped at 2.5, so a fast owner can add at most 0.1375 to the width and 0.8 to
        // the length.
        float velocity = (float) Math.min(2.5D, owner.method_18798().method_1033());
        float boost = LaserVisionNetworking.isSprintFlight(flightMode) ? 1.0F : 0.0F;
        // Flight mode 0 adds a fixed 0.22 to the length.
        float rising = flightMode == 0 ? 0.22F : 0.0F;
        float time = owner.field_6012 + partialTick;
        // Example: with speed 1.0, sprint flight and eased 1, width is (0.58 + 0.055 + 0.18) * 1 =
        // 0.815 and length is 0.72 + 0.32 + 0.72 = 1.76. At eased near 0, width keeps about 64
        // percent of its size while length drops toward zero.
        float baseWidth = (0.58F + velocity * 0.055F + boost * 0.18F) * (0.64F + 0.36F * eased);
        float baseLength = (0.72F + velocity * 0.32F + boost * 0.72F + rising) * eased;
        // Full visibility gives alpha 242 for the base sheets and 172 for the core; eased 0.5
        // gives 121 and 86.
        int alpha = class_3532.method_15340(Math.round(242.0F * eased), 0, 255);
        int emissiveAlpha = class_3532.method_15340(Math.round(172.0F * eased), 0, 255);

        // The phase is offset by entity id so different owners flicker out of step, and the second
        // foot adds 1.7 more so the two feet differ.
        renderFoot(model.field_3397, matrices, baseVertices, emissiveVertices, layer0, layer1,
                baseWidth, baseLength, time + owner.method_5628() * 0.31F, alpha, emissiveAlpha);
        renderFoot(model.field_3392, matrices, baseVertices, emissiveVertices, layer0, layer1,
                baseWidth, baseLength, time + owner.method_5628() * 0.31F + 1.7F, alpha, emissiveAlpha);
    }

    private static void renderFoot(class_630 leg, class_4587 matrices,
                                   class_4588 baseVertices, class_4588 emissiveVertices,
                                   class_1058 layer0, class_1058 layer1,
                                   float width, float length, float phase, int alpha, int emissiveAlpha) {
        // The stack is saved here and restored at the end, so the leg transform doesn't leak into
        // later rendering.
        matrices.method_22903();
        leg.method_22703(matrices);
        matrices.method_22904(0.0D, FOOT_Y, 0.0D);

        // Two sine waves give a flutter between -0.042 and 0.042. It is added to the length and,
        // scaled by 0.65, to the width.
        float flutter = (float) Math.sin(phase * 0.83F) * 0.028F
                + (float) Math.sin(phase * 1.91F + 0.6F) * 0.014F;
        // These floors keep the sheets visible even when a negative flutter outweighs a tiny base
        // length.
        float animatedLength = Math.max(0.035F, length + flutter);
        float animatedWidth = Math.max(0.080F, width * (1.0F + flutter * 0.65F));

        class_4587.class_4665 entry = matrices.method_23760();

        // There are four base sheets: two in planes along x at ±SHEET_SEPARATION and two in planes
        // along z. Each is slightly resized and tinted so the layers don't line up exactly.
        doubleSidedX(entry, baseVertices, layer0, -SHEET_SEPARATION,
                animatedWidth, animatedLength, 255, 178, 48, alpha);
        doubleSidedX(entry, baseVertices, layer0, SHEET_SEPARATION,
                animatedWidth * 0.92F, animatedLength * 0.94F, 255, 205, 72, alpha);
        doubleSidedZ(entry, baseVertices, layer1, -SHEET_SEPARATION,
                animatedWidth, animatedLength * 0.96F, 255, 194, 58, alpha);
        doubleSidedZ(entry, baseVertices, layer1, SHEET_SEPARATION,
                animatedWidth * 0.92F, animatedLength, 255, 224, 112, alpha);

        // The emissive core sits in the centre planes at roughly half the width, slightly shorter,
        // and with lighter colours.
        doubleSidedX(entry, emissiveVertices, layer0, 0.0F,
                animatedWidth * 0.52F, animatedLength * 0.84F, 255, 238, 154, emissiveAlpha);
        doubleSidedZ(entry, emissiveVertices, layer1, 0.0F,
                animatedWidth * 0.46F, animatedLength * 0.80F, 255, 248, 196, emissiveAlpha);

        matrices.method_22909();
    }

    /**
     * Builds a sheet in the plane z = constant, centred on x = 0 and rising from y = 0 to y =
     * length. The second quad repeats it with reversed corner order and a negated normal, so the
     * sheet has a face toward each side.
     */
    private static void doubleSidedX(class_4587.class_4665 entry, class_4588 out, class_1058 sprite, float z,
                                     float width, float length, int r, int g, int b, int a) {
        float half = width * 0.5F;
        quad(entry, out, sprite, -half, 0.0F, z, half, 0.0F, z, half, length, z, -half, length, z,
                0.0F, 0.0F, 1.0F, r, g, b, a);
        quad(entry, out, sprite, half, 0.0F, z, -half, 0.0F, z, -half, length, z, half, length, z,
                0.0F, 0.0F, -1.0F, r, g, b, a);
    }

    /**
     * Works like doubleSidedX, but in the plane x = constant, spanning z.
     */
    private static void doubleSidedZ(class_4587.class_4665 entry, class_4588 out, class_1058 sprite, float x,
                                     float width, float length, int r, int g, int b, int a) {
        float half = width * 0.5F;
        quad(entry, out, sprite, x, 0.0F, half, x, 0.0F, -half, x, length, -half, x, length, half,
                1.0F, 0.0F, 0.0F, r, g, b, a);
        quad(entry, out, sprite, x, 0.0F, -half, x, 0.0F, half, x, length, half, x, length, -half,
                -1.0F, 0.0F, 0.0F, r, g, b, a);
    }

    /**
     * Corners come in the order bottom-left, bottom-right, top-right, top-left. The sprite's maxV
     * edge lands on the first two corners (y = 0) and minV on the last two, so the whole atlas
     * sprite stretches over the sheet.
     */
    private static void quad(class_4587.class_4665 entry, class_4588 out, class_1058 sprite,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float nx, float ny, float nz, int r, int g, int b, int a) {
        Matrix4f position = entry.method_23761();
        Matrix3f normal = entry.method_23762();
        float minU = sprite.method_4594();
        float maxU = sprite.method_4577();
        float minV = sprite.method_4593();
        float maxV = sprite.method_4575();

        vertex(out, position, normal, x0, y0, z0, minU, maxV, nx, ny, nz, r, g, b, a);
        vertex(out, position, normal, x1, y1, z1, maxU, maxV, nx, ny, nz, r, g, b, a);
        vertex(out, position, normal, x2, y2, z2, maxU, minV, nx, ny, nz, r, g, b, a);
        vertex(out, position, normal, x3, y3, z3, minU, minV, nx, ny, nz, r, g, b, a);
    }

    /**
     * Each vertex is transformed by the current pose and normal matrices. Every vertex gets the
     * same fixed light and overlay values, so the flames don't change with world lighting.
     */
    private static void vertex(class_4588 out, Matrix4f position, Matrix3f normal,
                               float x, float y, float z, float u, float v,
                               float nx, float ny, float nz, int r, int g, int b, int a) {
        out.method_22918(position, x, y, z)
                .method_1336(r, g, b, a)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_22916(0xF000F0)
                .method_23763(normal, nx, ny, nz)
                .method_1344();
    }

    /**
     * Smoothstep: 0 maps to 0, 1 to 1 and 0.5 to 0.5, with zero slope at both ends.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }
}
