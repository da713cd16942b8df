/*
 * Holds targeted player actions per player while that player is held back, then replays them
 * through the player's own handler once SandevistanManager.shouldAdvance lets that player move.
 * Each public queue method funnels into queue, which keeps one bounded first-in-first-out deque
 * per player UUID and records the handler seen when that deque was created. tick runs over every
 * waiting player. It drops queues for players the server no longer finds, leaves held-back players
 * alone, and drains the rest in arrival order with REPLAYING set. clear discards a player's queue
 * without replaying it.
 */
package lorvalin.compoundv.speed;

import lorvalin.compoundv.TheBoysMod;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2596;
import net.minecraft.class_2824;
import net.minecraft.class_2846;
import net.minecraft.class_2879;
import net.minecraft.class_2885;
import net.minecraft.class_2886;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

/**
 * Defers targeted player actions until the slowed player is allowed to advance.
 *
 * <p>{@link #REPLAYING} is set while queued actions are dispatched so replayed
 * actions can be told apart from newly received ones.</p>
 */
public final class SandevistanPacketQueue {
    /**
     * Once 64 actions are waiting, the oldest is removed before the new one is added, so only the
     * newest 64 survive; for example, the 65th action evicts the first.
     */
    private static final int MAX_ACTIONS = 64;
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * Per-thread flag, false by default, that isReplaying reports.
     */
    private static final ThreadLocal<Boolean> REPLAYING = ThreadLocal.withInitial(() -> false);

    private SandevistanPacketQueue() {
    }

    public static boolean isReplaying() {
        return REPLAYING.get();
    }

    public static void queueBlockAction(class_3244 handler, class_2846 packet) {
        queue(handler, packet);
    }

    public static void queueEntityAction(class_3244 handler, class_2824 packet) {
        queue(handler, packet);
    }

    public static void queueBlockUse(class_3244 handler, class_2885 packet) {
        queue(handler, packet);
    }

    public static void queueItemUse(class_3244 handler, class_2886 packet) {
        queue(handler, packet);
    }

    public static void queueSwing(class_3244 handler, class_2879 packet) {
        queue(handler, packet);
    }

    private static void queue(class_3244 handler, class_2596<?> packet) {
        // The handler is stored only when the entry is first created, so later packets for the
        // same UUID are dispatched through that first handler until the entry is removed.
        Pending pending = PENDING.computeIfAbsent(handler.field_14140.method_5667(), ignored -> new Pending(handler));
        if (pending.actions.size() >= MAX_ACTIONS) {
            pending.actions.removeFirst();
            TheBoysMod.LOGGER.debug(
                    "Discarded oldest queued action for slowed player {} after reaching {} actions.",
                    handler.field_14140.method_5667(), MAX_ACTIONS);
        }
        pending.actions.addLast(packet);
    }

    public static void tick(MinecraftServer server) {
        Iterator<Map.Entry<UUID, Pending>> iterator = PENDING.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Pending> entry = iterator.next();
            Pending pending = entry.getValue();
            // When the server's lookup by this UUID returns null, the queued actions are dropped
            // without being replayed.
            if (server.method_3760().method_14602(entry.getKey()) == null) {
                iterator.remove();
                continue;
            }
            // A player who still may not advance keeps the queue for a later tick.
            if (!SandevistanManager.shouldAdvance(pending.handler.field_14140)) {
                continue;
            }
            // An entry with nothing queued is removed instead of being kept around empty.
            if (pending.actions.isEmpty()) {
                iterator.remove();
                continue;
            }

            // The flag is reset in finally, so an exception from a handler does not leave later
            // packets marked as replays. That exception leaves tick before iterator.remove, so the
            // entry stays in place with whatever actions remain.
            REPLAYING.set(true);
            try {
                while (!pending.actions.isEmpty()) {
                    dispatch(pending.handler, pending.actions.removeFirst());
                }
            } finally {
                REPLAYING.set(false);
            }
            // The entry is removed after a full drain, and the next queued packet for this player
            // creates a fresh Pending.
            iterator.remove();
        }
    }

    /**
     * Maps each queued packet type back to the matching handler method. A packet that matches none
     * of the five types is ignored, but the public queue methods accept only these five.
     */
    private static void dispatch(class_3244 handler, class_2596<?> packet) {
        if (packet instanceof class_2846 action) {
            handler.method_12066(action);
        } else if (packet instanceof class_2824 entity) {
            handler.method_12062(entity);
        } else if (packet instanceof class_2885 block) {
            handler.method_12046(block);
        } else if (packet instanceof class_2886 item) {
            handler.method_12065(item);
        } else if (packet instanceof class_2879 swing) {
            handler.method_12052(swing);
        }
    }

    /**
     * Discards the player's waiting actions without dispatching them.
     */
    public static void clear(UUID playerId) {
        PENDING.remove(playerId);
    }

    private static final class Pending {
        private final class_3244 handler;
        private final ArrayDeque<class_2596<?>> actions = new ArrayDeque<>();

        private Pending(class_3244 handler) {
            this.handler = handler;
        }
    }
}
