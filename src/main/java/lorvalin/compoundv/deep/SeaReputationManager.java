/*
 * Tracks a per-player sea reputation, stored in half-points on the player's PlayerPowerData, and
 * adjusts it from gameplay hooks: block breaks, harm to and deaths of tagged creatures, eating
 * tagged fish items, breeding, and conduit activation. Every adjustment goes through change, which
 * clamps via SeaReputationRules, toggles bad omen when a threshold is crossed, and sends a
 * rate-limited chat message with a sound. Two static maps hold shared state: per-player message
 * times and conduits awaiting activation, which the end-of-tick handler polls. None of the event
 * handlers run until register has been called.
 */
package lorvalin.compoundv.deep;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.PlayerPowerData;
import lorvalin.compoundv.power.PowerManager;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1429;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2597;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class SeaReputationManager {
	/**
	 * Deltas are in half-points, so -1 is half a point; negative values lower reputation and
	 * positive values raise it.
	 */
	public static final int HARM_HALF_POINTS = -1;
	public static final int KILL_HALF_POINTS = -6;
	public static final int EAT_FISH_HALF_POINTS = -1;
	public static final int TURTLE_EGG_HALF_POINTS = -2;
	public static final int BREED_HALF_POINTS = 2;
	public static final int DROWNED_KILL_HALF_POINTS = 2;
	/**
	 * A single conduit credit of 60 half-points (30 points) takes a player from -60 to 0, for
	 * example; tickPendingConduits grants it at most once per player.
	 */
	public static final int CONDUIT_HALF_POINTS = 60;

	/**
	 * Per-kind message cooldown of 600 ticks, written as 20 ticks times 30.
	 */
	private static final int MESSAGE_COOLDOWN_TICKS = 20 * 30;
	/**
	 * Conduits found near a placement stay pending for 100 ticks after the placement tick; an
	 * activation after that earns nothing.
	 */
	private static final int CONDUIT_ACTIVATION_WINDOW_TICKS = 100;
	private static final int CONDUIT_SCAN_RADIUS = 3;
	private static final class_6862<class_1299<?>> REPUTATION_CREATURES = class_6862.method_40092(
		class_7924.field_41266, TheBoysMod.id("sea_reputation_creatures")
	);
	private static final class_6862<class_1792> FISH_FOODS = class_6862.method_40092(
		class_7924.field_41197, TheBoysMod.id("fish_foods")
	);
	/**
	 * For each player UUID, the server tick at which each notification kind was last shown;
	 * cleared on disconnect and on server stop.
	 */
	private static final Map<UUID, EnumMap<SeaReputationRules.Notification, Integer>> MESSAGE_TIMES = new HashMap<>();
	/**
	 * Conduits waiting for activation, keyed by dimension and position; a later placement near the
	 * same conduit overwrites the owner and restarts its window.
	 */
	private static final Map<ConduitKey, PendingConduit> PENDING_CONDUITS = new HashMap<>();

	private SeaReputationManager() {
	}

	public static void register() {
		PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
			if (!(player instanceof class_3222 serverPlayer)) {
				return;
			}
			if (state.method_27852(class_2246.field_10195)) {
				change(serverPlayer, TURTLE_EGG_HALF_POINTS);
			}
		});
		ServerTickEvents.END_SERVER_TICK.register(SeaReputationManager::tickPendingConduits);
		// Dropping the cooldown record on disconnect lets a reconnecting player see each message
		// again immediately.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
			MESSAGE_TIMES.remove(handler.field_14140.method_5667()));
		// The maps are static, so clearing them on stop keeps entries from one server session out
		// of the next within the same process.
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			MESSAGE_TIMES.clear();
			PENDING_CONDUITS.clear();
		});
	}

	public static int reputationHalfPoints(class_3222 player) {
		return player == null ? 0 : PowerManager.getData(player).getSeaReputationHalfPoints();
	}

	/**
	 * Fond means the clamped reputation is exactly the maximum of 200 half-points.
	 */
	public static boolean isFond(class_3222 player) {
		return player != null && SeaReputationRules.isFond(reputationHalfPoints(player));
	}

	public static void onSuccessfulDamage(class_1309 target, class_1282 source) {
		class_3222 attacker = playerAttacker(source);
		// Self-damage is ignored; each successful hit on a tagged creature costs one half-point.
		if (attacker != null && target != attacker && isReputationCreature(target)) {
			change(attacker, HARM_HALF_POINTS);
		}
	}

	public static void onDeath(class_1309 target, class_1282 source) {
		class_3222 attacker = playerAttacker(source);
		if (attacker == null || target == attacker) {
			return;
		}
		// The entity-type comparison comes first, so a kill of that type gives +2 even if the type
		// is also in the reputation tag; other tagged kills cost 6.
		if (target.method_5864() == class_1299.field_6123) {
			change(attacker, DROWNED_KILL_HALF_POINTS);
		} else if (isReputationCreature(target)) {
			change(attacker, KILL_HALF_POINTS);
		}
	}

	public static void onFishFoodEaten(class_3222 player, class_1799 stack) {
		if (player != null && stack != null && stack.method_31573(FISH_FOODS)) {
			change(player, EAT_FISH_HALF_POINTS);
		}
	}

	public static void onBreed(class_1429 first, class_1429 second) {
		// Only the first parent's type is checked against the tag; credit goes to the first
		// parent's method_6478 player, falling back to the second's.
		if (first == null || second == null || !isReputationCreature(first)) {
			return;
		}
		class_3222 breeder = first.method_6478();
		if (breeder == null) {
			breeder = second.method_6478();
		}
		if (breeder != null) {
			change(breeder, BREED_HALF_POINTS);
		}
	}

	public static void onConduitBlockPlaced(class_3222 player, class_2338 placedPos, class_2248 placedBlock) {
		if (player == null || placedPos == null || !isConduitBlock(placedBlock)) {
			return;
		}
		class_3218 world = player.method_51469();
		// Expiry is an absolute server tick and entries are dropped only once the current tick
		// exceeds it, so an activation on placement tick + 100 still counts.
		int expiry = player.method_5682().method_3780() + CONDUIT_ACTIVATION_WINDOW_TICKS;
		// Remember nearby inactive conduits so an activation shortly after can be credited to this player.
		for (class_2338 candidate : class_2338.method_25996(
			placedPos, CONDUIT_SCAN_RADIUS, CONDUIT_SCAN_RADIUS, CONDUIT_SCAN_RADIUS
		)) {
			class_2586 blockEntity = world.method_8321(candidate);
			// Conduits already reporting true from method_11065 are skipped, so only a later
			// change to true can earn credit.
			if (blockEntity instanceof class_2597 conduit && !conduit.method_11065()) {
				ConduitKey key = new ConduitKey(world.method_27983(), candidate.method_10062());
				PENDING_CONDUITS.put(key, new PendingConduit(player.method_5667(), expiry));
			}
		}
	}

	/**
	 * Returns the stored value after the change. A null player or zero delta writes nothing; at
	 * the bounds the clamp makes current equal previous, so a hit at -200 triggers no effect or
	 * message.
	 */
	public static int change(class_3222 player, int deltaHalfPoints) {
		if (player == null || deltaHalfPoints == 0) {
			return reputationHalfPoints(player);
		}

		PlayerPowerData data = PowerManager.getData(player);
		int previous = data.getSeaReputationHalfPoints();
		int current = SeaReputationRules.clamp(previous + deltaHalfPoints);
		if (current == previous) {
			return current;
		}

		data.setSeaReputationHalfPoints(current);
		// Bad omen is applied when reputation falls to -134 or lower and removed only when it
		// climbs back to -60 or higher, so moves between those values leave the effect unchanged.
		if (SeaReputationRules.appliesBadOmen(previous, current)) {
			DeepManager.applyBadOmen(player, SeaReputationRules.BAD_OMEN_SOURCE, false);
		} else if (SeaReputationRules.removesBadOmen(previous, current)) {
			DeepManager.removeBadOmen(player, SeaReputationRules.BAD_OMEN_SOURCE, false);
		}

		SeaReputationRules.Notification notification = SeaReputationRules.notificationFor(previous, current);
		if (notification != null) {
			notify(player, notification);
		}
		return current;
	}

	private static void tickPendingConduits(MinecraftServer server) {
		int now = server.method_3780();
		Iterator<Map.Entry<ConduitKey, PendingConduit>> iterator = PENDING_CONDUITS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<ConduitKey, PendingConduit> entry = iterator.next();
			PendingConduit pending = entry.getValue();
			// Expired entries, entries whose world is no longer returned, and positions no longer
			// holding a conduit are removed; a conduit still reporting false stays for the next
			// tick.
			if (now > pending.expiryTick()) {
				iterator.remove();
				continue;
			}

			class_3218 world = server.method_3847(entry.getKey().world());
			if (world == null) {
				iterator.remove();
				continue;
			}

			class_2586 blockEntity = world.method_8321(entry.getKey().pos());
			if (!(blockEntity instanceof class_2597 conduit)) {
				iterator.remove();
				continue;
			}
			if (!conduit.method_11065()) {
				continue;
			}

			// An offline owner keeps the entry, so the reward can still be granted if they return
			// before expiry.
			class_3222 player = server.method_3760().method_14602(pending.playerUuid());
			if (player == null) {
				continue;
			}
			PlayerPowerData data = PowerManager.getData(player);
			// The flag is set before change, so the 60 half-points are granted once per player
			// across all conduits; the entry is removed whether or not the reward was paid.
			if (!data.hasSeaConduitReward()) {
				data.markSeaConduitRewarded();
				change(player, CONDUIT_HALF_POINTS);
			}
			iterator.remove();
		}
	}

	private static void notify(class_3222 player, SeaReputationRules.Notification notification) {
		int now = player.method_5682().method_3780();
		EnumMap<SeaReputationRules.Notification, Integer> times = MESSAGE_TIMES.computeIfAbsent(
			player.method_5667(), ignored -> new EnumMap<>(SeaReputationRules.Notification.class)
		);
		Integer previousTime = times.get(notification);
		// The cooldown is per kind: a recent HATES does not block NOT_FOND, but a second NOT_FOND
		// within 600 ticks is dropped without refreshing its stored time.
		if (previousTime != null && now - previousTime < MESSAGE_COOLDOWN_TICKS) {
			return;
		}
		times.put(notification, now);

		// Both switch expressions cover every constant with no default, so adding a Notification
		// constant fails compilation until it is handled here.
		class_124 color = switch (notification) {
			case NOT_FOND -> class_124.field_1078;
			case HATES -> class_124.field_1061;
			case CHILL -> class_124.field_1068;
			case FOND -> class_124.field_1060;
		};
		String key = switch (notification) {
			case NOT_FOND -> "message.compoundv.sea_reputation.not_fond";
			case HATES -> "message.compoundv.sea_reputation.hates";
			case CHILL -> "message.compoundv.sea_reputation.chill";
			case FOND -> "message.compoundv.sea_reputation.fond";
		};
		player.method_7353(class_2561.method_43471(key).method_27695(class_124.field_1067, color), false);
		player.method_17356(class_3417.field_15203, class_3419.field_15248, 1.0F, 1.0F);
	}

	private static boolean isReputationCreature(class_1309 entity) {
		return entity != null && entity.method_5864().method_20210(REPUTATION_CREATURES);
	}

	/**
	 * Only a server player returned by the source's method_5529 counts; any other source yields
	 * null and no reputation change.
	 */
	private static class_3222 playerAttacker(class_1282 source) {
		if (source == null) {
			return null;
		}
		class_1297 attacker = source.method_5529();
		return attacker instanceof class_3222 player ? player : null;
	}

	private static boolean isConduitBlock(class_2248 block) {
		return block == class_2246.field_10502
			|| block == class_2246.field_10135
			|| block == class_2246.field_10006
			|| block == class_2246.field_10297
			|| block == class_2246.field_10174;
	}

	/**
	 * Equality on both the dimension key and the position keeps conduits at the same coordinates
	 * in different worlds apart.
	 */
	private record ConduitKey(class_5321<class_1937> world, class_2338 pos) {
	}

	private record PendingConduit(UUID playerUuid, int expiryTick) {
	}
}
