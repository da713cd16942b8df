/*
 * Describes one movement intent with a mode, a focus point, a preferred range and altitude, and a
 * contact-pass flag. The compact constructor turns a null mode into GROUNDED and a non-finite or
 * null focus into class_243.field_1353, and it zeroes a negative or non-finite range or altitude.
 * The factories build grounded and landing intents with zero range and altitude and no contact
 * pass.
 */
package lorvalin.compoundv.power.mob;

import net.minecraft.class_243;

/** Grounded or airborne movement intent. */
public record MobFlightDirective(
        Mode mode,
        class_243 focus,
        double preferredRange,
        double preferredAltitude,
        boolean allowContactPass
) {
    public enum Mode {
        GROUNDED, TAKEOFF, ASCEND, INTERCEPT, IDLE_HOVER, ORBIT, STRAFE,
        CONTACT_PASS, DIVE, RECOVER, LAND
    }

    public MobFlightDirective {
        mode = mode == null ? Mode.GROUNDED : mode;
        focus = finite(focus) ? focus : class_243.field_1353;
        preferredRange = nonNegative(preferredRange);
        preferredAltitude = nonNegative(preferredAltitude);
    }

    public static MobFlightDirective grounded() {
        return new MobFlightDirective(Mode.GROUNDED, class_243.field_1353, 0.0D, 0.0D, false);
    }

    public static MobFlightDirective landing() {
        return new MobFlightDirective(Mode.LAND, class_243.field_1353, 0.0D, 0.0D, false);
    }

    public static MobFlightDirective landing(class_243 focus) {
        // The focus still goes through the constructor, so a null or non-finite focus becomes
        // class_243.field_1353.
        return new MobFlightDirective(Mode.LAND, focus, 0.0D, 0.0D, false);
    }

    private static boolean finite(class_243 value) {
        return value != null
                && Double.isFinite(value.field_1352)
                && Double.isFinite(value.field_1351)
                && Double.isFinite(value.field_1350);
    }

    private static double nonNegative(double value) {
        return Double.isFinite(value) && value >= 0.0D ? value : 0.0D;
    }
}
