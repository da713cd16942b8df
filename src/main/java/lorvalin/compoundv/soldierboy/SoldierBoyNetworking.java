/*
 * Carries Soldier Boy state between the server and clients over four channels. One receiver takes
 * a player's active toggle and applies it on the server thread. The broadcast methods send beam
 * state, stop notices and charge progress about one source entity to every player in that source's
 * world, and sendEnergy goes to a single player. Each state and charge packet begins with the
 * source's method_5628 value, followed by a flag.
 */
package lorvalin.compoundv.soldierboy;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class SoldierBoyNetworking {
	public static final class_2960 ACTIVE_PACKET = TheBoysMod.id("soldier_boy_active");
	public static final class_2960 STATE_PACKET = TheBoysMod.id("soldier_boy_state");
	public static final class_2960 CHARGE_PACKET = TheBoysMod.id("soldier_boy_charge");
	public static final class_2960 ENERGY_PACKET = TheBoysMod.id("soldier_boy_energy");

	private SoldierBoyNetworking() {
	}

	public static void registerServerReceivers() {
		// The boolean is read here, and then applied inside server.execute so that
		// SoldierBoyManager runs on the server thread.
		ServerPlayNetworking.registerGlobalReceiver(ACTIVE_PACKET, (server, player, handler, buffer, responseSender) -> {
			boolean active = buffer.readBoolean();
			server.execute(() -> {
				// Turning off is always honoured; turning on is dropped while
				// UncontrolledActivationManager locks the player's input.
				if (!active || !UncontrolledActivationManager.isInputLocked(player)) {
					SoldierBoyManager.setActive(player, active);
				}
			});
		});
	}

	/**
	 * Layout is source value, true, start, end, impact ordinal byte, colour int, core profile
	 * ordinal byte, size float and mouse turn double. The reader must follow this exact order.
	 */
	public static void broadcastState(class_3222 source, SoldierBoySnapshot snapshot) {
		for (class_3222 receiver : source.method_51469().method_18456()) {
			class_2540 buffer = PacketByteBufs.create();
			buffer.method_10804(source.method_5628());
			// true marks a state update, as opposed to the false that broadcastStopped writes on
			// the same channel.
			buffer.writeBoolean(true);
			writeVec(buffer, snapshot.start());
			writeVec(buffer, snapshot.end());
			buffer.writeByte(snapshot.impact().ordinal());
			buffer.writeInt(snapshot.colorRgb());
			buffer.writeByte(snapshot.coreProfile().ordinal());
			buffer.writeFloat(snapshot.sizeMultiplier());
			buffer.writeDouble(snapshot.mouseTurnMultiplier());
			ServerPlayNetworking.send(receiver, STATE_PACKET, buffer);
		}
	}

	/**
	 * Uses the same layout as the player overload, but returns silently for a null source or for
	 * one not in a class_3218 world.
	 */
	public static void broadcastState(class_1309 source, SoldierBoySnapshot snapshot) {
		if (source == null || !(source.method_37908() instanceof class_3218 world)) {
			return;
		}
		for (class_3222 receiver : world.method_18456()) {
			class_2540 buffer = PacketByteBufs.create();
			buffer.method_10804(source.method_5628());
			buffer.writeBoolean(true);
			writeVec(buffer, snapshot.start());
			writeVec(buffer, snapshot.end());
			buffer.writeByte(snapshot.impact().ordinal());
			buffer.writeInt(snapshot.colorRgb());
			buffer.writeByte(snapshot.coreProfile().ordinal());
			buffer.writeFloat(snapshot.sizeMultiplier());
			buffer.writeDouble(snapshot.mouseTurnMultiplier());
			ServerPlayNetworking.send(receiver, STATE_PACKET, buffer);
		}
	}

	public static void broadcastStopped(class_3222 source) {
		for (class_3222 receiver : source.method_51469().method_18456()) {
			class_2540 buffer = PacketByteBufs.create();
			buffer.method_10804(source.method_5628());
			// A stop packet carries only the source value and false, with no beam data.
			buffer.writeBoolean(false);
			ServerPlayNetworking.send(receiver, STATE_PACKET, buffer);
		}
	}

	public static void broadcastStopped(class_1309 source) {
		if (source == null || !(source.method_37908() instanceof class_3218 world)) {
			return;
		}
		for (class_3222 receiver : world.method_18456()) {
			class_2540 buffer = PacketByteBufs.create();
			buffer.method_10804(source.method_5628());
			buffer.writeBoolean(false);
			ServerPlayNetworking.send(receiver, STATE_PACKET, buffer);
		}
	}

	public static void sendEnergy(class_3222 player, double energy, double maximum) {
		class_2540 buffer = PacketByteBufs.create();
		// Energy is floored at 0 and maximum at 1, so a maximum of 0 is sent as 1 and an energy of
		// -5 is sent as 0.
		buffer.writeFloat((float) Math.max(0.0D, energy));
		buffer.writeFloat((float) Math.max(1.0D, maximum));
		ServerPlayNetworking.send(player, ENERGY_PACKET, buffer);
	}

	public static void broadcastCharge(class_3222 source, boolean active, float chargeFraction, int colorRgb) {
		// When no ring flag is given, rings are shown exactly when the charge is active.
		broadcastCharge(source, active, chargeFraction, colorRgb, active);
	}

	public static void broadcastCharge(class_3222 source, boolean active, float chargeFraction, int colorRgb,
			boolean showRings) {
		// Delegates to the class_1309 overload, which holds the only charge packet-writing code.
		broadcastCharge((class_1309) source, active, chargeFraction, colorRgb, showRings);
	}

	public static void broadcastCharge(class_1309 source, boolean active, float chargeFraction, int colorRgb) {
		broadcastCharge(source, active, chargeFraction, colorRgb, active);
	}

	public static void broadcastCharge(class_1309 source, boolean active, float chargeFraction, int colorRgb,
			boolean showRings) {
		if (source == null || !(source.method_37908() instanceof class_3218 world)) {
			return;
		}
		for (class_3222 receiver : world.method_18456()) {
			class_2540 buffer = PacketByteBufs.create();
			// Layout is source value, active flag, charge fraction float, colour int and ring
			// flag.
			buffer.method_10804(source.method_5628());
			buffer.writeBoolean(active);
			buffer.writeFloat(chargeFraction);
			buffer.writeInt(colorRgb);
			buffer.writeBoolean(showRings);
			ServerPlayNetworking.send(receiver, CHARGE_PACKET, buffer);
		}
	}

	/**
	 * Writes field_1352, field_1351 and field_1350 in that order as doubles, 24 bytes per vector.
	 */
	private static void writeVec(class_2540 buffer, class_243 vector) {
		buffer.writeDouble(vector.field_1352);
		buffer.writeDouble(vector.field_1351);
		buffer.writeDouble(vector.field_1350);
	}
}
