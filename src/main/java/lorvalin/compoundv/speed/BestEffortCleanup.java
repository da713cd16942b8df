package lorvalin.compoundv.speed;

import java.util.List;

/** Runs independent cleanup actions so no single failure prevents remaining cleanup work from executing. */
public final class BestEffortCleanup {
    private BestEffortCleanup() {}

    /**
     * Actions run in the order given. A RuntimeException is swallowed, but an Error still
     * propagates and skips the remaining actions.
     */
    public static void run(Runnable... actions) {
        for (Runnable action : actions) {
            try { action.run(); } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Actions run from last to first, so the list order should match the order of setup.
     */
    public static void runReverse(List<? extends Runnable> actions) {
        for (int index = actions.size() - 1; index >= 0; index--) {
            try { actions.get(index).run(); } catch (RuntimeException ignored) {}
        }
    }
}
