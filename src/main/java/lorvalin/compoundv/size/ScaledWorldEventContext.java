package lorvalin.compoundv.size;

import net.minecraft.class_3532;

/**
 * Thread-local scale for the world interaction currently in progress. Callers
 * reset it with {@link #end()} when they are done.
 */
public final class ScaledWorldEventContext {
    private static final ThreadLocal<Float> SCALE = ThreadLocal.withInitial(() -> 1.0F);

    private ScaledWorldEventContext() {
    }

    /**
     * Every begin must be paired with end on the same thread, or the scale stays set for later
     * work on that thread.
     */
    public static void begin(float scale) {
        SCALE.set(class_3532.method_15363(scale, 0.01F, 32.0F));
    }

    public static float current() {
        return SCALE.get();
    }

    public static void end() {
        SCALE.set(1.0F);
    }
}
