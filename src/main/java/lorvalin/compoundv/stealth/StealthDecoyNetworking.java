/*
 * Sends a client a small packet saying whether an entity id is currently a decoy, written as a var
 * int id followed by a boolean. StealthDecoyManager sends true on spawn and false on removal.
 */
package lorvalin.compoundv.stealth;

import lorvalin.compoundv.TheBoysMod;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class StealthDecoyNetworking {
	public static final class_2960 DECOY_MARKER_PACKET = TheBoysMod.id("stealth_decoy_marker");

	private StealthDecoyNetworking() {
	}

	public static void registerServerReceivers() {
		// Server-to-client marker packet only; nothing to receive.
	}

	public static void sendMarker(class_3222 receiver, int entityId, boolean active) {
		// Clients that have not registered the channel are skipped without error.
		if (!ServerPlayNetworking.canSend(receiver, DECOY_MARKER_PACKET)) {
			return;
		}
		class_2540 buffer = PacketByteBufs.create();
		buffer.method_10804(entityId);
		buffer.writeBoolean(active);
		ServerPlayNetworking.send(receiver, DECOY_MARKER_PACKET, buffer);
	}
}
