/*
 * Keeps the yaw for a spinning player preview and draws the local player at that yaw. Mouse drags
 * from beginRotation, updateRotation and endRotation change the yaw and track a smoothed angular
 * velocity. Each render call first runs advanceInertia, which lets the model coast and slow down
 * after release. render then pins the player's body, head and look angles to the preview yaw,
 * draws inside a scissored viewport within a CompoundMenuPreviewContext scope, and restores the
 * saved angles afterward. All yaw values are kept in the range [0, 360) by wrapDegrees.
 */
package lorvalin.compoundv.client.controls;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_490;
import net.minecraft.class_746;

import org.joml.Quaternionf;

@Environment(EnvType.CLIENT)
public final class CompoundMenuPlayerPreviewRenderer {
    public static final float DEFAULT_YAW_DEGREES = 210.0F;
    public static final float DEGREES_PER_PHYSICAL_PIXEL = 1.0F;

    // Normalized to 60 FPS so the damping feels the same on low and high FPS.
    private static final float INERTIA_DECAY_PER_60HZ_FRAME = 0.92F;
    /**
     * Once coasting drops below this speed, the velocity is set to zero so the model stops rather
     * than creeping on.
     */
    private static final float MINIMUM_SPIN_DEGREES_PER_SECOND = 2.0F;

    private float yawDegrees = DEFAULT_YAW_DEGREES;
    /**
     * Signed speed in degrees per second, smoothed over drag events and applied only while not
     * rotating.
     */
    private float angularVelocityDegreesPerSecond;
    private boolean rotating;
    private double lastMouseX;
    private long lastDragNanos;
    /**
     * Zero means no frame timestamp yet, so the next advanceInertia only records the time and
     * moves nothing.
     */
    private long lastFrameNanos;

    /**
     * Only button 0 inside the viewport starts a drag. The velocity is cleared so grabbing the
     * model stops any coasting, and both timestamps are seeded so the first update measures from
     * the press.
     */
    public boolean beginRotation(boolean insideModelViewport, int mouseButton, double mouseX) {
        if (!insideModelViewport || mouseButton != 0) return false;
        rotating = true;
        angularVelocityDegreesPerSecond = 0.0F;
        lastMouseX = mouseX;
        lastDragNanos = System.nanoTime();
        lastFrameNanos = lastDragNanos;
        return true;
    }

    public boolean updateRotation(double mouseX) {
        if (!rotating) return false;
        long now = System.nanoTime();
        // The sign is flipped, so moving the mouse right lowers the yaw: with yaw 5 and a 10 px
        // move right, 5 - 10 = -5 wraps to 355.
        float dragDegrees = -(float) (mouseX - lastMouseX) * DEGREES_PER_PHYSICAL_PIXEL;
        yawDegrees = wrapDegrees(yawDegrees + dragDegrees);
        // A 1 ms floor keeps the division finite when two move events share a clock reading.
        float elapsed = Math.max(0.001F, (now - lastDragNanos) / 1_000_000_000.0F);
        float instantaneousVelocity = dragDegrees / elapsed;
        // Exponential smoothing with 35% old and 65% new: from 0 deg/s, a -10 degree drag over
        // 0.02 s gives -500 instantaneous and -325 smoothed.
        angularVelocityDegreesPerSecond = angularVelocityDegreesPerSecond * 0.35F
                + instantaneousVelocity * 0.65F;
        lastMouseX = mouseX;
        lastDragNanos = now;
        // Moving the frame clock here means the first coasting step after release measures only
        // from the last drag.
        lastFrameNanos = now;
        return true;
    }

    /**
     * The velocity is kept, so advanceInertia starts coasting on the next render.
     */
    public boolean endRotation(int mouseButton) {
        if (mouseButton != 0 || !rotating) return false;
        rotating = false;
        return true;
    }

    /**
     * Unlike endRotation, this stops all motion at once and clears the frame clock, so the next
     * render only reseeds it.
     */
    public void cancelRotation() {
        rotating = false;
        angularVelocityDegreesPerSecond = 0.0F;
        lastFrameNanos = 0L;
    }

    public boolean isRotating() {
        return rotating;
    }

    public float yawDegrees() {
        return yawDegrees;
    }

    public void setYawDegrees(float yawDegrees) {
        // NaN and infinite inputs are ignored, which leaves the current yaw unchanged.
        if (Float.isFinite(yawDegrees)) {
            this.yawDegrees = wrapDegrees(yawDegrees);
        }
    }

