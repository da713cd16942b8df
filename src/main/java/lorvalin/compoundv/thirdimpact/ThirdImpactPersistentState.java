/*
 * Tracks one event's run state (an active flag, elapsed ticks kept within the timeline, an id, a
 * visual seed and a block position) plus a per-player map of Recovery entries, each holding a game
 * mode name and a converted flag. begin restarts the run and keeps only converted entries; capture
 * adds an entry once per player, markConverted flips its flag, and removeRecovery or
 * discardUnconvertedRecoveries prune entries. Each mutator calls method_80 once it has changed
 * something. method_75 writes every field under a named key, and fromNbt reads them back with
 * clamping and defaults.
 */
package lorvalin.compoundv.thirdimpact;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_1934;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3218;

public final class ThirdImpactPersistentState extends class_18 {
    private static final String SAVE_KEY = "compoundv_third_impact";
    private boolean active;
    private int elapsedTicks;
    private UUID eventId = new UUID(0L, 0L);
    private long visualSeed;
    private class_2338 spawn = class_2338.field_10980;
    /**
     * Keyed by player UUID; converted entries outlive begin, unconverted ones do not.
     */
    private final Map<UUID, Recovery> recoveries = new HashMap<>();

    public static ThirdImpactPersistentState get(class_3218 overworld) {
        return overworld.method_17983().method_17924(
                ThirdImpactPersistentState::fromNbt,
                ThirdImpactPersistentState::new,
                SAVE_KEY
        );
    }

    public void begin(UUID id, long seed, class_2338 spawnPos) {
        active = true;
        elapsedTicks = 0;
        eventId = id;
        visualSeed = seed;
        spawn = spawnPos.method_10062();
        // Converted players carry their first recorded mode into the new event, while unconverted
        // entries are dropped so the next capture records a fresh mode.
        recoveries.entrySet().removeIf(entry -> !entry.getValue().converted());
        method_80();
    }

    public void finish() {
        active = false;
        // Ending pins the counter at DURATION_TICKS (1200), the end of the timeline, rather than
        // resetting it to 0.
        elapsedTicks = ThirdImpactTimeline.DURATION_TICKS;
        method_80();
    }

    public Recovery capture(UUID playerId, class_1934 originalMode) {
        // computeIfAbsent keeps the first capture: a second call for the same player returns the
        // stored entry and ignores originalMode, so a later mode never replaces the recorded one.
        Recovery recovery = recoveries.computeIfAbsent(
                playerId,
                ignored -> new Recovery(originalMode.method_8381(), false)
        );
        // Runs even when the entry already existed and nothing changed.
        method_80();
        return recovery;
    }

    public void markConverted(UUID playerId) {
        Recovery recovery = recoveries.get(playerId);
        // Unknown players and already-converted entries are left untouched and do not trigger
        // method_80; Recovery is a record, so a new instance replaces the old one.
        if (recovery != null && !recovery.converted()) {
            recoveries.put(playerId, new Recovery(recovery.gameModeName(), true));
            method_80();
        }
    }

    public Recovery recovery(UUID playerId) {
        // Null when the player has no entry.
        return recoveries.get(playerId);
    }

    public Map<UUID, Recovery> recoveries() {
        // Map.copyOf returns an unmodifiable snapshot, so callers cannot edit the map and later
        // changes to this state do not appear in it.
        return Map.copyOf(recoveries);
    }

    public void removeRecovery(UUID playerId) {
        if (recoveries.remove(playerId) != null) {
            method_80();
        }
    }

    public void discardUnconvertedRecoveries() {
        if (recoveries.entrySet().removeIf(entry -> !entry.getValue().converted())) {
            method_80();
        }
    }

    public void setElapsedTicks(int value) {
        // Clamps to 0..DURATION_TICKS: for example, -5 becomes 0 and 1500 becomes 1200.
        elapsedTicks = Math.max(0, Math.min(ThirdImpactTimeline.DURATION_TICKS, value));
        method_80();
    }

    public boolean active() {
        return active;
    }

    public int elapsedTicks() {
        return elapsedTicks;
    }

    public UUID eventId() {
        return eventId;
    }

    public long visualSeed() {
        return visualSeed;
    }

    public class_2338 spawn() {
        return spawn;
    }

    @Override
    public class_2487 method_75(class_2487 nbt) {
        nbt.method_10556("Active", active);
        nbt.method_10569("ElapsedTicks", elapsedTicks);
        nbt.method_25927("EventId", eventId);
        nbt.method_10544("VisualSeed", visualSeed);
        // Stored as the long from method_10063, which fromNbt passes to method_10092.
        nbt.method_10544("Spawn", spawn.method_10063());
        // One compound per entry with Player, GameMode and Converted keys, read back in fromNbt.
        class_2499 playerList = new class_2499();
        for (Map.Entry<UUID, Recovery> entry : recoveries.entrySet()) {
            class_2487 playerNbt = new class_2487();
            playerNbt.method_25927("Player", entry.getKey());
            playerNbt.method_10582("GameMode", entry.getValue().gameModeName());
            playerNbt.method_10556("Converted", entry.getValue().converted());
            playerList.add(playerNbt);
        }
        nbt.method_10566("Players", playerList);
        return nbt;
    }

    private static ThirdImpactPersistentState fromNbt(class_2487 nbt) {
        ThirdImpactPersistentState state = new ThirdImpactPersistentState();
        state.active = nbt.method_10577("Active");
        // Same clamp as setElapsedTicks, so an edited save cannot push the counter past the
        // timeline.
        state.elapsedTicks = Math.max(0, Math.min(
                ThirdImpactTimeline.DURATION_TICKS,
                nbt.method_10550("ElapsedTicks")
        ));
        if (nbt.method_25928("EventId")) {
            state.eventId = nbt.method_25926("EventId");
        }
        state.visualSeed = nbt.method_10537("VisualSeed");
        // Read only when Spawn is a long tag (NBT type 4); otherwise spawn keeps its field_10980
        // default.
        if (nbt.method_10573("Spawn", 4)) {
            state.spawn = class_2338.method_10092(nbt.method_10537("Spawn"));
        }
        // Type 10 selects compound entries in the list.
        class_2499 players = nbt.method_10554("Players", 10);
        for (int index = 0; index < players.size(); index++) {
            class_2487 playerNbt = players.method_10602(index);
            // Entries without a Player UUID are skipped.
            if (playerNbt.method_25928("Player")) {
                String gameMode = playerNbt.method_10558("GameMode");
                // A missing or blank name falls back to field_9215's name.
                if (gameMode.isBlank()) {
                    gameMode = class_1934.field_9215.method_8381();
                }
                state.recoveries.put(
                        playerNbt.method_25926("Player"),
                        new Recovery(gameMode, playerNbt.method_10577("Converted"))
                );
            }
        }
        return state;
    }

    public record Recovery(String gameModeName, boolean converted) {
        public class_1934 gameMode() {
            // Passes field_9215 as the fallback argument, the same default fromNbt uses for blank
            // names.
            return class_1934.method_8378(gameModeName, class_1934.field_9215);
        }
    }
}
