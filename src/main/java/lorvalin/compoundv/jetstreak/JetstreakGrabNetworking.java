/*
 * Registers the server receivers for the Jetstreak grab press, release and throw packets, and
 * sends the grab state packet to clients. Each receiver reads its payload where the packet arrives
 * and then makes the JetstreakGrabManager call on the server thread through server.execute.
 * broadcastState sends one packet to each player in the owner's world. The packet carries the
 * owner's entity id, the state ordinal, the target id plus one, and the three coordinates of the
 * anchor.
 */
package lorvalin.compoundv.jetstreak;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class JetstreakGrabNetworking {
    public static final class_2960 PRESS = TheBoysMod.id("jetstreak_grab_press");
    public static final class_2960 RELEASE = TheBoysMod.id("jetstreak_grab_release");
    public static final class_2960 THROW = TheBoysMod.id("jetstreak_grab_throw");
    public static final class_2960 STATE = TheBoysMod.id("jetstreak_grab_state");

    private JetstreakGrabNetworking() {}

    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(PRESS, (server, player, handler, buffer, sender) -> {
            int slot = buffer.readUnsignedByte();
            server.execute(() -> {
                // Press and throw are ignored while UncontrolledActivationManager locks input.
                // Release is always processed, so slots in awaitingRelease can still clear.
                if (!UncontrolledActivationManager.isInputLocked(player)) {
                    JetstreakGrabManager.press(player, slot);
                }
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(RELEASE, (server, player, handler, buffer, sender) -> {
            int slot = buffer.readUnsignedByte();
            server.execute(() -> JetstreakGrabManager.releaseKey(player, slot));
        });
        // The throw packet carries no payload; only its arrival matters.
        ServerPlayNetworking.registerGlobalReceiver(THROW, (server, player, handler, buffer, sender) ->
            server.execute(() -> {
                if (!UncontrolledActivationManager.isInputLocked(player)) {
                    JetstreakGrabManager.throwGrabbed(player);
                }
            }));
    }

    public static void broadcastState(class_3222 owner, JetstreakGrabManager.State state,
                                      int targetId, class_243 anchor) {
        for (class_3222 receiver : owner.method_51469().method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(owner.method_5628());
            // The state is written as its enum ordinal, so reordering State changes the values
            // sent.
            buffer.writeByte(state.ordinal());
            // Shifted by one so that -1, meaning no target, is written as 0. A reader must
            // subtract one to recover the id.
            buffer.method_10804(targetId + 1);
            buffer.writeDouble(anchor.field_1352);
            buffer.writeDouble(anchor.field_1351);
            buffer.writeDouble(anchor.field_1350);
            ServerPlayNetworking.send(receiver, STATE, buffer);
        }
    }
}
