/*
 * Tracks, per thread, how deeply Shifter rendering is nested and whether the latest enter was for
 * a player disguise. Callers pair each enter with an exit, and when the depth returns to zero both
 * thread-local values are removed.
 */
package lorvalin.compoundv.client.shifter;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ShifterRenderContext {
    private static final ThreadLocal<Integer> DEPTH =
        ThreadLocal.withInitial(() -> 0);
    private static final ThreadLocal<Boolean> PLAYER_DISGUISE =
        ThreadLocal.withInitial(() -> false);

    private ShifterRenderContext() {
    }

    public static boolean isRendering() {
        return DEPTH.get() > 0;
    }

    public static boolean isRenderingPlayerDisguise() {
        return isRendering() && PLAYER_DISGUISE.get();
    }

    public static void enter(boolean player) {
        DEPTH.set(DEPTH.get() + 1);
        PLAYER_DISGUISE.set(player);
    }

    public static void exit() {
        // Extra exit calls clamp at zero rather than going negative.
        int depth = Math.max(0, DEPTH.get() - 1);
        if (depth == 0) {
            DEPTH.remove();
            PLAYER_DISGUISE.remove();
        } else {
            DEPTH.set(depth);
        }
    }
}
