/*
 * Tracks per-player ability cooldowns as absolute deadlines on the server's tick counter and sends
 * each player a snapshot of remaining ticks when their cooldowns change. Remaining time is always
 * worked out as deadline minus now, so nothing needs to count down. Expired entries are pruned
 * lazily by remainingTicks and in bulk by tick. Empty per-player maps are dropped, so COOLDOWNS
 * holds only players that still have entries.
 */
package lorvalin.compoundv.power.ability;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class AbilityCooldownManager {
    /**
     * Player UUID to a map of ability key to deadline tick.
     */
    private static final Map<UUID, Map<AbilityKey, Long>> COOLDOWNS = new HashMap<>();

    private AbilityCooldownManager() {
    }

    public static int remainingTicks(class_3222 player, AbilityKey key) {
        Map<AbilityKey, Long> playerCooldowns = COOLDOWNS.get(player.method_5667());
        if (playerCooldowns == null) {
            return 0;
        }
        Long deadline = playerCooldowns.get(key);
        if (deadline == null) {
            return 0;
        }
        // Example: deadline 1200 and now 1150 give 50 ticks left.
        int remaining = remainingTicks(deadline, now(player));
        if (remaining <= 0) {
            // An expired entry found here is pruned without sending a snapshot, so tick will no
            // longer see it.
            playerCooldowns.remove(key);
            if (playerCooldowns.isEmpty()) {
                COOLDOWNS.remove(player.method_5667());
            }
        }
        return remaining;
    }

    public static boolean isCoolingDown(class_3222 player, AbilityKey key) {
        return remainingTicks(player, key) > 0;
    }

    public static void set(class_3222 player, AbilityKey key, int durationTicks) {
        // A non-positive duration clears the key instead, and sends a packet only if an entry
        // existed.
        if (durationTicks <= 0) {
            clear(player, key);
            return;
        }
        COOLDOWNS.computeIfAbsent(player.method_5667(), ignored -> new HashMap<>())
                .put(key, saturatedAdd(now(player), durationTicks));
        sendSnapshot(player);
    }

    public static void extend(class_3222 player, AbilityKey key, int durationTicks) {
        if (durationTicks <= 0) {
            return;
        }
        long requestedDeadline = saturatedAdd(now(player), durationTicks);
        COOLDOWNS.computeIfAbsent(player.method_5667(), ignored -> new HashMap<>())
                .merge(key, requestedDeadline, Math::max);
        sendSnapshot(player);
    }

    public static boolean tryStart(class_3222 player, AbilityKey key, int durationTicks) {
        // With durationTicks of zero or less this still returns true, and set clears the key.
        if (isCoolingDown(player, key)) {
            return false;
        }
        set(player, key, durationTicks);
        return true;
    }

    public static void clear(class_3222 player, AbilityKey key) {
        Map<AbilityKey, Long> playerCooldowns = COOLDOWNS.get(player.method_5667());
        if (playerCooldowns == null || playerCooldowns.remove(key) == null) {
            return;
        }
        if (playerCooldowns.isEmpty()) {
            COOLDOWNS.remove(player.method_5667());
        }
        sendSnapshot(player);
    }

    public static void clearPower(class_3222 player, class_2960 powerId) {
        Map<AbilityKey, Long> playerCooldowns = COOLDOWNS.get(player.method_5667());
        if (playerCooldowns == null) {
            return;
        }
        // Removing through keySet removes the whole entry from the map.
        boolean changed = playerCooldowns.keySet().removeIf(key -> key.powerId().equals(powerId));
        if (!changed) {
            return;
        }
        if (playerCooldowns.isEmpty()) {
            COOLDOWNS.remove(player.method_5667());
        }
        sendSnapshot(player);
    }

    public static void clearAll(class_3222 player) {
        if (COOLDOWNS.remove(player.method_5667()) != null) {
            sendSnapshot(player);
        }
    }

    public static Map<AbilityKey, Integer> snapshot(class_3222 player) {
        Map<AbilityKey, Long> playerCooldowns = COOLDOWNS.get(player.method_5667());
        if (playerCooldowns == null || playerCooldowns.isEmpty()) {
            return Map.of();
        }
        long now = now(player);
        Map<AbilityKey, Integer> result = new LinkedHashMap<>();
        for (Map.Entry<AbilityKey, Long> entry : playerCooldowns.entrySet()) {
            // Past-deadline entries are left out of the result but are not removed here.
            int remaining = remainingTicks(entry.getValue(), now);
            if (remaining > 0) {
                result.put(entry.getKey(), remaining);
            }
        }
        return Map.copyOf(result);
    }

    static void tick(MinecraftServer server) {
        // Reads the same server counter that now(player) reaches through method_5682, so deadlines
        // and this tick compare on one clock.
        long now = server.method_3780();
        Iterator<Map.Entry<UUID, Map<AbilityKey, Long>>> players = COOLDOWNS.entrySet().iterator();
        while (players.hasNext()) {
            Map.Entry<UUID, Map<AbilityKey, Long>> playerEntry = players.next();
            // A deadline equal to now counts as expired, matching remainingTicks returning 0.
            boolean expired = playerEntry.getValue().entrySet().removeIf(entry -> entry.getValue() <= now);
            if (playerEntry.getValue().isEmpty()) {
                players.remove();
            }
            if (expired) {
                // Players who are not found get no packet, but their expired entries are still
                // pruned.
                class_3222 player = server.method_3760().method_14602(playerEntry.getKey());
                if (player != null) {
                    sendSnapshot(player);
                }
            }
        }
    }

    static void remove(UUID playerId) {
        COOLDOWNS.remove(playerId);
    }

    static void clearRuntime() {
        COOLDOWNS.clear();
    }

    static void sendSnapshot(class_3222 player) {
        AbilityCooldownNetworking.sendSnapshot(player, snapshot(player));
    }

    static int remainingTicks(long deadline, long now) {
        // Clamps to the range 0 to Integer.MAX_VALUE: a past deadline gives 0, and a gap above the
        // int range gives Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, deadline - now));
    }

    private static long now(class_3222 player) {
        return player.method_5682().method_3780();
    }

    private static long saturatedAdd(long left, int right) {
        if (right <= 0) {
            return left;
        }
        // Saturates instead of wrapping: left of Long.MAX_VALUE minus 5 plus right of 10 yields
        // Long.MAX_VALUE.
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }
}
