package lorvalin.compoundv.termite;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Termite and Little Cricket size input from the client, and the energy sync back to it.
 */
public final class TermiteNetworking {
    public static final class_2960 SIZE_REQUEST = TheBoysMod.id("termite_size_request");
    public static final class_2960 INSTANT_SHRINK_TOGGLE = TheBoysMod.id("termite_instant_shrink_toggle");
    public static final class_2960 INSTANT_GROWTH_TOGGLE = TheBoysMod.id("termite_instant_growth_toggle");
    public static final class_2960 ENERGY_PACKET = TheBoysMod.id("termite_energy");

    private TermiteNetworking() {
    }

    /**
     * The size request carries the wanted size in percent as a varint; TermiteManager decides
     * whether it is allowed. All three inputs are dropped while the player's input is locked.
     */
    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(SIZE_REQUEST, (server, player, handler, buffer, sender) -> {
            int percent = buffer.method_10816();
            server.execute(() -> {
                if (!UncontrolledActivationManager.isInputLocked(player)) {
                    TermiteManager.requestPlayerScale(player, percent);
                }
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(INSTANT_SHRINK_TOGGLE, (server, player, handler, buffer, sender) ->
                server.execute(() -> {
                    if (!UncontrolledActivationManager.isInputLocked(player)) {
                        TermiteManager.requestInstantShrinkToggle(player);
                    }
                }));
        ServerPlayNetworking.registerGlobalReceiver(INSTANT_GROWTH_TOGGLE, (server, player, handler, buffer, sender) ->
                server.execute(() -> {
                    if (!UncontrolledActivationManager.isInputLocked(player)) {
                        TermiteManager.requestInstantGrowthToggle(player);
                    }
                }));
    }

    /**
     * The client reads the current and maximum energy as two floats, in that order.
     */
    public static void sendEnergy(class_3222 player, double energy, double maximum) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.writeFloat((float) energy);
        buffer.writeFloat((float) maximum);
        ServerPlayNetworking.send(player, ENERGY_PACKET, buffer);
    }
}
