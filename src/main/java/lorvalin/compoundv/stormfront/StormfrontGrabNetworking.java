/*
 * Registers server handlers for the grab key press, key release and throw packets, and encodes the
 * grab state sent to clients. Each handler reads its payload, then runs StormfrontGrabManager on
 * the server thread through server.execute. Press and throw are dropped while
 * UncontrolledActivationManager reports the player's input as locked. Release is always applied,
 * so slots awaiting release are still freed.
 */
package lorvalin.compoundv.stormfront;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class StormfrontGrabNetworking {
    public static final class_2960 PRESS = TheBoysMod.id("stormfront_grab_press");
    public static final class_2960 RELEASE = TheBoysMod.id("stormfront_grab_release");
    public static final class_2960 THROW = TheBoysMod.id("stormfront_grab_throw");
    public static final class_2960 STATE = TheBoysMod.id("stormfront_grab_state");

    private StormfrontGrabNetworking() {
    }

    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(PRESS, (server, player, handler, buffer, sender) -> {
            // Read as an unsigned byte, giving 0..255; press() itself ignores anything outside
            // 1..4.
            int slot = buffer.readUnsignedByte();
            server.execute(() -> {
                if (!UncontrolledActivationManager.isInputLocked(player)) {
                    StormfrontGrabManager.press(player, slot);
                }
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(RELEASE, (server, player, handler, buffer, sender) -> {
            int slot = buffer.readUnsignedByte();
            server.execute(() -> StormfrontGrabManager.releaseKey(player, slot));
        });
        ServerPlayNetworking.registerGlobalReceiver(THROW, (server, player, handler, buffer, sender) ->
                server.execute(() -> {
                    if (!UncontrolledActivationManager.isInputLocked(player)) {
                        StormfrontGrabManager.throwGrabbed(player);
                    }
                }));
    }

    /**
     * Sends to each player in the owner's world, the owner included, using a new buffer per
     * receiver. The payload is the owner's entity id, the state ordinal as a byte, targetId + 1
     * (so -1 for no target is sent as 0), then the anchor's three coordinates as doubles.
     */
    public static void broadcastState(class_3222 owner, StormfrontGrabManager.State state,
                                      int targetId, class_243 anchor) {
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
