/*
 * Turns client press and release packets into the server-side active flag of the breath ability,
 * and sends a gas visual packet to players near a breath. Both receivers move their work onto the
 * server thread with server.execute before they call MalchemicalAbilityManager. A press is dropped
 * while UncontrolledActivationManager reports the input locked. A release always clears the flag,
 * so a lock that begins mid-hold cannot leave the ability stuck on. sendGasVisual writes a fixed
 * field order that the receiving side must read in the same order.
 */
package lorvalin.compoundv.malchemical;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class MalchemicalAbilityNetworking {
    public static final class_2960 BREATH_PRESS = TheBoysMod.id("malchemical_breath_press");
    public static final class_2960 BREATH_RELEASE = TheBoysMod.id("malchemical_breath_release");
    public static final class_2960 GAS_VISUAL_PACKET = TheBoysMod.id("malchemical_gas_visual");

    private MalchemicalAbilityNetworking() {
    }

    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(BREATH_PRESS, (server, player, handler, buffer, responseSender) ->
                server.execute(() -> {
                    // The lock check runs on the server thread at execution time, not when the
                    // packet arrived.
                    if (!UncontrolledActivationManager.isInputLocked(player)) {
                        MalchemicalAbilityManager.setActive(player, true);
                    }
                }));
        // Release is deliberately not gated by the input lock, so turning the ability off always
        // succeeds.
        ServerPlayNetworking.registerGlobalReceiver(BREATH_RELEASE, (server, player, handler, buffer, responseSender) ->
                server.execute(() -> MalchemicalAbilityManager.setActive(player, false)));
    }

    /**
     * Widens the player to the source type of the general overload, so players and other sources
     * share one path.
     */
    public static void sendGasVisual(class_3222 source, class_243 origin, class_243 direction, long seed) {
        sendGasVisual((class_1309) source, origin, direction, seed);
    }

    public static void sendGasVisual(class_1309 source, class_243 origin, class_243 direction, long seed) {
        // Only a server world provides the receiver list; for any other world nothing is sent.
        if (!(source.method_37908() instanceof class_3218 world)) {
            return;
        }
        // Compares squared distance to 96 squared to avoid a square root: a player 100 blocks away
        // gives 10000 > 9216 and is skipped.
        for (class_3222 receiver : world.method_18766(player -> player.method_5707(origin) <= 96.0 * 96.0)) {
            class_2540 buffer = PacketByteBufs.create();
            // Layout: source entity id, origin x/y/z, direction x/y/z, seed, speed multiplier,
            // range.
            buffer.method_10804(source.method_5628());
            writeVec(buffer, origin);
            writeVec(buffer, direction);
            buffer.writeLong(seed);
            // Speed and range are resolved here from the source's empowered modifiers, with bases
            // 1.0 and the configured toxicBreathRange, so the receiver gets final numbers.
            buffer.writeDouble(EmpoweredPowerModifiers.effective(source, EmpoweredPowerModifiers.Numeric.MALCHEMICAL_BREATH_SPEED_MULTIPLIER, 1.0D));
            buffer.writeDouble(EmpoweredPowerModifiers.effective(source, EmpoweredPowerModifiers.Numeric.MALCHEMICAL_BREATH_RANGE_MULTIPLIER, MalchemicalConfig.current().toxicBreathRange));
            ServerPlayNetworking.send(receiver, GAS_VISUAL_PACKET, buffer);
        }
    }

    /**
     * Three doubles in a fixed component order; the reader must use the same order.
     */
    private static void writeVec(class_2540 buffer, class_243 value) {
        buffer.writeDouble(value.field_1352);
        buffer.writeDouble(value.field_1351);
        buffer.writeDouble(value.field_1350);
    }
}
