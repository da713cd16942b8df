/*
 * Simulates server-side blood droplets for each world. Damage and several ability effects spawn
 * batches of droplets that fly under gravity, stick to block faces and expire after a fixed
 * lifetime. A droplet can later be pulled toward a collector in two ways: automatically, to top up
 * the collector's blood reserve, or on demand by an ability that takes surface blood by amount.
 * All droplet state lives in a WorldState per world, created on the first spawn and dropped when
 * the world unloads. Every change is mirrored to clients through BloodManipulationNetworking as
 * snapshot batches and removal id lists.
 */
package lorvalin.compoundv.blood;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.mob.MobResourceAccess;
import lorvalin.compoundv.speed.SandevistanManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerWorldEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1922;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_6862;
import net.minecraft.class_7924;
import net.minecraft.class_8103;
import net.minecraft.class_8111;

public final class BloodSpillManager {
	/**
	 * 300 ticks, or fifteen seconds at 20 ticks per second, counted by age in tickWorld; a droplet
	 * is removed when it reaches this, whatever its state.
	 */
	public static final int LIFETIME_TICKS = 20 * 15;
	/**
	 * Minimum age before tickWorld's auto-collection and isCollectibleSurfaceSpill will accept a
	 * droplet.
	 */
	public static final int ABSORPTION_DELAY_TICKS = 10;
	/**
	 * Radius in blocks, compared squared (225) against distances to a collector's absorption point
	 * or collection origin.
	 */
	public static final double ABSORPTION_RANGE = 15.0;
	/**
	 * Cap on the droplets in one world's map; spawnBatch and the split in consumeSurfaceBlood keep
	 * within it through ensureCapacity.
	 */
	public static final int MAX_DROPLETS_PER_WORLD = 16_384;

	/**
	 * At most this many impact sounds play per world tick, one per block hit.
	 */
	private static final int MAX_IMPACT_SOUNDS_PER_TICK = 12;
	/**
	 * Applied before DRAG scales the whole velocity, so a droplet at rest reaches -0.045 * 0.98 =
	 * -0.0441 on its first airborne tick.
	 */
	private static final double GRAVITY = 0.045;
	private static final double DRAG = 0.98;
	/**
	 * Distance within which moveTowards snaps a droplet onto its destination and reports arrival.
	 */
	private static final double ARRIVAL_DISTANCE = 0.34;
	/**
	 * Value of each standard droplet; only spawnTendrilDissolve and the split in
	 * consumeSurfaceBlood make droplets of other values.
	 */
	private static final double BLOOD_VALUE_PER_DROPLET = 1.0;
	/**
	 * Tolerance for comparing blood amounts and distances, and the floor createSpill applies to a
	 * droplet's value.
	 */
	private static final double EPSILON = 0.000_001;

	/**
	 * Keyed by server world; spawnBatch creates entries and world unload removes them, while the
	 * spill map inside each WorldState is a plain unsynchronized LinkedHashMap.
	 */
	private static final Map<class_3218, WorldState> WORLD_STATES = new ConcurrentHashMap<>();

	private BloodSpillManager() {
	}

