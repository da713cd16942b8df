/*
 * Defines the Firecracker packet ids, registers server handlers for the client's spark and grab
 * inputs, and sends grab state to players. Each handler moves its work onto the server thread with
 * server.execute before calling FirecrackerManager. broadcastState is what the manager calls
 * whenever a grab starts, advances or ends.
 */
package lorvalin.compoundv.firecracker;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;

public final class FirecrackerNetworking {
    public static final net.minecraft.class_2960 SPARK = TheBoysMod.id("firecracker_spark");
    public static final net.minecraft.class_2960 GRAB_PRESS = TheBoysMod.id("firecracker_grab_press");
    public static final net.minecraft.class_2960 GRAB_RELEASE = TheBoysMod.id("firecracker_grab_release");
    public static final net.minecraft.class_2960 GRAB_THROW = TheBoysMod.id("firecracker_grab_throw");
    public static final net.minecraft.class_2960 STATE = TheBoysMod.id("firecracker_grab_state");

    private FirecrackerNetworking() {}

    public static void registerServerReceivers() {
        // Spark, grab press and throw are ignored while UncontrolledActivationManager locks input.
        ServerPlayNetworking.registerGlobalReceiver(SPARK, (server, player, handler, buffer, sender) -> server.execute(() -> {
            if (!UncontrolledActivationManager.isInputLocked(player)) FirecrackerManager.spark(player);
        }));
        ServerPlayNetworking.registerGlobalReceiver(GRAB_PRESS, (server, player, handler, buffer, sender) -> server.execute(() -> {
            if (!UncontrolledActivationManager.isInputLocked(player)) FirecrackerManager.pressGrab(player);
        }));
        // Release is not gated by the input lock, so awaitingRelease can still clear while input
        // is locked.
        ServerPlayNetworking.registerGlobalReceiver(GRAB_RELEASE, (server, player, handler, buffer, sender) -> server.execute(() -> FirecrackerManager.releaseGrabKey(player)));
        ServerPlayNetworking.registerGlobalReceiver(GRAB_THROW, (server, player, handler, buffer, sender) -> server.execute(() -> {
            if (!UncontrolledActivationManager.isInputLocked(player)) FirecrackerManager.throwGrabbed(player);
        }));
    }

    public static void broadcastState(class_3222 owner, FirecrackerManager.State state,
            int targetId, net.minecraft.class_243 anchor) {
        // Sends to every player in the owner's world, the owner included, and builds a new buffer
        // for each send.
        for (class_3222 receiver : owner.method_51469().method_18456()) {
            // Layout: owner entity id, then state ordinal byte, then target id plus one, then
            // anchor x, y, z as doubles. A target of -1, meaning none, goes out as 0.
            var buffer = PacketByteBufs.create(); buffer.method_10804(owner.method_5628()); buffer.writeByte(state.ordinal());
            buffer.method_10804(targetId + 1); buffer.writeDouble(anchor.field_1352); buffer.writeDouble(anchor.field_1351); buffer.writeDouble(anchor.field_1350);
            ServerPlayNetworking.send(receiver, STATE, buffer);
        }
    }
}
