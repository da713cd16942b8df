package lorvalin.compoundv.size;

import lorvalin.compoundv.termite.TermiteConfig;
import lorvalin.compoundv.termite.TermiteManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.class_4048;

public final class EntitySizeManager {
	public enum ChangeResult {
		ACCEPTED,
		UNSUPPORTED
	}

	/**
	 * Floors reach, not size: 4.5 base reach at scale 0.1 gives 4.5 / 3 = 1.5 instead of 0.45.
	 */
	private static final float MINIMUM_INTERACTION_SCALE = 1F / 3F;
	private static final double STOMP_MINIMUM_RATIO = 2.5D;
	/**
	 * Keyed "largerUuid:smallerUuid" and holding the last tick the pair touched, so each direction
	 * of a pair is tracked on its own.
	 */
	private static final Map<String, Long> STOMP_CONTACT_TICKS = new ConcurrentHashMap<>();
	/**
	 * Last observed position and tick of each possible stomper, keyed by its UUID.
	 */
	private static final Map<UUID, StompPosition> STOMP_PREVIOUS_POSITIONS = new ConcurrentHashMap<>();
	/**
	 * Equals 0.02 blocks of horizontal movement, squared.
	 */
	private static final double MINIMUM_STOMP_MOVEMENT_SQUARED = 0.0004D;
	// Only the lower part of the body counts as the stomping footprint.
	private static final double STOMP_BODY_HEIGHT_FRACTION = 0.45D;
	/**
	 * The contact margin is 8% of the width, held between these bounds: width 1 gives 0.08, width
	 * 6 gives 0.48 clamped to 0.35.
	 */
	private static final double MINIMUM_STOMP_CONTACT_MARGIN = 0.08D;
	private static final double MAXIMUM_STOMP_CONTACT_MARGIN = 0.35D;

	private EntitySizeManager() {
	}

	/**
	 * Null when the entity has no size state; the helpers below then fall back to scale 1 and
	 * STANDARD.
	 */
	public static EntitySizeState state(class_1297 entity) {
		return entity instanceof EntitySizeAccess access ? access.compoundv$getEntitySizeState() : null;
	}

	public static float scale(class_1297 entity) {
		EntitySizeState state = state(entity);
		return state == null ? 1F : state.currentScale();
	}

	public static EntitySizeProfile profile(class_1297 entity) {
		EntitySizeState state = state(entity);
		return state == null ? EntitySizeProfile.STANDARD : state.profile();
	}

	/**
	 * The target is clamped and no dimensions are recalculated here; that happens only when a
	 * later tick reports a change.
	 */
	public static ChangeResult requestScale(class_1309 entity, float targetScale, int duration, EntitySizeProfile profile) {
		EntitySizeState state = state(entity);
		if (state == null) {
			return ChangeResult.UNSUPPORTED;
		}
		float target = EntitySizeState.clamp(targetScale);
		state.begin(target, duration, profile);
		if (!entity.method_37908().method_8608()) {
			EntitySizeNetworking.broadcast(entity);
		}
		return ChangeResult.ACCEPTED;
	}

	/**
	 * Unlike requestScale, this applies at once and recalculates dimensions before broadcasting.
	 */
	public static void forceScale(class_1297 entity, float scale, EntitySizeProfile profile) {
		EntitySizeState state = state(entity);
		if (state == null) {
			return;
		}
		state.force(scale, profile);
		recalculate(entity);
		if (!entity.method_37908().method_8608()) {
			EntitySizeNetworking.broadcast(entity);
		}
	}

	/**
	 * Applies received values as given and never broadcasts, so receiving a sync cannot echo it
	 * back.
	 */
	public static void applySynchronizedState(class_1297 entity, float currentScale, float targetScale, EntitySizeProfile profile) {
		EntitySizeState state = state(entity);
		if (state == null) {
			return;
		}
		state.synchronize(currentScale, targetScale, profile);
		recalculate(entity);
	}

