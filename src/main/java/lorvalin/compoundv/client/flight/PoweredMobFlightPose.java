/*
 * Tilts the whole model of a mob that has no flying movement of its own while a flight power
 * carries it, and answers related render questions. On each render, apply takes the
 * highest-priority flight mode reported by the laser, starlight, stormfront and jetstreak clients.
 * It eases a per-entity pitch toward a target and rotates the matrix stack around the mob's
 * vertical midpoint. The pitch is kept in STATES, keyed by entity id, which renderedEyeAnchor
 * reads as well, so the anchor follows the pitch from the latest apply.
 */
package lorvalin.compoundv.client.flight;

import lorvalin.compoundv.client.jetstreak.JetstreakClient;
import lorvalin.compoundv.client.laser.LaserVisionClient;
import lorvalin.compoundv.client.necromancer.NecromancerClient;
import lorvalin.compoundv.client.speed.AfterimageRenderContext;
import lorvalin.compoundv.client.speed.SandevistanClient;
import lorvalin.compoundv.client.starlight.StarlightClient;
import lorvalin.compoundv.client.stormfront.StormfrontClient;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1307;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1331;
import net.minecraft.class_1407;
import net.minecraft.class_1593;
import net.minecraft.class_1634;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4618;
import net.minecraft.class_7833;

/**
 * Applies a smoothed whole-mesh pitch to mobs without their own flight movement while a flight
 * power is moving them.
 */
@Environment(EnvType.CLIENT)
public final class PoweredMobFlightPose {
	private static final int NO_FLIGHT = -1;
	private static final float ACTIVE_PITCH_SMOOTHING = 0.78F;
	private static final float RESET_SMOOTHING = 0.30F;
	private static final float ANGLE_EPSILON = 0.01F;
	/**
	 * An entry is created only while a flight mode is active, and is dropped once its pitch has
	 * eased back to within ANGLE_EPSILON of zero.
	 */
	private static final Map<Integer, PoseState> STATES = new HashMap<>();
	private static Object lastWorld;

	private PoweredMobFlightPose() {
	}

	public static boolean apply(class_1309 entity, float tickDelta, class_4587 matrices) {
		return apply(entity, tickDelta, matrices, null);
	}

	/**
	 * Skipped for outline buffers and for afterimage or echo render passes.
	 */
	public static boolean apply(class_1309 entity, float tickDelta, class_4587 matrices, class_4597 vertexConsumers) {
		if (entity == null
				|| matrices == null
				|| vertexConsumers instanceof class_4618
				|| !isEligibleMob(entity)
				|| isSpecialRenderPass()) {
			return false;
		}

		// The world is compared by reference, and a different world object clears STATES so that
		// old ids don't carry pitch over.
		if (lastWorld != entity.method_37908()) {
			STATES.clear();
			lastWorld = entity.method_37908();
		}

		int flightMode = activeFlightMode(entity);
		boolean active = flightMode != NO_FLIGHT;
		// With no stored state and no active mode there is nothing to ease, so the matrices are
		// left untouched.
		PoseState state = STATES.get(entity.method_5628());
		if (state == null && !active) {
			return false;
		}
		if (state == null) {
			state = new PoseState();
			STATES.put(entity.method_5628(), state);
		}

		// Tick count plus the clamped partial tick. The pitch steps once per distinct frame time,
		// even if apply runs several times for the same frame.
		float renderTime = entity.field_6012 + class_3532.method_15363(tickDelta, 0.0F, 1.0F);
		if (state.lastRenderTime != renderTime) {
			float target = active
					? targetPitch((class_1308) entity, flightMode, tickDelta)
					: 0.0F;
			float smoothing = active ? ACTIVE_PITCH_SMOOTHING : RESET_SMOOTHING;
			// Moves the stored pitch a fraction of the way to the target: 0.78 while active, 0.30
			// while leveling out. For example, from 0 toward 60 it becomes 46.8 after one step,
			// and 10 easing back toward 0 becomes 7.
			state.pitchDegrees = class_3532.method_17821(smoothing, state.pitchDegrees, target);
			state.lastRenderTime = renderTime;
		}
		// Once flight has ended and the model is nearly level, the entry is dropped and no
		// rotation is applied.
		if (!active && Math.abs(state.pitchDegrees) <= ANGLE_EPSILON) {
			STATES.remove(entity.method_5628());
			return false;
		}

		// Rotates about half the entity height (at least 0.05) so that the mesh pivots in place
		// rather than around its feet.
		float visualCenterY = Math.max(0.05F, entity.method_17682() * 0.5F);
		matrices.method_46416(0.0F, visualCenterY, 0.0F);
		matrices.method_22907(class_7833.field_40714.rotationDegrees(-state.pitchDegrees));
		matrices.method_46416(0.0F, -visualCenterY, 0.0F);
		return true;
	}

