/*
 * Each server tick, this tracks players who pass isStealthed. For every other living player within
 * observerRange in the same world, it sends fake player entities that copy the owner's profile and
 * display name, moves them by one of four behaviours and streams their positions. OWNERS holds
 * each owner's position history and per-observer decoys, DECOYS_BY_OBSERVER is the lookup isDecoy
 * reads, and ACTIVE_ENTITY_IDS reserves synthetic ids. When an owner stops qualifying,
 * disconnects, changes world, or the server stops, the clear methods tell online observers to drop
 * the decoys and release their ids. Nothing runs until register wires these hooks.
 */
package lorvalin.compoundv.stealth;

import lorvalin.compoundv.blacknoir.BlackNoirManager;
import lorvalin.compoundv.mixin.EntityAccessor;
import lorvalin.compoundv.mixin.EntityPositionS2CPacketAccessor;
import lorvalin.compoundv.mixin.PlayerListS2CPacketAccessor;
import lorvalin.compoundv.mixin.PlayerListS2CPacketEntryAccessor;
import lorvalin.compoundv.mixin.PlayerSpawnS2CPacketAccessor;
import lorvalin.compoundv.translucent.TranslucentManager;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1934;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2613;
import net.minecraft.class_2703;
import net.minecraft.class_2716;
import net.minecraft.class_2739;
import net.minecraft.class_2777;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5819;
import net.minecraft.class_7828;
import net.minecraft.server.MinecraftServer;

public final class StealthDecoyManager {
	/**
	 * Keyed by owner UUID; an entry is created by updateOwner and removed by clearOwner or
	 * clearServer, and its active flag is what isStealthed(UUID) reports.
	 */
	private static final Map<UUID, OwnerState> OWNERS = new ConcurrentHashMap<>();
	/**
	 * Observer UUID to every synthetic id that observer currently has, pooled across all owners,
	 * so one observer's set can hold decoys of several stealthed players.
	 */
	private static final Map<UUID, Set<Integer>> DECOYS_BY_OBSERVER = new ConcurrentHashMap<>();
	/**
	 * Ids handed out by nextEntityId and not yet released; Set.add returning false is how an id
	 * already in use is detected.
	 */
	private static final Set<Integer> ACTIVE_ENTITY_IDS = ConcurrentHashMap.newKeySet();
	/**
	 * Players whose invisibility effect this class applied, so clearOwner removes the effect only
	 * when it was added here.
	 */
	private static final Set<UUID> OWNED_INVISIBILITY_EFFECT = ConcurrentHashMap.newKeySet();
	/**
	 * Starts at one billion and is reset there whenever it overflows, see nextEntityId.
	 */
	private static int nextSyntheticEntityId = 1_000_000_000;

