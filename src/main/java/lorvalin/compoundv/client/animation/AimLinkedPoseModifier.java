/*
 * Bends a player model's tracked arms so each one points at a target held in player-model space,
 * blended with the authored animation by a weight from a supplied Snapshot. The owner calls
 * beginPose once per pose with a generation number; within that pose, the POSITION query for an
 * arm stores its pivot, and the later ROTATION query aims from that pivot. If ROTATION is asked
 * before POSITION in a generation, the arm keeps its authored rotation. worldToPlayerModel and
 * renderedBodyYaw let callers convert world points into the same model space before building a
 * Snapshot.
 */
package lorvalin.compoundv.client.animation;

import lorvalin.compoundv.client.speed.SandevistanClient;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.modifier.AdjustmentModifier;
import dev.kosmx.playerAnim.core.util.Vec3f;

import java.util.Optional;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_742;

import org.jetbrains.annotations.NotNull;

@Environment(EnvType.CLIENT)
public final class AimLinkedPoseModifier extends AdjustmentModifier {
    /**
     * Squared pivot-to-target distances below this leave the authored rotation alone; the yaw
     * solve compares the unsquared horizontal distance against the same value.
     */
    private static final float MIN_TARGET_DISTANCE_SQUARED = 0.0001f;

    private final Supplier<Snapshot> snapshotSupplier;
    private final boolean trackRightArm;
    private final boolean trackLeftArm;
    private final boolean preserveAuthoredRotationOffset;

    /**
     * Long.MIN_VALUE works as a sentinel, so the first beginPose call clears the pivots unless it
     * passes that exact value.
     */
    private long poseGeneration = Long.MIN_VALUE;
    /**
     * Pivots are captured from this generation's POSITION queries and read by the ROTATION
     * queries; beginPose resets both to null.
     */
    private Vec3f rightArmPivot;
    private Vec3f leftArmPivot;

    public AimLinkedPoseModifier(Supplier<Snapshot> snapshotSupplier, boolean trackRightArm, boolean trackLeftArm) {
        this(snapshotSupplier, trackRightArm, trackLeftArm, false);
    }

    public AimLinkedPoseModifier(
            Supplier<Snapshot> snapshotSupplier,
            boolean trackRightArm,
            boolean trackLeftArm,
            boolean preserveAuthoredRotationOffset
    ) {
        // The base provider always returns Optional.empty(), so every change to the pose comes
        // from the override below.
        super(ignored -> Optional.empty());
        this.snapshotSupplier = snapshotSupplier;
        this.trackRightArm = trackRightArm;
        this.trackLeftArm = trackLeftArm;
        this.preserveAuthoredRotationOffset = preserveAuthoredRotationOffset;
    }

    public void beginPose(long generation) {
        // Repeated calls with the same generation keep the pivots already captured in this pose; a
        // new generation drops them so positions from an earlier pose are not reused.
        if (poseGeneration == generation) {
            return;
        }
        poseGeneration = generation;
        rightArmPivot = null;
        leftArmPivot = null;
    }

    @Override
    @NotNull
    public Vec3f get3DTransform(@NotNull String modelName, @NotNull TransformType type, float tickDelta, @NotNull Vec3f value0) {
        Vec3f base = super.get3DTransform(modelName, type, tickDelta, value0);

        boolean rightArm = modelName.equals("rightArm");
        boolean leftArm = modelName.equals("leftArm");
        // Only a tracked arm continues past this point; other model parts and untracked arms get
        // the base value unchanged.
        if (!(rightArm && trackRightArm) && !(leftArm && trackLeftArm)) {
            return base;
        }

        if (type == TransformType.POSITION) {
            if (rightArm) {
                rightArmPivot = base;
            } else {
                leftArmPivot = base;
            }
            return base;
        }
        if (type != TransformType.ROTATION) {
            return base;
        }

        Snapshot snapshot = snapshotSupplier.get();
        // The pivot is null when no POSITION query for this arm came earlier in the current
        // generation.
        Vec3f pivot = rightArm ? rightArmPivot : leftArmPivot;
        class_243 target = snapshot == null
                ? null
                : rightArm ? snapshot.rightTargetModel() : snapshot.leftTargetModel();
        // A rightHand snapshot has a null left target, so the left arm falls back to base here.
        if (snapshot == null || snapshot.weight() <= 0.0f || pivot == null || target == null) {
            return base;
        }
        return aimArm(base, pivot, target, snapshot.weight(), preserveAuthoredRotationOffset);
    }

