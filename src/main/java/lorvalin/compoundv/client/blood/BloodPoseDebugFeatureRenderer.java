/*
 * Draws small debug markers while a player model is rendered: one near the end of each of the
 * context model's two arm parts, and one at the orb target that the blood pose animation reports
 * for that player. Nothing is drawn unless that target is non-null, so the markers appear only
 * while the pose supplies a target. Each marker is three crossed squares built through drawMarker,
 * quad and vertex, all written to one buffer from the lightning ability layer. The render method
 * never reads the enabled flag, so only callers of isEnabled decide whether this renderer is used.
 */
package lorvalin.compoundv.client.blood;

import lorvalin.compoundv.client.animation.CompoundVPlayerAnimations;
import lorvalin.compoundv.client.render.AbilityRenderLayers;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;

import org.joml.Matrix4f;

/**
 * Tiny opt-in renderer that draws markers at both hands and at the blood pose orb target. Enabled with
 * {@code -Dcompoundv.debug.bloodPose=true}.
 */
@Environment(EnvType.CLIENT)
public final class BloodPoseDebugFeatureRenderer
        extends class_3887<class_742, class_591<class_742>> {
    /**
     * Read once at class initialization; Boolean.getBoolean is true only if the property equals
     * "true" ignoring case, so changing the property later has no effect.
     */
    private static final boolean ENABLED = Boolean.getBoolean("compoundv.debug.bloodPose");

    public BloodPoseDebugFeatureRenderer(
            class_3883<class_742, class_591<class_742>>
                    context
    ) {
        super(context);
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    @Override
    public void method_4199(
            class_4587 matrices,
            class_4597 providers,
            int light,
            class_742 player,
            float limbAngle,
            float limbDistance,
            float tickDelta,
            float animationProgress,
            float headYaw,
            float headPitch
    ) {
        // A null target skips every marker, including both hand markers.
        class_243 orbTarget = CompoundVPlayerAnimations.getBloodPoseOrbTarget(player);
        if (orbTarget == null) {
            return;
        }

        class_4588 consumer = providers.getBuffer(AbilityRenderLayers.lightning());
        // The first arm part gets a green marker and the second a blue one; all three markers
        // share the consumer fetched above.
        renderHandMarker(matrices, consumer, method_17165().field_3401, 48, 255, 96);
        renderHandMarker(matrices, consumer, method_17165().field_27433, 64, 144, 255);

        matrices.method_22903();
        // Target components are divided by 16, so a component of 8 moves the marker 0.5 along that
        // axis in the current body space.
        matrices.method_22904(orbTarget.field_1352 / 16.0, orbTarget.field_1351 / 16.0, orbTarget.field_1350 / 16.0);
        // The orb marker is red with half-size 0.075, so each square is 0.15 across, larger than
        // the 0.11 hand markers.
        drawMarker(matrices.method_23760().method_23761(), consumer, 0.075F, 255, 32, 32);
        matrices.method_22909();
    }

    private static void renderHandMarker(
            class_4587 matrices,
            class_4588 consumer,
            class_630 arm,
            int red,
            int green,
            int blue
    ) {
        // Push and pop keep the arm transform out of the stack for the next marker.
        matrices.method_22903();
        arm.method_22703(matrices);
        // After the arm part's transform, 0.72 along local Y places the marker near the far end of
        // the arm.
        matrices.method_46416(0.0F, 0.72F, 0.0F);
        drawMarker(matrices.method_23760().method_23761(), consumer, 0.055F, red, green, blue);
        matrices.method_22909();
    }

    private static void drawMarker(
            Matrix4f matrix,
            class_4588 consumer,
            float size,
            int red,
            int green,
            int blue
    ) {
        // The three squares lie in the XY, XZ and YZ planes, each centered on the origin and 2 *
        // size wide, so the marker shows from any viewing angle.
        quad(matrix, consumer, -size, -size, 0.0F, size, -size, 0.0F, size, size, 0.0F, -size, size, 0.0F, red, green, blue);
        quad(matrix, consumer, -size, 0.0F, -size, size, 0.0F, -size, size, 0.0F, size, -size, 0.0F, size, red, green, blue);
        quad(matrix, consumer, 0.0F, -size, -size, 0.0F, size, -size, 0.0F, size, size, 0.0F, -size, size, red, green, blue);
    }

    private static void quad(
            Matrix4f matrix,
            class_4588 consumer,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            float x3,
            float y3,
            float z3,
            int red,
            int green,
            int blue
    ) {
        vertex(matrix, consumer, x0, y0, z0, red, green, blue);
        vertex(matrix, consumer, x1, y1, z1, red, green, blue);
        vertex(matrix, consumer, x2, y2, z2, red, green, blue);
        vertex(matrix, consumer, x3, y3, z3, red, green, blue);
    }

    private static void vertex(
            Matrix4f matrix,
            class_4588 consumer,
            float x,
            float y,
            float z,
            int red,
            int green,
            int blue
    ) {
        // Each vertex position goes through the given matrix; alpha is fixed at 220 of 255 for
        // every marker.
        consumer.method_22918(matrix, x, y, z).method_1336(red, green, blue, 220).method_1344();
    }
}
