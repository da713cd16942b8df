/*
 * Gives a camera offset that shrinks to zero after a teleport, so the view glides from the old
 * position to the new one. start stores both ends and a millisecond start time, provided smooth
 * teleport is enabled in the config. getCameraOffset scales origin minus destination by the part
 * of the ease-out curve still left. Both it and isActive switch the glide off once the duration
 * has passed.
 */
package lorvalin.compoundv.client.hughie;

import lorvalin.compoundv.hughie.HughieConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
public final class HughieSmoothCamera {
    private static class_243 originPos;
    private static class_243 destPos;
    private static long startTimeMs;
    private static int durationMs;
    private static boolean active;

    private HughieSmoothCamera() {}

    public static void start(class_243 origin, class_243 destination) {
        HughieConfig cfg = HughieConfig.current();
        // With smooth teleport disabled, any glide already running is cancelled and no new one
        // starts.
        if (!cfg.enableSmoothTeleport) {
            active = false;
            return;
        }
        originPos = origin;
        destPos = destination;
        startTimeMs = class_156.method_658();
        // The 10 ms floor keeps the divisor in getCameraOffset positive.
        durationMs = Math.max(10, cfg.smoothTeleportDurationMs);
        active = true;
    }

    public static class_243 getCameraOffset() {
        if (!active || originPos == null || destPos == null) return class_243.field_1353;
        long elapsed = class_156.method_658() - startTimeMs;
        if (elapsed >= durationMs) {
            active = false;
            return class_243.field_1353;
        }
        // Example: a 200 ms duration with 100 ms elapsed gives t 0.5 and eased 0.875, so an
        // origin-minus-destination of (0, 0, -8) yields (0, 0, -1).
        double t = (double) elapsed / (double) durationMs;
        // Ease out cubic for smooth deceleration
        double eased = 1.0 - Math.pow(1.0 - t, 3);
        // Camera starts at origin (offset = origin - dest) and smoothly reaches zero at destination
        class_243 fullOffset = originPos.method_1020(destPos);
        return fullOffset.method_1021(1.0 - eased);
    }

    public static boolean isActive() {
        if (!active) return false;
        // The glide is expired here as well, so callers that never ask for the offset still see it
        // end.
        if (class_156.method_658() - startTimeMs >= durationMs) {
            active = false;
            return false;
        }
        return true;
    }

    /**
     * Only the flag and the end points are cleared; the old start time and duration stay until the
     * next start.
     */
    public static void reset() {
        active = false;
        originPos = null;
        destPos = null;
    }
}
