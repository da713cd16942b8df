/*
 * Pure math that turns a shard's local formation offset into a world position around its owner.
 */
package lorvalin.compoundv.blood;

import net.minecraft.class_243;

public final class BloodShardFormation
{
    public static final double MINIMUM_SPACING = 0.80;
    /**
     * This is the same value as the padding applied to target boxes in
     * BloodShardEntity.findEntityHit.
     */
    public static final double COLLISION_HALF_SIZE = 0.18;

    private BloodShardFormation() {}

    /**
     * Local x runs along the owner's right axis, z along its forward axis and y straight up, plus
     * a bob of 0.055 amplitude. At yaw 0, right is +X and forward is +Z, so the offset applies
     * unchanged.
     */
    public static class_243 worldPosition(class_243 ownerPosition, float ownerYaw, class_243 localOffset, double animationTime)
    {
        double yaw = Math.toRadians(ownerYaw);
        class_243 right = new class_243(Math.cos(yaw), 0.0, Math.sin(yaw));
        class_243 forward = new class_243(-Math.sin(yaw), 0.0, Math.cos(yaw));
        // Gentle vertical bobbing, phase-shifted per shard by its local offset.
        double floatOffset = Math.sin((animationTime + localOffset.field_1352 * 19.0 + localOffset.field_1350 * 13.0) * 0.11) * 0.055;
        return ownerPosition.method_1019(right.method_1021(localOffset.field_1352))
                .method_1019(forward.method_1021(localOffset.field_1350))
                .method_1031(0.0, localOffset.field_1351 + floatOffset, 0.0);
    }
}
