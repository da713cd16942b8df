/*
 * Player feature layer that draws Starlight's glowing hands and reports world-space hand positions
 * to other systems. Each render first gives Stormfront its hand anchors when it asks for them. It
 * then stops unless StarlightClient allows glows; otherwise it draws a two-tone glow cross at both
 * hands and records the same points for the Starlight flight trail. Hand points lie 0.72 units
 * along each arm's local Y, where the glow is centred.
 */
package lorvalin.compoundv.client.starlight;

import lorvalin.compoundv.client.flight.FlightAerodynamicsClient;
import lorvalin.compoundv.client.render.AbilityBloom;
import lorvalin.compoundv.client.render.AbilityRenderLayers;
import lorvalin.compoundv.client.stormfront.StormfrontClient;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class StarlightHandGlowFeatureRenderer
        extends class_3887<class_742, class_591<class_742>> {
    public StarlightHandGlowFeatureRenderer(
            class_3883<class_742, class_591<class_742>> context
    ) {
        super(context);
    }

    @Override
    public void method_4199(
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light,
            class_742 player,
            float limbAngle,
            float limbDistance,
            float tickDelta,
            float animationProgress,
            float headYaw,
            float headPitch
    ) {
        // Runs before the glow check so Stormfront anchors are recorded even for players whose
        // hands do not glow.
        recordStormfrontHandPositions(
                matrices,
                player,
                this.method_17165().field_3401,
                this.method_17165().field_27433
        );
        if (!StarlightClient.shouldRenderHandGlows(player)) {
            return;
        }

        float intensity = StarlightClient.handGlowIntensity(player, animationProgress);
        class_4588 vertices = AbilityBloom.luminous(vertexConsumers, AbilityRenderLayers.lightning());
        renderHandGlow(matrices, vertices, this.method_17165().field_3401, intensity);
        renderHandGlow(matrices, vertices, this.method_17165().field_27433, intensity);
        // Reached only after the glow check passes, so flight trail samples are recorded only
        // while hand glows render.
        recordFlightHandPositions(
                matrices,
                player,
                this.method_17165().field_3401,
                this.method_17165().field_27433
        );
    }

    private static void recordStormfrontHandPositions(
            class_4587 matrices,
            class_742 player,
            class_630 rightArm,
            class_630 leftArm
    ) {
        if (!StormfrontClient.needsRenderedHandAnchors(player)) {
            return;
        }
        class_310 client = class_310.method_1551();
        // Skipped for the local player when field_1690.method_31044().method_31034() is true, so
        // this renderer records no Stormfront anchors for that frame.
        if (player == client.field_1724 && client.field_1690.method_31044().method_31034()) {
            return;
        }

        class_243 camera = client.field_1773.method_19418().method_19326();
        Matrix3f inverseViewRotation = new Matrix3f(RenderSystem.getInverseViewRotationMatrix());
        StormfrontClient.recordRenderedHandAnchors(
                player,
                handWorldPosition(matrices, leftArm, inverseViewRotation, camera),
                handWorldPosition(matrices, rightArm, inverseViewRotation, camera)
        );
    }

    private static void recordFlightHandPositions(
            class_4587 matrices,
            class_742 player,
            class_630 rightArm,
            class_630 leftArm
    ) {
        class_310 client = class_310.method_1551();
        if (!StarlightClient.isStarlightFlying(player)) {
            return;
        }
        // Same local-player condition as for Stormfront, but here the existing trail is cleared
        // instead of just skipped.
        if (player == client.field_1724 && client.field_1690.method_31044().method_31034()) {
            FlightAerodynamicsClient.clearStarlightHandTrail(player);
            return;
        }
        class_243 camera = client.field_1773.method_19418().method_19326();
        Matrix3f inverseViewRotation = new Matrix3f(RenderSystem.getInverseViewRotationMatrix());
        // The boolean argument true marks the left-hand sample and false the right.
        FlightAerodynamicsClient.recordStarlightHandPosition(
                player,
                true,
                handWorldPosition(matrices, leftArm, inverseViewRotation, camera)
        );
        FlightAerodynamicsClient.recordStarlightHandPosition(
                player,
                false,
                handWorldPosition(matrices, rightArm, inverseViewRotation, camera)
        );
    }

    /**
     * Pushes, applies the arm transform and offset, and transforms the origin by the pose matrix
     * to get the hand relative to the camera in view orientation, then pops. It then rotates by
     * the inverse view rotation and adds the camera position to get world coordinates, leaving the
     * stack as it was found.
     */
    private static class_243 handWorldPosition(
            class_4587 matrices,
            class_630 arm,
            Matrix3f inverseViewRotation,
            class_243 camera
    ) {
        matrices.method_22903();
        arm.method_22703(matrices);
        matrices.method_46416(0.0F, 0.72F, 0.0F);
        Vector3f renderedHand = matrices.method_23760().method_23761().transformPosition(new Vector3f());
        matrices.method_22909();
        Vector3f worldRelative = inverseViewRotation.transform(
                renderedHand.x,
                renderedHand.y,
                renderedHand.z,
                new Vector3f()
        );
        return new class_243(worldRelative.x, worldRelative.y, worldRelative.z).method_1019(camera);
    }

    private static void renderHandGlow(
            class_4587 matrices,
            class_4588 vertices,
            class_630 arm,
            float intensity
    ) {
        matrices.method_22903();
        arm.method_22703(matrices);
        matrices.method_46416(0.0F, 0.72F, 0.0F);

        // Radius grows linearly with intensity: 0.07 at 0 and 0.11 at 1. The inner core is 0.48 of
        // that, about 0.053 at full intensity.
        float radius = 0.07F + intensity * 0.04F;
        Matrix4f matrix = matrices.method_23760().method_23761();
        // The outer shell is warm yellow at alpha 210, followed by an opaque near-white core.
        drawGlowPlanes(matrix, vertices, radius, 255, 216, 72, 210);
        drawGlowPlanes(matrix, vertices, radius * 0.48F, 255, 255, 226, 255);
        matrices.method_22909();
    }

    /**
     * Three squares of half-width radius pass through the local origin, one in each axis plane
     * (XY, XZ, YZ), forming a three-way cross.
     */
    private static void drawGlowPlanes(Matrix4f matrix, class_4588 vertices, float radius,
                                       int red, int green, int blue, int alpha) {
        drawQuad(matrix, vertices,
                -radius, -radius, 0.0F,
                radius, -radius, 0.0F,
                radius, radius, 0.0F,
                -radius, radius, 0.0F,
                red, green, blue, alpha);
        drawQuad(matrix, vertices,
                -radius, 0.0F, -radius,
                radius, 0.0F, -radius,
                radius, 0.0F, radius,
                -radius, 0.0F, radius,
                red, green, blue, alpha);
        drawQuad(matrix, vertices,
                0.0F, -radius, -radius,
                0.0F, radius, -radius,
                0.0F, radius, radius,
                0.0F, -radius, radius,
                red, green, blue, alpha);
    }

    /**
     * Each quad is emitted twice, the second time in reverse vertex order, so it shows from both
     * sides whether or not the layer culls back faces.
     */
    private static void drawQuad(Matrix4f matrix, class_4588 vertices,
                                 float ax, float ay, float az,
                                 float bx, float by, float bz,
                                 float cx, float cy, float cz,
                                 float dx, float dy, float dz,
                                 int red, int green, int blue, int alpha) {
        vertex(matrix, vertices, ax, ay, az, red, green, blue, alpha);
        vertex(matrix, vertices, bx, by, bz, red, green, blue, alpha);
        vertex(matrix, vertices, cx, cy, cz, red, green, blue, alpha);
        vertex(matrix, vertices, dx, dy, dz, red, green, blue, alpha);

        vertex(matrix, vertices, dx, dy, dz, red, green, blue, alpha);
        vertex(matrix, vertices, cx, cy, cz, red, green, blue, alpha);
        vertex(matrix, vertices, bx, by, bz, red, green, blue, alpha);
        vertex(matrix, vertices, ax, ay, az, red, green, blue, alpha);
    }

    private static void vertex(Matrix4f matrix, class_4588 vertices,
                               float x, float y, float z, int red, int green, int blue, int alpha) {
        // Only position and color are written before each vertex is ended.
        vertices.method_22918(matrix, x, y, z)
                .method_1336(red, green, blue, alpha)
                .method_1344();
    }
}
