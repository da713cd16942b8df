/*
 * Breaks blocks in front of a flying player or mob whose effective flight tier is at least 2. The
 * movement is swept into overlapping boxes, and every block whose collision shape touches any box
 * becomes a candidate, in path order. Candidates are broken one by one until the cap, an
 * unbreakable block, missing energy or a failed break stops the run. Players also crush the
 * entities they hold, scaled by blocks broken; mobs get a dry-run check and a break call without
 * damage.
 */
package lorvalin.compoundv.flight;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.passive.PassiveStatEffects;
import lorvalin.compoundv.passive.energy.EnergyModifiers;
import lorvalin.compoundv.power.GrabOwnershipManager;
import lorvalin.compoundv.power.SafeModeManager;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.mob.MobFlightRuntime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;

/**
 * Tier 2 flight terrain collision: clears the blocks hit by sampled tunnel
 * boxes along the movement path, then damages held entities once.
 */
public final class FlightTerrainBreaker {
	/**
	 * Sweep step: a path length of 1.0 gives ceil(1.0 / 0.25) = 4 intervals and five boxes, at
	 * fractions 0, 0.25, 0.5, 0.75 and 1.
	 */
	private static final double SAMPLE_SPACING = 0.25D;
	/**
	 * Pulls box faces inward before flooring, so a face lying exactly on a block boundary, such as
	 * maxX 3.0, floors to 2 and does not pull in the next block.
	 */
	private static final double BOX_EPSILON = 1.0E-5D;

	private FlightTerrainBreaker() {}

	public enum Blockage {
		NONE, BREAK_LIMIT, UNBREAKABLE, NO_ENERGY, BREAK_FAILED, NOT_ATTEMPTED
	}

	public record TunnelResult(int candidateCount, int blocksBroken, Blockage blockage) {
		private static final TunnelResult NONE = new TunnelResult(0, 0, Blockage.NOT_ATTEMPTED);

		/**
		 * BREAK_LIMIT is not counted as blocked, so a run cut short by the per-tick cap still
		 * reports clearedTerrain when it had candidates.
		 */
		public boolean blocked() {
			return blockage == Blockage.UNBREAKABLE || blockage == Blockage.NO_ENERGY
					|| blockage == Blockage.BREAK_FAILED;
		}

		public boolean attempted() {
			return blockage != Blockage.NOT_ATTEMPTED;
		}

		/**
		 * An attempt that finds no candidates ends as NONE with a count of 0, so it counts as
		 * attempted but not as clearing terrain.
		 */
		public boolean clearedTerrain() {
			return candidateCount > 0 && !blocked();
		}
	}

	public static TunnelResult clearPlayerSprintPath(class_3222 player, class_243 horizontalMovement) {
		if (!canAttempt(player, horizontalMovement)) return TunnelResult.NONE;
		TunnelResult result = clearPath(player, horizontalMovement);
		if (result.blocksBroken() > 0) damageHeldTargets(player, result.blocksBroken());
		return result;
	}

	public static void clearMobAttackPath(class_1308 mob, MobPowerCaster caster, MobFlightRuntime runtime,
			class_243 horizontalMovement) {
		// Mobs break blocks only in ATTACK_RUN or DIVE; the result is discarded, so no held-target
		// damage follows.
		if (!isMobTunnelingPhase(runtime) || caster == null || !canAttempt(mob, horizontalMovement)) return;
		clearPath(mob, horizontalMovement);
	}

	public static boolean canClearMobAttackPath(class_1308 mob, MobPowerCaster caster, MobFlightRuntime runtime,
			class_243 horizontalMovement) {
		if (!isMobTunnelingPhase(runtime) || caster == null || !canAttempt(mob, horizontalMovement)) return false;
		FlightConfig config = FlightConfig.current();
		List<class_2338> candidates = collisionCandidates(mob, horizontalMovement, config);
		// Stricter than clearPath: it refuses outright when candidates exceed the per-tick cap
		// instead of breaking part of them, and it checks breakability but not energy; an empty
		// candidate list passes.
		if (candidates.size() > config.tier2MaximumBlocksBrokenPerTick) return false;
		class_3218 level = (class_3218) mob.method_37908();
		for (class_2338 pos : candidates) {
			if (!canBreak(mob, level, pos, config)) return false;
		}
		return true;
	}

