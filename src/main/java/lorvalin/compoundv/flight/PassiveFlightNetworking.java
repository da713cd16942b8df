/*
 * Sends passive flight input from client to server as six booleans. input writes them in a fixed
 * order, and the receiver reads them in the same order and hands them to
 * PassiveFlightManager.setInput on the server thread.
 */
package lorvalin.compoundv.flight;

import lorvalin.compoundv.TheBoysMod;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

public final class PassiveFlightNetworking {
    public static final class_2960 INPUT = TheBoysMod.id("passive_flight_input");

    private PassiveFlightNetworking() {
    }

    public static void registerServerReceiver() {
        // The reads must match the write order in input exactly. Only the state update is handed
        // to server.execute, so flight state changes on the server thread.
        ServerPlayNetworking.registerGlobalReceiver(INPUT, (server, player, handler, buf, sender) -> {
            boolean jump = buf.readBoolean();
            boolean sneak = buf.readBoolean();
            boolean sprint = buf.readBoolean();
            boolean sprintHeld = buf.readBoolean();
            boolean forward = buf.readBoolean();
            boolean jumpStartedOnGround = buf.readBoolean();
            server.execute(() -> PassiveFlightManager.setInput(
                    player, jump, sneak, sprint, sprintHeld, forward, jumpStartedOnGround));
        });
    }

    /**
     * Builds the payload for INPUT in the order the receiver reads it.
     */
    public static class_2540 input(boolean jump, boolean sneak, boolean sprint,
                                   boolean sprintHeld, boolean forward,
                                   boolean jumpStartedOnGround) {
        class_2540 buf = PacketByteBufs.create();
        buf.writeBoolean(jump);
        buf.writeBoolean(sneak);
        buf.writeBoolean(sprint);
        buf.writeBoolean(sprintHeld);
        buf.writeBoolean(forward);
        buf.writeBoolean(jumpStartedOnGround);
        return buf;
    }
}
