/*
 * Mirrors the server's ability blocking decisions on the client: each snapshot packet lists
 * blocking scopes, and the three lookup tables are rebuilt from it. Parsing runs in the networking
 * callback, and the table update is deferred through client.execute, so the buffer is fully read
 * before any shared state changes. blockedReason then answers from these tables, checking the
 * ability first, then the power, then global scopes. register must run before snapshots arrive;
 * later calls do nothing, and a disconnect empties every table.
 */
package lorvalin.compoundv.client.ability;

import lorvalin.compoundv.power.ability.AbilityAvailabilityManager;
import lorvalin.compoundv.power.ability.AbilityAvailabilityNetworking;
import lorvalin.compoundv.power.ability.AbilityKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;

/**
 * Mirrors the server-owned ability blocker registry so client-side prediction
 * follows the server's blocking decisions.
 */
@Environment(EnvType.CLIENT)
public final class AbilityAvailabilityClient {

	/**
	 * Global reasons keep packet order, but blockedReason only ever reports the first one.
	 */
	private static final List<class_2960> GLOBAL_REASONS = new ArrayList<>();
	/**
	 * Holds one reason per power id; when a snapshot repeats a power, putIfAbsent keeps the first
	 * reason.
	 */
	private static final Map<class_2960, class_2960> POWER_REASONS = new HashMap<>();
	private static final Map<AbilityKey, class_2960> ABILITY_REASONS = new HashMap<>();
	/**
	 * Stops a second register call from adding duplicate packet receivers and disconnect
	 * listeners.
	 */
	private static boolean registered;

	private AbilityAvailabilityClient() {
	}

	public static void register() {
		if (registered) return;
		registered = true;
		ClientPlayNetworking.registerGlobalReceiver(AbilityAvailabilityNetworking.SNAPSHOT_PACKET, (client, handler, buf, responseSender) -> {
			// Each entry has an unsigned byte kind ordinal, then a power id unless the kind is
			// GLOBAL, then an ability id of at most 128 chars only for ABILITY, then the reason
			// id; for example, a POWER entry reads a power id and a reason id.
			int size = buf.method_10816();
			List<ReceivedScope> scopes = new ArrayList<>(size);
			AbilityAvailabilityManager.ScopeKind[] kinds = AbilityAvailabilityManager.ScopeKind.values();
			for (int i = 0; i < size; i++) {
				int ordinal = buf.readUnsignedByte();
				// An unknown ordinal throws before apply is scheduled, so the tables keep the
				// previous snapshot's contents.
				if (ordinal >= kinds.length) {
					throw new IllegalArgumentException("Unknown ability blocker scope: " + ordinal);
				}
				AbilityAvailabilityManager.ScopeKind kind = kinds[ordinal];
				class_2960 powerId = kind == AbilityAvailabilityManager.ScopeKind.GLOBAL
						? null
						: buf.method_10810();
				String abilityId = kind == AbilityAvailabilityManager.ScopeKind.ABILITY
						? buf.method_10800(128)
						: null;
				class_2960 reasonId = buf.method_10810();
				scopes.add(new ReceivedScope(kind, powerId, abilityId, reasonId));
			}
			client.execute(() -> apply(scopes));
		});
		// Without this clear, blockers from one connection would still be reported after joining
		// another.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
	}

	public static class_2960 blockedReason(AbilityKey key) {
		class_2960 ability = ABILITY_REASONS.get(key);
		if (ability != null) return ability;
		class_2960 power = POWER_REASONS.get(key.powerId());
		if (power != null) return power;
		return GLOBAL_REASONS.isEmpty() ? null : GLOBAL_REASONS.get(0);
	}

	private static void apply(List<ReceivedScope> scopes) {
		// A snapshot replaces the whole state, so a scope missing from a new snapshot stops
		// blocking.
		clear();
		for (ReceivedScope scope : scopes) {
			switch (scope.kind()) {
				case GLOBAL -> GLOBAL_REASONS.add(scope.reasonId());
				case POWER -> POWER_REASONS.putIfAbsent(scope.powerId(), scope.reasonId());
				case ABILITY -> ABILITY_REASONS.putIfAbsent(AbilityKey.of(scope.powerId(), scope.abilityId()), scope.reasonId());
			}
		}
	}

	private static void clear() {
		GLOBAL_REASONS.clear();
		POWER_REASONS.clear();
		ABILITY_REASONS.clear();
	}

	@Environment(EnvType.CLIENT)
	private record ReceivedScope(
			AbilityAvailabilityManager.ScopeKind kind,
			class_2960 powerId,
			String abilityId,
			class_2960 reasonId
	) {
	}
}
