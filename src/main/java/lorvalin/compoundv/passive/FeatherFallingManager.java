package lorvalin.compoundv.passive;

import net.minecraft.class_1309;

/**
 * The Feather Falling passive: falls up to SAFE_FALL_DISTANCE blocks do no damage, and only part
 * of each block beyond that counts. These are the safe-fall values the strength and Black Noir
 * configs still carry as fixed defaults.
 */
public final class FeatherFallingManager {
    static final float SAFE_FALL_DISTANCE = 15.0F;
    static final float EXCESS_FALL_DAMAGE_MULTIPLIER = 0.7F;
    /** Vanilla fall damage starts after this many blocks. */
    private static final float VANILLA_SAFE_FALL_DISTANCE = 3.0F;

    private FeatherFallingManager() {
    }

    /**
     * Returns the fall distance that vanilla fall damage should see. Example: a 25 block fall
     * becomes 3 + 10 × 0.7 = 10, so it deals the damage of a 10 block fall, 7 instead of 22.
     */
    public static float adjustedFallDistance(class_1309 entity, float fallDistance) {
        if (fallDistance <= 0.0F || !PassiveAccess.hasRuntime(entity, PassiveRegistry.FEATHER_FALLING)) {
            return fallDistance;
        }
        if (fallDistance <= SAFE_FALL_DISTANCE) {
            return 0.0F;
        }
        return VANILLA_SAFE_FALL_DISTANCE + (fallDistance - SAFE_FALL_DISTANCE) * EXCESS_FALL_DAMAGE_MULTIPLIER;
    }
}