	/**
	 * Hooks the simulation into the end of each world tick, clears a world's droplets on unload,
	 * and sends the full droplet set to a player on joining and after changing world.
	 */
	public static void register() {
		ServerTickEvents.END_WORLD_TICK.register(BloodSpillManager::tickWorld);
		ServerWorldEvents.UNLOAD.register((server, world) -> WORLD_STATES.remove(world));
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> sendSnapshot(handler.field_14140));
		ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> sendSnapshot(player));
	}

	/**
	 * Lets a mob claim nearby stuck droplets for itself, apart from tickWorld's per-droplet
	 * nearest-collector search; it does nothing on the client, for removed mobs, or in worlds
	 * without droplets.
	 */
	public static void tickMob(class_1308 mob) {
		if (mob == null || mob.method_31481() || mob.method_37908().method_8608() || !(mob.method_37908() instanceof class_3218 world)) {
			return;
		}
		var state = WORLD_STATES.get(world);
		if (state == null || state.spills.isEmpty()) {
			return;
		}
		// The wrapper reads the mob's reserve and origin live on each call, so claiming sees
		// current values.
		CollectorAccess collector = collectorAccess(mob);
		List<BloodSpillSnapshot> updates = new ArrayList<>();
		if (claimSpillsForCollector(state, collector, updates)) {
			// Only the claimed droplets are sent, with the flag unset as for every incremental
			// update.
			BloodManipulationNetworking.broadcastBloodSpills(world, false, updates);
		}
	}

	/**
	 * Null entities, blood tendril entities and entity types in the bloodless tag have no blood;
	 * both eligible and onDamage depend on this.
	 */
	public static boolean hasBlood(class_1309 entity) {
		return entity != null && !(entity instanceof BloodTendrilEntity) && !entity.method_5864().method_20210(bloodlessTag());
	}

	private static class_6862<class_1299<?>> bloodlessTag() {
		return BloodTags.BLOODLESS;
	}

	/**
	 * The tag key is built when BloodTags is first used, not when BloodSpillManager loads, by
	 * Java's rules for initializing nested classes.
	 */
	private static final class BloodTags {
		private static final class_6862<class_1299<?>> BLOODLESS = class_6862.method_40092(class_7924.field_41266, TheBoysMod.id("bloodless"));
	}

	/**
	 * Collector view that claimSpillsForCollector and FeedContract work against, backed by a live
	 * entity through collectorAccess or by any other implementation.
	 */
	interface CollectorAccess {
		UUID uuid();
		int entityId();
		class_243 origin();
		boolean isEligible();
		double reserve();
		double maximumReserve();
		/**
		 * Returns the amount actually accepted, which can be less than asked when the reserve is
		 * near its maximum.
		 */
		double addReserve(double amount);
	}

	/**
	 * Ids rise from 1 and are never reused, so the LinkedHashMap's insertion order is creation
	 * order; ensureCapacity relies on this to evict the oldest first.
	 */
	private static final class WorldState {
		private final LinkedHashMap<Long, Spill> spills = new LinkedHashMap<>();
		private long nextId = 1L;
	}

	/**
	 * Builds an isolated WorldState, not registered in WORLD_STATES, holding one droplet of the
	 * given value that is already stuck, faces up and is old enough to collect, then pairs it with
	 * the collector; nothing is broadcast.
	 */
	static FeedContract deterministicContract(CollectorAccess collector, class_243 spillPosition, double value) {
		var state = new WorldState();
		Spill spill = createSpill(state, spillPosition, class_243.field_1353, value, true);
		// Setting age to the delay makes isCollectibleSurfaceSpill accept the droplet at once.
		spill.age = ABSORPTION_DELAY_TICKS;
		spill.state = BloodSpillState.STUCK;
		spill.normal = new class_243(0.0, 1.0, 0.0);
		return new FeedContract(state, collector);
	}

	/**
	 * Spawns droplets over the victim's body, thrown away from the attacker, one per point of
	 * damage rounded up; it is skipped off the server, for non-positive damage, for bloodless
	 * victims and for excluded damage sources.
	 */
	public static void onDamage(class_1309 victim, class_1282 source, double appliedDamage) {
		if (!(victim.method_37908() instanceof class_3218 world) || appliedDamage <= 0.0 || !hasBlood(victim) || !generatesBlood(source)) {
			return;
		}
		// For example, 3.2 damage gives ceil 4 droplets, and 0.4 damage gives 1.
		int count = Math.max(1, (int) Math.ceil(appliedDamage));
		// Points from the attacker to the victim; with no attacker, or with both at the same spot,
		// the zero vector makes normalized fall back to a random horizontal direction.
		class_243 attackerDirection = source.method_5529() == null
				? class_243.field_1353
				: victim.method_19538().method_1020(source.method_5529().method_19538());
		class_243 outward = normalized(attackerDirection, randomHorizontal(world));
		List<SpawnSpec> specs = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			// Horizontal scatter is 40% of the victim's width, at least 0.08, so a 0.6-wide victim
			// gives ±0.24 on X and Z; spawn height spans 18% to 86% of the victim's height.
			double halfWidth = Math.max(0.08, victim.method_17681() * 0.40);
			class_243 position = victim.method_19538().method_1031(
					(world.field_9229.method_43058() * 2.0 - 1.0) * halfWidth,
					victim.method_17682() * (0.18 + world.field_9229.method_43058() * 0.68),
					(world.field_9229.method_43058() * 2.0 - 1.0) * halfWidth
			);
			// The velocity is 0.10 to 0.30 along outward, plus up to 0.15 in a random horizontal
			// direction, plus 0.08 to 0.32 upward.
			class_243 velocity = outward.method_1021(0.10 + world.field_9229.method_43058() * 0.20)
					.method_1019(randomHorizontal(world).method_1021(world.field_9229.method_43058() * 0.15))
					.method_1031(0.0, 0.08 + world.field_9229.method_43058() * 0.24, 0.0);
			// onDamage is the only spawn method here that marks droplets auto-collect, so
			// tickWorld may pull these to a nearby collector.
			specs.add(new SpawnSpec(position, velocity, BLOOD_VALUE_PER_DROPLET, true));
		}
		spawnBatch(world, specs);
	}

	public static void spawnMouthJet(class_3218 world, class_243 origin, class_243 rawDirection, float strength, int count) {
		class_243 forward = normalized(rawDirection, new class_243(0.0, 0.0, 1.0));
		// Builds right and up axes perpendicular to forward; when forward is vertical the cross
		// product is near zero and fixed axes are used instead.
		class_243 right = normalized(forward.method_1036(new class_243(0.0, 1.0, 0.0)), new class_243(1.0, 0.0, 0.0));
		class_243 up = normalized(right.method_1036(forward), new class_243(0.0, 1.0, 0.0));
		// A cone half-angle of 9 degrees, expressed as an offset radius of tan(9°) ≈ 0.158 per
		// unit of forward.
		double coneRadius = Math.tan(Math.toRadians(9.0));
		// Strength is clamped to 0.15..0.45 and scales the 0.14..0.34 speed band: strength 0.3
		// gives 0.093..0.227, and any strength of 0.45 or more gives the full band.
		double velocityScale = Math.max(0.15, Math.min(0.45, strength));
		double minimumSpeed = 0.14 * velocityScale / 0.45;
		double maximumSpeed = 0.34 * velocityScale / 0.45;
		List<SpawnSpec> specs = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			double angle = world.field_9229.method_43058() * Math.PI * 2.0;
			// The square root spreads offsets evenly over the cone's disc instead of bunching them
			// at the centre.
			double radius = Math.sqrt(world.field_9229.method_43058()) * coneRadius;
			class_243 direction = normalized(forward
					.method_1019(right.method_1021(Math.cos(angle) * radius))
					.method_1019(up.method_1021(Math.sin(angle) * radius)), forward);
			double speed = lerp(minimumSpeed, maximumSpeed, world.field_9229.method_43058());
			// Small per-axis jitter around origin, scaled by 0.018.
			class_243 position = origin.method_1031(
					world.field_9229.method_43059() * 0.018,
					world.field_9229.method_43059() * 0.018,
					world.field_9229.method_43059() * 0.018
			);
			specs.add(new SpawnSpec(position, direction.method_1021(speed), BLOOD_VALUE_PER_DROPLET, false));
		}
		spawnBatch(world, specs);
	}

	/**
	 * Bursts droplets out of a body-sized box above base, each thrown away from the box's vertical
	 * axis along its own horizontal offset.
	 */
	public static void spawnBodyBurst(class_3218 world, class_243 base, float width, float height, float strength, int count) {
		// Half-width is 46% of width (at least 0.05) and height is at least 0.10; droplets start
		// between 3% and 97% of that height.
		double halfWidth = Math.max(0.05, width * 0.46);
		double bodyHeight = Math.max(0.10, height);
		List<SpawnSpec> specs = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			double localX = lerp(-halfWidth, halfWidth, world.field_9229.method_43058());
			double localZ = lerp(-halfWidth, halfWidth, world.field_9229.method_43058());
			double localY = lerp(bodyHeight * 0.03, bodyHeight * 0.97, world.field_9229.method_43058());
			class_243 position = base.method_1031(localX, localY, localZ);
			// A droplet placed exactly on the axis has no horizontal offset, so it takes a random
			// horizontal direction.
			class_243 radial = normalized(new class_243(localX, 0.0, localZ), randomHorizontal(world));
			// About 45% of droplets get a low, wide splash, 40% a steep upward fountain and 15% a
			// middle arc; every speed scales linearly with strength, which is not clamped here.
			double profile = world.field_9229.method_43058();
			class_243 velocity;
			if (profile < 0.45) {
				velocity = radial.method_1021(lerp(0.34, 0.72, world.field_9229.method_43058()) * strength)
						.method_1031(0.0, lerp(0.10, 0.28, world.field_9229.method_43058()) * strength, 0.0);
			} else if (profile < 0.85) {
				velocity = radial.method_1021(lerp(0.10, 0.34, world.field_9229.method_43058()) * strength)
						.method_1031(0.0, lerp(0.45, 0.88, world.field_9229.method_43058()) * strength, 0.0);
			} else {
				velocity = radial.method_1021(lerp(0.28, 0.58, world.field_9229.method_43058()) * strength)
						.method_1031(0.0, lerp(0.18, 0.46, world.field_9229.method_43058()) * strength, 0.0);
			}
			specs.add(new SpawnSpec(position, velocity, BLOOD_VALUE_PER_DROPLET, false));
		}
		spawnBatch(world, specs);
	}

	/**
	 * Scatters droplets at random points on the straight line from origin to tip, each moving
	 * mostly sideways with a vertical part between -0.04 and 0.20.
	 */
	public static void spawnTendrilShatter(class_3218 world, class_243 origin, class_243 tip, int count) {
		class_243 path = tip.method_1020(origin);
		List<SpawnSpec> specs = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			class_243 position = origin.method_1019(path.method_1021(world.field_9229.method_43058())).method_1031(
					world.field_9229.method_43059() * 0.025,
					world.field_9229.method_43059() * 0.025,
					world.field_9229.method_43059() * 0.025
			);
			class_243 velocity = randomHorizontal(world).method_1021(lerp(0.06, 0.20, world.field_9229.method_43058()))
					.method_1031(0.0, lerp(-0.04, 0.20, world.field_9229.method_43058()), 0.0);
			specs.add(new SpawnSpec(position, velocity, BLOOD_VALUE_PER_DROPLET, false));
		}
		spawnBatch(world, specs);
	}

	/**
	 * Turns bloodValue back into droplets spread along a polyline, dividing the value evenly so
	 * the droplets sum to it.
	 */
	public static void spawnTendrilDissolve(class_3218 world, List<class_243> path, double bloodValue) {
		if (world == null || path == null || path.size() < 2 || bloodValue <= EPSILON) {
			return;
		}
		// At least four droplets are made: a value of 10 gives ten droplets of 1.0, and a value of
		// 2 gives four of 0.5.
		int count = Math.max(4, (int) Math.ceil(bloodValue));
		double valuePerDroplet = bloodValue / count;
		List<SpawnSpec> specs = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			// Droplet i lands in the i-th equal slice of the segment-index range, not of arc
			// length; with three points, four droplets, i = 3 and a random 0.5, scaled is 1.75,
			// segment is 1 and local is 0.75.
			double scaled = ((i + world.field_9229.method_43058()) / count) * (path.size() - 1);
			// The clamp keeps segment + 1 a valid index.
			int segment = Math.min(path.size() - 2, (int) Math.floor(scaled));
			double local = scaled - segment;
			class_243 position = path.get(segment).method_35590(path.get(segment + 1), local).method_1031(
					world.field_9229.method_43059() * 0.018,
					world.field_9229.method_43059() * 0.018,
					world.field_9229.method_43059() * 0.018
			);
			class_243 velocity = randomHorizontal(world).method_1021(lerp(0.04, 0.14, world.field_9229.method_43058()))
					.method_1031(0.0, lerp(-0.02, 0.14, world.field_9229.method_43058()), 0.0);
			specs.add(new SpawnSpec(position, velocity, valuePerDroplet, false));
		}
		spawnBatch(world, specs);
	}

	/**
	 * Fires droplets from origin in random directions biased upward, since the raw vertical part
	 * runs from -0.2 to 1.2 before normalizing, at speeds of 0.10 to 0.30.
	 */
	public static void spawnShardShatter(class_3218 world, class_243 origin, int count) {
		List<SpawnSpec> specs = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			class_243 direction = normalized(new class_243(
					world.field_9229.method_43058() * 2.0 - 1.0,
					world.field_9229.method_43058() * 1.4 - 0.2,
					world.field_9229.method_43058() * 2.0 - 1.0
			), new class_243(0.0, 1.0, 0.0));
			class_243 position = origin.method_1031(world.field_9229.method_43059() * 0.035, world.field_9229.method_43059() * 0.035, world.field_9229.method_43059() * 0.035);
			specs.add(new SpawnSpec(position, direction.method_1021(lerp(0.10, 0.30, world.field_9229.method_43058())), BLOOD_VALUE_PER_DROPLET, false));
		}
		spawnBatch(world, specs);
	}

	public static double availableSurfaceBlood(class_3222 player, class_243 origin, double radius) {
		return availableSurfaceBlood((class_1309) player, origin, radius);
	}

	/**
	 * Sums the stuck, collectible droplets within radius of origin, or of the collector's blood
	 * reserve origin when origin is null; it reserves nothing, and consumeSurfaceBlood uses the
	 * fixed ABSORPTION_RANGE rather than a caller's radius.
	 */
	public static double availableSurfaceBlood(class_1309 collector, class_243 origin, double radius) {
		// A non-finite or non-positive radius returns 0.
		if (collector == null || !(collector.method_37908() instanceof class_3218 world) || !Double.isFinite(radius) || radius <= 0.0) {
			return 0.0;
		}
		var state = WORLD_STATES.get(world);
		if (state == null) {
			return 0.0;
		}
		class_243 collectionOrigin = origin == null ? BloodManipulationManager.bloodReserveOrigin(collector) : origin;
		double radiusSquared = radius * radius;
		double total = 0.0;
		for (Spill spill : state.spills.values()) {
			if (isCollectibleSurfaceSpill(spill, collectionOrigin, radiusSquared)) {
				total += spill.value;
			}
		}
		return total;
	}

	public static double consumeSurfaceBlood(class_3222 player, class_243 origin, double requested) {
		return consumeSurfaceBlood((class_1309) player, origin, requested);
	}

	/**
	 * Takes up to requested blood from the nearest stuck droplets and returns the amount taken;
	 * the taken droplets fly to the collector only as visuals and tickWorld credits them to no
	 * reserve, so the caller owns the returned amount.
	 */
	public static double consumeSurfaceBlood(class_1309 collector, class_243 origin, double requested) {
		if (!Double.isFinite(requested) || requested <= EPSILON) {
			return 0.0;
		}
		if (collector == null || !(collector.method_37908() instanceof class_3218 world)) {
			return 0.0;
		}
		var state = WORLD_STATES.get(world);
		if (state == null) {
			return 0.0;
		}
		class_243 collectionOrigin = origin == null ? BloodManipulationManager.bloodReserveOrigin(collector) : origin;
		double radiusSquared = ABSORPTION_RANGE * ABSORPTION_RANGE;
		// Nearest first by squared distance, so a partial request drains the closest droplets.
		var candidates = state.spills.values().stream()
				.filter(spill -> isCollectibleSurfaceSpill(spill, collectionOrigin, radiusSquared))
				.sorted(Comparator.comparingDouble(spill -> spill.position.method_1025(collectionOrigin)))
				.toList();
		double consumed = 0.0;
		List<BloodSpillSnapshot> updates = new ArrayList<>();
		for (Spill spill : candidates) {
			// The tolerance ends the loop once requested is met within EPSILON, rather than taking
			// a sliver from one more droplet.
			if (consumed + EPSILON >= requested) {
				break;
			}
			// With requested 2.5 and three 1.0 droplets, the first two go whole and the third
			// gives 0.5, which leads to the split below.
			double take = Math.min(spill.value, requested - consumed);
			if (take + EPSILON < spill.value) {
				// Split the droplet: the remainder stays put, the taken part flies to the collector.
				spill.value -= take;
				updates.add(spill.snapshot());
				// Making room for the new droplet may evict others, but the reduced droplet is
				// protected by id, and the evictions are broadcast before the new droplet is sent.
				List<Long> evicted = ensureCapacity(state, 1, spill.id);
				if (!evicted.isEmpty()) {
					BloodManipulationNetworking.broadcastBloodSpillRemovals(world, evicted);
				}
				Spill visual = createSpill(state, spill.position, class_243.field_1353, take, spill.autoCollect);
				// The new droplet starts at the source's position with the taken value.
				visual.beginAbilityAttraction(collector, collectionOrigin);
				updates.add(visual.snapshot());
			} else {
				// A droplet taken whole leaves the surface, so it no longer counts as surface
				// blood.
				spill.beginAbilityAttraction(collector, collectionOrigin);
				updates.add(spill.snapshot());
			}
			consumed += take;
		}
		if (!updates.isEmpty()) {
			BloodManipulationNetworking.broadcastBloodSpills(world, false, updates);
		}
		// Less than requested when the surface blood within range runs out.
		return consumed;
	}

	/**
	 * Sends every droplet in the player's current world, or an empty list if it has none, with the
	 * flag set that the incremental broadcasts leave unset.
	 */
	public static void sendSnapshot(class_3222 player) {
		var state = WORLD_STATES.get(player.method_51469());
		List<BloodSpillSnapshot> snapshots = state == null
				? List.of()
				: state.spills.values().stream().map(Spill::snapshot).toList();
		BloodManipulationNetworking.sendBloodSpills(player, true, snapshots);
	}

	/**
	 * A null source spills no blood, nor does any source in the checked damage-type tag or of one
	 * of the listed damage types, among them the mod's blood sacrifice.
	 */
	private static boolean generatesBlood(class_1282 source) {
		return source != null
				&& !source.method_48789(class_8103.field_42246)
				&& !source.method_49708(class_8111.field_42349)
				&& !source.method_49708(class_8111.field_42329)
				&& !source.method_49708(class_8111.field_42350)
				&& !source.method_49708(class_8111.field_42347)
				&& !source.method_49708(class_8111.field_44869)
				&& !source.method_49708(ModDamageTypes.BLOOD_SACRIFICE);
	}

	/**
	 * Advances each droplet in the world by one tick, collecting snapshots, removals, reserve
	 * syncs and impact sounds, and sends them after the loop so each kind goes out at most once
	 * per tick.
	 */
	private static void tickWorld(class_3218 world) {
		var state = WORLD_STATES.get(world);
		if (state == null || state.spills.isEmpty()) {
			return;
		}
		List<BloodSpillSnapshot> updates = new ArrayList<>();
		List<Long> removals = new ArrayList<>();
		Map<class_2338, class_243> impactSounds = new LinkedHashMap<>();
		Set<class_3222> reserveUpdates = new HashSet<>();
		Iterator<Map.Entry<Long, Spill>> iterator = state.spills.entrySet().iterator();
		while (iterator.hasNext()) {
			Spill spill = iterator.next().getValue();
			// When this check fails for the droplet's block, the droplet is frozen for the tick:
			// it neither ages nor moves.
			if (!SandevistanManager.shouldAdvance(world, class_2338.method_49638(spill.position))) {
				continue;
			}
			spill.age++;
			spill.stateTicks++;
			// Lifetime is checked before any state handling, so even droplets in flight to a
			// collector vanish at LIFETIME_TICKS.
			if (spill.age >= LIFETIME_TICKS) {
				iterator.remove();
				removals.add(spill.id);
				continue;
			}
			// Droplets pulled by an ability head for the fixed position stored when they were
			// taken and vanish on arrival; consumeSurfaceBlood already returned their value.
			if (spill.state == BloodSpillState.ABILITY_ATTRACTING) {
				if (moveTowards(spill, spill.targetPosition)) {
					iterator.remove();
					removals.add(spill.id);
				}
				continue;
			}
			if (spill.state == BloodSpillState.PLAYER_ATTRACTING) {
				// The target is found again each tick by UUID and must still be in this world;
				// when it is null, the null check comes first, so the wrapper's methods are never
				// called.
				class_1309 target = resolveTarget(world, spill.targetUuid);
				CollectorAccess collector = collectorAccess(target);
				// A lost, ineligible or full collector releases the droplet: it turns airborne
				// with a small downward drift and falls under gravity from the next tick.
				if (target == null || !collector.isEligible() || collector.reserve() >= collector.maximumReserve() - EPSILON) {
					spill.state = BloodSpillState.AIRBORNE;
					spill.stateTicks = 0;
					spill.targetUuid = null;
					spill.targetEntityId = -1;
					spill.casterEntityId = -1;
					spill.normal = class_243.field_1353;
					spill.velocity = new class_243(0.0, -0.02, 0.0);
					updates.add(spill.snapshot());
					continue;
				}
				// The destination follows the collector's current absorption point, so the droplet
				// chases a collector that moves.
				class_243 destination = collector.origin();
				if (moveTowards(spill, destination)) {
					// Only the accepted part is credited; if a collector accepts 0.4 of a 1.0
					// droplet, the droplet keeps 0.6 and drops as airborne.
					double added = collector.addReserve(spill.value);
					// Only players are queued for a reserve sync; addReserve writes mob reserves
					// directly.
					if (added > EPSILON && target instanceof class_3222 player) {
						reserveUpdates.add(player);
					}
					if (added + EPSILON < spill.value) {
						spill.value -= added;
						spill.state = BloodSpillState.AIRBORNE;
						spill.stateTicks = 0;
						spill.targetUuid = null;
						spill.targetEntityId = -1;
						spill.casterEntityId = -1;
						spill.normal = class_243.field_1353;
						spill.velocity = new class_243(0.0, -0.02, 0.0);
						updates.add(spill.snapshot());
					} else {
						iterator.remove();
						removals.add(spill.id);
					}
				}
				continue;
			}
			// Auto-collect droplets past the delay search for the nearest collector on every tick,
			// whether airborne or stuck, and once claimed they skip the physics below.
			if (spill.autoCollect && spill.age >= ABSORPTION_DELAY_TICKS) {
				class_1309 target = nearestEligibleCollector(world, spill.position);
				if (target != null) {
					spill.beginCollectorAttraction(target);
					updates.add(spill.snapshot());
					continue;
				}
			}
			// Stuck droplets stay put until they are claimed, taken or expired.
			if (spill.state != BloodSpillState.AIRBORNE) {
				continue;
			}
			class_243 nextVelocity = spill.velocity.method_1031(0.0, -GRAVITY, 0.0).method_1021(DRAG);
			class_243 nextPosition = spill.position.method_1019(nextVelocity);
			// A ray from the current to the next position decides whether this step meets a block.
			class_3965 hit = raycastCollision(world, spill.position, nextPosition);
			if (hit.method_17783() == class_239.class_240.field_1332) {
				spill.normal = class_243.method_24954(hit.method_17780().method_10163());
				// Placed 0.004 off the hit face along its normal, just outside the block.
				spill.position = hit.method_17784().method_1019(spill.normal.method_1021(0.004));
				spill.velocity = class_243.field_1353;
				spill.state = BloodSpillState.STUCK;
				spill.stateTicks = 0;
				updates.add(spill.snapshot());
				// The size check comes before putIfAbsent, so sounds are recorded for up to twelve
				// distinct blocks per tick, and later hits in an already recorded block keep its
				// first position.
				if (impactSounds.size() < MAX_IMPACT_SOUNDS_PER_TICK) {
					impactSounds.putIfAbsent(hit.method_17777(), hit.method_17784());
				}
			} else {
				spill.velocity = nextVelocity;
				spill.position = nextPosition;
			}
		}
		// Updates go out before removals, then player reserves are synced, then the sounds play.
		if (!updates.isEmpty()) {
			BloodManipulationNetworking.broadcastBloodSpills(world, false, updates);
		}
		if (!removals.isEmpty()) {
			BloodManipulationNetworking.broadcastBloodSpillRemovals(world, removals);
		}
		for (class_3222 player : reserveUpdates) {
			BloodManipulationManager.sync(player);
		}
		for (class_243 impact : impactSounds.values()) {
			// Volume 0.22, with pitch random between 0.56 and 0.80.
			world.method_43128(null, impact.field_1352, impact.field_1351, impact.field_1350, class_3417.field_15148, class_3419.field_15245, 0.22F, 0.56F + world.field_9229.method_43057() * 0.24F);
		}
	}

	/**
	 * Adds a batch of droplets to a world, creating its state on first use, evicting old droplets
	 * to stay within the cap, and broadcasting the evictions before the new snapshots.
	 */
	private static void spawnBatch(class_3218 world, List<SpawnSpec> rawSpecs) {
		if (rawSpecs.isEmpty()) {
			return;
		}
		// A batch bigger than the cap keeps only its last MAX_DROPLETS_PER_WORLD specs.
		List<SpawnSpec> specs = rawSpecs.size() <= MAX_DROPLETS_PER_WORLD
				? rawSpecs
				: rawSpecs.subList(rawSpecs.size() - MAX_DROPLETS_PER_WORLD, rawSpecs.size());
		var state = WORLD_STATES.computeIfAbsent(world, ignored -> new WorldState());
		// Eviction runs before any new droplet exists, so a batch cannot evict its own droplets.
		List<Long> evicted = ensureCapacity(state, specs.size());
		List<BloodSpillSnapshot> snapshots = new ArrayList<>(specs.size());
		for (SpawnSpec spec : specs) {
			snapshots.add(createSpill(state, spec.position(), spec.velocity(), spec.value(), spec.autoCollect()).snapshot());
		}
		if (!evicted.isEmpty()) {
			BloodManipulationNetworking.broadcastBloodSpillRemovals(world, evicted);
		}
		BloodManipulationNetworking.broadcastBloodSpills(world, false, snapshots);
	}

	private static List<Long> ensureCapacity(WorldState state, int incoming) {
		return ensureCapacity(state, incoming, -1L);
	}

	/**
	 * Frees enough slots for size plus incoming to fit the cap and returns the removed ids, which
	 * the caller must broadcast; for example, 16,380 droplets and 10 incoming give required 6.
	 */
	private static List<Long> ensureCapacity(WorldState state, int incoming, long protectedId) {
		List<Long> removed = new ArrayList<>();
		int required = Math.max(0, state.spills.size() + incoming - MAX_DROPLETS_PER_WORLD);
		// With room to spare, nothing is scanned.
		if (required == 0) {
			return removed;
		}
		// Evict the oldest idle droplets first, then anything but the protected one.
		var iterator = state.spills.entrySet().iterator();
		while (iterator.hasNext() && removed.size() < required) {
			Spill spill = iterator.next().getValue();
			if (spill.id != protectedId
					&& spill.state != BloodSpillState.PLAYER_ATTRACTING
					&& spill.state != BloodSpillState.ABILITY_ATTRACTING) {
				iterator.remove();
				removed.add(spill.id);
			}
		}
		// A fresh iterator restarts from the oldest remaining droplet and only removes anything
		// when the first pass left too few.
		iterator = state.spills.entrySet().iterator();
		while (iterator.hasNext() && removed.size() < required) {
			Spill spill = iterator.next().getValue();
			if (spill.id == protectedId) {
				continue;
			}
			iterator.remove();
			removed.add(spill.id);
		}
		return removed;
	}

	/**
	 * Assigns the next id, raises the value to at least EPSILON, derives the droplet's seed from
	 * its id times a fixed constant, and registers the droplet without checking capacity.
	 */
	private static Spill createSpill(WorldState state, class_243 position, class_243 velocity, double value, boolean autoCollect) {
		long id = state.nextId++;
		Spill spill = new Spill(id, position, velocity, Math.max(EPSILON, value), autoCollect, id * -7046029254386353131L);
		state.spills.put(id, spill);
		return spill;
	}

	/**
	 * Each call reads the entity's state live; the entity must be non-null before any method is
	 * called.
	 */
	private static CollectorAccess collectorAccess(class_1309 entity) {
		return new CollectorAccess() {
			public UUID uuid() { return entity.method_5667(); }
			public int entityId() { return entity.method_5628(); }
			public class_243 origin() { return absorptionPoint(entity); }
			public boolean isEligible() { return BloodSpillManager.eligible(entity); }
			public double reserve() { return BloodSpillManager.reserve(entity); }
			public double maximumReserve() { return BloodSpillManager.maximumReserve(entity); }
			public double addReserve(double amount) { return BloodSpillManager.addReserve(entity, amount); }
		};
	}

	/**
	 * Claims auto-collect stuck droplets nearest the collector's origin until their value would
	 * fill the free reserve, adding a snapshot per claimed droplet; returns whether any were
	 * claimed.
	 */
	private static boolean claimSpillsForCollector(WorldState state, CollectorAccess collector, List<BloodSpillSnapshot> updates) {
		if (state == null || collector == null || !collector.isEligible() || collector.reserve() >= collector.maximumReserve() - EPSILON) {
			return false;
		}
		class_243 destination = collector.origin();
		double maximumDistanceSquared = ABSORPTION_RANGE * ABSORPTION_RANGE;
		// Claiming adds nothing to the reserve; projectedReserve tracks what the claimed droplets
		// would add on arrival, so at 198 of 200 with 1.0 droplets, two are claimed as the
		// projection reaches 199 and then 200.
		double projectedReserve = collector.reserve();
		List<Spill> candidates = state.spills.values().stream()
				.filter(spill -> spill.autoCollect && isCollectibleSurfaceSpill(spill, destination, maximumDistanceSquared))
				.sorted(Comparator.comparingDouble(spill -> spill.position.method_1025(destination)))
				.toList();
		boolean claimed = false;
		for (Spill spill : candidates) {
			if (projectedReserve >= collector.maximumReserve() - EPSILON) {
				break;
			}
			// The destination is fixed at claim time here, but tickWorld recomputes it from the
			// collector on each tick.
			spill.beginCollectorAttraction(collector.uuid(), collector.entityId(), destination);
			updates.add(spill.snapshot());
			projectedReserve += Math.min(spill.value, Math.max(0.0, collector.maximumReserve() - projectedReserve));
			claimed = true;
		}
		return claimed;
	}

	/**
	 * Picks the eligible, not-full collector whose absorption point is nearest the position and
	 * within ABSORPTION_RANGE, or returns null.
	 */
	private static class_1309 nearestEligibleCollector(class_3218 world, class_243 position) {
		double maximumDistanceSquared = ABSORPTION_RANGE * ABSORPTION_RANGE;
		class_1309 best = null;
		double bestDistanceSquared = maximumDistanceSquared + EPSILON;
		List<class_1309> candidates = new ArrayList<>();
		// Every player in the world is a candidate, while mobs come from a box of
		// ±ABSORPTION_RANGE around the position; the starting best distance limits both to about
		// 15 blocks from their absorption point.
		candidates.addAll(world.method_18456());
		candidates.addAll(world.method_8390(class_1308.class, new class_238(position, position).method_1014(ABSORPTION_RANGE), BloodSpillManager::eligible));
		for (class_1309 candidate : candidates) {
			if (!eligible(candidate) || reserve(candidate) >= maximumReserve(candidate) - EPSILON) {
				continue;
			}
			double distanceSquared = position.method_1025(absorptionPoint(candidate));
			// Ties are broken by UUID so the choice is deterministic.
			if (distanceSquared < bestDistanceSquared - EPSILON
					|| (Math.abs(distanceSquared - bestDistanceSquared) <= EPSILON && (best == null || candidate.method_5667().compareTo(best.method_5667()) < 0))) {
				best = candidate;
				bestDistanceSquared = distanceSquared;
			}
		}
		return best;
	}

	/**
	 * A collector must pass the entity's two state checks, have blood, be a server player or a
	 * mob, and hold the blood manipulation power.
	 */
	private static boolean eligible(class_1309 entity) {
		return entity != null
				&& entity.method_5805()
				&& !entity.method_7325()
				&& hasBlood(entity)
				&& (entity instanceof class_3222 || entity instanceof class_1308)
				&& PowerAbilityAccess.has(entity, ModPowers.BLOOD_MANIPULATION);
	}

	/**
	 * A null UUID, an unknown or non-living entity, or an entity now in another world gives null.
	 */
	private static class_1309 resolveTarget(class_3218 world, UUID uuid) {
		class_1297 entity = uuid == null ? null : world.method_14190(uuid);
		return entity instanceof class_1309 living && living.method_37908() == world ? living : null;
	}

	/**
	 * Players read their power data and mobs the mob resource store; any other entity has no
	 * reserve.
	 */
	private static double reserve(class_1309 entity) {
		if (entity instanceof class_3222 player) return PowerManager.getData(player).getBloodReserve();
		return entity instanceof class_1308 mob ? MobResourceAccess.get(mob, ModPowers.BLOOD_MANIPULATION) : 0.0;
	}

	/**
	 * Players cap at a fixed 200; mobs use the power's mob maximum.
	 */
	private static double maximumReserve(class_1309 entity) {
		if (entity instanceof class_3222) return 200.0;
		return entity instanceof class_1308 ? MobResourceAccess.maximum(ModPowers.BLOOD_MANIPULATION) : 0.0;
	}

	/**
	 * Adds at most the free room, so a reserve of 195 of 200 offered 8 accepts 5, and negative or
	 * tiny offers add nothing; players return what addBloodReserve reports, mobs have their stored
	 * value set, and other entities accept nothing.
	 */
	private static double addReserve(class_1309 entity, double amount) {
		double room = Math.max(0.0, maximumReserve(entity) - reserve(entity));
		double accepted = Math.min(Math.max(0.0, amount), room);
		if (accepted <= EPSILON) return 0.0;
		if (entity instanceof class_3222 player) return PowerManager.getData(player).addBloodReserve(accepted);
		if (entity instanceof class_1308 mob) MobResourceAccess.set(mob, ModPowers.BLOOD_MANIPULATION, reserve(entity) + accepted);
		else return 0.0;
		return accepted;
	}

	/**
	 * Mobs use the blood reserve origin; other entities use a point 62% of their height above
	 * their position.
	 */
	private static class_243 absorptionPoint(class_1309 entity) {
		if (entity instanceof class_1308) return BloodManipulationManager.bloodReserveOrigin(entity);
		return entity.method_19538().method_1031(0.0, entity.method_17682() * 0.62, 0.0);
	}

	/**
	 * Moves the droplet one step toward destination and reports arrival; the step is capped at the
	 * remaining distance, so it cannot overshoot.
	 */
	private static boolean moveTowards(Spill spill, class_243 destination) {
		class_243 delta = destination.method_1020(spill.position);
		double distance = delta.method_1033();
		if (distance <= ARRIVAL_DISTANCE) {
			spill.position = destination;
			return true;
		}
		// Accelerates the longer the droplet has been attracted.
		double speed = Math.min(0.78, 0.16 + spill.stateTicks * 0.035);
		// Speed is 0.16 plus 0.035 per attracted tick, capped at 0.78 from the eighteenth tick;
		// tickWorld raises stateTicks before calling, so the first step is 0.195.
		spill.position = spill.position.method_1019(delta.method_1021(Math.min(speed, distance) / distance));
		// Storing the destination keeps snapshots current while a droplet chases a moving
		// collector.
		spill.targetPosition = destination;
		return false;
	}

	/**
	 * A random unit vector in the horizontal plane.
	 */
	private static class_243 randomHorizontal(class_3218 world) {
		double angle = world.field_9229.method_43058() * Math.PI * 2.0;
		return new class_243(Math.cos(angle), 0.0, Math.sin(angle));
	}

	/**
	 * Casts only against block collision shapes, skipping blocks whose shape is empty; when
	 * nothing is hit, a result at end is built from the movement direction, and tickWorld then
	 * just moves the droplet on.
	 */
	private static class_3965 raycastCollision(class_3218 world, class_243 start, class_243 end) {
		return class_1922.method_17744(start, end, world, (blockView, blockPos) -> {
			class_2680 state = blockView.method_8320(blockPos);
			class_265 shape = state.method_26194(blockView, blockPos, class_3726.method_16194());
			return shape.method_1110() ? null : blockView.method_17745(start, end, blockPos, shape, state);
		}, ignored -> {
			class_243 direction = end.method_1020(start);
			return class_3965.method_17778(end, class_2350.method_10142(direction.field_1352, direction.field_1351, direction.field_1350), class_2338.method_49638(end));
		});
	}

	/**
	 * Returns the fallback instead of normalizing a vector whose squared length is below 1e-8.
	 */
	private static class_243 normalized(class_243 value, class_243 fallback) {
		return value.method_1027() < 0.00000001 ? fallback : value.method_1029();
	}

	private static double lerp(double start, double end, double amount) {
		return start + (end - start) * amount;
	}

	/**
	 * Surface blood is a stuck droplet at least ABSORPTION_DELAY_TICKS old and within the radius;
	 * airborne or attracted droplets never count, and a null origin or a bad radius gives false.
	 */
	private static boolean isCollectibleSurfaceSpill(Spill spill, class_243 collectionOrigin, double radiusSquared) {
		return spill != null
				&& collectionOrigin != null
				&& Double.isFinite(radiusSquared)
				&& radiusSquared > 0.0
				&& spill.state == BloodSpillState.STUCK
				&& spill.age >= ABSORPTION_DELAY_TICKS
				&& spill.position.method_1025(collectionOrigin) <= radiusSquared;
	}

	/**
	 * One droplet to create, built by the spawn methods and used by spawnBatch.
	 */
	private record SpawnSpec(class_243 position, class_243 velocity, double value, boolean autoCollect) {
	}

	/**
	 * Mutable droplet; state, targets, normal and velocity change together through the begin
	 * methods and the release paths in tickWorld and FeedContract.
	 */
	private static final class Spill {
		private final long id;
		/**
		 * Fixed per droplet and sent in every snapshot.
		 */
		private final long seed;
		private final boolean autoCollect;
		private class_243 position;
		private class_243 velocity;
		/**
		 * Face normal while stuck, zero otherwise.
		 */
		private class_243 normal = class_243.field_1353;
		private class_243 targetPosition = class_243.field_1353;
		private BloodSpillState state = BloodSpillState.AIRBORNE;
		/**
		 * Set only while the droplet is attracted to a collector; tickWorld resolves the collector
		 * from it on each tick.
		 */
		private UUID targetUuid;
		/**
		 * Entity ids for clients, -1 when unset; ability attraction sets only the caster, and
		 * collector attraction sets both to the collector.
		 */
		private int targetEntityId = -1;
		private int casterEntityId = -1;
		/**
		 * Total ticks advanced, checked against LIFETIME_TICKS and ABSORPTION_DELAY_TICKS;
		 * stateTicks resets on each state change and drives attraction speed.
		 */
		private int age;
		private int stateTicks;
		private double value;

		private Spill(long id, class_243 position, class_243 velocity, double value, boolean autoCollect, long seed) {
			this.id = id;
			this.position = position;
			this.velocity = velocity;
			this.value = value;
			this.autoCollect = autoCollect;
			this.seed = seed;
		}

		/**
		 * Sends the droplet to a fixed destination with no UUID target, so tickWorld removes it on
		 * arrival without crediting any reserve.
		 */
		private void beginAbilityAttraction(class_1309 caster, class_243 destination) {
			state = BloodSpillState.ABILITY_ATTRACTING;
			stateTicks = 0;
			targetUuid = null;
			targetEntityId = -1;
			casterEntityId = caster == null ? -1 : caster.method_5628();
			targetPosition = destination;
			normal = class_243.field_1353;
			velocity = class_243.field_1353;
		}

		/**
		 * Starts with the collector's current absorption point as the destination.
		 */
		private void beginCollectorAttraction(class_1309 collector) {
			beginCollectorAttraction(collector.method_5667(), collector.method_5628(), BloodSpillManager.absorptionPoint(collector));
		}

		private void beginCollectorAttraction(UUID collectorUuid, int collectorEntityId, class_243 destination) {
			state = BloodSpillState.PLAYER_ATTRACTING;
			stateTicks = 0;
			targetUuid = collectorUuid;
			targetEntityId = collectorEntityId;
			casterEntityId = collectorEntityId;
			targetPosition = destination;
			normal = class_243.field_1353;
			velocity = class_243.field_1353;
		}

		/**
		 * Captures the current fields for networking; called after each change clients must see.
		 */
		private BloodSpillSnapshot snapshot() {
			return new BloodSpillSnapshot(id, position, velocity, normal, state, age, stateTicks, targetEntityId, casterEntityId, targetPosition, autoCollect, value, seed);
		}
	}

	/**
	 * Runs the claiming logic against an isolated WorldState without ticking or broadcasting:
	 * claim uses claimSpillsForCollector, consumeAtOrigin plays the role of a droplet's arrival,
	 * and latestUpdate exposes the last snapshot claim produced.
	 */
	static final class FeedContract {
		private final WorldState state;
		private final CollectorAccess collector;
		private List<BloodSpillSnapshot> updates = List.of();

		private FeedContract(WorldState state, CollectorAccess collector) {
			this.state = state;
			this.collector = collector;
		}

		boolean claim() {
			List<BloodSpillSnapshot> nextUpdates = new ArrayList<>();
			boolean claimed = BloodSpillManager.claimSpillsForCollector(state, collector, nextUpdates);
			// The copy holds only the most recent claim's snapshots.
			updates = List.copyOf(nextUpdates);
			return claimed;
		}

		/**
		 * Delivers the first droplet attracted to this collector straight to its origin and
		 * credits what the collector accepts; a partial acceptance leaves the rest as an airborne
		 * droplet, and the result tells whether anything was accepted.
		 */
		boolean consumeAtOrigin() {
			var iterator = state.spills.entrySet().iterator();
			while (iterator.hasNext()) {
				Spill spill = iterator.next().getValue();
				if (spill.state != BloodSpillState.PLAYER_ATTRACTING || !collector.uuid().equals(spill.targetUuid)) {
					continue;
				}
				// Moving the droplet to the origin first mirrors an arrival in tickWorld.
				spill.position = collector.origin();
				double accepted = collector.addReserve(spill.value);
				if (accepted + EPSILON < spill.value) {
					spill.value -= accepted;
					spill.state = BloodSpillState.AIRBORNE;
					spill.stateTicks = 0;
					spill.targetUuid = null;
					spill.targetEntityId = -1;
					spill.casterEntityId = -1;
					spill.velocity = new class_243(0.0, -0.02, 0.0);
				} else {
					iterator.remove();
				}
				return accepted > EPSILON;
			}
			return false;
		}

		/**
		 * Null when the last claim produced no snapshots or claim was never called.
		 */
		BloodSpillSnapshot latestUpdate() {
			return updates.isEmpty() ? null : updates.get(updates.size() - 1);
		}

		/**
		 * Turns false once the isolated state holds no droplet, for example after a full
		 * acceptance removed the only one.
		 */
		boolean hasIndexedSpills() {
			return !state.spills.isEmpty();
		}
	}
}
