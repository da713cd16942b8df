/*
 * Writes a player's cooldown snapshot into one packet on SNAPSHOT_PACKET and sends it. The packet
 * holds the entry count, then each entry's powerId, its abilityId limited to
 * MAX_ABILITY_ID_LENGTH, and its remaining ticks, in the map's iteration order.
 */
package lorvalin.compoundv.power.ability;

import lorvalin.compoundv.TheBoysMod;

import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class AbilityCooldownNetworking {
    public static final class_2960 SNAPSHOT_PACKET = TheBoysMod.id("ability_cooldown_snapshot");
    public static final int MAX_ABILITY_ID_LENGTH = 128;

    private AbilityCooldownNetworking() {
    }

    public static void sendSnapshot(class_3222 player, Map<AbilityKey, Integer> cooldowns) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10804(cooldowns.size());
        for (Map.Entry<AbilityKey, Integer> entry : cooldowns.entrySet()) {
            buffer.method_10812(entry.getKey().powerId());
            buffer.method_10788(entry.getKey().abilityId(), MAX_ABILITY_ID_LENGTH);
            // Clamps to zero so a negative remaining value is never written.
            buffer.method_10804(Math.max(0, entry.getValue()));
        }
        ServerPlayNetworking.send(player, SNAPSHOT_PACKET, buffer);
    }
}