	public static void freeze(class_1309 entity) {
		EntitySizeState state = state(entity);
		if (state != null) {
			state.freeze();
			if (!entity.method_37908().method_8608()) {
				EntitySizeNetworking.broadcast(entity);
			}
		}
	}

	public static void reset(class_1309 entity) {
		forceScale(entity, 1F, EntitySizeProfile.STANDARD);
	}

	public static void tick(class_1309 entity) {
		EntitySizeState state = state(entity);
		if (state == null) {
			return;
		}
		if (entity instanceof class_1657 player) {
			ReachAttributeCompatibility.reconcile(player);
		}
		boolean changed = state.tick();
		if (changed) {
			recalculate(entity);
			if (!entity.method_37908().method_8608()) {
				EntitySizeNetworking.broadcast(entity);
			}
		}
		// Armour that no longer fits the current scale is dropped on the server.
		if (!entity.method_37908().method_8608()) {
			shedArmor(entity, state);
		}
		if (!entity.method_37908().method_8608()) {
			tickStompContacts(entity);
		}
	}

	public static class_4048 scaleDimensions(class_4048 dimensions, class_1297 entity) {
		float scale = scale(entity);
		// The tolerance returns the original dimensions for an unscaled entity instead of building
		// a scaled copy.
		return Math.abs(scale - 1F) < 0.0001F ? dimensions : dimensions.method_18383(scale);
	}

	public static float scaleEyeHeight(float eyeHeight, class_1297 entity) {
		return eyeHeight * scale(entity);
	}

	public static float scaledStepHeight(float vanillaStepHeight, class_1297 entity) {
		return scaledStepHeight(vanillaStepHeight, scale(entity));
	}

	static float scaledStepHeight(float vanillaStepHeight, float scale) {
		// Step height follows the square root of the scale, so tiny entities
		// keep a larger step relative to their shrunken hitbox.
		float safeScale = Math.max(0.01F, scale);
		// Example: 0.6 at scale 0.25 gives 0.3; at scale 16 gives 2.4, capped to 2.0. A scale of
		// zero or below is floored, giving 0.6 * 0.1 = 0.06.
		float scaled = vanillaStepHeight * (float) Math.sqrt(safeScale);
		// Cap the result at two blocks, or the vanilla value if that is larger.
		return Math.min(scaled, Math.max(vanillaStepHeight, 2.0F));
	}

	public static class_243 scaleMovement(class_243 movement, class_1313 movementType, class_1297 entity) {
		if (!shouldScaleMovement(movementType, entity.method_37908().method_8608())) {
			return movement;
		}
		// Projectiles keep their own motion; scaling it every tick would compound.
		if (entity instanceof class_1676) {
			return movement;
		}
		float scale = scale(entity);
		if (entity instanceof class_1309 living && isTinyWallClimbing(living)) {
			// While climbing, vertical motion uses its own bounded factor so the
			// climb stays usable at tiny scales.
			return new class_243(movement.field_1352 * scale, movement.field_1351 * tinyClimbVerticalScale(scale),
				movement.field_1350 * scale);
		}
		return scaleMovement(movement, scale);
	}

	static boolean shouldScaleMovement(class_1313 movementType, boolean clientWorld) {
		// A local player controls its own authoritative/predicted movement. A
		// remote player is a proxy whose tracked position is applied directly,
		// so scaling this client-side vector would create visual drift.
		return movementType == class_1313.field_6308
			|| (clientWorld && movementType == class_1313.field_6305);
	}

	static class_243 scaleMovement(class_243 movement, float scale) {
		// A smaller body moves a shorter distance each tick.
		return Math.abs(scale - 1F) < 0.0001F ? movement : movement.method_1021(scale);
	}

	/**
	 * Example: scale 0.1 climbs at 0.25, scale 0.5 at 0.5, and scale 2 at 1.
	 */
	static float tinyClimbVerticalScale(float scale) {
		// A bounded floor keeps climbing usable for every tiny size without
		// making larger sizes climb faster than normal.
		return Math.max(0.25F, Math.min(1F, scale));
	}

