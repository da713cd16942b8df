package lorvalin.compoundv.necromancer;

import net.minecraft.class_243;

/**
 * Where the phantom glider sits relative to its owner. The server places the phantom with it and
 * every client recomputes it from the owner's own state, so it uses plain math only and gives the
 * same result on both sides.
 */
public final class NecromancerPhantomTransform {
    /**
     * Above the head of a standing or falling owner (1.8 tall), the wings spread like a canopy.
     */
    private static final double CANOPY_HEIGHT = 2.1D;
    /**
     * A gliding owner is only 0.6 tall, so the phantom rides just above the owner's back.
     */
    private static final double GLIDING_HEIGHT = 0.85D;
    private static final double MINIMUM_TRAVEL_SPEED_SQUARED = 1.0E-4D;
    private static final float MAXIMUM_GLIDE_PITCH = 60.0F;

    private NecromancerPhantomTransform() {
    }

    /**
     * The phantom faces the owner's body yaw. While gliding it tilts along the direction of travel
     * (the owner's look pitch when nearly still), limited to 60 degrees either way; otherwise it
     * stays level.
     */
    public static Transform compute(class_243 ownerPosition, float bodyYaw, float pitch, class_243 velocity,
                                    boolean gliding) {
        if (!gliding) {
            return new Transform(ownerPosition.method_1031(0.0D, CANOPY_HEIGHT, 0.0D), bodyYaw, 0.0F);
        }
        float travelPitch = pitch;
        double horizontal = Math.sqrt(velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350);
        if (velocity.method_1027() > MINIMUM_TRAVEL_SPEED_SQUARED) {
            // Minecraft pitch grows downward, so a falling velocity gives a positive pitch.
            travelPitch = (float) Math.toDegrees(Math.atan2(-velocity.field_1351, horizontal));
        }
        float clampedPitch = Math.max(-MAXIMUM_GLIDE_PITCH, Math.min(MAXIMUM_GLIDE_PITCH, travelPitch));
        return new Transform(ownerPosition.method_1031(0.0D, GLIDING_HEIGHT, 0.0D), bodyYaw, clampedPitch);
    }

    public record Transform(class_243 position, float yaw, float pitch) {
    }
}
