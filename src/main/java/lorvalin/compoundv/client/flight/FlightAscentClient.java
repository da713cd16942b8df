/*
 * Keeps client-side flight state that three server packets feed, and sends hover input back. One
 * receiver stores a motion sent for the local player and stamps it with that player's field_6012
 * counter. controlledMotion hands that motion out only for a few ticks afterward. A second
 * receiver sets two ability flags and zeroes field_6017, and a third switches custom hover on or
 * off. While hover is on, an end-of-tick handler turns held keys into three axes and sends them
 * whenever they change or every fifth tick; a disconnect clears every field.
 */
package lorvalin.compoundv.client.flight;

import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.flight.FlightAscentNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public final class FlightAscentClient {
	private static class_746 motionOwner;
	private static class_243 controlledMotion;
	/**
	 * The owner's field_6012 value when the motion arrived, used as the start of its validity
	 * window.
	 */
	private static int motionAge;
	private static boolean customHoverActive;
	private static float lastForward;
	private static float lastSideways;
	private static float lastVertical;
	/**
	 * Counts ticks since the last input packet was sent; reaching 5 forces a resend.
	 */
	private static int hoverInputHeartbeat;

	/**
	 * Owner is matched by reference, so a new player instance gets null. For example, motion
	 * received at counter 100 is returned from 100 through 103 and is null at 104 or if the
	 * counter drops below 100.
	 */
	public static class_243 controlledMotion(class_1657 player) {
		return player == motionOwner && player.field_6012 >= motionAge && player.field_6012 - motionAge <= 3
			? controlledMotion : null;
	}

	private FlightAscentClient() {}

	public static void register() {
		ClientPlayNetworking.registerGlobalReceiver(FlightAscentNetworking.CONTROLLED_MOTION, (client, handler, buffer, responseSender) -> {
			// The payload is read before the execute hop, so the deferred lambda captures plain
			// values and not the buffer.
			int entityId = buffer.method_10816();
			double x = buffer.readDouble();
			double y = buffer.readDouble();
			double z = buffer.readDouble();

			client.execute(() -> {
				// Packets for any other entity id, and any NaN or infinite component, are dropped,
				// so no such motion is ever stored.
				if (client.field_1724 != null && client.field_1724.method_5628() == entityId
					&& Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)) {
					motionOwner = client.field_1724;
					motionAge = client.field_1724.field_6012;
					controlledMotion = new class_243(x, y, z);
				}
			});
		});
		ClientPlayNetworking.registerGlobalReceiver(FlightAscentNetworking.VANILLA_HOVER_PACKET, (client, handler, buffer, responseSender) -> {
			int entityId = buffer.method_10816();

			client.execute(() -> {
				if (client.field_1724 != null && client.field_1724.method_5628() == entityId) {
					// This applies only when the id names the local player.
					client.field_1724.method_31549().field_7478 = true;
					client.field_1724.method_31549().field_7479 = true;
					client.field_1724.field_6017 = 0.0F;
				}
			});
		});
		ClientPlayNetworking.registerGlobalReceiver(FlightAscentNetworking.CUSTOM_HOVER_STATE_PACKET, (client, handler, buffer, responseSender) -> {
			boolean active = buffer.readBoolean();

			client.execute(() -> {
				customHoverActive = active;
				// Zeroing the last axes on deactivation means that after reactivation any held key
				// differs from 0 and is sent on the first tick. With no keys held, the first
				// packet waits for the 5-tick heartbeat.
				hoverInputHeartbeat = 0;
				if (!active) {
					lastVertical = 0.0F;
					lastSideways = 0.0F;
					lastForward = 0.0F;
				}
			});
		});
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Nothing is sent unless hover is on, a player exists and method_1562 is non-null.
			if (!customHoverActive || client.field_1724 == null || client.method_1562() == null) {
				return;
			}

			// Blocked input reads as all zeros, which counts as a change, so one zero packet goes
			// out instead of the last keys staying held.
			boolean inputAllowed = PowerKeyBindings.isGameplayInputAllowed();
			float forward = inputAllowed ? axis(client.field_1690.field_1894.method_1434(), client.field_1690.field_1881.method_1434()) : 0.0F;
			float sideways = inputAllowed ? axis(client.field_1690.field_1913.method_1434(), client.field_1690.field_1849.method_1434()) : 0.0F;
			float vertical = inputAllowed ? axis(client.field_1690.field_1903.method_1434(), client.field_1690.field_1832.method_1434()) : 0.0F;
			hoverInputHeartbeat++;
			// Send on change, and periodically as a heartbeat even when input is unchanged.
			if (forward != lastForward || sideways != lastSideways || vertical != lastVertical || hoverInputHeartbeat >= 5) {
				// The payload is three floats in the order forward, sideways, vertical.
				class_2540 buffer = PacketByteBufs.create();
				buffer.writeFloat(forward);
				buffer.writeFloat(sideways);
				buffer.writeFloat(vertical);
				ClientPlayNetworking.send(FlightAscentNetworking.CUSTOM_HOVER_INPUT_PACKET, buffer);
				lastForward = forward;
				lastSideways = sideways;
				lastVertical = vertical;
				hoverInputHeartbeat = 0;
			}
		});
		// Prevents stale motion or hover mode from carrying into the next connection.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
	}

	/**
	 * Maps a key pair to -1, 0 or 1, and holding both keys cancels to 0.
	 */
	private static float axis(boolean positive, boolean negative) {
		return (positive ? 1.0F : 0.0F) - (negative ? 1.0F : 0.0F);
	}

	private static void reset() {
		motionOwner = null;
		controlledMotion = null;
		motionAge = 0;
		customHoverActive = false;
		lastVertical = 0.0F;
		lastSideways = 0.0F;
		lastForward = 0.0F;
		hoverInputHeartbeat = 0;
	}
}
