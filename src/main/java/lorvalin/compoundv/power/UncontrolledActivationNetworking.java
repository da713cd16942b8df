/*
 * Sends the server's input-lock state to one client as a boolean followed by a reason byte.
 */
package lorvalin.compoundv.power;

import lorvalin.compoundv.TheBoysMod;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class UncontrolledActivationNetworking {
	public static final class_2960 LOCK_PACKET = TheBoysMod.id("uncontrolled_activation_lock");

	public enum LockReason {
		GENERIC,
		SONIC_WHISTLE
	}

	private UncontrolledActivationNetworking() {
	}

	public static void sendLock(class_3222 player, boolean locked) {
		sendLock(player, locked, LockReason.GENERIC);
	}

	public static void sendLock(class_3222 player, boolean locked, LockReason reason) {
		class_2540 buffer = PacketByteBufs.create();
		buffer.writeBoolean(locked);
		// An unlock always carries GENERIC, so a reason reaches the client only with an active
		// lock. The byte is the enum ordinal, so reordering LockReason changes the value sent.
		buffer.writeByte((locked ? reason : LockReason.GENERIC).ordinal());
		ServerPlayNetworking.send(player, LOCK_PACKET, buffer);
	}
}
