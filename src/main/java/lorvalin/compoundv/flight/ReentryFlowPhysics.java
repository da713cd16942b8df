/*
 * Computes reentry particle velocities and single motion steps. Null or non-finite vectors become
 * zero, and direction vectors are normalized with fallbacks, so NaN or infinite input never
 * reaches the result.
 */
package lorvalin.compoundv.flight;

import net.minecraft.class_243;

/** Pure flow helpers for reentry particle motion. */
public final class ReentryFlowPhysics {
    private ReentryFlowPhysics() {}

    public record Step(class_243 position, class_243 velocity) {}

    /**
     * Result is 98.5% of the carrier velocity, minus the heading times backwardsSpeed clamped at
     * zero, plus the radial direction times lateralSpeed, which may be negative. Example: carrier
     * (0,0,2), forward (0,0,5), backwardsSpeed 0.5, zero radial gives (0,0,1.47).
     */
    public static class_243 emittedVelocity(class_243 carrierVelocity, class_243 forward,
                                            class_243 radialDirection, double backwardsSpeed,
                                            double lateralSpeed) {
        class_243 carrier = finite(carrierVelocity) ? carrierVelocity : class_243.field_1353;
        class_243 heading = unit(forward, new class_243(0.0D, 0.0D, 1.0D));
        class_243 radial = unit(radialDirection, class_243.field_1353);
        return carrier.method_1021(0.985D)
                .method_1020(heading.method_1021(Math.max(0.0D, backwardsSpeed)))
                .method_1019(radial.method_1021(lateralSpeed));
    }

    /** Applies drag and turbulence along the given axis, then moves the position by the new velocity. */
    public static Step advect(class_243 position, class_243 velocity, class_243 turbulenceAxis,
                              double oscillation, double turbulenceStrength) {
        // Velocity keeps 99.8% and gains the axis times oscillation times strength, with strength
        // clamped at zero; the position moves by the new velocity. Example: velocity (1,0,0), axis
        // (0,1,0), oscillation 0.5, strength 0.2 gives (0.998,0.1,0).
        class_243 safePosition = finite(position) ? position : class_243.field_1353;
        class_243 safeVelocity = finite(velocity) ? velocity : class_243.field_1353;
        class_243 turbulence = finite(turbulenceAxis) ? turbulenceAxis : class_243.field_1353;
        class_243 nextVelocity = safeVelocity.method_1021(0.998D)
                .method_1019(turbulence.method_1021(oscillation * Math.max(0.0D, turbulenceStrength)));
        return new Step(safePosition.method_1019(nextVelocity), nextVelocity);
    }

    private static class_243 unit(class_243 value, class_243 fallback) {
        // Vectors with squared length at or below 1e-10 cannot be normalized reliably, so the
        // fallback is returned.
        return finite(value) && value.method_1027() > 1.0E-10D ? value.method_1029() : fallback;
    }

    private static boolean finite(class_243 value) {
        return value != null && Double.isFinite(value.field_1352)
                && Double.isFinite(value.field_1351) && Double.isFinite(value.field_1350);
    }
}
