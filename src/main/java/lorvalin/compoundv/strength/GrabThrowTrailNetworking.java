/*
 * Tells players within 192 blocks of a thrown body in a server world to draw a trail on it for the
 * given number of ticks.
 */
package lorvalin.compoundv.strength;

import lorvalin.compoundv.TheBoysMod;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class GrabThrowTrailNetworking {
    public static final class_2960 START = TheBoysMod.id("grab_throw_trail");
    private GrabThrowTrailNetworking() {}

    public static void broadcast(class_1297 body, int ttlTicks) {
        if (body == null || !(body.method_37908() instanceof class_3218 world)) return;
        for (class_3222 player : world.method_18456()) {
            // The squared distance is compared with 192 squared, which avoids a square root.
            if (player.method_5858(body) > 192.0D * 192.0D) continue;
            class_2540 buf = PacketByteBufs.create();
            buf.method_10804(body.method_5628());
            // The lifetime is raised to at least one tick, so a zero or negative value still sends
            // a one-tick trail.
            buf.method_10804(Math.max(1, ttlTicks));
            ServerPlayNetworking.send(player, START, buf);
        }
    }
}