    private static Vec3f aimArm(
            Vec3f base,
            Vec3f pivot,
            class_243 target,
            float weight,
            boolean preserveAuthoredRotationOffset
    ) {
        // Offset from the captured pivot to the target, in the units the target was given in.
        float targetX = (float) target.field_1352 - pivot.getX();
        float targetY = (float) target.field_1351 - pivot.getY();
        float targetZ = (float) target.field_1350 - pivot.getZ();
        float distanceSquared = targetX * targetX + targetY * targetY + targetZ * targetZ;
        if (distanceSquared < MIN_TARGET_DISTANCE_SQUARED) {
            return base;
        }

        float horizontalDistance = class_3532.method_15355(targetX * targetX + targetZ * targetZ);

        // Worked example: a target level with the pivot (targetY 0, horizontal 1) gives atan2(-1,
        // 0) = -π/2, and a target straight up gives about 0.
        float solvedPitch = (float) Math.atan2(-horizontalDistance, targetY);
        // Yaw is only solved when the target is not almost straight above or below the pivot.
        // Otherwise it keeps the authored yaw; in preserve mode it uses 0, because base.getY() is
        // added below and the result is still the authored yaw. Example: targetX 1, targetZ 0
        // gives atan2(-1, -0) = -π/2.
        float solvedYaw = horizontalDistance > MIN_TARGET_DISTANCE_SQUARED
                ? (float) Math.atan2(-targetX, -targetZ)
                : preserveAuthoredRotationOffset ? 0.0f : base.getY();
        float solvedRoll = 0.0f;
        // In preserve mode the solved angles become offsets on top of the authored ones, and roll
        // is taken entirely from the authored value.
        if (preserveAuthoredRotationOffset) {
            // PlayerAnimator's authored pitch orientation is rotated 90 degrees
            // from a direct look-pitch solve.
            solvedPitch += base.getX() + (float) (Math.PI / 2.0);
            solvedYaw += base.getY();
            solvedRoll = base.getZ();
        }

        // The weight is clamped to 0..1 before blending, so weights above 1 cannot overshoot the
        // solved angle.
        float clampedWeight = class_3532.method_15363(weight, 0.0f, 1.0f);
        return new Vec3f(
                lerpAngle(base.getX(), solvedPitch, clampedWeight),
                lerpAngle(base.getY(), solvedYaw, clampedWeight),
                lerpAngle(base.getZ(), solvedRoll, clampedWeight)
        );
    }

    /**
     * Subtracts the render position, raised by 1.501 and lowered a further 0.125 when method_18276
     * is true. It then rotates around the vertical axis by bodyYaw - 180 degrees, negates the
     * first two axes and scales everything by 16. Example: with bodyYaw 180 the angle is 0, so a
     * relative (1, 2, 3) becomes (-16, -32, 48).
     */
    public static class_243 worldToPlayerModel(class_742 player, float tickDelta, class_243 worldPoint) {
        class_243 playerPosition = SandevistanClient.renderPosition(player, tickDelta);
        // Targeting follows the interpolated render body yaw, never the limb rotation.
        float bodyYaw = renderedBodyYaw(player, tickDelta);

        double renderOffsetY = player.method_18276() ? -0.125 : 0.0;
        class_243 relative = worldPoint.method_1023(
                playerPosition.field_1352,
                playerPosition.field_1351 + 1.501 + renderOffsetY,
                playerPosition.field_1350
        );

        double radians = Math.toRadians(bodyYaw - 180.0f);
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        double rotatedX = relative.field_1352 * cos + relative.field_1350 * sin;
        double rotatedZ = -relative.field_1352 * sin + relative.field_1350 * cos;
        return new class_243(-rotatedX * 16.0, -relative.field_1351 * 16.0, rotatedZ * 16.0);
    }

    public static float renderedBodyYaw(class_742 player, float tickDelta) {
        return SandevistanClient.renderSample((class_1309) player, tickDelta).bodyYaw();
    }

    /**
     * Wraps the difference into [-π, π) so the blend takes the short way round. Example: from 3.0
     * to -3.0 the raw difference is -6.0, which wraps to about 0.283, so delta 0.5 returns about
     * 3.14 instead of sweeping through 0.
     */
    private static float lerpAngle(float from, float to, float delta) {
        float difference = to - from;
        while (difference < -(float) Math.PI) {
            difference += (float) (Math.PI * 2.0);
        }
        while (difference >= (float) Math.PI) {
            difference -= (float) (Math.PI * 2.0);
        }
        return from + difference * delta;
    }

    @Environment(EnvType.CLIENT)
    public record Snapshot(class_243 centerTargetModel, class_243 rightTargetModel, class_243 leftTargetModel, float weight) {
        /**
         * The right and left targets come from center.method_1031 with -halfSeparation and
         * +halfSeparation as the first argument, so both hands aim at points spread apart on that
         * axis.
         */
        public static Snapshot twoHands(class_243 center, double halfSeparation, float weight) {
            return new Snapshot(
                    center,
                    center.method_1031(-halfSeparation, 0.0, 0.0),
                    center.method_1031(halfSeparation, 0.0, 0.0),
                    weight);
        }

        public static Snapshot rightHand(class_243 target, float weight) {
            // The left target is null, so a modifier tracking the left arm leaves it at its
            // authored rotation.
            return new Snapshot(target, target, null, weight);
        }
    }
}
