/*
 * Declares the blind-sense channels: the server receives the client's vision-capability flag and
 * sends the blind and sensing pair to that player alone.
 */
package lorvalin.compoundv.blindspot;

import lorvalin.compoundv.TheBoysMod;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class BlindSenseNetworking {
	public static final class_2960 STATE = TheBoysMod.id("blind_sense_state");
	public static final class_2960 VISION_CAPABILITY = TheBoysMod.id("blind_vision_capability");

	private BlindSenseNetworking() {
	}

	public static void registerServerReceivers() {
		ServerPlayNetworking.registerGlobalReceiver(VISION_CAPABILITY, (server, player, handler, buffer, sender) -> {
			// The flag is read before deferring; the state update then runs on the server thread.
			boolean available = buffer.readBoolean();
			server.execute(() -> BlindSenseManager.setClientHasPostVision(player, available));
		});
	}

	public static void sendState(class_3222 player, boolean blind, boolean sensing) {
		class_2540 buffer = PacketByteBufs.create();
		// The order is blind then sensing, and the client must read them in that same order.
		buffer.writeBoolean(blind);
		buffer.writeBoolean(sensing);
		ServerPlayNetworking.send(player, STATE, buffer);
	}
}