    public boolean render(
            class_332 context,
            int anchorX,
            int feetY,
            int size,
            int viewportLeft,
            int viewportTop,
            int viewportRight,
            int viewportBottom,
            class_2960 displayedPowerId,
            String focusedAbilityId,
            float tickDelta,
            CompoundMenuPreviewContext.Category category
    ) {
        // Inertia advances before the validity checks, so coasting time keeps passing even on
        // frames where nothing is drawn.
        advanceInertia();
        class_746 player = class_310.method_1551().field_1724;
        if (player == null || context == null
                || size <= 0
                || viewportRight <= viewportLeft || viewportBottom <= viewportTop) {
            return false;
        }

        // Preserve the player's real animation/body state.
        float savedBodyYaw = player.field_6283;
        float savedPrevBodyYaw = player.field_6220;
        float savedYaw = player.method_36454();
        float savedPrevYaw = player.field_5982;
        float savedPitch = player.method_36455();
        float savedPrevPitch = player.field_6004;
        float savedHeadYaw = player.field_6241;
        float savedPrevHeadYaw = player.field_6259;

        // The context scope is closed after the finally block below, so the saved angles are
        // restored while the preview context is still active.
        try (CompoundMenuPreviewContext.Scope ignored =
                     CompoundMenuPreviewContext.begin(player, displayedPowerId,
                     focusedAbilityId, tickDelta, category)) {
            // Contain entity geometry inside the preview viewport.
            context.method_44379(viewportLeft, viewportTop, viewportRight, viewportBottom);
            try {
                // Pin current and previous values so the entity renderer's
                // interpolation does not blend in the real pose.
                player.field_6283 = yawDegrees;
                player.field_6220 = yawDegrees;
                player.method_36456(yawDegrees);
                player.field_5982 = yawDegrees;
                player.method_36457(0.0F);
                player.field_6004 = 0.0F;
                player.field_6241 = yawDegrees;
                player.field_6259 = yawDegrees;

                // Gives a half turn about Z for the model, with a zero-angle camera rotation.
                Quaternionf modelRotation = new Quaternionf().rotateZ((float) Math.PI);
                Quaternionf cameraRotation = new Quaternionf().rotateX(0.0F);

                class_490.method_48472(
                        context, anchorX, feetY, size,
                        modelRotation, cameraRotation, player
                );
            } finally {
                // Restoring in finally means an exception while drawing cannot leave the real
                // player turned to the preview yaw or the scissor left pushed.
                player.field_6283 = savedBodyYaw;
                player.field_6220 = savedPrevBodyYaw;
                player.method_36456(savedYaw);
                player.field_5982 = savedPrevYaw;
                player.method_36457(savedPitch);
                player.field_6004 = savedPrevPitch;
                player.field_6241 = savedHeadYaw;
                player.field_6259 = savedPrevHeadYaw;
                context.method_44380();
            }
        }
        return true;
    }

    private void advanceInertia() {
        long now = System.nanoTime();
        if (lastFrameNanos == 0L) {
            lastFrameNanos = now;
            return;
        }

        // Clamp frame hitches. A long garbage-collection or tab-out interval
        // must not spin the model by thousands of degrees.
        float elapsed = Math.min(0.050F, Math.max(0.0F,
                (now - lastFrameNanos) / 1_000_000_000.0F));
        lastFrameNanos = now;

        // While dragging, the velocity is only recorded here, because updateRotation sets the yaw
        // directly.
        if (rotating || angularVelocityDegreesPerSecond == 0.0F) return;
        yawDegrees = wrapDegrees(yawDegrees + angularVelocityDegreesPerSecond * elapsed);
        // The decay factor is 0.92 raised to elapsed*60: one 1/60 s frame gives 0.92, and one 1/30
        // s frame gives 0.8464, the same as two 60 Hz frames. For example, 300 deg/s becomes 276.
        angularVelocityDegreesPerSecond *= (float) Math.pow(
                INERTIA_DECAY_PER_60HZ_FRAME, elapsed * 60.0F);
        if (Math.abs(angularVelocityDegreesPerSecond) < MINIMUM_SPIN_DEGREES_PER_SECOND) {
            angularVelocityDegreesPerSecond = 0.0F;
        }
    }

    /**
     * Java's % keeps the sign of the dividend, so negatives are shifted up: 370 gives 10, and -30
     * gives -30 + 360 = 330.
     */
    static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        return wrapped < 0.0F ? wrapped + 360.0F : wrapped;
    }
}