	public static float adjustFallDistance(class_1309 entity, float distance) {
		return adjustFallDistance(distance, scale(entity));
	}

	static float adjustFallDistance(float distance, float scale) {
		// Fall distance is reduced for both smaller and larger bodies, by the
		// linear scale or its inverse, whichever is smaller.
		float safeScale = Math.max(0.01F, scale);
		// Example: scales 0.5 and 2 both give 0.5, so a 10 block fall counts as 5; scale 1 leaves
		// it unchanged.
		float damageScale = Math.min(safeScale, 1F / safeScale);
		return distance * damageScale;
	}

	public static double playerReach(class_3222 player) {
		// Base is 5 when field_7477 is set, otherwise 4.5; at scale 0.2 the 1/3 floor gives 1.5.
		double base = player.method_31549().field_7477 ? 5D : 4.5D;
		return scaledReach(base, player);
	}

	public static double scaledReach(double baseReach, class_1297 entity) {
		return Math.max(0D, baseReach) * interactionScale(entity);
	}

	/**
	 * Scale used for interaction range, floored at one third so tiny entities
	 * keep some reach. Hitbox and movement still follow the selected size.
	 */
	public static float interactionScale(class_1297 entity) {
		return Math.max(MINIMUM_INTERACTION_SCALE, scale(entity));
	}

	/**
	 * 0.2501 rather than 0.25 so an exact quarter scale still qualifies despite float rounding.
	 */
	public static boolean isTinyWallClimbing(class_1309 entity) {
		// Tiny entities pressing against a wall can climb it.
		return entity != null
			&& entity.method_5805()
			&& !entity.method_7325()
			&& scale(entity) <= 0.2501F
			&& entity.field_5976
			&& !entity.method_5715()
			&& (Math.abs(entity.field_6250) > 0.01F || Math.abs(entity.field_6212) > 0.01F)
			&& !entity.method_6128()
			// No climbing while inside, as tracked by TermiteManager.
			&& !TermiteManager.isInside(entity);
	}

	/**
	 * Applies a mass-weighted separation impulse. Larger volume pushes smaller
	 * bodies more strongly.
	 */
	public static boolean applySizeWeightedPush(class_1297 first, class_1297 second) {
		// False means this pair is not handled here; true means it was, even when no impulse is
		// applied.
		if (!(first instanceof class_1309) || !(second instanceof class_1309)
			|| first.field_5960 || second.field_5960
			|| first.method_5782() || second.method_5782()
			|| !first.method_5810() || !second.method_5810()) {
			return false;
		}
		float firstScale = scale(first);
		float secondScale = scale(second);
		if (Math.abs(firstScale - secondScale) < 0.001F) {
			return false;
		}
		// A giant overlapping a tiny entity is left to the stomp logic instead
		// of pushing the two apart.
		if (isStompScaleDifference(firstScale, secondScale)) {
			return true;
		}
		double dx = second.method_23317() - first.method_23317();
		double dz = second.method_23321() - first.method_23321();
		double largest = Math.max(Math.abs(dx), Math.abs(dz));
		if (largest < 0.01D) {
			return true;
		}
		// The square root softens the falloff: dx 4, dz 0 gives largest 2, dx 2, proximity 0.5,
		// final dx 0.05. Within about one block, proximity stays at 1.
		largest = Math.sqrt(largest);
		dx /= largest;
		dz /= largest;
		double proximity = Math.min(1D, 1D / largest);
		dx *= proximity * 0.05D;
		dz *= proximity * 0.05D;
		// Mass grows with the cube of scale and the two factors always sum to 2. Scales 2 and 1
		// give masses 8 and 1: the larger body takes 2/9 of the impulse and the smaller 16/9.
		double massFirst = Math.pow(Math.max(0.01F, firstScale), 3D);
		double massSecond = Math.pow(Math.max(0.01F, secondScale), 3D);
		double totalMass = massFirst + massSecond;
		first.method_5762(-dx * (2D * massSecond / totalMass), 0D, -dz * (2D * massSecond / totalMass));
		second.method_5762(dx * (2D * massFirst / totalMass), 0D, dz * (2D * massFirst / totalMass));
		return true;
	}

