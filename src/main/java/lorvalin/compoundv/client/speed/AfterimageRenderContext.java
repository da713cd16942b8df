package lorvalin.compoundv.client.speed;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Marks the stretch in which an afterimage is being drawn, so features that would add glow, glint,
 * fire or shadows to the copy can skip themselves. Scopes nest, and the state is per thread.
 */
@Environment(EnvType.CLIENT)
public final class AfterimageRenderContext {
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private AfterimageRenderContext() {
    }

    public static boolean isRendering() {
        return DEPTH.get()[0] > 0;
    }

    /**
     * Opens a scope for one afterimage; close it on the same thread, normally with
     * try-with-resources. The caller applies the tint (rgb, alpha) itself; the scope only marks the
     * draw.
     */
    public static Scope push(int rgb, float alpha) {
        DEPTH.get()[0]++;
        return new Scope();
    }

    /**
     * Closing twice has no further effect.
     */
    @Environment(EnvType.CLIENT)
    public static final class Scope implements AutoCloseable {
        private boolean closed;

        private Scope() {
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            int[] depth = DEPTH.get();
            depth[0] = Math.max(0, depth[0] - 1);
        }
    }
}
