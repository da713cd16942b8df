/*
 * Registers server receivers for the press and throw packets and sends the grab state to clients.
 * Both receivers ignore the payload and move the work onto the server thread. There, an input lock
 * from UncontrolledActivationManager drops the input before it reaches GoldenBoyGrabManager.
 * broadcastState sends one packet to each player in the owner's world, carrying the owner id, the
 * state ordinal, the shifted target id and the anchor's three doubles.
 */
package lorvalin.compoundv.goldenboy;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class GoldenBoyGrabNetworking {
    public static final class_2960 PRESS = TheBoysMod.id("golden_boy_grab_press");
    public static final class_2960 THROW = TheBoysMod.id("golden_boy_grab_throw");
    public static final class_2960 STATE = TheBoysMod.id("golden_boy_grab_state");

    private GoldenBoyGrabNetworking() {
    }

    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(PRESS, (server, player, handler, buffer, sender) ->
                server.execute(() -> {
                    if (!UncontrolledActivationManager.isInputLocked(player)) {
                        GoldenBoyGrabManager.press(player);
                    }
                }));
        ServerPlayNetworking.registerGlobalReceiver(THROW, (server, player, handler, buffer, sender) ->
                server.execute(() -> {
                    if (!UncontrolledActivationManager.isInputLocked(player)) {
                        GoldenBoyGrabManager.throwGrabbed(player);
                    }
                }));
    }

    public static void broadcastState(
            class_3222 owner,
            GoldenBoyGrabManager.State state,
            int targetId,
            class_243 anchor
    ) {
        // A new buffer is built for each receiver. The write order below is the wire format a
        // client reader must follow.
        for (class_3222 receiver : owner.method_51469().method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(owner.method_5628());
            // The State ordinal is sent, so the enum's declaration order is part of the format.
            buffer.writeByte(state.ordinal());
            // Shifted by one so that "no target" (-1) is sent as 0
            buffer.method_10804(targetId + 1);
            buffer.writeDouble(anchor.field_1352);
            buffer.writeDouble(anchor.field_1351);
            buffer.writeDouble(anchor.field_1350);
            ServerPlayNetworking.send(receiver, STATE, buffer);
        }
    }
}
