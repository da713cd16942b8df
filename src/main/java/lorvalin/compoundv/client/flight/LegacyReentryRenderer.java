/*
 * Builds translucent geometry for a heated flight effect around an entity: a two-layer shell, a
 * trailing ribbon, backward streaks and, in the aTrainSprint mode, short wakes fixed in world
 * positions. A State is updated once per tick with a center, a heading and an intensity. It keeps
 * a trail of points capped by count and summed length, a missile blend eased toward 0 or 1, and
 * tick-stamped wakes. draw then reads that State to size, orient and color its quads. All geometry
 * goes through quad, which writes every quad twice in opposite vertex order, and each point is
 * made camera-relative before it is emitted.
 */
package lorvalin.compoundv.client.flight;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_4588;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class LegacyReentryRenderer {
	private LegacyReentryRenderer() {}

	@Environment(EnvType.CLIENT)
	public static final class State {
		/**
		 * Overwritten on every update call, including repeated calls within the same tick.
		 */
		float intensity;
		/**
		 * Eased toward 1 in missile mode and toward 0 otherwise; draw clamps it and uses it to
		 * morph the shell.
		 */
		float missileBlend;
		class_243 direction = class_243.field_1353;
		/**
		 * Ordered oldest first, newest last.
		 */
		final Deque<class_243> trail = new ArrayDeque<>();
		/**
		 * Each wake records its creation tick and is dropped once it is more than 14 ticks old.
		 */
		final Deque<WorldStreak> aTrainStreaks = new ArrayDeque<>();
		private class_243 lastATrainCenter;
		private boolean wasATrainSprint;
		/**
		 * Long.MIN_VALUE makes sure the first call neither matches nor counts as going backwards.
		 */
		private long lastTick = Long.MIN_VALUE;

		/**
		 * Same as the full overload with aTrainSprint false.
		 */
		public void update(long tick, class_243 center, class_243 forward, float newIntensity, boolean missileMode) {
			update(tick, center, forward, newIntensity, missileMode, false);
		}

		public void update(
			long tick,
			class_243 center,
			class_243 forward,
			float newIntensity,
			boolean missileMode,
			boolean aTrainSprint
		) {
			// Intensity and direction follow every call, but everything below runs only once per
			// distinct tick value.
			intensity = newIntensity;
			direction = forward;
			if (tick == lastTick) return;
			// Either a tick earlier than the last one, or a jump where method_1022 from the newest
			// trail point exceeds 64, is treated as a break and clears both trails.
			boolean repeatedTick = tick < lastTick;
			if (!trail.isEmpty() && trail.peekLast().method_1022(center) > 64.0) {
				repeatedTick = true;
			}
			if (repeatedTick) {
				trail.clear();
				aTrainStreaks.clear();
				lastATrainCenter = null;
			}
			lastTick = tick;
			float blendTarget = missileMode ? 1.0F : 0.0F;
			// Closes 30% of the remaining gap per tick; from 0 toward 1 this gives 0.3, then 0.51,
			// then 0.657.
			missileBlend += (blendTarget - missileBlend) * 0.3F;
			// Entering or leaving sprint mode clears the point trail, so the ribbon and the wakes
			// never join across a switch.
			if (aTrainSprint) {
				if (!wasATrainSprint) {
					trail.clear();
					lastATrainCenter = null;
				}
				sampleATrainStreaks(tick, center, newIntensity);
			} else {
				if (wasATrainSprint) {
					trail.clear();
				}
				lastATrainCenter = null;
				// A point is added only when intensity exceeds 0.01 and method_1025 to the last
				// point is at least 0.04, so ticks with no movement do not pile up points.
				if (newIntensity > 0.01F && (trail.isEmpty() || trail.peekLast().method_1025(center) >= 0.04)) {
					trail.addLast(center);
				}
			}
			// Stored so the next tick can detect a mode change. The trail is then cut to 18
			// points, and oldest points are dropped while more than 3 remain and the summed length
			// exceeds 22.
			wasATrainSprint = aTrainSprint;
			while (trail.size() > 18) trail.removeFirst();
			while (trail.size() > 3 && length() > 22.0) trail.removeFirst();
			// The 14-tick limit matches the fade in drawATrainWorldStreaks.
			while (!aTrainStreaks.isEmpty() && tick - aTrainStreaks.peekFirst().tick() > 14L) {
				aTrainStreaks.removeFirst();
			}
		}

		/**
		 * Lays wakes along the segment from the previous center to this one. The first sample only
		 * records the center, and intensity at or below 0.08 records the center but adds nothing.
		 * A non-finite segment, or one longer than 12, clears all wakes; a segment under 0.15 adds
		 * none. At most 36 wakes are kept, oldest dropped first.
		 */
		private void sampleATrainStreaks(long tick, class_243 center, float newIntensity) {
			class_243 previous = lastATrainCenter;
			lastATrainCenter = center;
			if (previous == null || newIntensity <= 0.08F) return;

			class_243 path = center.method_1020(previous);
			double distance = path.method_1033();
			if (!Double.isFinite(distance) || distance > 12.0) {
				aTrainStreaks.clear();
				return;
			}
			if (distance < 0.15) return;

			// Scaling by 1/distance gives a unit heading; distance is at least 0.15 here.
			class_243 direction = path.method_1021(1.0 / distance);
			// One wake per 1.25 of travel, clamped to between 1 and 3. For example, a move of 2.0
			// gives ceil(1.6) = 2 wakes at fractions 1/2 and 2/2 along the segment, and a move of
			// 5.0 gives 3.
			int count = Math.min(3, Math.max(1, (int) Math.ceil(distance / 1.25)));
			for (int index = 1; index <= count; index++) {
				class_243 position = previous.method_35590(center, (double) index / (double) count);
				aTrainStreaks.addLast(new WorldStreak(position, direction, tick, newIntensity));
			}
			while (aTrainStreaks.size() > 36) aTrainStreaks.removeFirst();
		}

		/**
		 * Sums method_1022 between consecutive trail points; returns 0 for fewer than two points.
		 */
		private double length() {
			double sum = 0.0;
			class_243 previous = null;
			for (class_243 point : trail) {
				if (previous != null) sum += point.method_1022(previous);
				previous = point;
			}
			return sum;
		}

		public int trailSize() { return trail.size(); }
	}

	@Environment(EnvType.CLIENT)
	private record WorldStreak(class_243 position, class_243 motion, long tick, float heat) {}

	@Environment(EnvType.CLIENT)
	private record Basis(class_243 forward, class_243 side, class_243 up) {}

	/**
	 * Both shell layers are built around the blended shell axis, while the ribbon and the streaks
	 * use the motion basis.
	 */
	public static void draw(
		Matrix4f matrix,
		class_4588 buffer,
		class_243 camera,
		class_1297 entity,
		State state,
		class_243 center,
		float width,
		float height,
		float age,
		float quality,
		boolean drawSheath,
		boolean drawTrail,
		boolean aTrainSprint
	) {
		// Falls back to the entity's method_18798 when the stored direction is near zero; if that
		// is also near zero, nothing is drawn.
		class_243 forward = state.direction.method_1027() < 1.0E-8 ? entity.method_18798() : state.direction;
		if (forward.method_1027() < 1.0E-8) return;
		forward = forward.method_1029();
		Basis motionBasis = basis(forward);
		float intensity = state.intensity;
		float blend = class_3532.method_15363(state.missileBlend, 0.0F, 1.0F);
		// The shell axis moves from straight up at blend 0 to the heading at blend 1. If the two
		// cancel, as a straight-down heading at blend 0.5 does, giving (0,0,0), the heading is
		// used.
		class_243 shellAxis = new class_243(0.0, 1.0, 0.0).method_35590(forward, blend);
		if (shellAxis.method_1027() < 1.0E-8) shellAxis = forward;
		Basis shellBasis = basis(shellAxis.method_1029());
		// The floors govern thin entities; for example, width 0.4 gives an upright radius of
		// max(0.30, 0.272) = 0.30.
		float uprightRadius = Math.max(0.30F, width * 0.68F);
		float missileRadius = Math.max(0.34F, width * 0.62F);
		float radius = class_3532.method_16439(blend, uprightRadius, missileRadius);
		float uprightLength = Math.max(0.36F, height * 0.50F);
		float missileLength = Math.max(0.80F, height * 0.58F);
		float length = class_3532.method_16439(blend, uprightLength, missileLength);
		// Quality below 0.75 uses an 8 by 5 sheath grid, and higher quality uses 14 by 9.
		int radial = quality < 0.75F ? 8 : 14;
		int axial = quality < 0.75F ? 5 : 9;
		if (drawSheath) {
			// The outer layer is scaled by 1.30 and 1.18 with alpha 34 times intensity. The inner
			// layer appears only above intensity 0.18, and its age is offset by 9 so its flutter
			// is out of step with the outer one.
			drawSheath(matrix, buffer, camera, center, shellBasis, radius * 1.30F,
				length * 1.18F, radial, axial, age, intensity, 255, 42, 5, Math.round(34.0F * intensity));
		}
		if (drawSheath && intensity > 0.18F) {
			drawSheath(matrix, buffer, camera, center, shellBasis, radius, length,
				radial, axial, age + 9.0F, intensity, 255, 116, 12, Math.round(72.0F * intensity));
		}
		// Sprint mode draws the wakes in place of the ribbon and the streaks.
		if (aTrainSprint) {
			if (drawTrail) drawATrainWorldStreaks(matrix, buffer, camera, state, age, quality);
			return;
		}
		if (drawTrail && intensity > 0.24F) {
			drawTrail(matrix, buffer, camera, state, motionBasis, radius, intensity, quality);
		}
		// Streaks appear only above intensity 0.70: 4 of them at low quality and 9 otherwise.
		if (intensity > 0.70F) {
			drawStreaks(matrix, buffer, camera, entity.method_5628(), center, motionBasis, radius, age,
				intensity, quality < 0.75F ? 4 : 9);
		}
	}

	/**
	 * At low quality the counter is tested before it is incremented, so only the first, third,
	 * fifth and later odd-numbered wakes draw. Each wake fades linearly over 14 units of age after
	 * its tick, and an age before the tick clamps to full.
	 */
	private static void drawATrainWorldStreaks(
		Matrix4f matrix,
		class_4588 buffer,
		class_243 camera,
		State state,
		float age,
		float quality
	) {
		int rendered = 0;
		for (WorldStreak wake : state.aTrainStreaks) {
			if (quality < 0.75F && rendered++ % 2 != 0) continue;
			float wakeAge = Math.max(0.0F, age - (float) wake.tick());
			float life = class_3532.method_15363(1.0F - wakeAge / 14.0F, 0.0F, 1.0F);
			if (life <= 0.0F) continue;
			class_243 direction = wake.motion();
			class_243 side = direction.method_1036(new class_243(0.0, 1.0, 0.0));
			// When method_1036 with the up vector is near zero, the side axis falls back to
			// (1,0,0).
			if (side.method_1027() < 1.0E-6) side = new class_243(1.0, 0.0, 0.0);
			side = side.method_1029();
			class_243 up = side.method_1036(direction).method_1029();
			// At heat 1 a wake is 1.1 long and 0.125 wide; at heat 0 it is 0.55 long and 0.045
			// wide.
			double trailLength = 0.55 + 0.55 * (double) wake.heat();
			double width = 0.045 + 0.080 * (double) wake.heat();
			class_243 head = wake.position().method_1020(direction.method_1021(0.24));
			class_243 tail = head.method_1020(direction.method_1021(trailLength));
			class_243 sideWide = side.method_1021(width);
			// Narrowing the tail end to 26% tapers each wake.
			class_243 sideNarrow = sideWide.method_1021(0.26);
			// For example, heat 1 at life 0.5 gives alpha round(180 × 0.5) = 90.
			int alpha = Math.round((65.0F + 115.0F * wake.heat()) * life);
			int green = Math.round(75.0F + 75.0F * wake.heat());
			quad(matrix, buffer,
				head.method_1019(sideWide).method_1020(camera),
				tail.method_1019(sideNarrow).method_1020(camera),
				tail.method_1020(sideNarrow).method_1020(camera),
				head.method_1020(sideWide).method_1020(camera),
				255, green, 8, alpha);

			// A second quad crosses the first along the up axis, at 60% of its width and 65% of
			// its alpha.
			class_243 upWide = up.method_1021(width * 0.60);
			class_243 upNarrow = upWide.method_1021(0.26);
			quad(matrix, buffer,
				head.method_1019(upWide).method_1020(camera),
				tail.method_1019(upNarrow).method_1020(camera),
				tail.method_1020(upNarrow).method_1020(camera),
				head.method_1020(upWide).method_1020(camera),
				255, Math.round(105.0F + 90.0F * wake.heat()), 15, Math.round(alpha * 0.65F));
		}
	}

	/**
	 * Tiles an axial by radial grid, with one quad per cell joining four shellPoint corners. Alpha
	 * rises with the cell's far edge; for example, with 5 segments the first row gets 0.72 + 0.28
	 * × 0.2 = 0.776 of the base alpha, and the last row gets all of it.
	 */
	private static void drawSheath(
		Matrix4f matrix,
		class_4588 buffer,
		class_243 camera,
		class_243 center,
		Basis basis,
		float width,
		float length,
		int radial,
		int axial,
		float age,
		float intensity,
		int red,
		int green,
		int blue,
		int alpha
	) {
		for (int segment = 0; segment < axial; segment++) {
			double firstT = segment / (double) axial;
			double secondT = (segment + 1.0) / (double) axial;
			for (int slice = 0; slice < radial; slice++) {
				double firstAngle = Math.PI * 2.0 * slice / radial;
				double secondAngle = Math.PI * 2.0 * (slice + 1.0) / radial;
				class_243 a = shellPoint(center, basis, width, length, firstT, firstAngle, age).method_1020(camera);
				class_243 b = shellPoint(center, basis, width, length, secondT, firstAngle, age).method_1020(camera);
				class_243 c = shellPoint(center, basis, width, length, secondT, secondAngle, age).method_1020(camera);
				class_243 d = shellPoint(center, basis, width, length, firstT, secondAngle, age).method_1020(camera);
				int quadAlpha = Math.round(alpha * (0.72F + 0.28F * (float) secondT));
				quad(matrix, buffer, a, b, c, d, red, green, blue, quadAlpha);
			}
		}
	}

	/**
	 * Progress from 0 to 1 runs along the axis from -1.15 times length to +length via
	 * method_16436. The sine-power term narrows the ends: about 0.53 of width at progress 0, about
	 * 1.0 at 0.5 and about 0.46 at 1. Flutter varies the radius by up to 5.5% with angle, progress
	 * and age.
	 */
	private static class_243 shellPoint(
		class_243 center,
		Basis basis,
		float width,
		float length,
		double progress,
		double angle,
		float age
	) {
		double axial = class_3532.method_16436(progress, -length * 1.15, length);
		double bluntness = Math.pow(Math.max(0.0, Math.sin(Math.PI * (0.08 + progress * 0.86))), 0.46);
		double flutter = 1.0 + 0.055 * Math.sin(angle * 3.0 + progress * 11.0 - age * 0.32);
		class_243 radial = basis.side.method_1021(Math.cos(angle)).method_1019(basis.up.method_1021(Math.sin(angle)));
		return center.method_1019(basis.forward.method_1021(axial))
			.method_1019(radial.method_1021(width * bluntness * flutter));
	}

	/**
	 * The trail is copied to a list so points can be indexed. amount grows toward the newest
	 * point; for example, with 18 points the first segment uses 1/18 ≈ 0.056, so older segments
	 * are thinner and fainter. Low quality steps 2 points at a time. Every segment uses the
	 * current heading's basis, not its own direction.
	 */
	private static void drawTrail(
		Matrix4f matrix,
		class_4588 buffer,
		class_243 camera,
		State state,
		Basis basis,
		float width,
		float intensity,
		float quality
	) {
		List<class_243> visible = new ArrayList<>(state.trail);
		if (visible.size() < 2) return;
		int stride = quality < 0.75F ? 2 : 1;
		for (int index = 0; index + stride < visible.size(); index += stride) {
			class_243 oldPoint = visible.get(index);
			class_243 newPoint = visible.get(Math.min(visible.size() - 1, index + stride));
			float amount = (index + 1.0F) / visible.size();
			float stripWidth = width * (0.08F + amount * 0.34F) * intensity;
			class_243 side = basis.side.method_1021(stripWidth);
			quad(matrix, buffer, oldPoint.method_1019(side).method_1020(camera), newPoint.method_1019(side).method_1020(camera),
				newPoint.method_1020(side).method_1020(camera), oldPoint.method_1020(side).method_1020(camera),
				255, Math.round(35.0F + amount * 100.0F), 4, Math.round(18.0F + amount * 66.0F * intensity));
			class_243 up = basis.up.method_1021(stripWidth * 0.72);
			quad(matrix, buffer, oldPoint.method_1019(up).method_1020(camera), newPoint.method_1019(up).method_1020(camera),
				newPoint.method_1020(up).method_1020(camera), oldPoint.method_1020(up).method_1020(camera),
				255, Math.round(70.0F + amount * 125.0F), 12, Math.round(12.0F + amount * 48.0F * intensity));
		}
	}

	/**
	 * Uses the same ribbon layout as drawTrail with a pale palette and no intensity scaling. Its
	 * basis comes only from state.direction, and it returns when that direction is near zero.
	 */
	public static void drawGrabTrail(
		Matrix4f matrix,
		class_4588 buffer,
		class_243 camera,
		State state,
		float width,
		float quality
	) {
		if (state.direction.method_1027() < 1.0E-8) return;
		Basis basis = basis(state.direction.method_1029());
		List<class_243> visible = new ArrayList<>(state.trail);
		if (visible.size() < 2) return;
		int stride = quality < 0.75F ? 2 : 1;
		for (int index = 0; index + stride < visible.size(); index += stride) {
			class_243 oldPoint = visible.get(index);
			class_243 newPoint = visible.get(Math.min(visible.size() - 1, index + stride));
			float amount = (index + 1.0F) / visible.size();
			float stripWidth = width * (0.06F + amount * 0.27F);
			int alpha = Math.round(9.0F + amount * 48.0F);
			class_243 side = basis.side.method_1021(stripWidth);
			quad(matrix, buffer, oldPoint.method_1019(side).method_1020(camera), newPoint.method_1019(side).method_1020(camera),
				newPoint.method_1020(side).method_1020(camera), oldPoint.method_1020(side).method_1020(camera),
				232, 240, 255, alpha);
			class_243 up = basis.up.method_1021(stripWidth * 0.68);
			quad(matrix, buffer, oldPoint.method_1019(up).method_1020(camera), newPoint.method_1019(up).method_1020(camera),
				newPoint.method_1020(up).method_1020(camera), oldPoint.method_1020(up).method_1020(camera),
				255, 255, 255, Math.round(alpha * 0.72F));
		}
	}

	/**
	 * A fixed value built from entityId and index gives each streak a stable angle around the
	 * axis. travel comes from method_15385 of a value that advances with age, faster for higher
	 * indexes. It sets how far behind the center a streak starts (1 plus travel times 4 plus 7
	 * times intensity) and how far off the axis it sits. Streaks 0, 3, 6 and so on use green 180;
	 * the rest use 92.
	 */
	private static void drawStreaks(
		Matrix4f matrix,
		class_4588 buffer,
		class_243 camera,
		int entityId,
		class_243 center,
		Basis basis,
		float width,
		float age,
		float intensity,
		int count
	) {
		for (int index = 0; index < count; index++) {
			double hash = entityId * 0.754877666 + index * 1.618033989;
			double angle = hash * Math.PI * 2.0;
			double travel = class_3532.method_15385(age * (0.10 + index * 0.007) + hash);
			double distance = 1.0 + travel * (4.0 + intensity * 7.0);
			class_243 radial = basis.side.method_1021(Math.cos(angle) * width * (0.50 + travel))
				.method_1019(basis.up.method_1021(Math.sin(angle) * width * (0.50 + travel)));
			class_243 start = center.method_1020(basis.forward.method_1021(distance)).method_1019(radial);
			class_243 end = start.method_1020(basis.forward.method_1021(0.50 + intensity * 1.60));
			class_243 stripeWidth = basis.side.method_1021(0.018 + intensity * 0.025);
			quad(matrix, buffer, start.method_1019(stripeWidth).method_1020(camera), end.method_1019(stripeWidth).method_1020(camera),
				end.method_1020(stripeWidth).method_1020(camera), start.method_1020(stripeWidth).method_1020(camera),
				255, index % 3 == 0 ? 180 : 92, 5, Math.round(80.0F + intensity * 120.0F));
		}
	}

	/**
	 * When the second component (field_1351, passed as y to vertex) exceeds 0.92 in magnitude, the
	 * x axis is used as the reference instead of straight up, so the reference never nearly lines
	 * up with forward.
	 */
	private static Basis basis(class_243 forward) {
		class_243 reference = Math.abs(forward.field_1351) > 0.92 ? new class_243(1.0, 0.0, 0.0) : new class_243(0.0, 1.0, 0.0);
		class_243 side = forward.method_1036(reference).method_1029();
		class_243 up = side.method_1036(forward).method_1029();
		return new Basis(forward, side, up);
	}

	// Emits the quad in both windings so it is visible from either side.
	private static void quad(
		Matrix4f matrix,
		class_4588 buffer,
		class_243 first,
		class_243 second,
		class_243 third,
		class_243 fourth,
		int red,
		int green,
		int blue,
		int alpha
	) {
		vertex(matrix, buffer, first, red, green, blue, alpha);
		vertex(matrix, buffer, second, red, green, blue, alpha);
		vertex(matrix, buffer, third, red, green, blue, alpha);
		vertex(matrix, buffer, fourth, red, green, blue, alpha);
		vertex(matrix, buffer, fourth, red, green, blue, alpha);
		vertex(matrix, buffer, third, red, green, blue, alpha);
		vertex(matrix, buffer, second, red, green, blue, alpha);
		vertex(matrix, buffer, first, red, green, blue, alpha);
	}

	/**
	 * Points arrive already camera-relative, so the float cast works on small values, and alpha is
	 * clamped to 0 through 255 via method_15340.
	 */
	private static void vertex(Matrix4f matrix, class_4588 buffer, class_243 point, int red, int green, int blue, int alpha) {
		buffer.method_22918(matrix, (float) point.field_1352, (float) point.field_1351, (float) point.field_1350)
			.method_1336(red, green, blue, class_3532.method_15340(alpha, 0, 255))
			.method_1344();
	}
}
