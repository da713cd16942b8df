/*
 * Declares three channels. The client sends ACTIVATE and its payload is not read; the server
 * replies with START, which carries the duration and a seed, or with STOP, which is empty.
 * Activation is ignored while UncontrolledActivationManager reports input locked, and otherwise
 * goes through SisterSageManager.activate and its checks.
 */
package lorvalin.compoundv.sistersage;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** Lobotomy activation requests and start/stop notifications. */
public final class SisterSageNetworking {
    public static final class_2960 ACTIVATE = TheBoysMod.id("sister_sage_lobotomy_activate");
    public static final class_2960 START = TheBoysMod.id("sister_sage_lobotomy_start");
    public static final class_2960 STOP = TheBoysMod.id("sister_sage_lobotomy_stop");

    private SisterSageNetworking() {
    }

    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(ACTIVATE, (server, player, handler, buffer, response) -> {
            server.execute(() -> {
                // The lock is checked on the server thread, in the same task as the activation.
                if (!UncontrolledActivationManager.isInputLocked(player)) {
                    SisterSageManager.activate(player);
                }
            });
        });
    }

    public static void sendStart(class_3222 player, int durationTicks, int seed) {
        class_2540 buffer = PacketByteBufs.create();
        // Duration is written before the seed; the client has to read them in that order.
        buffer.method_10804(durationTicks);
        buffer.writeInt(seed);
        ServerPlayNetworking.send(player, START, buffer);
    }

    public static void sendStop(class_3222 player) {
        ServerPlayNetworking.send(player, STOP, PacketByteBufs.empty());
    }
}
