/*
 * Defines the packet identifiers for Golden Boy's aura, fire generation and self-detonation. It
 * registers server handlers that pass client key presses on to GoldenBoyManager, and it sends aura
 * state and blast impact packets to clients. Each handler defers its work to the server thread
 * with server.execute, and press handlers drop the press while UncontrolledActivationManager
 * reports the player's input as locked.
 */
package lorvalin.compoundv.goldenboy;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class GoldenBoyNetworking {
    public static final class_2960 TOGGLE = TheBoysMod.id("golden_boy_aura_toggle");
    /**
     * STATE and FIRE_BLAST_IMPACT get no receiver here; they are only sent, by sendState and
     * broadcastBlastImpact.
     */
    public static final class_2960 STATE = TheBoysMod.id("golden_boy_aura_state");
    public static final class_2960 FIRE_GENERATION_PRESS =
            TheBoysMod.id("golden_boy_fire_generation_press");
    public static final class_2960 FIRE_GENERATION_RELEASE =
            TheBoysMod.id("golden_boy_fire_generation_release");
    public static final class_2960 FIRE_BLAST_IMPACT =
            TheBoysMod.id("golden_boy_fire_blast_impact");
    public static final class_2960 SELF_DETONATION_PRESS =
            TheBoysMod.id("golden_boy_self_detonation_press");
    public static final class_2960 SELF_DETONATION_RELEASE =
            TheBoysMod.id("golden_boy_self_detonation_release");
    public static final class_2960 SELF_DETONATION_CANCEL =
            TheBoysMod.id("golden_boy_self_detonation_cancel");

    private GoldenBoyNetworking() {}

    public static void registerServerReceivers() {
        // The toggle is not gated by the input lock, unlike the press handlers.
        ServerPlayNetworking.registerGlobalReceiver(TOGGLE, (server, player, handler, buffer, sender) ->
                server.execute(() -> GoldenBoyManager.toggle(player)));
        ServerPlayNetworking.registerGlobalReceiver(FIRE_GENERATION_PRESS, (server, player, handler, buffer, sender) ->
                server.execute(() -> {
                    // A press made while input is locked is dropped without any reply to the
                    // client.
                    if (!UncontrolledActivationManager.isInputLocked(player))
                        GoldenBoyManager.pressFireGeneration(player);
                }));
        // The release is never gated, so a press accepted before the lock still gets its matching
        // release.
        ServerPlayNetworking.registerGlobalReceiver(FIRE_GENERATION_RELEASE, (server, player, handler, buffer, sender) ->
                server.execute(() -> GoldenBoyManager.releaseFireGeneration(player)));
        ServerPlayNetworking.registerGlobalReceiver(SELF_DETONATION_PRESS, (server, player, handler, buffer, sender) ->
                server.execute(() -> {
                    if (!UncontrolledActivationManager.isInputLocked(player))
                        GoldenBoyManager.pressSelfDetonation(player);
                }));
        ServerPlayNetworking.registerGlobalReceiver(SELF_DETONATION_RELEASE, (server, player, handler, buffer, sender) ->
                server.execute(() -> {
                    // A release under lock cancels the detonation instead of firing it, so a
                    // charge started before the lock cannot go off while locked.
                    if (UncontrolledActivationManager.isInputLocked(player))
                        GoldenBoyManager.cancelSelfDetonation(player);
                    else GoldenBoyManager.releaseSelfDetonation(player);
                }));
        ServerPlayNetworking.registerGlobalReceiver(SELF_DETONATION_CANCEL, (server, player, handler, buffer, sender) ->
                server.execute(() -> GoldenBoyManager.cancelSelfDetonation(player)));
    }

    public static void sendState(class_3222 receiver, class_1309 target,
                                 boolean active, boolean animated) {
        class_2540 buffer = PacketByteBufs.create();
        // Field order is method_5628, method_5667, active, then animated; a client reader must
        // read them in that same order.
        buffer.method_10804(target.method_5628());
        buffer.method_10797(target.method_5667());
        buffer.writeBoolean(active);
        buffer.writeBoolean(animated);
        ServerPlayNetworking.send(receiver, STATE, buffer);
    }

    /** Relay a fire-blast impact to players within 96 blocks of it. */
    public static void broadcastBlastImpact(class_3218 world, class_243 pos, long seed) {
        // Compared against the squared radius, 9216.0, because method_5707 is tested against
        // radius times radius.
        double trackingRadius = 96.0;
        for (class_3222 receiver : world.method_18766(player -> player.method_5707(pos)
                <= trackingRadius * trackingRadius)) {
            // A new buffer is built for each receiver rather than one shared buffer.
            class_2540 buffer = PacketByteBufs.create();
            // Layout is the three coordinate fields of pos as doubles, then the seed as a long.
            buffer.writeDouble(pos.field_1352);
            buffer.writeDouble(pos.field_1351);
            buffer.writeDouble(pos.field_1350);
            buffer.writeLong(seed);
            ServerPlayNetworking.send(receiver, FIRE_BLAST_IMPACT, buffer);
        }
    }
}
