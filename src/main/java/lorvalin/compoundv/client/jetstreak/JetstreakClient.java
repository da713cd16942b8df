/*
 * Tracks Jetstreak flight and energy on the client, and each tick reports the local player's
 * movement keys to the server. On every client tick, the current jump, sneak, sprint and forward
 * state is sent when it changes, and otherwise every fifth tick. The server in turn sends flight
 * mode per entity, slam and shockwave effects, and energy values. Flight modes go into
 * FLIGHT_STATES, and slam and shockwave effects are handed to LaserVisionClient. The energy fields
 * feed the HUD bar. On disconnect, resetHudState clears all of this shared static state.
 */
package lorvalin.compoundv.client.jetstreak;

import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.flight.PoweredMobFlightPose;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.laser.LaserVisionClient;
import lorvalin.compoundv.jetstreak.JetstreakNetworking;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class JetstreakClient {
	/**
	 * 24 * 60 * 60 * 20 = 1,728,000 ticks. This is added to the world time when a flight mode
	 * arrives, so a stored mode lasts until the server ends it or this many ticks pass.
	 */
	private static final int FLIGHT_STATE_TIMEOUT_TICKS = 24 * 60 * 60 * 20;
	/**
	 * Keyed by entity id. Entries are added and removed by FLIGHT_PACKET, dropped once expired in
	 * cleanupExpiredFlightStates, and cleared in resetHudState.
	 */
	private static final Map<Integer, FlightState> FLIGHT_STATES = new HashMap<>();

	/**
	 * Input values from the last packet sent. Each tick compares against them to detect a change.
	 */
	private static boolean lastJump;
	private static boolean lastSneak;
	private static boolean lastSprint;
	private static boolean lastSprintHeld;
	private static boolean lastForward;
	/**
	 * Ticks since the last input packet. At 5 or more, a packet is resent even if nothing changed.
	 */
	private static int flightInputHeartbeatTicks;
	/**
	 * Grounded flag from the previous tick. It lets a jump pressed one tick after leaving the
	 * ground still count as started on the ground.
	 */
	private static boolean wasGrounded;

	/**
	 * targetEnergy is the server value. displayedEnergy eases toward it in renderEnergyBar.
	 * hasEnergyState stays false until the first ENERGY_PACKET.
	 */
	private static float targetEnergy = 100.0F;
	private static float displayedEnergy = 100.0F;
	private static float maximumEnergy = 100.0F;
	private static boolean hasEnergyState;

	private JetstreakClient() {
	}

	public static void register() {
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Without a player or connection, the saved inputs are cleared. After reconnecting,
			// any key already held therefore counts as a change and is sent at once.
			if (client.field_1724 == null || client.method_1562() == null) {
				resetInputState();
				return;
			}

			cleanupExpiredFlightStates(client);

			boolean gameplayInputAllowed = PowerKeyBindings.isGameplayInputAllowed();
			boolean jump = gameplayInputAllowed && client.field_1690.field_1903.method_1434();
			boolean sneak = gameplayInputAllowed && client.field_1690.field_1832.method_1434();
			boolean sprintHeld = gameplayInputAllowed && client.field_1690.field_1867.method_1434();
			boolean forward = gameplayInputAllowed && client.field_1690.field_1894.method_1434();
			// Sprint is true if the sprint key is held or method_5624 is true on the player.
			// sprintHeld carries the key alone.
			boolean sprint = gameplayInputAllowed && (sprintHeld || client.field_1724.method_5624());
			// True only on the tick jump goes from released to pressed, and only when grounded now
			// or on the previous tick.
			boolean jumpStartedOnGround = jump && !lastJump && (client.field_1724.method_24828() || wasGrounded);

			flightInputHeartbeatTicks++;
			boolean inputChanged = jump != lastJump
				|| sneak != lastSneak
				|| sprint != lastSprint
				|| sprintHeld != lastSprintHeld
				|| forward != lastForward;
			// Example: with no key changes, the counter reaches 5 on the fifth tick after a send,
			// so a packet goes out every 5 ticks.
			if (inputChanged || flightInputHeartbeatTicks >= 5) {
				class_2540 buf = PacketByteBufs.create();
				buf.writeBoolean(jump);
				buf.writeBoolean(sneak);
				buf.writeBoolean(sprint);
				buf.writeBoolean(sprintHeld);
				buf.writeBoolean(forward);
				buf.writeBoolean(jumpStartedOnGround);
				ClientPlayNetworking.send(JetstreakNetworking.FLIGHT_INPUT_PACKET, buf);

				// Saved values change only when a packet is sent. The next change is therefore
				// measured against what the server last received.
				lastJump = jump;
				lastSneak = sneak;
				lastSprint = sprint;
				lastSprintHeld = sprintHeld;
				lastForward = forward;
				flightInputHeartbeatTicks = 0;
			}

			// Updated after the packet so the next tick's jumpStartedOnGround sees this tick's
			// grounded flag.
			wasGrounded = client.field_1724.method_24828();
		});

		ClientPlayNetworking.registerGlobalReceiver(JetstreakNetworking.FLIGHT_PACKET, (client, handler, buf, responseSender) -> {
			// Both values are read in the network handler. The map changes happen inside
			// client.execute.
			int entityId = buf.method_10816();
			int mode = buf.readByte();

			client.execute(() -> {
				if (client.field_1687 == null) {
					return;
				}

				FlightState previous = FLIGHT_STATES.get(entityId);
				// Mode -1 ends flight for the entity. If it had been sprint flight, method_18382
				// is called on the entity, and laser vision is told the mode is -1.
				if (mode == -1) {
					FLIGHT_STATES.remove(entityId);
					if (previous != null && JetstreakNetworking.isSprintFlight(previous.mode())) {
						class_1297 entity = client.field_1687.method_8469(entityId);
						if (entity != null) {
							entity.method_18382();
						}
					}
					LaserVisionClient.receiveExternalFlightMode(entityId, -1);
					return;
				}

				// Any other mode replaces the previous entry and expires
				// FLIGHT_STATE_TIMEOUT_TICKS after the current world time.
				FLIGHT_STATES.put(entityId, new FlightState(
					mode,
					client.field_1687.method_8510() + FLIGHT_STATE_TIMEOUT_TICKS
				));
				LaserVisionClient.receiveExternalFlightMode(entityId, mode);
			});
		});

		ClientPlayNetworking.registerGlobalReceiver(JetstreakNetworking.SLAM_PACKET, (client, handler, buf, responseSender) -> {
			class_243 pos = readVec(buf);
			float radius = (float) buf.readDouble();
			client.execute(() -> LaserVisionClient.receiveExternalSlam(pos, radius));
		});

		ClientPlayNetworking.registerGlobalReceiver(JetstreakNetworking.FLIGHT_SHOCKWAVE_PACKET, (client, handler, buf, responseSender) -> {
			class_243 pos = readVec(buf);
			class_243 normal = readVec(buf);
			float radius = (float) buf.readDouble();
			client.execute(() -> LaserVisionClient.receiveExternalFlightShockwave(pos, normal, radius));
		});

		ClientPlayNetworking.registerGlobalReceiver(JetstreakNetworking.ENERGY_PACKET, (client, handler, buf, responseSender) -> {
			float energy = buf.readFloat();
			float maximum = buf.readFloat();

			client.execute(() -> {
				// The maximum is kept at 1 or more, and energy is clamped into [0, maximum].
				// Example: energy 150 with maximum 0 gives maximum 1 and target 1.
				maximumEnergy = Math.max(1.0F, maximum);
				targetEnergy = Math.max(0.0F, Math.min(maximumEnergy, energy));
				hasEnergyState = true;
			});
		});

		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> resetHudState());
	}

	/**
	 * Counts only sprint-flight modes whose expiry tick is at or after the entity's world time.
	 */
	public static boolean isJetstreakFlying(class_1297 entity) {
		FlightState state = FLIGHT_STATES.get(entity.method_5628());
		return state != null
			&& JetstreakNetworking.isSprintFlight(state.mode())
			&& entity.method_37908().method_8510() <= state.expiresAt();
	}

	public static int getFlightVisualMode(class_1297 entity) {
		FlightState state = FLIGHT_STATES.get(entity.method_5628());
		// Returns -1 when there is no entry or it has expired, the same value used to end flight.
		return state != null && entity.method_37908().method_8510() <= state.expiresAt() ? state.mode() : -1;
	}

	/**
	 * True while a non-expired flight state of any mode is known for the entity.
	 */
	public static boolean isJetstreakFlightActive(class_1297 entity) {
		FlightState state = FLIGHT_STATES.get(entity.method_5628());
		return state != null && entity.method_37908().method_8510() <= state.expiresAt();
	}

	public static boolean shouldReplaceExperienceBar() {
		// The bar shows while server energy is more than 0.05 below maximum, or while the eased
		// display is still over 0.5 below it. After a refill it stays until the animation nearly
		// catches up.
		return isJetstreak()
			&& hasEnergyState
			&& ((targetEnergy < maximumEnergy - 0.05F) || displayedEnergy < maximumEnergy - 0.5F);
	}

	public static float resourceEnergy() {
		return targetEnergy;
	}

	public static float resourceMaximum() {
		return maximumEnergy;
	}

	public static void resetHudState() {
		FLIGHT_STATES.clear();
		PoweredMobFlightPose.reset();
		targetEnergy = 100.0F;
		displayedEnergy = 100.0F;
		maximumEnergy = 100.0F;
		hasEnergyState = false;
		resetInputState();
	}

	public static void renderEnergyBar(class_332 context, int centerX) {
		// Each call moves the display 18% of the remaining gap, then snaps once within 0.08.
		// Example: displayed 100, target 50 gives 91.
		displayedEnergy += (targetEnergy - displayedEnergy) * 0.18F;
		if (Math.abs(displayedEnergy - targetEnergy) < 0.08F) {
			displayedEnergy = targetEnergy;
		}

		int y = context.method_51443() - 29;
		int width = 182;
		// Fill is the displayed fraction of 182 pixels, clamped to [0, 182]. Example: 91 of 100
		// gives round(165.62) = 166.
		int fill = Math.max(0, Math.min(width, Math.round(width * displayedEnergy / maximumEnergy)));

		context.method_25294(centerX, y, centerX + width, y + 5, 0xAA071419);
		context.method_25294(centerX + 1, y + 1, centerX + width - 1, y + 4, 0xAA082B4A);
		if (fill > 0) {
			context.method_25294(centerX, y, centerX + fill, y + 5, 0xFF42CFFF);
			context.method_25294(centerX, y, centerX + fill, y + 1, 0xFFD4FBFF);
		}

		class_310 client = class_310.method_1551();
		// The number shows the server target, not the eased value, centred on the screen.
		context.method_25300(client.field_1772, Integer.toString(Math.round(targetEnergy)), context.method_51421() / 2, y - 9, 0xFFA8F2FF);
	}

	private static boolean isJetstreak() {
		return CompoundControlsData.isDisplayedPower("jetstreak");
	}

	private static void resetInputState() {
		lastJump = false;
		lastSneak = false;
		lastSprint = false;
		lastSprintHeld = false;
		lastForward = false;
		flightInputHeartbeatTicks = 0;
		wasGrounded = false;
	}

	/**
	 * Ends expired flight states in the same way as a mode -1 packet. Entries are removed through
	 * the iterator so the map can change during the loop.
	 */
	private static void cleanupExpiredFlightStates(class_310 client) {
		if (client.field_1687 == null) {
			return;
		}

		long now = client.field_1687.method_8510();
		var iterator = FLIGHT_STATES.entrySet().iterator();
		while (iterator.hasNext()) {
			var entry = iterator.next();
			// Entries are kept while expiresAt is at or after now. This matches the <= checks used
			// by the query methods.
			if (entry.getValue().expiresAt() >= now) {
				continue;
			}

			class_1297 entity = client.field_1687.method_8469(entry.getKey());
			boolean wasSprintFlight = JetstreakNetworking.isSprintFlight(entry.getValue().mode());
			if (wasSprintFlight && entity != null) {
				entity.method_18382();
			}
			LaserVisionClient.receiveExternalFlightMode(entry.getKey(), -1);
			iterator.remove();
		}
	}

	private static class_243 readVec(class_2540 buf) {
		return new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
	}

	/**
	 * One entity's flight mode and the world tick after which it no longer counts.
	 */
	@Environment(EnvType.CLIENT)
	private record FlightState(int mode, long expiresAt) {
	}
}
