// Stand-in for the game's WorldTickScheduler (Minecraft 1.20.1, intermediary name class_6757).
package net.minecraft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.BiConsumer;
import java.util.function.LongPredicate;
import java.util.function.Supplier;

/** Scheduled block ticks, kept by chunk; a chunk's ticks run only while the predicate lets that chunk tick. */
public class class_6757<T> {
    private final LongPredicate tickingFutureReadyPredicate;
    private final Map<Long, List<Scheduled<T>>> byChunk = new HashMap<>();
    private final PriorityQueue<Scheduled<T>> tickableTicks = new PriorityQueue<>(Comparator.comparingLong((Scheduled<T> t) -> t.time).thenComparingLong(t -> t.order));
    private long order;

    /**
     * profilerGetter goes unused here.
     */
    public class_6757(LongPredicate tickingFutureReadyPredicate, Supplier<?> profilerGetter) { this.tickingFutureReadyPredicate = tickingFutureReadyPredicate; }

    public void schedule(class_2338 pos, T type, long time) {
        // Here a type at one pos can be queued twice and ticks have no priority; the game keeps
        // one and orders by priority after time.
        byChunk.computeIfAbsent(class_1923.method_37232(pos), k -> new ArrayList<>()).add(new Scheduled<>(pos, type, time, order++));
    }

    /** Runs up to maxTicks of the ticks due by time, earliest first. */
    public void method_39377(long time, int maxTicks, BiConsumer<class_2338, T> ticker) {
        method_39374(time);
        for (int i = 0; i < maxTicks && !tickableTicks.isEmpty(); i++) {
            Scheduled<T> tick = tickableTicks.poll();
            ticker.accept(tick.pos, tick.type);
        }
        for (Scheduled<T> left : tickableTicks) byChunk.computeIfAbsent(class_1923.method_37232(left.pos), k -> new ArrayList<>()).add(left);
        tickableTicks.clear();
    }

    private void method_39374(long time) {
        for (Map.Entry<Long, List<Scheduled<T>>> chunk : byChunk.entrySet()) {
            if (!tickingFutureReadyPredicate.test(chunk.getKey())) continue;
            chunk.getValue().removeIf(tick -> tick.time <= time && tickableTicks.add(tick));
        }
    }

    private record Scheduled<T>(class_2338 pos, T type, long time, long order) {
    }
}
