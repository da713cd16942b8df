/*
 * Sends re-entry visual state to players as a compact packet addressed by entity network id.
 * broadcast normalises the direction and picks the receivers: the source itself plus anyone within
 * 192 blocks. Each receiver gets one packet for the source and one for every living grab-held
 * target in the same world, all sharing the source's intensity and axis.
 */
package lorvalin.compoundv.flight;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.GrabOwnershipManager;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;

/** Entity-addressed re-entry visuals; receivers resolve all coordinates on the client side. */
public final class FlightAerodynamicsNetworking {
    public static final class_2960 STATE_PACKET =
            TheBoysMod.id("flight_reentry_state");

    private FlightAerodynamicsNetworking() {
    }

    public static void broadcast(class_1297 source, float intensity, class_243 direction) {
        broadcast(source, intensity, direction, false);
    }

    public static void broadcast(class_1297 source, float intensity, class_243 direction,
                                 boolean aTrainSprintTrail) {
        if (source == null || !(source.method_37908() instanceof class_3218 world)) {
            return;
        }
        // A null or near-zero direction is sent as the zero vector.
        class_243 axis = direction == null || direction.method_1027() < 1.0E-8
                ? class_243.field_1353 : direction.method_1029();
        for (class_3222 receiver : world.method_18456()) {
            // The source always gets its own state; other players only within 192 blocks, compared
            // squared.
            if (receiver != source && receiver.method_5858(source) > 192.0 * 192.0) {
                continue;
            }
            send(receiver, source, intensity, axis, aTrainSprintTrail);
            if (source instanceof class_1309 livingSource) {
                // Mirror every entity currently held by the source through the grab manager.
                for (class_1309 carried : GrabOwnershipManager.targetsHeldBy(livingSource)) {
                    if (carried != null && carried.method_5805()
                            && carried.method_37908() == world) {
                        // Held targets share the source's heat and axis but never the A-Train
                        // trail flag.
                        send(receiver, carried, intensity, axis, false);
                    }
                }
            }
        }
    }

    private static void send(class_3222 receiver, class_1297 entity, float intensity,
                             class_243 axis, boolean aTrainSprintTrail) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10804(entity.method_5628());
        // Intensity becomes 0..255, e.g. 0.5 gives 128, written as the low byte; the axis follows
        // as three shorts.
        buffer.writeByte(Math.round(class_3532.method_15363(intensity, 0.0f, 1.0f) * 255.0f));
        buffer.writeShort(quantize(axis.field_1352));
        buffer.writeShort(quantize(axis.field_1351));
        buffer.writeShort(quantize(axis.field_1350));
        buffer.writeBoolean(aTrainSprintTrail);
        ServerPlayNetworking.send(receiver, STATE_PACKET, buffer);
    }

    private static short quantize(double value) {
        // Maps -1..1 onto -32767..32767, e.g. 0.5 gives 16384; out-of-range values are clamped
        // first.
        return (short) Math.round(class_3532.method_15350(value, -1.0, 1.0) * Short.MAX_VALUE);
    }
}
