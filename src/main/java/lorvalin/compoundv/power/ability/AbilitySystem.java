/*
 * Hooks the ability subsystem into the server's lifetime. It registers the default requirements
 * and three global blockers. It then adds Fabric handlers that sync both snapshots on join and on
 * player copy, drop per-player state on disconnect, run both managers at the end of each server
 * tick, and clear runtime state when the server stops. The registered flag turns repeat calls into
 * no-ops, so handlers and blocker ids are never added twice.
 */
package lorvalin.compoundv.power.ability;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.UncontrolledActivationManager;
import lorvalin.compoundv.power.VSystemManager;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

public final class AbilitySystem {
    private static boolean registered;

    private AbilitySystem() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Runs first, so the requirement ability blockers sit ahead of the three global blockers
        // in REGISTRATIONS order.
        AbilityRequirementRegistry.registerDefaults();
        AbilityAvailabilityManager.registerGlobalBlocker(
                TheBoysMod.id("blocker/severe_toxicity"),
                TheBoysMod.id("severe_toxicity"),
                VSystemManager::hasSeverePenalty);
        AbilityAvailabilityManager.registerGlobalBlocker(
                TheBoysMod.id("blocker/input_locked"),
                TheBoysMod.id("input_locked"),
                UncontrolledActivationManager::isInputLocked);
        AbilityAvailabilityManager.registerGlobalBlocker(
                TheBoysMod.id("blocker/power_silenced"),
                TheBoysMod.id("power_silenced"),
                PowerSilenceManager::isSilenced);

        // Deferred onto the server thread; the cooldown snapshot is always sent, and forceSync
        // guarantees an availability packet even when nothing is blocked.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> server.execute(() -> {
            AbilityCooldownManager.sendSnapshot(handler.field_14140);
            AbilityAvailabilityManager.forceSync(handler.field_14140);
        }));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            AbilityCooldownManager.remove(handler.field_14140.method_5667());
            AbilityAvailabilityManager.remove(handler.field_14140.method_5667());
        });
        // Dropping cooldowns under both UUIDs means none carry over, so the new player gets an
        // empty cooldown snapshot and a forced availability sync.
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
            AbilityCooldownManager.remove(oldPlayer.method_5667());
            AbilityCooldownManager.remove(newPlayer.method_5667());
            AbilityCooldownManager.sendSnapshot(newPlayer);
            AbilityAvailabilityManager.remove(oldPlayer.method_5667());
            AbilityAvailabilityManager.forceSync(newPlayer);
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Cooldowns are pruned and synced before availability is re-evaluated in the same
            // tick.
            AbilityCooldownManager.tick(server);
            AbilityAvailabilityManager.tick(server);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Registrations survive a stop; only per-player runtime state is cleared.
            AbilityCooldownManager.clearRuntime();
            AbilityAvailabilityManager.clearRuntime();
        });
    }
}
