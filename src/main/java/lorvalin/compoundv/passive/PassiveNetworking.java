/*
 * Builds and sends a per-player packet listing every passive that resolveDisplay returns, each
 * with its effective tier. The layout is a varint count followed by identifier and varint tier
 * pairs, in resolveDisplay order; sendAll repeats this for each entry of
 * method_3760().method_14571().
 */
package lorvalin.compoundv.passive;

import lorvalin.compoundv.TheBoysMod;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Server-authoritative compact snapshot for personal passive display. */
public final class PassiveNetworking {
    public static final class_2960 SNAPSHOT_PACKET = TheBoysMod.id("passive_snapshot");

    private PassiveNetworking() {
    }

    public static void sendSnapshot(class_3222 player) {
        // Players with a null field_13987 are skipped and nothing is sent.
        if (player == null || player.field_13987 == null) return;
        List<PassiveDefinition> passives = PassiveResolver.resolveDisplay(player);
        class_2540 buffer = PacketByteBufs.create();
        // The count comes first so the reader knows how many identifier–tier pairs follow.
        buffer.method_10804(passives.size());
        for (PassiveDefinition passive : passives) {
            buffer.method_10812(passive.id());
            // The tier is computed at send time, so each snapshot carries current values.
            int tier = PassiveStatEffects.effectiveTier(player, passive);
            buffer.method_10804(tier);
        }
        ServerPlayNetworking.send(player, SNAPSHOT_PACKET, buffer);
    }

    public static void sendAll(MinecraftServer server) {
        if (server == null) return;
        server.method_3760().method_14571().forEach(PassiveNetworking::sendSnapshot);
    }
}
