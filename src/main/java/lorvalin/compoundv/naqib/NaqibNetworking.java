/*
 * Carries the Naqib power between client and server. Three receivers turn press, release and
 * cancel packets into NaqibManager calls on the server thread, and two senders push charge state
 * and explosion pulses back out. State goes to every player tracking the owner, and also to the
 * owner when it is a player. Pulses go to one receiver or, for pulses with no owning entity, to
 * every player near the center in a world. The client must read each packet's fields in the exact
 * order they are written here.
 */
package lorvalin.compoundv.naqib;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class NaqibNetworking {
	public static final int CRYSTAL_PURPLE = 0x8739C9;
	public static final class_2960 PRESS = TheBoysMod.id("naqib_press");
	public static final class_2960 RELEASE = TheBoysMod.id("naqib_release");
	public static final class_2960 CANCEL = TheBoysMod.id("naqib_cancel");
	public static final class_2960 STATE = TheBoysMod.id("naqib_state");
	public static final class_2960 EXPLOSION = TheBoysMod.id("naqib_explosion");

	private NaqibNetworking() {
	}

	public static void registerServerReceivers() {
		// Each handler runs inside server.execute, so manager calls happen on the server thread
		// and not on the network thread.
		ServerPlayNetworking.registerGlobalReceiver(PRESS, (server, player, handler, buffer, responseSender) -> server.execute(() -> {
			// A press is ignored while input is locked, so no charge starts.
			if (!UncontrolledActivationManager.isInputLocked(player))
				NaqibManager.start(player);
		}));
		ServerPlayNetworking.registerGlobalReceiver(RELEASE, (server, player, handler, buffer, responseSender) -> server.execute(() -> {
			// While input is locked, a release cancels the charge instead of detonating it.
			if (UncontrolledActivationManager.isInputLocked(player))
				NaqibManager.cancel(player);
			else
				NaqibManager.release(player);
		}));
		ServerPlayNetworking.registerGlobalReceiver(CANCEL, (server, player, handler, buffer, responseSender) -> server.execute(() -> NaqibManager.cancel(player)));
	}

	public static void sendState(class_3222 receiver, class_1309 owner, NaqibCharge state) {
		class_2540 buffer = PacketByteBufs.create();
		buffer.method_10804(owner.method_5628());
		buffer.method_10797(owner.method_5667());
		// The phase is sent as its ordinal, so reordering the phase enum changes what clients
		// decode.
		buffer.writeByte(state.phase().ordinal());
		buffer.method_10804(state.chargeTicks());
		buffer.method_10804(state.duration());
		buffer.method_10804(state.phaseAge());
		// Current energy and the configured maximum are both narrowed to float for the packet.
		buffer.writeFloat((float) NaqibManager.energy(owner));
		buffer.writeFloat((float) NaqibConfig.current().maximumEnergy);
		ServerPlayNetworking.send(receiver, STATE, buffer);
	}

	public static void broadcastState(class_1309 owner, NaqibCharge state) {
		for (class_3222 player : PlayerLookup.tracking(owner))
			sendState(player, owner, state);
		// A player owner also gets its own state, in addition to the players that track it.
		if (owner instanceof class_3222 player)
			sendState(player, owner, state);
	}

	static void sendPulse(class_3222 receiver, NaqibManager.Pulse pulse) {
		sendPulse(receiver, pulse.entityId, pulse.owner, pulse.sequence, pulse.index, pulse.age, pulse.center, pulse.seed, pulse.visualColor);
	}

	public static void broadcastExternalPulse(class_3218 world, UUID sequence, int index, class_243 center, long seed, int visualColor) {
		for (class_3222 player : world.method_18456())
			if (player.method_5707(center) <= 192.0 * 192.0)
				sendPulse(player, -1, new UUID(0L, 0L), sequence, index, 0, center, seed, visualColor);
	}

	private static void sendPulse(class_3222 receiver, int entityId, UUID owner, UUID sequence, int index, int age, class_243 center, long seed, int visualColor) {
		class_2540 buffer = PacketByteBufs.create();
		buffer.method_10804(entityId);
		buffer.method_10797(owner);
		buffer.method_10797(sequence);
		buffer.method_10804(index);
		buffer.method_10804(age);
		buffer.writeDouble(center.field_1352);
		buffer.writeDouble(center.field_1351);
		buffer.writeDouble(center.field_1350);
		// The radius is derived from the pulse index and not passed in, so the visual size always
		// follows NaqibSequence.
		buffer.writeFloat(NaqibSequence.visualRadius(index));
		buffer.writeLong(seed);
		buffer.writeInt(visualColor);
		ServerPlayNetworking.send(receiver, EXPLOSION, buffer);
	}
}
