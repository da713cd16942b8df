/*
 * Caches remaining cooldown ticks per ability from server snapshots and counts them down at the
 * end of each client tick, so values between snapshots are local estimates. Each snapshot replaces
 * the whole cache, and a disconnect empties it.
 */
package lorvalin.compoundv.client.ability;

import lorvalin.compoundv.power.ability.AbilityCooldownNetworking;
import lorvalin.compoundv.power.ability.AbilityKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/** Keeps a small per-ability cooldown cache, counted down each client tick. */
@Environment(EnvType.CLIENT)
public final class AbilityCooldownClient {

	/**
	 * Holds only positive values: snapshots skip entries that are zero or less, and tick removes
	 * an entry once it reaches zero.
	 */
	private static final Map<AbilityKey, Integer> COOLDOWNS = new HashMap<>();
	private static boolean registered;

	private AbilityCooldownClient() {
	}

	public static void register() {
		if (registered) return;
		registered = true;
		ClientPlayNetworking.registerGlobalReceiver(AbilityCooldownNetworking.SNAPSHOT_PACKET, (client, handler, buf, responseSender) -> {
			int size = buf.method_10816();
			Map<AbilityKey, Integer> received = new HashMap<>();
			for (int i = 0; i < size; i++) {
				AbilityKey key = AbilityKey.of(buf.method_10810(), buf.method_10800(AbilityCooldownNetworking.MAX_ABILITY_ID_LENGTH));
				// Negative counts are clamped to 0 and, like 0, left out; an entry sent as -3 or 0
				// therefore reads as no cooldown.
				int remaining = Math.max(0, buf.method_10816());
				if (remaining > 0) {
					received.put(key, remaining);
				}
			}
			// The snapshot replaces the whole cache, so abilities missing from it lose their
			// cooldown at once.
			client.execute(() -> {
				COOLDOWNS.clear();
				COOLDOWNS.putAll(received);
			});
		});
		ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> COOLDOWNS.clear());
	}

	/**
	 * An ability with no cached entry reports 0.
	 */
	public static int remainingTicks(AbilityKey key) {
		return Math.max(0, COOLDOWNS.getOrDefault(key, 0));
	}

	/**
	 * An entry holding 2 becomes 1 after the first tick and is removed after the second; removal
	 * goes through the iterator to avoid a concurrent modification error.
	 */
	private static void tick() {
		Iterator<Map.Entry<AbilityKey, Integer>> iterator = COOLDOWNS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<AbilityKey, Integer> entry = iterator.next();
			int remaining = entry.getValue() - 1;
			if (remaining <= 0) {
				iterator.remove();
			} else {
				entry.setValue(remaining);
			}
		}
	}
}
