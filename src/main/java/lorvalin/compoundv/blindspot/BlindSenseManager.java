/*
 * Tracks each player's blind and sensing flags, keeps that player's client informed and, when the
 * client has not reported post-processing vision, applies a short darkness effect instead.
 * setEffective, setSuppressed and clear change the state. The end-of-tick handler refreshes the
 * fallback effect and resends state at each heartbeat. Disconnects and players no longer found by
 * the tick drop their entries from both maps, and the client's capability report arrives through
 * BlindSenseNetworking into setClientHasPostVision.
 */
package lorvalin.compoundv.blindspot;

import lorvalin.compoundv.power.EmpoweredPowerModifiers;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class BlindSenseManager {
	/**
	 * Darkness is reapplied every server tick while needed, so this short duration keeps it on
	 * continuously yet lets it run out soon once nothing refreshes it.
	 */
	private static final int FALLBACK_DARKNESS_TICKS = 35;
	/**
	 * State is resent at least every 20 ticks even without a change, so a client that missed a
	 * packet catches up within that window.
	 */
	private static final int HEARTBEAT_TICKS = 20;
	private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
	/**
	 * Players with no entry count as lacking post vision, so they get the darkness fallback until
	 * their client reports otherwise.
	 */
	private static final Map<UUID, Boolean> CLIENT_HAS_POST_VISION = new ConcurrentHashMap<>();

	private BlindSenseManager() {
	}

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(BlindSenseManager::tick);
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> disconnect(handler.field_14140));
	}

	public static void setEffective(class_3222 player) {
		set(player, true, true);
	}

	public static void setSuppressed(class_3222 player) {
		set(player, true, false);
	}

	public static void clear(class_3222 player) {
		State old = STATES.remove(player.method_5667());
		// Darkness is removed only when this manager recorded applying it.
		if (old != null && old.fallbackDarknessApplied) {
			player.method_6016(class_1294.field_38092);
		}

		if (player.field_13987 != null) {
			BlindSenseNetworking.sendState(player, false, false);
		}
	}

	private static void disconnect(class_3222 player) {
		clear(player);
		// clear keeps the capability report, but a disconnect drops it, so a reconnecting client
		// must report again.
		CLIENT_HAS_POST_VISION.remove(player.method_5667());
	}

	public static void setClientHasPostVision(class_3222 player, boolean available) {
		CLIENT_HAS_POST_VISION.put(player.method_5667(), available);
		State state = STATES.get(player.method_5667());
		if (state != null) {
			// A new report takes effect at once; reporting true while blind removes the fallback
			// darkness immediately.
			updateFallback(player, state);
		}
	}

	private static void set(class_3222 player, boolean blind, boolean sensing) {
		State state = STATES.computeIfAbsent(player.method_5667(), ignored -> new State());
		// The change is measured before the fields are overwritten; repeated calls with the same
		// values send nothing until the heartbeat is due.
		boolean changed = state.blind != blind || state.sensing != sensing;
		state.blind = blind;
		// Sensing can only be true while blind.
		state.sensing = blind && sensing;
		updateFallback(player, state);
		if (changed || player.method_51469().method_8510() >= state.nextHeartbeat) {
			sync(player, state);
		}
	}

	private static void tick(MinecraftServer server) {
		for (Map.Entry<UUID, State> entry : STATES.entrySet()) {
			// Players no longer on the server are dropped; the two-argument remove deletes the
			// entry only if it still maps to this same State.
			class_3222 player = server.method_3760().method_14602(entry.getKey());
			if (player == null) {
				STATES.remove(entry.getKey(), entry.getValue());
				CLIENT_HAS_POST_VISION.remove(entry.getKey());
				continue;
			}

			State state = entry.getValue();
			updateFallback(player, state);
			if (player.method_51469().method_8510() >= state.nextHeartbeat) {
				sync(player, state);
			}
		}
	}

	private static void updateFallback(class_3222 player, State state) {
		// Darkness is needed only when the player is blind, lacks the normal-vision trait, and the
		// client has not reported post vision.
		boolean needsDarkness = state.blind
			&& !EmpoweredPowerModifiers.hasTrait(player, EmpoweredPowerModifiers.Trait.BLINDSPOT_NORMAL_VISION)
			&& !CLIENT_HAS_POST_VISION.getOrDefault(player.method_5667(), false);
		if (needsDarkness) {
			state.fallbackDarknessApplied = true;
			player.method_6092(new class_1293(class_1294.field_38092, FALLBACK_DARKNESS_TICKS, 0, true, false, false));
		} else if (state.fallbackDarknessApplied) {
			player.method_6016(class_1294.field_38092);
			state.fallbackDarknessApplied = false;
		}
	}

	private static void sync(class_3222 player, State state) {
		BlindSenseNetworking.sendState(player, state.blind, state.sensing);
		// The next heartbeat counts from this send, so any sync, whether forced by a change or
		// not, postpones it.
		state.nextHeartbeat = player.method_51469().method_8510() + HEARTBEAT_TICKS;
	}

	private static final class State {
		private boolean blind;
		private boolean sensing;
		private boolean fallbackDarknessApplied;
		private long nextHeartbeat;
	}
}