	static boolean isStompScaleDifference(float firstScale, float secondScale) {
		// The smaller scale is floored at 0.01 so the ratio never divides by zero; 1 against 0.4
		// gives exactly 2.5 and qualifies.
		double smaller = Math.max(0.01F, Math.min(firstScale, secondScale));
		double larger = Math.max(firstScale, secondScale);
		// A 2.5x scale difference counts as "much larger".
		return larger / smaller >= STOMP_MINIMUM_RATIO;
	}

	public static float itemEffectScale(class_1297 owner) {
		return owner == null ? 1F : scale(owner);
	}

	public static void writeNbt(class_1297 entity, class_2487 nbt) {
		EntitySizeState state = state(entity);
		if (state != null) {
			state.writeNbt(nbt);
		}
	}

	public static void readNbt(class_1297 entity, class_2487 nbt) {
		EntitySizeState state = state(entity);
		if (state != null) {
			state.readNbt(nbt);
			recalculate(entity);
		}
	}

	public static void copy(class_1309 oldEntity, class_1309 newEntity) {
		EntitySizeState oldState = state(oldEntity);
		EntitySizeState newState = state(newEntity);
		if (oldState != null && newState != null) {
			newState.copyFrom(oldState);
			recalculate(newEntity);
		}
	}

	private static void recalculate(class_1297 entity) {
		entity.method_18382();
		if (entity instanceof class_1657 player) {
			ReachAttributeCompatibility.reconcile(player);
		}
	}

	public static void rejectForbiddenArmor(class_1309 entity) {
		EntitySizeState state = state(entity);
		if (state != null && !entity.method_37908().method_8608()) {
			shedArmor(entity, state);
		}
	}

	/**
	 * A threshold of 0 turns shedding off, as for STANDARD and MANIPULATOR. The tolerance makes a
	 * scale exactly at the threshold shed.
	 */
	private static void shedArmor(class_1309 entity, EntitySizeState state) {
		// Termites use the configured threshold; other profiles their own.
		float threshold = state.profile() == EntitySizeProfile.TERMITE
			? (float) TermiteConfig.current().armorDropScale
			: state.profile().armorDropScale();
		if (threshold <= 0F || state.currentScale() > threshold + 0.0001F) {
			return;
		}
		// At or below the threshold, drop all armour but leave the hands alone.
		for (class_1304 slot : new class_1304[]{class_1304.field_6169, class_1304.field_6174,
				class_1304.field_6172, class_1304.field_6166}) {
			class_1799 stack = entity.method_6118(slot);
			if (!stack.method_7960()) {
				entity.method_5673(slot, class_1799.field_8037);
				// Drop a copy of the stack that was just removed from the slot.
				entity.method_5775(stack.method_7972());
			}
		}
	}

