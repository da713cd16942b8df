/*
 * Defines the four Starlight grab channel ids and serves the three client-to-server ones. Press,
 * release and throw packets are read on the network thread and handed to StarlightGrabManager on
 * the server thread via server.execute. broadcastState sends a grab state to every player in the
 * owner's world.
 */
package lorvalin.compoundv.starlight;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class StarlightGrabNetworking {
    public static final class_2960 PRESS =
            TheBoysMod.id("starlight_grab_press");
    public static final class_2960 RELEASE =
            TheBoysMod.id("starlight_grab_release");
    public static final class_2960 THROW =
            TheBoysMod.id("starlight_grab_throw");
    public static final class_2960 STATE =
            TheBoysMod.id("starlight_grab_state");

    private StarlightGrabNetworking() {
    }

    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(
                PRESS,
                (server, player, handler, buffer, sender) -> {
                    // The slot is read as an unsigned byte, 0..255, and StarlightGrabManager.press
                    // ignores values outside 1..4. Press and throw are dropped while
                    // UncontrolledActivationManager locks input.
                    int slot = buffer.readUnsignedByte();
                    server.execute(() -> {
                        if (!UncontrolledActivationManager.isInputLocked(player)) {
                            StarlightGrabManager.press(player, slot);
                        }
                    });
                }
        );
        ServerPlayNetworking.registerGlobalReceiver(
                RELEASE,
                (server, player, handler, buffer, sender) -> {
                    int slot = buffer.readUnsignedByte();
                    // Releases pass even under an input lock, so awaited slots still clear.
                    server.execute(() -> StarlightGrabManager.releaseKey(player, slot));
                }
        );
        ServerPlayNetworking.registerGlobalReceiver(
                THROW,
                (server, player, handler, buffer, sender) ->
                        server.execute(() -> {
                            if (!UncontrolledActivationManager.isInputLocked(player)) {
                                StarlightGrabManager.throwGrabbed(player);
                            }
                        })
        );
    }

    public static void broadcastState(
            class_3222 owner,
            StarlightGrabManager.State state,
            int targetId,
            class_243 anchor
    ) {
        // Each receiver gets its own freshly built buffer. The layout is the owner's entity id,
        // the State ordinal as one byte, targetId + 1 so the no-target -1 goes out as 0, then the
        // anchor's three coordinates as doubles.
        for (class_3222 receiver : owner.method_51469().method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(owner.method_5628());
            buffer.writeByte(state.ordinal());
            buffer.method_10804(targetId + 1);
            buffer.writeDouble(anchor.field_1352);
            buffer.writeDouble(anchor.field_1351);
            buffer.writeDouble(anchor.field_1350);
            ServerPlayNetworking.send(receiver, STATE, buffer);
        }
    }
}
