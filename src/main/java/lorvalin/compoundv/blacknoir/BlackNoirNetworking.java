/*
 * Handles the client-to-server packets for mode switching, sword blocking, dodging and climb
 * input, and sends state and dodge-visual packets to players. Each receiver reads its payload
 * first and then hands the game-side work to the server thread through server.execute. That work
 * checks UncontrolledActivationManager's input lock before calling BlackNoirManager and, for
 * blocking and dodging, BlindspotCombatManager as well. The player and mob broadcast variants
 * write the same field layout, so the client reads one format for either kind of source.
 */
package lorvalin.compoundv.blacknoir;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.blindspot.BlindspotCombatManager;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class BlackNoirNetworking {
	/**
	 * Client and server must agree on these channel ids and on the field order inside each
	 * payload.
	 */
	public static final class_2960 SWITCH_MODE_PACKET = TheBoysMod.id("black_noir_switch_mode");
	public static final class_2960 BLOCKING_PACKET = TheBoysMod.id("black_noir_blocking");
	public static final class_2960 DODGE_PACKET = TheBoysMod.id("black_noir_dodge");
	public static final class_2960 DODGE_VISUAL_PACKET = TheBoysMod.id("black_noir_dodge_visual");
	public static final class_2960 CLIMB_INPUT_PACKET = TheBoysMod.id("black_noir_climb_input");
	public static final class_2960 STATE_PACKET = TheBoysMod.id("black_noir_state");

	private BlackNoirNetworking() {
	}

	public static void registerServerReceivers() {
		ServerPlayNetworking.registerGlobalReceiver(SWITCH_MODE_PACKET, (server, player, handler, buffer, responseSender) ->
			server.execute(() -> {
				// The grab manager is asked first, with argument 1, whether it takes this press;
				// only when it does not, and input is not locked, does the mode switch.
				if (!BlackNoirGrabManager.consumeExistingAbilityPress(player, 1)
					&& !UncontrolledActivationManager.isInputLocked(player)) {
					BlackNoirManager.switchMode(player);
				}
			}));
		ServerPlayNetworking.registerGlobalReceiver(BLOCKING_PACKET, (server, player, handler, buffer, responseSender) -> {
			// The flag is read before deferring, so the queued task captures a plain boolean
			// rather than the buffer.
			boolean blocking = buffer.readBoolean();
			server.execute(() -> {
				// Only turning blocking on is refused while input is locked; a release (false)
				// always goes through, so a lock cannot leave a player stuck blocking.
				if (blocking && UncontrolledActivationManager.isInputLocked(player)) {
					return;
				}
				// Both managers get the same flag, and each decides for itself whether blocking
				// actually applies.
				BlackNoirManager.setSwordBlocking(player, blocking);
				BlindspotCombatManager.setSwordBlocking(player, blocking);
			});
		});
		ServerPlayNetworking.registerGlobalReceiver(DODGE_PACKET, (server, player, handler, buffer, responseSender) -> {
			// When fromId returns null the packet is dropped here, and no task is scheduled.
			BlackNoirDodgeDirection direction = BlackNoirDodgeDirection.fromId(buffer.method_10816());
			if (direction != null) {
				server.execute(() -> {
					if (!UncontrolledActivationManager.isInputLocked(player)) {
						BlackNoirManager.requestDodge(player, direction);
						BlindspotCombatManager.requestDodge(player, direction);
					}
				});
			}
		});
		ServerPlayNetworking.registerGlobalReceiver(CLIMB_INPUT_PACKET, (server, player, handler, buffer, responseSender) -> {
			boolean forward = buffer.readBoolean();
			boolean sneaking = buffer.readBoolean();
			server.execute(() -> {
				// Parsed as (neither key held) or (not locked): an all-released input is applied
				// even while locked, so climbing can stop; any held key is ignored while locked,
				// e.g. forward=true under a lock does nothing.
				if (!forward && !sneaking || !UncontrolledActivationManager.isInputLocked(player)) {
					BlackNoirManager.setClimbInput(player, forward, sneaking);
				}
			});
		});
	}

	public static void broadcastState(
		class_3222 player,
		BlackNoirMode mode,
		boolean quiet,
		boolean blocking,
		int combatLockTicks,
		int dodgeCooldownTicks,
		int swordBlockCooldownTicks
	) {
		// Receivers are the players of the sender's own world, so players elsewhere get no update.
		Iterable<class_3222> receivers = player.method_51469().method_18456();

		for (class_3222 receiver : receivers) {
			class_2540 buffer = PacketByteBufs.create();
			// Field order is entity id, UUID, mode, quiet, blocking, then the three tick counts,
			// and the client must read them in exactly this order.
			buffer.method_10804(player.method_5628());
			buffer.method_10797(player.method_5667());
			buffer.method_10817(mode);
			buffer.writeBoolean(quiet);
			buffer.writeBoolean(blocking);
			// Negative counts are clamped, so -3 goes out as 0 and the client never sees a
			// negative remaining time.
			buffer.method_10804(Math.max(0, combatLockTicks));
			buffer.method_10804(Math.max(0, dodgeCooldownTicks));
			buffer.method_10804(Math.max(0, swordBlockCooldownTicks));
			ServerPlayNetworking.send(receiver, STATE_PACKET, buffer);
		}
	}

	public static void broadcastMobState(
		class_1309 caster,
		BlackNoirMode mode,
		boolean quiet,
		boolean blocking,
		int combatLockTicks,
		int dodgeCooldownTicks,
		int swordBlockCooldownTicks
	) {
		// The caster's world must be a class_3218, or this cast throws; callers must pass a
		// server-side entity.
		Iterable<class_3222> receivers = ((class_3218) caster.method_37908()).method_18456();

		for (class_3222 receiver : receivers) {
			class_2540 buffer = PacketByteBufs.create();
			// This uses the same layout as broadcastState, so the client handles player and
			// non-player casters alike.
			buffer.method_10804(caster.method_5628());
			buffer.method_10797(caster.method_5667());
			buffer.method_10817(mode);
			buffer.writeBoolean(quiet);
			buffer.writeBoolean(blocking);
			buffer.method_10804(Math.max(0, combatLockTicks));
			buffer.method_10804(Math.max(0, dodgeCooldownTicks));
			buffer.method_10804(Math.max(0, swordBlockCooldownTicks));
			ServerPlayNetworking.send(receiver, STATE_PACKET, buffer);
		}
	}

	public static void broadcastDodge(class_3222 player, BlackNoirDodgeDirection direction) {
		Iterable<class_3222> receivers = player.method_51469().method_18456();
		for (class_3222 receiver : receivers) {
			class_2540 buffer = PacketByteBufs.create();
			buffer.method_10804(player.method_5628());
			buffer.method_10797(player.method_5667());
			// The direction travels as its enum ordinal, so reordering the BlackNoirDodgeDirection
			// constants changes what clients display.
			buffer.method_10804(direction.ordinal());
			ServerPlayNetworking.send(receiver, DODGE_VISUAL_PACKET, buffer);
		}
	}

	public static void broadcastMobDodge(class_1309 caster, BlackNoirDodgeDirection direction) {
		Iterable<class_3222> receivers = ((class_3218) caster.method_37908()).method_18456();
		for (class_3222 receiver : receivers) {
			class_2540 buffer = PacketByteBufs.create();
			buffer.method_10804(caster.method_5628());
			buffer.method_10797(caster.method_5667());
			buffer.method_10804(direction.ordinal());
			ServerPlayNetworking.send(receiver, DODGE_VISUAL_PACKET, buffer);
		}
	}
}