	private static void tickStompContacts(class_1309 larger) {
		float largerScale = scale(larger);
		long now = larger.method_37908().method_8510();
		class_243 currentPosition = larger.method_19538();
		// Stored before any early return so the position stays current every tick; otherwise the
		// next tick would see a gap and reject movement.
		StompPosition previous = STOMP_PREVIOUS_POSITIONS.put(larger.method_5667(), new StompPosition(currentPosition, now));
		// Only entities at about normal size or larger can stomp.
		if (!larger.method_5805() || larger.method_7325() || largerScale < 0.99F || larger.method_5715()
			|| TermiteManager.isInside(larger)
			// No previous position means no observed movement, e.g. on the first
			// tracked tick; an already-overlapping giant must not deal damage.
			|| previous == null
			// A gap in ticks makes the movement unverifiable.
			|| previous.tick() < now - 1L) {
			pruneStompTracking(now);
			return;
		}
		// Require some horizontal movement in any direction. The upper bound
		// keeps teleports or large jumps from counting as a stomp.
		double movementX = currentPosition.field_1352 - previous.position().field_1352;
		double movementZ = currentPosition.field_1350 - previous.position().field_1350;
		double horizontalMovementSquared = movementX * movementX + movementZ * movementZ;
		// Example: the largest allowed step is 1.5 blocks at scale 1 and 3 blocks at scale 4.
		double maximumMovement = Math.max(1.5D, largerScale * 0.75D);
		if (horizontalMovementSquared < MINIMUM_STOMP_MOVEMENT_SQUARED
			|| horizontalMovementSquared > maximumMovement * maximumMovement) {
			pruneStompTracking(now);
			return;
		}
		class_238 body = larger.method_5829();
		double contactMargin = Math.max(MINIMUM_STOMP_CONTACT_MARGIN,
			Math.min(MAXIMUM_STOMP_CONTACT_MARGIN, larger.method_17681() * 0.08D));
		class_238 currentFootprint = stompFootprint(body, contactMargin);
		class_238 sweptFootprint = sweptStompFootprint(currentFootprint, movementX, movementZ);
		for (class_1309 smaller : larger.method_37908().method_8390(class_1309.class, sweptFootprint,
			candidate -> candidate != larger && candidate.method_5805() && !candidate.method_7325())) {
			double ratio = largerScale / Math.max(0.01F, scale(smaller));
			// Needs both the 2.5x ratio and a real box overlap with the swept footprint.
			if (ratio < STOMP_MINIMUM_RATIO || !sweptFootprint.method_994(smaller.method_5829())) {
				continue;
			}
			String key = larger.method_5667() + ":" + smaller.method_5667();
			Long previousContact = STOMP_CONTACT_TICKS.put(key, now);
			// Ongoing contact refreshes the tick every tick, so damage lands only when contact
			// begins; one tick without contact arms the next hit.
			if (previousContact != null && previousContact >= now - 1L) {
				continue;
			}
			// Example: ratio 2.5 deals 10, ratio 5 deals 20, and ratio 10 or more is capped at 40.
			float damage = (float) Math.min(40D, Math.max(8D, ratio * 4D));
			if (larger instanceof class_1657 player) {
				smaller.method_5643(larger.method_48923().method_48802(player), damage);
			} else {
				smaller.method_5643(larger.method_48923().method_48812(larger), damage);
			}
		}
		pruneStompTracking(now);
	}

	static class_238 stompFootprint(class_238 body, double horizontalMargin) {
		// Use the lower body rather than the full AABB, so a smaller entity
		// beside the upper body is not hit.
		double lowerBodyTop = body.field_1322 + (body.field_1325 - body.field_1322) * STOMP_BODY_HEIGHT_FRACTION;
		// Reaches 0.1 below the feet so entities level with the ground under the stomper are
		// included.
		return new class_238(
			body.field_1323 - horizontalMargin,
			body.field_1322 - 0.1D,
			body.field_1321 - horizontalMargin,
			body.field_1320 + horizontalMargin,
			lowerBodyTop,
			body.field_1324 + horizontalMargin
		);
	}

	static class_238 sweptStompFootprint(class_238 currentFootprint, double movementX, double movementZ) {
		// Cover both the previous and the current footprint position.
		return currentFootprint.method_991(currentFootprint.method_989(-movementX, 0D, -movementZ));
	}

	private static void pruneStompTracking(long now) {
		// Runs only on ticks that are multiples of 32. Contact entries older than 2 ticks would
		// re-arm anyway, and positions older than 40 ticks would fail the tick-gap check, so
		// removing them changes no outcome.
		if ((now & 31L) != 0L) {
			return;
		}
		STOMP_CONTACT_TICKS.entrySet().removeIf(entry -> entry.getValue() < now - 2L);
		STOMP_PREVIOUS_POSITIONS.entrySet().removeIf(entry -> entry.getValue().tick() < now - 40L);
	}

	private record StompPosition(class_243 position, long tick) {
	}
}