	public static boolean isMobTunnelingPhase(MobFlightRuntime runtime) {
		return runtime != null
				&& (runtime.phase() == FlightPhase.ATTACK_RUN || runtime.phase() == FlightPhase.DIVE);
	}

	private static boolean canAttempt(class_1309 owner, class_243 horizontalMovement) {
		// The method_1027 value of the movement must exceed 1.0E-8, and tunneling also needs the
		// tier2BlockBreaking setting, flight tier 2 or more, and SafeModeManager permission.
		return owner != null && owner.method_37908() instanceof class_3218 && horizontalMovement != null
				&& finite(horizontalMovement) && horizontalMovement.method_1027() > 1.0E-8D
				&& FlightConfig.current().tier2BlockBreaking
				&& PassiveStatEffects.effectiveFlightTier(owner) >= 2
				&& SafeModeManager.canModifyBlocks(owner);
	}

	private static TunnelResult clearPath(class_1309 owner, class_243 horizontalMovement) {
		FlightConfig config = FlightConfig.current();
		class_3218 level = (class_3218) owner.method_37908();
		List<class_2338> candidates = collisionCandidates(owner, horizontalMovement, config);
		int broken = 0;
		for (class_2338 pos : candidates) {
			// The cap is tested before each block: with a cap of 3 and 5 candidates, three break
			// and the result is (5, 3, BREAK_LIMIT); with exactly 3 candidates the run ends as
			// NONE.
			if (broken >= config.tier2MaximumBlocksBrokenPerTick) {
				return new TunnelResult(candidates.size(), broken, Blockage.BREAK_LIMIT);
			}
			// Any stop keeps the blocks already broken in this call; energy is taken before the
			// break call, so a BREAK_FAILED block has already been paid for.
			if (!canBreak(owner, level, pos, config)) {
				return new TunnelResult(candidates.size(), broken, Blockage.UNBREAKABLE);
			}
			if (!spendEnergy(owner, config.tier2EnergyCostPerBlock)) {
				return new TunnelResult(candidates.size(), broken, Blockage.NO_ENERGY);
			}
			boolean drop = level.field_9229.method_43058() < config.tier2BlockDropChance;
			if (!level.method_8651(pos, drop, owner)) {
				return new TunnelResult(candidates.size(), broken, Blockage.BREAK_FAILED);
			}
			broken++;
		}
		return new TunnelResult(candidates.size(), broken, Blockage.NONE);
	}

	private static void damageHeldTargets(class_3222 player, int brokenBlocks) {
		FlightConfig config = FlightConfig.current();
		float damage = (float) grabbedTunnelDamage(brokenBlocks, config.tier2GrabbedDamagePerBlock,
				config.tier2MaximumGrabbedDamagePerTick);
		if (damage <= 0.0F) return;
		for (class_1309 target : GrabOwnershipManager.targetsHeldBy(player)) {
			target.method_5643(ModDamageTypes.source(player.method_51469(), ModDamageTypes.FLIGHT_TUNNEL_CRUSH, player), damage);
		}
	}

	/** Per-resolved-block damage, uniformly capped by the tick allocation without rounding. */
	static double grabbedTunnelDamage(int brokenBlocks, double damagePerBlock, double maximumPerTick) {
		if (brokenBlocks <= 0 || !Double.isFinite(damagePerBlock) || damagePerBlock <= 0.0D
				|| !Double.isFinite(maximumPerTick) || maximumPerTick <= 0.0D) {
			return 0.0D;
		}
		// Example: 3 blocks at 1.5 each with a cap of 4 gives min(4, 4.5) = 4; a non-finite or
		// non-positive rate or cap, or no blocks, gives 0.
		return Math.min(maximumPerTick, brokenBlocks * damagePerBlock);
	}

	private static boolean spendEnergy(class_1309 owner, double amount) {
		if (owner instanceof class_3222 player) return EnergyModifiers.trySpendCurrent(player, amount);
		if (owner instanceof class_1308 mob) return EnergyModifiers.trySpendMobCurrent(mob, amount);
		// An owner that is neither a player nor a mob can pay only a zero or negative cost.
		return amount <= 0.0D;
	}

