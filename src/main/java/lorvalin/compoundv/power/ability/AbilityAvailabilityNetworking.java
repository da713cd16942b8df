/*
 * Serializes a blocked-scope list into one packet on the SNAPSHOT_PACKET channel and sends it to a
 * player. The count comes first, then for each scope its kind ordinal byte, powerId unless GLOBAL,
 * abilityId (limit 128) only for ABILITY, and reasonId, so the reader must follow this exact
 * layout.
 */
package lorvalin.compoundv.power.ability;

import lorvalin.compoundv.TheBoysMod;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class AbilityAvailabilityNetworking {
    public static final class_2960 SNAPSHOT_PACKET = TheBoysMod.id("ability_availability_snapshot");

    private AbilityAvailabilityNetworking() {
    }

    public static void sendSnapshot(class_3222 player, List<AbilityAvailabilityManager.BlockedScope> scopes) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10804(scopes.size());
        for (AbilityAvailabilityManager.BlockedScope scope : scopes) {
            // Sending the ordinal ties the wire format to ScopeKind's declaration order, so
            // reordering the constants changes what the client reads.
            buffer.writeByte(scope.kind().ordinal());
            if (scope.kind() != AbilityAvailabilityManager.ScopeKind.GLOBAL) {
                buffer.method_10812(scope.powerId());
            }
            if (scope.kind() == AbilityAvailabilityManager.ScopeKind.ABILITY) {
                buffer.method_10788(scope.abilityId(), 128);
            }
            buffer.method_10812(scope.reasonId());
        }
        ServerPlayNetworking.send(player, SNAPSHOT_PACKET, buffer);
    }
}
