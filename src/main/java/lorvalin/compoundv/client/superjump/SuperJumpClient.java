/*
 * Client side of the super jump passive: filterInput watches the raw jump and sneak keys and
 * starts a charge when both are held in a valid state. While charging it hides the jump key from
 * the game and reports start, release, cancel and periodic heartbeat actions to the server. Its
 * static counters are shared with chargeHudProgress for the HUD, and reset clears them on
 * disconnect or when the player or input is missing.
 */
package lorvalin.compoundv.client.superjump;

import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.passive.CompoundPassivesData;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.superjump.SuperJumpNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_744;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public final class SuperJumpClient {
    /**
     * The counters below count calls to filterInput.
     */
    private static boolean charging;
    private static int heartbeatTicks;
    private static int chargeTicks;
    private static int suppressReleaseTicks;

    private SuperJumpClient() {
    }

    public static void register() {
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
    }

    // Actions sent to the server: 0 start, 1 release, 2 cancel, 3 heartbeat.
    public static void filterInput(class_746 player, class_744 input) {
        if (player == null || input == null || player.field_3944 == null) {
            reset();
            return;
        }

        // Raw key states are captured before input.field_3904 is cleared below, so the checks see
        // what the player is actually holding.
        boolean rawJump = input.field_3904;
        boolean rawSneak = input.field_3903;
        boolean owns = CompoundPassivesData.has(PassiveRegistry.SUPER_JUMP.id());
        // Both starting and continuing a charge need this; method_36455() must be at most -30.0F.
        boolean valid = owns && PowerKeyBindings.isGameplayInputAllowed() && player.method_5805() && player.method_24828() && !player.method_5765() && !player.method_5799() && !player.method_6101() && player.method_36455() <= -30.0F;

        if (charging) {
            input.field_3904 = false;
            // Capped at 10, which chargeHudProgress maps to 1.0; after 5 charging calls it reports
            // 0.5.
            chargeTicks = Math.min(10, chargeTicks + 1);
            if (!owns || !PowerKeyBindings.isGameplayInputAllowed() || !valid) {
                send((byte) 2);
                charging = false;
                heartbeatTicks = 0;
                chargeTicks = 0;
                suppressReleaseTicks = 2;
            } else if (!rawJump || !rawSneak) {
                send((byte) 1);
                charging = false;
                heartbeatTicks = 0;
                chargeTicks = 0;
                suppressReleaseTicks = 2;
            } else if (++heartbeatTicks >= 5) {
                send((byte) 3);
                heartbeatTicks = 0;
            }
            // Returning here keeps the start check from running while a charge is already active.
            return;
        }

        if (suppressReleaseTicks > 0) {
            suppressReleaseTicks--;
            input.field_3904 = false;
        }

        if (valid && rawJump && rawSneak) {
            charging = true;
            heartbeatTicks = 0;
            chargeTicks = 0;
            input.field_3904 = false;
            send((byte) 0);
        }
    }

    public static float chargeHudProgress() {
        return charging ? chargeTicks / 10.0F : -1.0F;
    }

    private static void send(byte action) {
        // The action is dropped when the server can't receive INPUT_PACKET.
        if (ClientPlayNetworking.canSend(SuperJumpNetworking.INPUT_PACKET)) {
            ClientPlayNetworking.send(SuperJumpNetworking.INPUT_PACKET, SuperJumpNetworking.input(action));
        }
    }

    private static void reset() {
        charging = false;
        heartbeatTicks = 0;
        chargeTicks = 0;
        suppressReleaseTicks = 0;
    }
}
