/*
 * Defines the four grab channel ids and wires them up. PRESS, RELEASE and THROW packets are
 * decoded in the receiver and handed to BlackNoirGrabManager through server.execute.
 * broadcastState sends every grab state change to each player in the owner's world.
 */
package lorvalin.compoundv.blacknoir;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** C2S grab input and S2C grab state. */
public final class BlackNoirGrabNetworking {
    public static final class_2960 PRESS =
        TheBoysMod.id("black_noir_grab_press");
    public static final class_2960 RELEASE =
        TheBoysMod.id("black_noir_grab_release");
    public static final class_2960 THROW =
        TheBoysMod.id("black_noir_grab_throw");
    public static final class_2960 STATE =
        TheBoysMod.id("black_noir_grab_state");

    private BlackNoirGrabNetworking() {
    }

    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(PRESS, (server, player, handler, buffer, sender) -> {
            // The slot is read before server.execute, so the scheduled task captures only an int,
            // not the buffer.
            int slot = buffer.readUnsignedByte();
            server.execute(() -> {
                // Presses and throws are dropped while input is locked; releases still go through,
                // so held slots can clear.
                if (!UncontrolledActivationManager.isInputLocked(player)) {
                    BlackNoirGrabManager.press(player, slot);
                }
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(RELEASE, (server, player, handler, buffer, sender) -> {
            int slot = buffer.readUnsignedByte();
            server.execute(() -> BlackNoirGrabManager.releaseKey(player, slot));
        });
        ServerPlayNetworking.registerGlobalReceiver(THROW, (server, player, handler, buffer, sender) ->
            server.execute(() -> {
                if (!UncontrolledActivationManager.isInputLocked(player)) {
                    BlackNoirGrabManager.throwGrabbed(player);
                }
            }));
    }

    public static void broadcastState(class_3222 owner,
                                      BlackNoirGrabManager.State state, int targetId, class_243 anchor) {
        for (class_3222 receiver : owner.method_51469().method_18456()) {
            // A separate buffer is built for each receiver.
            class_2540 buffer = PacketByteBufs.create();
            // Layout: owner entity id, state ordinal as a byte, shifted target id, then the
            // anchor's three coordinate fields as doubles; a client reader must follow this order.
            buffer.method_10804(owner.method_5628());
            buffer.writeByte(state.ordinal());
            // Shifted by one, so -1 (no target) is written as 0 and the value is never negative.
            buffer.method_10804(targetId + 1);
            buffer.writeDouble(anchor.field_1352);
            buffer.writeDouble(anchor.field_1351);
            buffer.writeDouble(anchor.field_1350);
            ServerPlayNetworking.send(receiver, STATE, buffer);
        }
    }
}