	private StealthDecoyManager() {
	}

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(StealthDecoyManager::tickServer);
		// A leaving player is cleared both as owner and as observer; decoys other owners sent it
		// are dropped from their state on their next updateOwner, because it no longer appears
		// among their observers.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			clearOwner(handler.field_14140, server);
			clearObserver(handler.field_14140);
		});
		// Despawns a stealthed player's decoys on world change but keeps its OwnerState and
		// history, so the next tick rebuilds decoys for observers in the new world.
		ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> {
			if (isStealthed(player)) {
				clearObserver(player);
				OwnerState owner = OWNERS.get(player.method_5667());
				if (owner != null) {
					clearOwnerDecoys(player, owner);
				}
			}
		});
		ServerLifecycleEvents.SERVER_STOPPING.register(StealthDecoyManager::clearServer);
	}

	/**
	 * Live check against both managers, unlike the UUID overload, which reports the state recorded
	 * on the last tick.
	 */
	public static boolean isStealthed(class_1297 entity) {
		return entity instanceof class_3222 player
				&& player.method_5805()
				&& (TranslucentManager.isInvisible(player) || BlackNoirManager.isInvisible(player));
	}

	public static boolean isDecoy(class_3222 observer, int entityId) {
		Set<Integer> ids = DECOYS_BY_OBSERVER.get(observer.method_5667());
		return ids != null && ids.contains(entityId);
	}

	public static boolean isStealthed(UUID playerUuid) {
		OwnerState owner = OWNERS.get(playerUuid);
		return owner != null && owner.active;
	}

	/**
	 * Runs at the end of every server tick: clears everything while disabled, otherwise updates
	 * each stealthed online player and clears the rest.
	 */
	private static void tickServer(MinecraftServer server) {
		StealthDecoyConfig config = StealthDecoyConfig.current();
		if (!config.enabled) {
			// Only owners still online are cleared here; entries for offline owners stay in
			// OWNERS.
			for (OwnerState owner : List.copyOf(OWNERS.values())) {
				class_3222 player = server.method_3760().method_14602(owner.ownerUuid);
				if (player != null) {
					clearOwner(player, server);
				}
			}
			return;
		}

		Set<UUID> liveStealthOwners = new HashSet<>();
		for (class_3222 player : server.method_3760().method_14571()) {
			if (isStealthed(player)) {
				liveStealthOwners.add(player.method_5667());
				updateOwner(server, player);
			} else {
				clearOwner(player, server);
			}
		}

		// Online players that are not stealthed were already removed by the loop above, so the
		// entries left here belong to owners no longer in the player list; they lose their ids and
		// are marked inactive but stay in the map.
		for (OwnerState owner : List.copyOf(OWNERS.values())) {
			if (!liveStealthOwners.contains(owner.ownerUuid)) {
				class_3222 player = server.method_3760().method_14602(owner.ownerUuid);
				if (player != null) {
					clearOwner(player, server);
				} else {
					clearState(owner);
				}
			}
		}
	}

	/**
	 * Records one history position per stealthed tick, keeping the newest 60, and keeps the
	 * invisibility effect applied.
	 */
	private static void updateOwner(MinecraftServer server, class_3222 owner) {
		OwnerState state = OWNERS.computeIfAbsent(owner.method_5667(), ignored -> new OwnerState(owner.method_5667()));
		state.active = true;
		state.history.addLast(owner.method_19538());
		while (state.history.size() > 60) {
			state.history.removeFirst();
		}
		maintainInvisibilitySignal(owner);

		// Observers are living players in the owner's world, other than the owner, within
		// observerRange (compared as squared distance).
		List<class_3222> observers = owner.method_51469()
				.method_18766(candidate -> candidate != owner && candidate.method_5805() && candidate.method_5858(owner)
						<= StealthDecoyConfig.current().observerRange * StealthDecoyConfig.current().observerRange);
		int desiredCount = desiredCount(observers.size());
		Set<UUID> liveObservers = new HashSet<>();

		for (class_3222 observer : observers) {
			liveObservers.add(observer.method_5667());
			ObserverState observerState = state.observers.get(observer.method_5667());
			// A count change rebuilds the whole set: with ownerDecoyBudget 12 and
			// maxDecoysPerObserver 4, two observers each get 4, but a third lowers the count to 4
			// and a sixth to 2, so every existing observer's decoys are despawned and respawned.
			if (observerState == null || observerState.decoys.size() != desiredCount) {
				if (observerState != null) {
					clearObserverState(observer, observerState);
				}
				observerState = new ObserverState(observer.method_5667());
				state.observers.put(observer.method_5667(), observerState);
				// The lookup set must exist before the get on the add line below.
				DECOYS_BY_OBSERVER.computeIfAbsent(observer.method_5667(), ignored -> ConcurrentHashMap.newKeySet());
				for (int index = 0; index < desiredCount; index++) {
					Decoy decoy = createDecoy(owner, observer, state, index);
					observerState.decoys.put(decoy.entityId, decoy);
					DECOYS_BY_OBSERVER.get(observer.method_5667()).add(decoy.entityId);
					sendSpawn(observer, owner, decoy);
				}
			}

			for (Decoy decoy : observerState.decoys.values()) {
				// Movement and position packets are sent only on ticks where the owner's age is a
				// multiple of the interval; Math.max turns a zero or negative interval into every
				// tick.
				if (owner.field_6012 % Math.max(1, StealthDecoyConfig.current().movementUpdateIntervalTicks) == 0) {
					tickDecoy(owner, observer, state, decoy);
					sendPosition(observer, owner, decoy);
				}
			}
		}

		// Observers that left range or the world lose their decoys; offline ones get no packets,
		// only id cleanup.
		for (UUID observerUuid : List.copyOf(state.observers.keySet())) {
			if (!liveObservers.contains(observerUuid)) {
				ObserverState observerState = state.observers.remove(observerUuid);
				if (observerState != null) {
					class_3222 observer = server.method_3760().method_14602(observerUuid);
					if (observer != null) {
						clearObserverState(observer, observerState);
					} else {
						clearStateIds(observerState);
					}
				}
			}
		}
	}

	/**
	 * Splits the budget evenly, then clamps. Example: budget 10, max 4, min 1, three observers
	 * gives 10/3 = 3, min(4, 3) = 3, max(1, 3) = 3. The minimum is applied last, so it wins if it
	 * exceeds the maximum.
	 */
	private static int desiredCount(int observerCount) {
		StealthDecoyConfig config = StealthDecoyConfig.current();
		if (observerCount <= 0) {
			return 0;
		}
		return Math.max(config.minimumDecoysPerObserver,
				Math.min(config.maxDecoysPerObserver, config.ownerDecoyBudget / observerCount));
	}

	/**
	 * Decoys spawn around the observer, not the owner. The first behaviour cycles by index offset
	 * by the owner's age, and phase is a random angle in radians.
	 */
	private static Decoy createDecoy(class_3222 owner, class_3222 observer, OwnerState state, int index) {
		int entityId = nextEntityId();
		class_243 position = safeSpawn(owner.method_51469(), observer.method_19538(), owner.method_6051());
		Behavior behavior = Behavior.values()[(index + owner.field_6012) % Behavior.values().length];
		Decoy decoy = new Decoy(entityId, UUID.randomUUID(), position, behavior, owner.method_6051().method_43058()
				* Math.PI * 2.0D);
		decoy.nextBehaviorTick = owner.field_6012 + randomBetween(owner,
				StealthDecoyConfig.current().behaviorSwitchMinTicks,
				StealthDecoyConfig.current().behaviorSwitchMaxTicks);
		return decoy;
	}

	/**
	 * When the switch tick is reached, a uniformly random behaviour is picked and the next switch
	 * is rescheduled.
	 */
	private static void tickDecoy(class_3222 owner, class_3222 observer, OwnerState state, Decoy decoy) {
		if (owner.field_6012 >= decoy.nextBehaviorTick) {
			decoy.behavior = Behavior.values()[owner.method_6051().method_43048(Behavior.values().length)];
			decoy.nextBehaviorTick = owner.field_6012 + randomBetween(owner,
					StealthDecoyConfig.current().behaviorSwitchMinTicks,
					StealthDecoyConfig.current().behaviorSwitchMaxTicks);
		}

		// ROAM picks a new target up to 16 blocks away horizontally and 3 vertically when it has
		// none or is within squared distance 2 of it; the constructor sets roamTarget to the spawn
		// point, so the first ROAM tick always picks one.
		if (decoy.behavior == Behavior.ROAM && (decoy.roamTarget == null || decoy.position.method_1025(decoy.roamTarget) < 2.0D)) {
			decoy.roamTarget = decoy.position.method_1031(
					(owner.method_6051().method_43058() - 0.5D) * 32.0D,
					(owner.method_6051().method_43058() - 0.5D) * 6.0D,
					(owner.method_6051().method_43058() - 0.5D) * 32.0D);
		}

		class_243 target = targetFor(owner, observer, state, decoy);
		// Falls back to a short random wander (up to 8 blocks horizontally, 2 vertically) when no
		// target exists, such as MIMIC with empty history, or the target is already reached.
		if (target == null || decoy.position.method_1025(target) < 2.0D) {
			target = decoy.position.method_1031((owner.method_6051().method_43058() - 0.5D) * 16.0D,
					(owner.method_6051().method_43058() - 0.5D) * 4.0D,
					(owner.method_6051().method_43058() - 0.5D) * 16.0D);
		}

		// The step is the unit direction scaled by a fresh random speed between the configured
		// minimum and maximum; a near-zero direction leaves the decoy still.
		class_243 direction = target.method_1020(decoy.position);
		if (direction.method_1027() > 0.00001D) {
			direction = direction.method_1029().method_1021(StealthDecoyConfig.current().minimumMovementSpeed
					+ (StealthDecoyConfig.current().maximumMovementSpeed
					- StealthDecoyConfig.current().minimumMovementSpeed) * owner.method_6051().method_43058());
			class_243 next = decoy.position.method_1019(direction);
			// An unsafe step is dropped, so the decoy stays where it is until a later update finds
			// a safe one.
			if (isSafe(owner.method_51469(), next)) {
				decoy.position = next;
				// Yaw comes from atan2(z, x) in degrees minus 90; a step toward +Z gives 90 - 90 =
				// 0.
				decoy.yaw = (float) (Math.atan2(direction.field_1350, direction.field_1352) * 180.0D / Math.PI) - 90.0F;
			}
		}
	}

	private static class_243 targetFor(class_3222 owner, class_3222 observer, OwnerState state, Decoy decoy) {
		return switch (decoy.behavior) {
			case MIMIC -> mimicTarget(owner, state, decoy);
			// ORBIT circles the observer at radius 18; the angle advances 0.04 rad per tick (a
			// full loop is about 157 ticks), and height swings between -1 and +3 around the
			// observer.
			case ORBIT -> observer.method_19538().method_1031(Math.cos(owner.field_6012 * 0.04D + decoy.phase) * 18.0D,
					1.0D + Math.sin(owner.field_6012 * 0.06D + decoy.phase) * 2.0D,
					Math.sin(owner.field_6012 * 0.04D + decoy.phase) * 18.0D);
			case ROAM -> decoy.roamTarget;
			case PURSUE -> pursueTarget(owner, observer);
		};
	}

	/**
	 * Aims 14 blocks from the owner's position ten history entries back, at an angle fixed by the
	 * decoy's phase, raised by one block.
	 */
	private static class_243 mimicTarget(class_3222 owner, OwnerState state, Decoy decoy) {
		if (state.history.isEmpty()) {
			return null;
		}
		List<class_243> history = new ArrayList<>(state.history);
		class_243 base = history.get(Math.max(0, history.size() - 1 - 10));
		return base.method_1031(Math.cos(decoy.phase) * 14.0D, 1.0D, Math.sin(decoy.phase) * 14.0D);
	}

	/**
	 * The nearest living player to the observer, excluding the owner; the observer itself is a
	 * candidate at distance zero.
	 */
	private static class_243 pursueTarget(class_3222 owner, class_3222 observer) {
		class_3222 target = owner.method_51469()
				.method_18766(candidate -> candidate != owner && candidate.method_5805())
				.stream()
				.min((first, second) -> Double.compare(observer.method_5858(first), observer.method_5858(second)))
				.orElse(null);
		return target == null ? observer.method_19538() : target.method_19538();
	}

	/**
	 * Tries up to 24 random points on a ring between the spawn radii, within 2 blocks vertically.
	 * If none is safe, it returns an unchecked point minimumSpawnRadius along +X.
	 */
	private static class_243 safeSpawn(class_3218 world, class_243 center, class_5819 random) {
		StealthDecoyConfig config = StealthDecoyConfig.current();
		for (int attempt = 0; attempt < 24; attempt++) {
			double angle = random.method_43058() * Math.PI * 2.0D;
			double radius = config.minimumSpawnRadius + random.method_43058()
					* (config.maximumSpawnRadius - config.minimumSpawnRadius);
			class_243 candidate = center.method_1031(Math.cos(angle) * radius, (random.method_43058() - 0.5D) * 4.0D,
					Math.sin(angle) * radius);
			if (isSafe(world, candidate)) {
				return candidate;
			}
		}
		return center.method_1031(config.minimumSpawnRadius, 0.0D, 0.0D);
	}

	private static boolean isSafe(class_3218 world, class_243 position) {
		// Body box is 0.6 wide and 1.8 tall, starting at the feet.
		class_238 box = new class_238(position.field_1352 - 0.3D, position.field_1351, position.field_1350 - 0.3D,
				position.field_1352 + 0.3D, position.field_1351 + 1.8D, position.field_1350 + 0.3D);
		class_2338 feet = class_2338.method_49638(position);
		class_2338 below = feet.method_10074();
		boolean supported = world.method_8320(below).method_26212(world, below)
				|| !world.method_8316(feet).method_15769();
		// Safe when standing on a solid block or in fluid, with no block collisions in the body box.
		return supported && !world.method_20812(null, box).iterator().hasNext();
	}

	/**
	 * Sends four things in order: a player-list entry (unlisted, zero latency, owner's display
	 * name) under the decoy UUID, a spawn packet under the same UUID and id, the flags tracked
	 * value 0x20, and the marker. Both packets are built from the owner and then overwritten.
	 */
	private static void sendSpawn(class_3222 observer, class_3222 owner, Decoy decoy) {
		GameProfile profile = fakeProfile(owner, decoy.uuid);
		class_2703 listPacket = new class_2703(class_2703.class_5893.field_29136, owner);
		class_2703.class_2705 entry = ((PlayerListS2CPacketAccessor) listPacket).getEntries().get(0);
		PlayerListS2CPacketEntryAccessor entryAccessor = (PlayerListS2CPacketEntryAccessor) (Object) entry;
		entryAccessor.setProfileId(decoy.uuid);
		entryAccessor.setProfile(profile);
		entryAccessor.setListed(false);
		entryAccessor.setLatency(0);
		entryAccessor.setGameMode(class_1934.field_9215);
		entryAccessor.setDisplayName(owner.method_14206());
		observer.field_13987.method_14364(listPacket);

		class_2613 spawnPacket = new class_2613(owner);
		PlayerSpawnS2CPacketAccessor spawnAccessor = (PlayerSpawnS2CPacketAccessor) spawnPacket;
		spawnAccessor.setId(decoy.entityId);
		spawnAccessor.setUuid(decoy.uuid);
		spawnAccessor.setX(decoy.position.field_1352);
		spawnAccessor.setY(decoy.position.field_1351);
		spawnAccessor.setZ(decoy.position.field_1350);
		// Degrees map to a byte by 256/360; 90 degrees becomes 64.
		spawnAccessor.setYaw((byte) (int) (decoy.yaw * 256.0F / 360.0F));
		spawnAccessor.setPitch((byte) 0);
		observer.field_13987.method_14364(spawnPacket);

		observer.field_13987.method_14364(new class_2739(decoy.entityId, List.of(
				class_2945.class_7834.method_46360(EntityAccessor.compoundv$getFlags(), (byte) 0x20))));
		StealthDecoyNetworking.sendMarker(observer, decoy.entityId, true);
	}

	private static void sendPosition(class_3222 observer, class_3222 owner, Decoy decoy) {
		class_2777 packet = new class_2777(owner);
		EntityPositionS2CPacketAccessor accessor = (EntityPositionS2CPacketAccessor) packet;
		accessor.setId(decoy.entityId);
		accessor.setX(decoy.position.field_1352);
		accessor.setY(decoy.position.field_1351);
		accessor.setZ(decoy.position.field_1350);
		accessor.setYaw((byte) (int) (decoy.yaw * 256.0F / 360.0F));
		accessor.setPitch((byte) 0);
		observer.field_13987.method_14364(packet);
	}

	/**
	 * Copies the owner's name and every profile property under the decoy's own UUID.
	 */
	private static GameProfile fakeProfile(class_3222 owner, UUID uuid) {
		GameProfile source = owner.method_7334();
		GameProfile profile = new GameProfile(uuid, source.getName());
		for (String key : source.getProperties().keySet()) {
			for (Property property : source.getProperties().get(key)) {
				profile.getProperties().put(key, property);
			}
		}
		return profile;
	}

	/**
	 * Safe to call for untracked players; it then only checks the effect.
	 */
	private static void clearOwner(class_3222 owner, MinecraftServer server) {
		OwnerState state = OWNERS.remove(owner.method_5667());
		if (state != null) {
			clearOwnerDecoys(owner, state);
			clearState(state);
		}
		if (OWNED_INVISIBILITY_EFFECT.remove(owner.method_5667())) {
			owner.method_6016(class_1294.field_5905);
		}
	}

	private static void clearOwnerDecoys(class_3222 owner, OwnerState state) {
		for (ObserverState observerState : List.copyOf(state.observers.values())) {
			class_3222 observer = owner.method_5682().method_3760()
					.method_14602(observerState.observerUuid);
			if (observer != null) {
				clearObserverState(observer, observerState);
			} else {
				clearStateIds(observerState);
			}
		}
		state.observers.clear();
	}

	private static void clearObserver(class_3222 observer) {
		DECOYS_BY_OBSERVER.remove(observer.method_5667());
	}

	/**
	 * Sends one packet listing all decoy ids, then for each decoy a marker-off and a packet
	 * carrying its UUID, before releasing the ids.
	 */
	private static void clearObserverState(class_3222 observer, ObserverState state) {
		if (!state.decoys.isEmpty()) {
			int[] ids = state.decoys.keySet().stream().mapToInt(Integer::intValue).toArray();
			observer.field_13987.method_14364(new class_2716(ids));
			for (int id : state.decoys.keySet()) {
				Decoy decoy = state.decoys.get(id);
				StealthDecoyNetworking.sendMarker(observer, id, false);
				observer.field_13987.method_14364(new class_7828(List.of(decoy.uuid)));
				ACTIVE_ENTITY_IDS.remove(id);
			}
		}
		clearStateIds(state);
	}

	/**
	 * Removes only this state's ids from the observer's lookup set, so decoys of other owners for
	 * the same observer stay; the set is dropped once empty.
	 */
	private static void clearStateIds(ObserverState state) {
		Set<Integer> ids = DECOYS_BY_OBSERVER.get(state.observerUuid);
		for (Decoy decoy : state.decoys.values()) {
			ACTIVE_ENTITY_IDS.remove(decoy.entityId);
		}
		if (ids != null) {
			for (Decoy decoy : state.decoys.values()) {
				ids.remove(decoy.entityId);
			}
			if (ids.isEmpty()) {
				DECOYS_BY_OBSERVER.remove(state.observerUuid);
			}
		}
		state.decoys.clear();
	}

	/**
	 * Sends no packets; used when the owner or observers may be offline.
	 */
	private static void clearState(OwnerState state) {
		for (ObserverState observerState : List.copyOf(state.observers.values())) {
			clearStateIds(observerState);
		}
		state.observers.clear();
		state.active = false;
	}

	/**
	 * Clears online owners with packets, then empties every map in case entries remain.
	 */
	private static void clearServer(MinecraftServer server) {
		for (OwnerState state : List.copyOf(OWNERS.values())) {
			class_3222 owner = server.method_3760().method_14602(state.ownerUuid);
			if (owner != null) {
				clearOwner(owner, server);
			} else {
				clearState(state);
			}
		}
		OWNERS.clear();
		DECOYS_BY_OBSERVER.clear();
		ACTIVE_ENTITY_IDS.clear();
		OWNED_INVISIBILITY_EFFECT.clear();
	}

	private static void maintainInvisibilitySignal(class_3222 player) {
		// Applies a 40-tick level-0 effect only when none is present; since updateOwner runs every
		// stealthed tick, it is reapplied after it expires.
		if (!player.method_6059(class_1294.field_5905)) {
			player.method_6092(new class_1293(class_1294.field_5905, 40, 0, true, false, false));
			OWNED_INVISIBILITY_EFFECT.add(player.method_5667());
		}
	}

	/**
	 * Post-increments the counter, resets it to one billion once it overflows to negative, and
	 * skips ids still in ACTIVE_ENTITY_IDS.
	 */
	private static int nextEntityId() {
		for (int attempts = 0; attempts < Integer.MAX_VALUE; attempts++) {
			int candidate = nextSyntheticEntityId++;
			if (nextSyntheticEntityId < 1_000_000_000) {
				nextSyntheticEntityId = 1_000_000_000;
			}
			if (ACTIVE_ENTITY_IDS.add(candidate)) {
				return candidate;
			}
		}
		throw new IllegalStateException("Unable to allocate a synthetic stealth-decoy entity id");
	}

	/**
	 * Inclusive range: min 40, max 100 gives 40 + nextInt(61), so 40 to 100; if max is below min,
	 * the bound becomes 1 and min is returned.
	 */
	private static int randomBetween(class_3222 player, int minimum, int maximum) {
		return minimum + player.method_6051().method_43048(Math.max(1, maximum - minimum + 1));
	}

	private enum Behavior {
		MIMIC,
		ORBIT,
		PURSUE,
		ROAM
	}

	private static final class OwnerState {
		private final UUID ownerUuid;
		private final Deque<class_243> history = new ArrayDeque<>();
		private final Map<UUID, ObserverState> observers = new HashMap<>();
		private boolean active;

		private OwnerState(UUID ownerUuid) {
			this.ownerUuid = ownerUuid;
		}
	}

	private static final class ObserverState {
		private final UUID observerUuid;
		private final Map<Integer, Decoy> decoys = new HashMap<>();

		private ObserverState(UUID observerUuid) {
			this.observerUuid = observerUuid;
		}
	}

	private static final class Decoy {
		private final int entityId;
		private final UUID uuid;
		private final double phase;
		private class_243 position;
		private class_243 roamTarget;
		private float yaw;
		private int nextBehaviorTick;
		private Behavior behavior;

		private Decoy(int entityId, UUID uuid, class_243 position, Behavior behavior, double phase) {
			this.entityId = entityId;
			this.uuid = uuid;
			this.position = position;
			this.behavior = behavior;
			this.phase = phase;
			this.roamTarget = position;
		}
	}
}
