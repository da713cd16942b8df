/*
 * Sends screen-shake packets. send() writes a clamped intensity and duration to one player.
 * broadcast() sends to each player in the world within the radius, with intensity scaled by
 * distance.
 */
package lorvalin.compoundv.effect;

import lorvalin.compoundv.TheBoysMod;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class ScreenShakeNetworking {
    public static final class_2960 SHAKE_PACKET = TheBoysMod.id("screen_shake");

    private ScreenShakeNetworking() {
    }

    public static void send(class_3222 player, float intensity, int ticks) {
        class_2540 buffer = PacketByteBufs.create();
        // A negative intensity is sent as 0, and the duration is at least one tick.
        buffer.writeFloat(Math.max(0.0F, intensity));
        buffer.method_10804(Math.max(1, ticks));
        ServerPlayNetworking.send(player, SHAKE_PACKET, buffer);
    }

    public static void broadcast(class_3218 world, class_243 center, double radius, float maxIntensity, int ticks, class_3222 ignore) {
        for (class_3222 player : world.method_18456()) {
            // Skips the given player; a null ignore skips no one.
            if (player == ignore) {
                continue;
            }
            double distance = Math.sqrt(player.method_5707(center));
            if (distance <= radius) {
                // Intensity falls linearly from the full value at the centre to 20% at the edge;
                // with radius 10 and distance 5, falloff is 0.5, giving 0.6 of the maximum.
                double falloff = 1.0 - (distance / radius);
                float intensity = (float) (maxIntensity * (0.2 + 0.8 * falloff));
                send(player, intensity, ticks);
            }
        }
    }
}
