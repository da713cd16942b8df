package lorvalin.compoundv.speed;

public final class SandevistanClock {
    private SandevistanClock() {
    }

    /**
     * Slowdown 75 gives a timeScale of 0.25. At elapsed 4, logicalTicks is 1.0 and the previous
     * tick floors to 0, so a step happens once every 4 ticks. Slowdown 0 steps every tick, and
     * slowdown 100 never steps.
     */
    public static TimeSlice sample(long tick, long originTick, int slowdownPercent) {
        int clampedSlowdown = clampSlowdown(slowdownPercent);
        double timeScale = (100.0D - clampedSlowdown) / 100.0D;
        // Ticks before originTick count as elapsed 0.
        long elapsed = Math.max(0L, tick - originTick);
        long previousElapsed = Math.max(0L, elapsed - 1L);
        double logicalTicks = elapsed * timeScale;
        long logicalTick = (long) Math.floor(logicalTicks);
        // A logical step happens when the floored logical tick differs from the
        // one of the previous server tick.
        long previousLogicalTick = (long) Math.floor(previousElapsed * timeScale);
        float phase = (float) (logicalTicks - Math.floor(logicalTicks));
        boolean logicalStep = clampedSlowdown == 0 || (clampedSlowdown < 100 && logicalTick != previousLogicalTick);
        // The timeScale is passed twice, once as timeScale and once as logicalDelta.
        return new TimeSlice(clampedSlowdown, (float) timeScale, logicalTick, phase, (float) timeScale, logicalStep);
    }

    public static boolean shouldAdvance(long tick, long originTick, int slowdownPercent) {
        return sample(tick, originTick, slowdownPercent).logicalStep();
    }

    /**
     * Interpolation phase between the logical steps surrounding the given tick.
     */
    public static float renderPhase(long tick, float tickDelta, long originTick, int slowdownPercent) {
        TimeSlice now = sample(tick, originTick, slowdownPercent);
        if (now.timeScale() >= 1.0F) return Math.max(0.0F, Math.min(1.0F, tickDelta));
        if (now.timeScale() <= 0.0F) return 1.0F; // Frozen: show the final frame.
        // Slowdown 0 has timeScale 1.0 and can never reach the transition branch.
        // Find the previous and next logical steps around this tick.
        long previousBoundary = tick;
        // Both scans are bounded to 200 ticks.
        for (int i = 0; i < 200 && previousBoundary > tick - 200L && !shouldAdvance(previousBoundary, originTick, slowdownPercent); i++) previousBoundary--;
        long nextBoundary = tick + 1L;
        for (int i = 0; i < 200 && nextBoundary < tick + 200L && !shouldAdvance(nextBoundary, originTick, slowdownPercent); i++) nextBoundary++;
        // Span is at least 1, which keeps the division finite.
        float span = Math.max(1.0F, nextBoundary - previousBoundary);
        return Math.max(0.0F, Math.min(0.999F, ((tick - previousBoundary + tickDelta) / span)));
    }

    public static int clampSlowdown(int slowdownPercent) {
        return Math.max(0, Math.min(100, slowdownPercent));
    }

    public record TimeSlice(
            int slowdownPercent,
            float timeScale,
            long logicalTick,
            float phase,
            float logicalDelta,
            boolean logicalStep) {
    }
}