	/**
	 * Eye position of the rendered mesh, following the pitch applied around its visual center.
	 */
	public static class_243 renderedEyeAnchor(class_1309 entity, float tickDelta) {
		var sample = SandevistanClient.renderSample(entity, tickDelta);
		double standingEyeHeight = entity.method_18381(sample.pose());
		PoseState state = STATES.get(entity.method_5628());
		// With no stored pitch, or a negligible one, the anchor is the plain position raised by
		// the standing eye height.
		if (state == null || Math.abs(state.pitchDegrees) <= ANGLE_EPSILON) {
			return sample.position().method_1031(0.0, standingEyeHeight, 0.0);
		}

		// Rotates the eye offset about the same pivot that apply uses. Its height above the center
		// scales by cos of the pitch, and it shifts along the body-yaw forward vector by sin.
		// Example: height 2, eye 1.7, pitch 90 gives an offset of 0.7 that lands at height 1.0,
		// 0.7 blocks opposite the forward vector.
		double visualCenterY = Math.max(0.05, entity.method_17682() * 0.5);
		double eyeFromCenter = standingEyeHeight - visualCenterY;
		double pitch = Math.toRadians(-state.pitchDegrees);
		double yaw = Math.toRadians(sample.bodyYaw());
		class_243 forward = new class_243(-Math.sin(yaw), 0.0, Math.cos(yaw));
		return sample.position()
				.method_1031(0.0, visualCenterY + eyeFromCenter * Math.cos(pitch), 0.0)
				.method_1019(forward.method_1021(eyeFromCenter * Math.sin(pitch)));
	}

	/**
	 * True while an eligible mob is airborne under an active flight mode, so its walk animation
	 * can be held.
	 */
	public static boolean suppressWalkAnimation(class_1309 entity) {
		return entity != null
				&& !entity.method_24828()
				&& isEligibleMob(entity)
				&& activeFlightMode(entity) != NO_FLIGHT;
	}

	/**
	 * Whether the head should follow the direction of travel: only for airborne eligible mobs
	 * whose flight mode ranks at least as high as the generic one.
	 */
	public static boolean alignHeadWithTravel(class_1309 entity) {
		if (entity == null || entity.method_24828() || !isEligibleMob(entity)) {
			return false;
		}
		// Priority 2 or higher covers modes 0, 2, 3 and 4; mode 1 and no flight rank lower.
		return modePriority(activeFlightMode(entity)) >= 2;
	}

	public static void reset() {
		STATES.clear();
		lastWorld = null;
	}

	/**
	 * Only living, non-removed mob entities qualify. Players, the listed classes and mobs with
	 * native flight are excluded, as are entities matching any of the remaining state checks.
	 */
	private static boolean isEligibleMob(class_1309 entity) {
		if (!(entity instanceof class_1308 mob)
				|| entity instanceof class_1657
				|| entity instanceof class_1593
				|| entity instanceof class_1307
				|| hasNativeFlightCapability(mob)
				|| !entity.method_5805()
				|| entity.method_31481()
				|| entity.field_6213 > 0
				|| entity.method_41328(class_4050.field_18078)
				|| entity.method_6123()) {
			return false;
		}
		return true;
	}

	private static boolean hasNativeFlightCapability(class_1308 mob) {
		// Mobs with their own flying movement or navigation keep their native orientation.
		return mob instanceof class_1634
				|| mob.method_5962() instanceof class_1331
				|| mob.method_5942() instanceof class_1407;
	}

	private static boolean isSpecialRenderPass() {
		return AfterimageRenderContext.isRendering() || NecromancerClient.RENDERING_ECHO.get();
	}

	/**
	 * Folds each source in turn through chooseMoreSpecificMode. On equal priority the earlier
	 * source is kept; for example, modes 2 and 4 both rank 3, so whichever is reported first wins.
	 */
	private static int activeFlightMode(class_1297 entity) {
		int mode = NO_FLIGHT;
		mode = chooseMoreSpecificMode(mode, LaserVisionClient.getFlightVisualMode(entity));
		mode = chooseMoreSpecificMode(mode, StarlightClient.getFlightVisualMode(entity));
		mode = chooseMoreSpecificMode(mode, StormfrontClient.getFlightVisualMode(entity));
		mode = chooseMoreSpecificMode(mode, JetstreakClient.getFlightVisualMode(entity));
		return mode;
	}

	private static int chooseMoreSpecificMode(int current, int candidate) {
		// A negative candidate means that source reports no flight, and it is ignored.
		if (candidate < 0) {
			return current;
		}
		return modePriority(candidate) > modePriority(current) ? candidate : current;
	}

	/**
	 * Mode 3 ranks highest, then 2 and 4, then 0, then 1; NO_FLIGHT and unknown values rank 0.
	 */
	private static int modePriority(int mode) {
		return switch (mode) {
			case 0 -> 2;
			case 1 -> 1;
			case 2, 4 -> 3;
			case 3 -> 4;
			default -> 0;
		};
	}

	private static float targetPitch(class_1308 entity, int flightMode, float tickDelta) {
		if (entity.method_24828()) {
			return 0.0F;
		}
		// Mode 1 keeps the mob level.
		if (flightMode == 1 || flightMode == 1 || flightMode == 1 || flightMode == 1) {
			return 0.0F;
		}

		// The lean follows the interpolated body pitch.
		float bodyPitch = class_3532.method_16439(tickDelta, entity.field_6004, entity.method_36455());
		// Example: a body pitch of 30 gives a 60 degree lean, and -90 gives the maximum of 180.
		return class_3532.method_15363(90.0F - bodyPitch, 0.0F, 180.0F);
	}

	@Environment(EnvType.CLIENT)
	private static final class PoseState {
		private float pitchDegrees;
		/**
		 * NaN equals no render time, so the first apply always computes a step.
		 */
		private float lastRenderTime = Float.NaN;
	}
}
