package lorvalin.compoundv.thirdimpact;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1934;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Runs Third Impact from the overworld's ThirdImpactPersistentState along ThirdImpactTimeline.
 * Every online player's game mode is captured when the event starts (or when they join during
 * it); from CONVERSION_TICK on, each is converted to spectator. When the event ends or is stopped,
 * converted players get their captured mode back, and players who were offline then get it back
 * when they next join.
 */
public final class ThirdImpactManager {
    /**
     * Clients advance time on their own; a snapshot every 5 seconds keeps them from drifting.
     */
    private static final int SNAPSHOT_INTERVAL_TICKS = 100;
    private static final int MAXIMUM_CROSS_SOUNDS_PER_TICK = 3;

    /**
     * The cross pattern of the running event, rebuilt when the seed changes. It only times the
     * cross sounds; the crosses themselves exist on the clients.
     */
    private static List<ThirdImpactCrossPattern.Cross> crosses = List.of();
    private static long crossSeed;
    private static boolean crossesBuilt;

    private ThirdImpactManager() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(ThirdImpactManager::tick);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> onJoin(server, handler.field_14140)));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            crosses = List.of();
            crossesBuilt = false;
        });
    }

    /**
     * Starts a new event centred on the overworld spawn. Returns false while one is running.
     */
    public static boolean start(MinecraftServer server) {
        class_3218 overworld = server.method_30002();
        ThirdImpactPersistentState state = ThirdImpactPersistentState.get(overworld);
        if (state.active()) {
            return false;
        }
        state.begin(UUID.randomUUID(), ThreadLocalRandom.current().nextLong(), overworld.method_43126());
        for (class_3222 player : server.method_3760().method_14571()) {
            state.capture(player.method_5667(), gameMode(player));
            ThirdImpactNetworking.sendSnapshot(player, state);
        }
        return true;
    }

    /**
     * Ends the running event early, exactly as reaching its last tick does. Returns false when no
     * event is running.
     */
    public static boolean stop(MinecraftServer server) {
        ThirdImpactPersistentState state = ThirdImpactPersistentState.get(server.method_30002());
        if (!state.active()) {
            return false;
        }
        finish(server, state);
        return true;
    }

    private static void tick(MinecraftServer server) {
        class_3218 overworld = server.method_30002();
        if (overworld == null) {
            return;
        }
        ThirdImpactPersistentState state = ThirdImpactPersistentState.get(overworld);
        if (!state.active()) {
            return;
        }
        int previous = state.elapsedTicks();
        int elapsed = previous + 1;
        state.setElapsedTicks(elapsed);
        playCrossSounds(overworld, state, previous, elapsed);
        List<class_3222> players = server.method_3760().method_14571();
        if (elapsed >= ThirdImpactTimeline.CONVERSION_TICK) {
            for (class_3222 player : players) {
                convert(state, player);
            }
        }
        if (elapsed >= ThirdImpactTimeline.DURATION_TICKS) {
            finish(server, state);
            return;
        }
        if (elapsed % SNAPSHOT_INTERVAL_TICKS == 0) {
            for (class_3222 player : players) {
                ThirdImpactNetworking.sendSnapshot(player, state);
            }
        }
    }

    /**
     * A player joining a running event is captured (and converted once the conversion tick has
     * passed) and gets the snapshot. Outside an event, a player converted by a past one gets the
     * captured game mode back.
     */
    private static void onJoin(MinecraftServer server, class_3222 player) {
        ThirdImpactPersistentState state = ThirdImpactPersistentState.get(server.method_30002());
        if (!state.active()) {
            restore(state, player);
            return;
        }
        if (state.elapsedTicks() >= ThirdImpactTimeline.CONVERSION_TICK) {
            convert(state, player);
        } else if (state.recovery(player.method_5667()) == null) {
            state.capture(player.method_5667(), gameMode(player));
        }
        ThirdImpactNetworking.sendSnapshot(player, state);
    }

    private static void finish(MinecraftServer server, ThirdImpactPersistentState state) {
        List<class_3222> players = server.method_3760().method_14571();
        for (class_3222 player : players) {
            restore(state, player);
        }
        // Entries of offline players that were never converted have nothing to restore.
        state.discardUnconvertedRecoveries();
        state.finish();
        for (class_3222 player : players) {
            ThirdImpactNetworking.sendStop(player);
        }
    }

    private static void convert(ThirdImpactPersistentState state, class_3222 player) {
        ThirdImpactPersistentState.Recovery recovery = state.recovery(player.method_5667());
        if (recovery == null) {
            recovery = state.capture(player.method_5667(), gameMode(player));
        }
        if (!recovery.converted()) {
            player.method_7336(class_1934.field_9219);
            state.markConverted(player.method_5667());
        }
    }

    private static void restore(ThirdImpactPersistentState state, class_3222 player) {
        ThirdImpactPersistentState.Recovery recovery = state.recovery(player.method_5667());
        if (recovery == null) {
            return;
        }
        if (recovery.converted()) {
            player.method_7336(recovery.gameMode());
        }
        state.removeRecovery(player.method_5667());
    }

    /**
     * Each cross whose activation falls within this tick rings once for the overworld's players,
     * at most three per tick; taller crosses ring lower.
     */
    private static void playCrossSounds(class_3218 overworld, ThirdImpactPersistentState state, int previous, int elapsed) {
        if (!crossesBuilt || crossSeed != state.visualSeed()) {
            crosses = ThirdImpactCrossPattern.generate(state.visualSeed());
            crossSeed = state.visualSeed();
            crossesBuilt = true;
        }
        List<Float> pitches = new ArrayList<>();
        for (ThirdImpactCrossPattern.Cross cross : crosses) {
            if (cross.activationTick() > previous && cross.activationTick() <= elapsed) {
                pitches.add(1.5F - 0.7F * Math.max(0.0F, Math.min(1.0F, (cross.height() - 8.0F) / 18.0F)));
                if (pitches.size() >= MAXIMUM_CROSS_SOUNDS_PER_TICK) {
                    break;
                }
            }
        }
        if (pitches.isEmpty()) {
            return;
        }
        for (class_3222 player : overworld.method_18456()) {
            ThirdImpactNetworking.sendCrossSounds(player, pitches);
        }
    }

    private static class_1934 gameMode(class_3222 player) {
        return player.field_13974.method_14257();
    }
}
