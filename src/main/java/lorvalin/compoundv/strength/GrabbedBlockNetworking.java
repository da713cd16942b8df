/*
 * Registers the server handler for the grabbed-block throw packet; its payload is ignored, and
 * GrabbedBlockManager.throwHeld runs for the sender on the server thread.
 */
package lorvalin.compoundv.strength;

import lorvalin.compoundv.TheBoysMod;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;

public final class GrabbedBlockNetworking {
    public static final class_2960 THROW = TheBoysMod.id("grabbed_block_throw");

    private GrabbedBlockNetworking() {
    }

    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(THROW, (server, player, handler, buffer, sender) ->
                server.execute(() -> GrabbedBlockManager.throwHeld(player)));
    }
}