	private static boolean canBreak(class_1309 owner, class_3218 level, class_2338 pos, FlightConfig config) {
		// Refuses a position that fails the method_8621 check or has a non-null method_8321
		// result, a player owner failing method_8505, a state where method_26215 holds, negative
		// hardness or hardness above tier2MaximumBlockHardness, and an empty collision shape.
		if (!level.method_8621().method_11952(pos) || level.method_8321(pos) != null) return false;
		if (owner instanceof class_3222 player && !level.method_8505(player, pos)) return false;
		class_2680 state = level.method_8320(pos);
		float hardness = state.method_26214(level, pos);
		return !state.method_26215() && hardness >= 0.0F && hardness <= config.tier2MaximumBlockHardness
				&& !state.method_26220(level, pos).method_1110();
	}

	private static List<class_2338> collisionCandidates(class_1309 owner, class_243 movement, FlightConfig config) {
		class_3218 level = (class_3218) owner.method_37908();
		// The linked set drops positions shared by overlapping boxes and keeps first-seen order,
		// so candidates run from the start of the path to its end, lowest layer first within each
		// box.
		Set<class_2338> ordered = new LinkedHashSet<>();
		for (class_238 sample : sampledTunnelBoxes(owner.method_5829(), movement, config.tier2TunnelDiameter,
				config.tier2ForwardLookahead)) {
			int minX = class_3532.method_15357(sample.field_1323 + BOX_EPSILON);
			int maxX = class_3532.method_15357(sample.field_1320 - BOX_EPSILON);
			int minY = class_3532.method_15357(sample.field_1322 + BOX_EPSILON);
			int maxY = class_3532.method_15357(sample.field_1325 - BOX_EPSILON);
			int minZ = class_3532.method_15357(sample.field_1321 + BOX_EPSILON);
			int maxZ = class_3532.method_15357(sample.field_1324 - BOX_EPSILON);
			for (int y = minY; y <= maxY; ++y)
				for (int x = minX; x <= maxX; ++x)
					for (int z = minZ; z <= maxZ; ++z) {
						class_2338 pos = new class_2338(x, y, z);
						if (collisionIntersects(level, pos, sample)) ordered.add(pos.method_10062());
					}
		}
		return List.copyOf(ordered);
	}

	static List<class_238> sampledTunnelBoxes(class_238 body, class_243 movement, double diameter, double lookahead) {
		if (body == null || movement == null || !finite(movement) || movement.method_1027() < 1.0E-8D) return List.of();
		double safeDiameter = Math.max(0.1D, diameter);
		class_243 direction = movement.method_1029();
		// The swept path is the movement plus the lookahead distance along the movement's
		// direction; a negative lookahead counts as 0.
		class_243 path = movement.method_1019(direction.method_1021(Math.max(0.0D, lookahead)));
		double length = path.method_1033();
		int samples = Math.max(1, class_3532.method_15384(length / SAMPLE_SPACING));
		// Each box axis is the larger of the body's size and the diameter, with the diameter
		// floored at 0.1; every box is centred on a point of the path, so it extends equally to
		// all sides.
		double width = Math.max(safeDiameter, body.field_1320 - body.field_1323);
		double height = Math.max(safeDiameter, body.field_1325 - body.field_1322);
		double depth = Math.max(safeDiameter, body.field_1324 - body.field_1321);
		class_243 center = body.method_1005();
		List<class_238> boxes = new ArrayList<>(samples + 1);
		for (int sample = 0; sample <= samples; ++sample) {
			class_243 sampleCenter = center.method_1019(path.method_1021((double) sample / samples));
			boxes.add(new class_238(sampleCenter.field_1352 - width * 0.5D, sampleCenter.field_1351 - height * 0.5D,
					sampleCenter.field_1350 - depth * 0.5D, sampleCenter.field_1352 + width * 0.5D,
					sampleCenter.field_1351 + height * 0.5D, sampleCenter.field_1350 + depth * 0.5D));
		}
		return List.copyOf(boxes);
	}

	private static boolean collisionIntersects(class_3218 level, class_2338 pos, class_238 sample) {
		class_265 shape = level.method_8320(pos).method_26220(level, pos);
		if (shape.method_1110()) return false;
		// The shape's boxes are in block-local coordinates, so each is shifted by the block
		// position before the overlap test.
		for (class_238 local : shape.method_1090()) {
			class_238 world = local.method_989(pos.method_10263(), pos.method_10264(), pos.method_10260());
			if (world.method_994(sample)) return true;
		}
		return false;
	}

	private static boolean finite(class_243 vector) {
		return Double.isFinite(vector.field_1352) && Double.isFinite(vector.field_1351)
				&& Double.isFinite(vector.field_1350);
	}
}
