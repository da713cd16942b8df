package lorvalin.compoundv.blood;

import net.minecraft.class_243;

/** Aim direction and orb placement for the piercing blood ability. */
public final class BloodPiercingAim {
    /** Used when the look vector is too short to normalize. */
    private static final class_243 FALLBACK_DIRECTION = new class_243(0.0, 0.0, 1.0);
    private BloodPiercingAim() {}
    /**
     * Pitch is passed first. A vector with squared length under 1.0E-8 is replaced by +Z, not
     * normalized.
     */
    public static class_243 direction(float yaw, float pitch) {
        class_243 direction = class_243.method_1030(pitch, yaw);
        return direction.method_1027() < 1.0E-8 ? FALLBACK_DIRECTION : direction.method_1029();
    }
    /**
     * Example: height 1.8 and fraction 0.75 put the anchor 1.35 above the position; offset 0.5
     * then moves it half a block along the look.
     */
    public static class_243 orbOrigin(class_243 playerPosition, double playerHeight, float yaw, float pitch,
            double orbHeightFraction, double orbForwardOffset) {
        // Anchor at the shoulder line, then move only along the current look vector.
        class_243 shoulder = playerPosition.method_1031(0.0, playerHeight * orbHeightFraction, 0.0);
        return shoulder.method_1019(direction(yaw, pitch).method_1021(orbForwardOffset));
    }
}
