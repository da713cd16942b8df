/*
 * Sends the whistle's visual pulse to clients as one packet per player in the given server world,
 * carrying the pulse position and scale.
 */
package lorvalin.compoundv.item;

import lorvalin.compoundv.TheBoysMod;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class SonicWhistleNetworking {
    public static final class_2960 PULSE_PACKET = TheBoysMod.id("sonic_whistle_pulse");

    private SonicWhistleNetworking() {}

    public static void broadcastPulse(class_3218 world, class_243 position, float scale) {
        // Every player in the world receives the pulse regardless of distance, and a separate
        // buffer is built for each send.
        for (class_3222 player : world.method_18456()) {
            class_2540 buf = PacketByteBufs.create();
            // The payload is x, y, z as doubles followed by the scale as a float; the client
            // reader must use this same order.
            buf.writeDouble(position.field_1352);
            buf.writeDouble(position.field_1351);
            buf.writeDouble(position.field_1350);
            buf.writeFloat(scale);
            ServerPlayNetworking.send(player, PULSE_PACKET, buf);
        }
    }
}
