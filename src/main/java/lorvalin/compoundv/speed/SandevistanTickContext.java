/*
 * Records, per thread, the world currently being ticked, and, per tick scheduler, the world that
 * last entered with it. enter sets both. exit clears only the thread-local value, so owner lookups
 * still work after the tick ends. currentWorld returns null on a thread outside an enter/exit
 * pair.
 */
package lorvalin.compoundv.speed;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_3218;
import net.minecraft.class_6757;

/**
 * Tracks which world owns each tick scheduler and which world is currently
 * being ticked on this thread.
 */
public final class SandevistanTickContext {
    private static final ThreadLocal<class_3218> CURRENT_WORLD = new ThreadLocal<>();

    /**
     * Weak keys and weak world references mean this map keeps neither schedulers nor worlds alive.
     * The synchronized wrapper allows lookups from any thread.
     */
    private static final Map<class_6757<?>, WeakReference<class_3218>> OWNERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private SandevistanTickContext() {
    }

    public static void enter(class_3218 world, class_6757<?> scheduler) {
        OWNERS.put(scheduler, new WeakReference<>(world));
        CURRENT_WORLD.set(world);
    }

    public static void exit() {
        CURRENT_WORLD.remove();
    }

    public static class_3218 currentWorld() {
        return CURRENT_WORLD.get();
    }

    public static class_3218 owner(class_6757<?> scheduler) {
        WeakReference<class_3218> ref = OWNERS.get(scheduler);
        // Returns null both for a scheduler that never entered and for one whose world has been
        // collected.
        return ref == null ? null : ref.get();
    }
}
