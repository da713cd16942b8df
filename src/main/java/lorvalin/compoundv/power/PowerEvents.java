/*
 * Wires Fabric server events to power state. Respawn copies, joins, disconnects and world changes
 * each remove or reconcile passive runtime data. The respawn and join handlers then resend the HUD
 * snapshot, and the end of every server tick advances power timers. Within each handler the HUD
 * packet is sent after the state-changing calls, so it reflects their result.
 */
package lorvalin.compoundv.power;

import lorvalin.compoundv.passive.PassiveGrantService;
import lorvalin.compoundv.passive.PassiveRuntimeRegistry;
import lorvalin.compoundv.speed.SandevistanManager;
import lorvalin.compoundv.strength.CopiedStrengthAbilityMechanics;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3222;

/**
 * Registers server-side event hooks that keep player power state in sync.
 */
public final class PowerEvents
{
    private PowerEvents()
    {
    }

    public static void register()
    {
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) ->
        {
            // The old instance's passive runtime entry is removed before PowerManager.copy. The
            // HUD packet goes out only after the copy, so the new player receives the copied
            // state.
            PassiveRuntimeRegistry.remove(oldPlayer, false);
            PowerManager.copy(oldPlayer, newPlayer, alive);
            PowerHudNetworking.sendActivePower(newPlayer);
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
        {
            PassiveGrantService.reconcileOwnership(handler.field_14140);
            PowerHudNetworking.sendActivePower(handler.field_14140);
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                PassiveRuntimeRegistry.remove(handler.field_14140, false));

        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) ->
        {
            // Respawn and disconnect remove with false, but world change removes with true. It
            // then reconciles ownership the same way the join handler does.
            PassiveRuntimeRegistry.remove(player, true);
            PassiveGrantService.reconcileOwnership(player);
        });

        ServerTickEvents.END_SERVER_TICK.register(server ->
        {
            for (class_3222 player : server.method_3760().method_14571())
            {
                // Global timers run for every listed player on every tick. PowerManager.tick is
                // gated by SandevistanManager.shouldAdvance, so a player it rejects still has
                // global timers advance while the main tick is skipped.
                PowerManager.tickGlobalTimers(player);

                if (SandevistanManager.shouldAdvance(player))
                {
                    PowerManager.tick(player);
                }
            }

            // Runs once per server tick, after the player loop, not once per player.
            CopiedStrengthAbilityMechanics.tickThrown(server);
        });
    }
}
