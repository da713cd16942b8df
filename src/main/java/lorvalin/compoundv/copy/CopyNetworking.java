/*
 * Defines the four packet ids shared with the client and handles the server side of the exchange.
 * Inbound confirm and activate packets are handed to CopyManager on the server thread, and the
 * outbound status and candidate packets carry the player's Copy state. The write order in each
 * send method is the wire format that the client's reader must follow.
 */
package lorvalin.compoundv.copy;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.PlayerPowerData;
import lorvalin.compoundv.power.Power;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class CopyNetworking {
	public static final class_2960 STATUS_PACKET = TheBoysMod.id("copy_status");
	public static final class_2960 CANDIDATE_PACKET = TheBoysMod.id("copy_candidate");
	public static final class_2960 CONFIRM_PACKET = TheBoysMod.id("copy_confirm");
	public static final class_2960 ACTIVATE_PACKET = TheBoysMod.id("copy_activate");

	private CopyNetworking() {}

	public static void registerServerReceivers() {
		ServerPlayNetworking.registerGlobalReceiver(CONFIRM_PACKET, (server, player, handler, buffer, sender) ->
			server.execute(() -> CopyManager.confirmCandidate(player)));
		ServerPlayNetworking.registerGlobalReceiver(ACTIVATE_PACKET, (server, player, handler, buffer, sender) -> {
			// Slot and id are read before scheduling, so the task captures plain values instead of
			// the buffer.
			int slot = buffer.method_10816();
			class_2960 expected = buffer.method_10810();
			server.execute(() -> CopyManager.activate(player, slot, expected));
		});
	}

	public static void sendStatus(class_3222 player, PlayerPowerData data) {
		class_2540 buffer = PacketByteBufs.create();
		// Layout: a VarInt count, that many ids, a boolean followed by the active id when true,
		// then the active and cooldown ticks as VarInts.
		buffer.method_10804(data.getCopyStoredPowers().size());
		for (class_2960 id : data.getCopyStoredPowers()) buffer.method_10812(id);
		// Uses getCopiedPower, so a stored active id whose timer is zero, or whose holder lost
		// Copy, is reported as none.
		Power active = CopyManager.getCopiedPower(player);
		buffer.writeBoolean(active != null);
		if (active != null) buffer.method_10812(active.getId());
		buffer.method_10804(data.getCopyActiveTicks());
		buffer.method_10804(data.getCopyCooldownTicks());
		ServerPlayNetworking.send(player, STATUS_PACKET, buffer);
	}

	public static void sendCandidate(class_3222 player, Power candidate, int ticks) {
		class_2540 buffer = PacketByteBufs.create();
		// A null candidate with 0 ticks tells the client to clear the prompt; negative ticks are
		// sent as 0.
		buffer.writeBoolean(candidate != null);
		if (candidate != null) buffer.method_10812(candidate.getId());
		buffer.method_10804(Math.max(0, ticks));
		ServerPlayNetworking.send(player, CANDIDATE_PACKET, buffer);
	}
}
