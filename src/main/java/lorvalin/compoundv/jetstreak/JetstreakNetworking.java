/*
 * Defines the jetstreak packet ids and flight-mode codes, and moves flight data between the server
 * and clients. The server receiver reads six input booleans from a client. It then drops locked
 * inputs on the server thread and passes the rest to JetstreakManager, but only for players
 * holding the power. The broadcast methods write one packet for each player in the source's server
 * world, while sendEnergy targets a single player.
 */
package lorvalin.compoundv.jetstreak;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.UncontrolledActivationManager;
import lorvalin.compoundv.sound.SpatialAbilityAudio;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class JetstreakNetworking {
	/**
	 * Mode codes are sent as one byte by broadcastFlight, and every value from -1 to 4 fits in a
	 * signed byte.
	 */
	public static final int FLIGHT_NONE = -1;
	public static final int FLIGHT_RISING = 0;
	public static final int FLIGHT_HOVER = 1;
	public static final int FLIGHT_SPRINT = 2;
	public static final int FLIGHT_SLAM = 3;
	public static final int FLIGHT_GRABMODE = 4;

	public static final class_2960 FLIGHT_INPUT_PACKET = TheBoysMod.id("jetstreak_flight_input");
	public static final class_2960 FLIGHT_PACKET = TheBoysMod.id("jetstreak_flight");
	public static final class_2960 SLAM_PACKET = TheBoysMod.id("jetstreak_slam");
	public static final class_2960 FLIGHT_SHOCKWAVE_PACKET = TheBoysMod.id("jetstreak_flight_shockwave");
	public static final class_2960 ENERGY_PACKET = TheBoysMod.id("jetstreak_energy");

	private JetstreakNetworking() {
	}

	/**
	 * Grab mode counts as sprint flight too, so callers treat FLIGHT_SPRINT and FLIGHT_GRABMODE
	 * alike.
	 */
	public static boolean isSprintFlight(int mode) {
		return mode == FLIGHT_SPRINT || mode == FLIGHT_GRABMODE;
	}

	public static void registerServerReceivers() {
		ServerPlayNetworking.registerGlobalReceiver(FLIGHT_INPUT_PACKET, (server, player, handler, buffer, responseSender) -> {
			// Reads must follow the client's write order: jump, sneak, sprint, sprintHeld,
			// forward, jumpStartedOnGround.
			boolean jump = buffer.readBoolean();
			boolean sneak = buffer.readBoolean();
			boolean sprint = buffer.readBoolean();
			boolean sprintHeld = buffer.readBoolean();
			boolean forward = buffer.readBoolean();
			boolean jumpStartedOnGround = buffer.readBoolean();
			// All fields are read before the hand-off, so the buffer is not needed later; the
			// state change runs on the server thread through server.execute.
			server.execute(() -> {
				// Jump, sneak, sprint and ground-start inputs are dropped while input is locked.
				if ((jump || sneak || sprint || jumpStartedOnGround)
						&& UncontrolledActivationManager.isInputLocked(player)) {
					return;
				}
				// Input from a player without the jetstreak power is ignored. sprintHeld and
				// forward alone pass the lock check above but still need this test.
				if (PowerAbilityAccess.has(player, ModPowers.JETSTREAK)) {
					JetstreakManager.setFlightInput(player, jump, sneak, sprint, sprintHeld, forward, jumpStartedOnGround);
				}
			});
		});
	}

	public static void broadcastFlight(class_3222 player, int mode) {
		// The cast selects the living-entity overload, so players and mobs share one broadcast
		// path.
		broadcastFlight((class_1309) player, mode);
	}

	public static void broadcastFlight(class_1309 source, int mode) {
		// Only server worlds broadcast; a null source or a non-server world sends nothing.
		if (source == null || !(source.method_37908() instanceof class_3218 world)) {
			return;
		}
		SpatialAbilityAudio.flightState(source, mode, false);
		for (class_3222 receiver : world.method_18456()) {
			class_2540 buffer = PacketByteBufs.create();
			// Packet layout: the source entity id as a var int, then the mode as one byte.
			buffer.method_10804(source.method_5628());
			buffer.writeByte(mode);
			ServerPlayNetworking.send(receiver, FLIGHT_PACKET, buffer);
		}
	}

	public static void broadcastSlam(class_3218 world, class_243 position, double radius) {
		for (class_3222 receiver : world.method_18456()) {
			class_2540 buffer = PacketByteBufs.create();
			// Packet layout: position x, y and z as doubles, followed by the radius.
			writeVec(buffer, position);
			buffer.writeDouble(radius);
			ServerPlayNetworking.send(receiver, SLAM_PACKET, buffer);
		}
	}

	public static void broadcastFlightShockwave(class_3218 world, class_243 center, class_243 normal, double radius) {
		for (class_3222 receiver : world.method_18456()) {
			class_2540 buffer = PacketByteBufs.create();
			// Packet layout: the center and then the normal, each as three doubles, followed by
			// the radius.
			writeVec(buffer, center);
			writeVec(buffer, normal);
			buffer.writeDouble(radius);
			ServerPlayNetworking.send(receiver, FLIGHT_SHOCKWAVE_PACKET, buffer);
		}
	}

	public static void sendEnergy(class_3222 player, float energy, float maximum) {
		class_2540 buffer = PacketByteBufs.create();
		// Energy is clamped to at least 0 and the maximum to at least 1, so a ratio of the two
		// never divides by zero; for example, energy -5 with maximum 0 is sent as 0 and 1.
		buffer.writeFloat(Math.max(0.0F, energy));
		buffer.writeFloat(Math.max(1.0F, maximum));
		ServerPlayNetworking.send(player, ENERGY_PACKET, buffer);
	}

	private static void writeVec(class_2540 buffer, class_243 vector) {
		// Writes x, y and z in that order, which matches what the packet layouts above expect.
		buffer.writeDouble(vector.field_1352);
		buffer.writeDouble(vector.field_1351);
		buffer.writeDouble(vector.field_1350);
	}
}
