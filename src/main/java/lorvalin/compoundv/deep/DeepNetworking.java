package lorvalin.compoundv.deep;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;

/**
 * Client-to-server packets of The Deep: a command from the wheel and the Bad Omen ability.
 */
public final class DeepNetworking {
    /** Payload: one DeepCommand, written as an enum constant. */
    public static final class_2960 COMMAND_PACKET = TheBoysMod.id("deep_command");
    /** Empty payload. */
    public static final class_2960 BAD_OMEN_PACKET = TheBoysMod.id("deep_bad_omen");

    private DeepNetworking() {
    }

    public static void registerServerReceivers() {
        // Both handlers run on the server thread and are ignored while the player's input is
        // locked. DeepManager checks the power itself.
        ServerPlayNetworking.registerGlobalReceiver(COMMAND_PACKET, (server, player, handler, buffer, responseSender) -> {
            DeepCommand command = buffer.method_10818(DeepCommand.class);
            server.execute(() -> {
                if (!UncontrolledActivationManager.isInputLocked(player)) {
                    DeepManager.handleCommand(player, command);
                }
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(BAD_OMEN_PACKET, (server, player, handler, buffer, responseSender) -> server.execute(() -> {
            if (!UncontrolledActivationManager.isInputLocked(player)) {
                DeepManager.handleBadOmenAbility(player);
            }
        }));
    }
}
