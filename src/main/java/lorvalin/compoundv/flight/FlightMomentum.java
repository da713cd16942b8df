/*
 * Holds stateless speed math for flight. boomReady and updateHeatLatch decide when a boom cue is
 * ready. step computes the next velocity from the current one, a look vector and a speed maximum.
 * Nothing is kept between calls: the caller passes the latch value back into updateHeatLatch, and
 * feeds step its own previous result.
 */
package lorvalin.compoundv.flight;

import net.minecraft.class_243;

/** Pure momentum rules shared by vanilla-control and standalone-control paths. */
public final class FlightMomentum {
    public static final double BOOM_FRACTION = 0.980D;
    public static final double BOOM_RESET_FRACTION = 0.750D;
    public static final int BOOM_ACCELERATION_TICKS = 120;

    private FlightMomentum() {}

    public static boolean boomReady(double speed, double maximum, int sprintTicks, boolean tierTwo) {
        // Because && binds tighter than ||, tier two with 120 sprint ticks is ready regardless of
        // speed, even a NaN one; otherwise, with maximum 3.0, a speed of 2.94 or more is needed.
        return Double.isFinite(speed) && Double.isFinite(maximum) && maximum > 1.0E-6
                && speed >= maximum * BOOM_FRACTION
                || tierTwo && sprintTicks >= BOOM_ACCELERATION_TICKS;
    }

    /** Updates the Sonic Boom readiness latch; the state only changes while sprinting. */
    public static boolean updateHeatLatch(boolean active, boolean sprinting, double speedFraction) {
        if (!sprinting) {
            return active;
        }
        // One-way hysteresis: 0.980 arms the cue, while 0.750 is the minimum
        // safety-floor reset.
        if (speedFraction < BOOM_RESET_FRACTION) {
            return false;
        }
        return active || speedFraction >= BOOM_FRACTION;
    }

    /**
     * Cooperative-speed momentum integrator.
     *
     * <p>Applies drag and thrust along the look direction, steers horizontal
     * motion ten percent toward the look heading while keeping its magnitude,
     * bends vertical motion downward while diving, ramps speed toward the
     * maximum and caps it there.</p>
     */
    public static class_243 step(class_243 velocity, class_243 look,
                                        double maximum, boolean submerged) {
        if (!Double.isFinite(maximum) || maximum <= 0.0) {
            return class_243.field_1353;
        }
        // Non-finite velocity restarts from field_1353; with no usable look, the old velocity only
        // decays by 0.96, with no thrust, steering or cap.
        class_243 previous = finite(velocity) ? velocity : class_243.field_1353;
        if (!finite(look) || look.method_1027() < 1.0E-12) {
            return previous.method_1021(0.96);
        }
        class_243 direction = look.method_1029();
        double drag = submerged ? 0.90D : 0.96D;
        double thrust = maximum * 0.0501010101010102D;
        class_243 next = previous.method_1021(drag).method_1019(direction.method_1021(thrust));
        double horizontal = Math.hypot(next.field_1352, next.field_1350);
        double lookHorizontal = Math.hypot(direction.field_1352, direction.field_1350);
        if (lookHorizontal > 1.0E-6) {
            next = new class_243(
                    next.field_1352 + (direction.field_1352 / lookHorizontal * horizontal - next.field_1352) * 0.1D,
                    next.field_1351,
                    next.field_1350 + (direction.field_1350 / lookHorizontal * horizontal - next.field_1350) * 0.1D);
        }
        if (direction.field_1351 < 0.0D) {
            next = new class_243(
                    next.field_1352,
                    next.field_1351 + (-Math.abs(next.field_1351) - next.field_1351) * 0.1D,
                    next.field_1350);
        }
        next = next.method_18805(0.99D, 0.98D, 0.99D);
        // The ramp is skipped when submerged, which leaves only drag, thrust, steering and the
        // final cap.
        if (!submerged && next.method_1027() > 1.0E-12) {
            double oldSpeed = Math.min(maximum, previous.method_1033());
            double fraction = oldSpeed / maximum;
            double upperStage = Math.max(0.0D, Math.min(1.0D, (fraction - 0.60D) / 0.25D));
            // Acceleration is 0.040 below 60% of maximum and falls linearly to 0.012 from 85% up.
            // With maximum 3, an old speed of 1.5 gives 1.5 + 0.06 = 1.56. An old speed of 2.7
            // gives 0.3 × 0.012 = 0.0036, so the 0.0075 floor applies and the target is 2.7075.
            double acceleration = 0.040D + -0.028D * upperStage;
            double desiredSpeed = Math.min(maximum,
                    oldSpeed + Math.max((maximum - oldSpeed) * acceleration, maximum * 0.0025D));
            double alignment = previous.method_1027() < 1.0E-12 ? 1.0D
                    : Math.max(0.0D, previous.method_1029().method_1026(direction));
            // Only nearly straight flight, with a dot product above 0.995, is set to the target;
            // while turning, the speed is the lower of the integrated speed and the target.
            double speed = alignment > 0.995D ? desiredSpeed : Math.min(next.method_1033(), desiredSpeed);
            next = next.method_1029().method_1021(speed);
        }
        return next.method_1027() > maximum * maximum ? next.method_1029().method_1021(maximum) : next;
    }

    private static boolean finite(class_243 v) {
        return v != null && Double.isFinite(v.field_1352)
                && Double.isFinite(v.field_1351)
                && Double.isFinite(v.field_1350);
    }
}
