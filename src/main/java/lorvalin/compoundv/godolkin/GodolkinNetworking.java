/*
 * Sends the two smoke packets to every player within tracking distance of a position: an impact
 * packet for each detonation and a cloud sync packet for cloud updates. Each player gets its own
 * newly built buffer. The write order here is the wire format, and a reader on the other side must
 * read fields in the same order.
 */
package lorvalin.compoundv.godolkin;

import lorvalin.compoundv.TheBoysMod;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class GodolkinNetworking {
    public static final class_2960 IMPACT_PACKET = TheBoysMod.id("godolkin_smoke_impact");
    public static final class_2960 CLOUD_SYNC_PACKET = TheBoysMod.id("godolkin_smoke_cloud");

    private static final double BASE_TRACKING_DISTANCE = 64.0;

    private GodolkinNetworking() {
    }

    public static void broadcastImpact(
            class_3218 world,
            class_243 position,
            long seed,
            UUID cloudId,
            int remainingTicks,
            float scale,
            int smokeColor
    ) {
        // Scales grow the range but never shrink it: scale 0.5 keeps 64, scale 3 gives 192.
        // Squared distances are compared.
        double trackingDistance = BASE_TRACKING_DISTANCE * Math.max(1.0F, scale);
        for (class_3222 player : world.method_18766(candidate ->
                candidate.method_5707(position) <= trackingDistance * trackingDistance)) {
            class_2540 buffer = PacketByteBufs.create();
            writePosition(buffer, position);
            buffer.writeLong(seed);
            buffer.writeFloat(scale);
            buffer.writeInt(smokeColor & 0x00FFFFFF);
            // The flag tells the reader whether a cloud id and remaining ticks follow.
            buffer.writeBoolean(cloudId != null);
            if (cloudId != null) {
                buffer.method_10797(cloudId);
                // Negative remaining ticks are sent as 0.
                buffer.method_10804(Math.max(0, remainingTicks));
            }
            ServerPlayNetworking.send(player, IMPACT_PACKET, buffer);
        }
    }

    public static void broadcastCloud(
            class_3218 world,
            UUID cloudId,
            class_243 position,
            long seed,
            int remainingTicks,
            float scale,
            int smokeColor
    ) {
        double trackingDistance = BASE_TRACKING_DISTANCE * Math.max(1.0F, scale);
        for (class_3222 player : world.method_18766(candidate ->
                candidate.method_5707(position) <= trackingDistance * trackingDistance)) {
            class_2540 buffer = PacketByteBufs.create();
            // Unlike the impact packet, the cloud id comes first and is always present.
            buffer.method_10797(cloudId);
            writePosition(buffer, position);
            buffer.writeLong(seed);
            buffer.writeFloat(scale);
            buffer.writeInt(smokeColor & 0x00FFFFFF);
            buffer.method_10804(Math.max(0, remainingTicks));
            ServerPlayNetworking.send(player, CLOUD_SYNC_PACKET, buffer);
        }
    }

    private static void writePosition(class_2540 buffer, class_243 position) {
        buffer.writeDouble(position.field_1352);
        buffer.writeDouble(position.field_1351);
        buffer.writeDouble(position.field_1350);
    }
}
