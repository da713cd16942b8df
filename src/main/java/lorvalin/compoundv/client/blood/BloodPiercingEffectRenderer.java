/*
 * Draws a beam effect along a path of world points, plus one-shot surface marks, release bursts
 * and impact bursts, by emitting colored quads into a vertex consumer. The beam path goes through
 * CurveFrame, which drops repeated points, measures cumulative length and attaches a side/up frame
 * to each point; the draw methods then sample that frame by distance. Positions are made
 * camera-relative by subtracting cameraPos before vertices are written. hitSeed feeds hashUnit and
 * seedPhase, so a given seed always gives the same angles, sizes and UV window. The timed effects
 * take ticks over maxTicks as progress and fade out as it approaches 1. The class holds no state
 * between calls.
 */
package lorvalin.compoundv.client.blood;

import lorvalin.compoundv.client.render.FiskBeamExperiment;
import lorvalin.compoundv.laser.BeamCoreProfile;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1058;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_4588;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
final class BloodPiercingEffectRenderer {
	/**
	 * Threshold shared by the squared-length checks and the point-dedup check; below it a vector
	 * is treated as zero.
	 */
	private static final double EPSILON = 1.0E-8;
	/**
	 * Number of wavering ribbons around the beam, spaced a third of a turn apart.
	 */
	private static final int FLOW_LANES = 3;
	/**
	 * Upper bound on flow ribbon steps; past a path length of 76.8 (48 × 1.6) the steps get longer
	 * instead of more numerous.
	 */
	private static final int MAX_FLOW_SEGMENTS = 48;

	private BloodPiercingEffectRenderer() {
	}

	static void drawAnimatedBeam(
			Matrix4f matrix,
			class_4588 vertexConsumer,
			class_243 cameraPos,
			class_243 worldStart,
			class_243 worldEnd,
			float radius,
			double gametime,
			long hitSeed,
			float age,
			boolean continuing
	) {
		// Two-point form; wraps the endpoints in a list and defers to the path form below.
		drawAnimatedBeam(matrix, vertexConsumer, cameraPos, List.of(worldStart, worldEnd), radius, gametime, hitSeed, age, continuing);
	}

	static void drawAnimatedBeam(
			Matrix4f matrix,
			class_4588 vertexConsumer,
			class_243 cameraPos,
			List<class_243> worldPoints,
			float radius,
			double gametime,
			long hitSeed,
			float age,
			boolean continuing
	) {
		// A null frame means fewer than two distinct points or zero total length, in which case
		// nothing at all is drawn.
		CurveFrame frame = CurveFrame.create(worldPoints);
		if (frame == null) {
			return;
		}
		// The switch only replaces the core tube; the flow ribbons, surges and travel head below
		// are drawn on either branch.
		if (FiskBeamExperiment.isEnabled()) {
			FiskBeamExperiment.drawWorldPath(
					matrix,
					cameraPos,
					worldPoints,
					11015465,
					radius,
					0.0F,
					BeamCoreProfile.BLACK_CORE
			);
		} else {
			drawBloodPath(matrix, vertexConsumer, cameraPos, frame, radius);
		}
		drawFlowRibbons(matrix, vertexConsumer, cameraPos, frame, radius, gametime, hitSeed, continuing);
		drawPressureSurges(matrix, vertexConsumer, cameraPos, frame, radius, gametime, hitSeed, continuing);
		drawTravelHead(matrix, vertexConsumer, cameraPos, frame, radius, gametime, age, hitSeed);
	}

	static void drawSurfaceMark(
			Matrix4f matrix,
			class_4588 vertexConsumer,
			class_1058 sprite,
			int light,
			class_243 cameraPos,
			class_243 worldPos,
			class_243 worldNormal,
			float radius,
			float alpha,
			long hitSeed
	) {
		// Falls back to world up when the normal is near zero, so a missing normal still gives a
		// horizontal mark.
		class_243 normal = normalized(worldNormal, new class_243(0.0, 1.0, 0.0));
		Axes axes = axes(normal);
		// The seeded angle rotates the mark within its plane, so marks from different hits do not
		// all line up.
		double angle = seedPhase(hitSeed);
		class_243 sideDir = axes.side.method_1021(Math.cos(angle)).method_1019(axes.up.method_1021(Math.sin(angle)));
		class_243 upDir = normal.method_1036(sideDir).method_1029();
		class_243 center = worldPos.method_1020(cameraPos);
		// Width spans 0.86 to 1.10 times radius and height 0.72 to 0.97 times radius; height uses
		// a different seed mix so the two do not vary together.
		float width = radius * (0.86F + (float)hashUnit(hitSeed) * 0.24F);
		float height = radius * (0.72F + (float)hashUnit(hitSeed ^ 0x4D41524BL) * 0.25F);
		MarkUv markUv = markUv(sprite, hitSeed);
		// Larger, darker base layer at 1.18 times size and lower alpha; both layers share the same
		// UV window so their patterns line up.
		drawTexturedSurfaceQuad(matrix, vertexConsumer, center, sideDir, upDir, width * 1.18F, height * 1.18F, 84, 20, 28, Math.round(145.0F * alpha), markUv, light);
		// The brighter top layer sits 0.01 along the normal so the two quads are not coplanar.
		drawTexturedSurfaceQuad(matrix, vertexConsumer, center.method_1019(normal.method_1021(0.01)), sideDir, upDir, width, height, 24, 18, 20, Math.round(225.0F * alpha), markUv, light);
	}

	static void drawRelease(Matrix4f matrix, class_4588 vertexConsumer, class_243 cameraPos, class_243 worldPos, class_243 worldDirection, float ticks, float maxTicks, long hitSeed) {
		// Math.max keeps maxTicks of zero or below from dividing by zero; it is treated as 1.
		float progress = class_3532.method_15363(ticks / Math.max(1.0F, maxTicks), 0.0F, 1.0F);
		float alpha = 1.0F - progress;
		// Once progress reaches 1 the effect is finished and draws nothing.
		if (alpha <= 0.0F) {
			return;
		}

		class_243 direction = normalized(worldDirection, new class_243(0.0, 0.0, 1.0));
		class_243 ringCenter = worldPos.method_1019(direction.method_1021(0.05 + progress * 0.18));
		// Worked example: at progress 0.5, easeOut gives 0.75, so outerRadius is 0.18 + 0.66 =
		// 0.84 and innerRadius is 0.84 × 0.77 ≈ 0.647, a ring that widens fast then slows.
		float outerRadius = 0.18F + easeOut(progress) * 0.88F;
		float innerRadius = outerRadius * (0.7F + progress * 0.14F);
		// Squaring alpha makes the outer ring fade faster than the other layers; at alpha 0.5 this
		// gives round(51.25) = 51.
		int ringAlpha = Math.round(205.0F * alpha * alpha);
		// The ring center drifts forward along the direction from 0.05 to 0.23 over the effect's
		// life.
		drawRing(matrix, vertexConsumer, cameraPos, ringCenter, direction, outerRadius, innerRadius, 160, 9, 30, ringAlpha);
		drawRing(matrix, vertexConsumer, cameraPos, ringCenter.method_1019(direction.method_1021(0.025)), direction, outerRadius * 0.58F, innerRadius * 0.48F, 246, 28, 66, Math.round(190.0F * alpha));

		float billboardSize = 0.20F + progress * 0.42F;
		drawBillboard(matrix, vertexConsumer, cameraPos, ringCenter, billboardSize, 91, 0, 16, Math.round(155.0F * alpha));
		drawBillboard(matrix, vertexConsumer, cameraPos, ringCenter.method_1019(direction.method_1021(0.02)), billboardSize * 0.43F, 255, 35, 75, Math.round(230.0F * alpha));

		Axes axes = axes(direction);
		// Eight streaks spaced 45 degrees apart, turned as a group by a seeded offset of up to
		// 0.28 of a full turn.
		for (int i = 0; i < 8; i++) {
			double angle = (Math.PI * 2.0 * i / 8.0) + seedPhase(hitSeed) * 0.28;
			class_243 radialDir = axes.side.method_1021(Math.cos(angle)).method_1019(axes.up.method_1021(Math.sin(angle)));
			// Length grows with progress and adds a per-streak seeded 0 to 0.22, so streaks differ
			// in reach.
			double length = 0.24 + progress * 0.72 + hashUnit(hitSeed + i * 31L) * 0.22;
			class_243 start = ringCenter.method_1019(radialDir.method_1021(0.08));
			class_243 end = ringCenter.method_1019(radialDir.method_1021(length)).method_1019(direction.method_1021(0.16 + progress * 0.24));
			drawRibbon(matrix, vertexConsumer, cameraPos, start, end, 0.018F * alpha, 175, 7, 34, Math.round(185.0F * alpha));
		}
	}

	static void drawImpact(Matrix4f matrix, class_4588 vertexConsumer, class_243 cameraPos, class_243 worldPos, class_243 worldNormal, float ticks, float maxTicks, long hitSeed) {
		float progress = class_3532.method_15363(ticks / Math.max(1.0F, maxTicks), 0.0F, 1.0F);
		float alpha = 1.0F - progress;
		if (alpha <= 0.0F) {
			return;
		}

		class_243 normal = normalized(worldNormal, new class_243(0.0, 1.0, 0.0));
		// Lifting the center 0.012 along the normal keeps the flat rings off the hit surface.
		class_243 center = worldPos.method_1019(normal.method_1021(0.012));

		// Same growth curve as drawRelease but smaller: at progress 0.5 the outer ring is 0.10 +
		// 0.75 × 0.62 = 0.565.
		float ringOuter = 0.10F + easeOut(progress) * 0.62F;
		float ringInner = ringOuter * (0.48F + progress * 0.30F);
		drawRing(matrix, vertexConsumer, cameraPos, center, normal, ringOuter, ringInner, 126, 2, 24, Math.round(190.0F * alpha));
		drawRing(matrix, vertexConsumer, cameraPos, center.method_1019(normal.method_1021(0.018)), normal, ringOuter * 0.52F, ringInner * 0.42F, 241, 20, 57, Math.round(225.0F * alpha * alpha));

		float flash = 0.13F + progress * 0.24F;
		drawBillboard(matrix, vertexConsumer, cameraPos, center, flash, 120, 2, 24, Math.round(165.0F * alpha));
		drawBillboard(matrix, vertexConsumer, cameraPos, center.method_1019(normal.method_1021(0.02)), flash * 0.40F, 255, 31, 70, Math.round(235.0F * alpha));

		Axes axes = axes(normal);
		// Nine rays; each also gets a plume drawn on the opposite side of the normal from the
		// rays' lift.
		for (int i = 0; i < 9; i++) {
			double angle = (Math.PI * 2.0 * i / 9.0) + seedPhase(hitSeed);
			class_243 radialDir = axes.side.method_1021(Math.cos(angle)).method_1019(axes.up.method_1021(Math.sin(angle)));
			// Seeded base length of 0.18 to 0.64, scaled from 1.0 at the start down to 0.72 as
			// alpha reaches zero.
			double rayLength = (0.18 + hashUnit(hitSeed ^ (i * 40503L)) * 0.46) * (0.72 + alpha * 0.28);
			class_243 start = center.method_1019(radialDir.method_1021(0.025));
			class_243 end = center.method_1019(radialDir.method_1021(rayLength)).method_1019(normal.method_1021(0.06 + alpha * 0.18));
			drawRibbon(matrix, vertexConsumer, cameraPos, start, end, 0.014F + 0.015F * alpha, 184, 5, 38, Math.round(220.0F * alpha));

			// Subtracting the normal sends the plume away from the side the rays lean toward; its
			// length shrinks as alpha falls.
			class_243 plumeEnd = center.method_1020(normal.method_1021(0.20 + 0.58 * alpha)).method_1019(radialDir.method_1021(0.08 + hashUnit(hitSeed + i * 17L) * 0.16));
			drawRibbon(matrix, vertexConsumer, cameraPos, center, plumeEnd, 0.025F + 0.028F * alpha, 92, 0, 17, Math.round(155.0F * alpha));
		}
	}

	private static void drawFlowRibbons(
			Matrix4f matrix,
			class_4588 vertexConsumer,
			class_243 cameraPos,
			CurveFrame frame,
			float radius,
			double gametime,
			long hitSeed,
			boolean continuing
	) {
		// Roughly one step per 1.6 units, clamped to 2..48; a path of length 10 gives ceil(6.25) =
		// 7 steps of about 1.43 each.
		int segments = class_3532.method_15340((int)Math.ceil(frame.length / 1.6), 2, MAX_FLOW_SEGMENTS);
		double stepLength = frame.length / segments;
		// Continuing beams scroll their waves more slowly than fresh ones.
		double flowSpeed = continuing ? 2.35 : 3.15;

		for (int lane = 0; lane < FLOW_LANES; lane++) {
			class_243 previous = null;

			for (int i = 0; i <= segments; i++) {
				// Math.min keeps the final step from overshooting the path end through rounding.
				double distance = Math.min(frame.length, i * stepLength);
				PathSample sample = frame.sample(distance);
				// Each lane sits at its base angle and wobbles by up to 0.48 radians as the wave
				// travels along the path over time.
				double angle = (lane * (Math.PI * 2.0 / FLOW_LANES))
						+ Math.sin((distance * 0.76) - gametime * flowSpeed + seedPhase(hitSeed)) * 0.48;
				// Lane distance from the center varies between 1.0 and 1.36 times radius, so the
				// ribbons ride just outside the tube.
				double laneRadius = 1.18 + 0.18 * Math.sin((distance * 1.12) - gametime * 3.4 + lane * 1.9 + seedPhase(hitSeed));
				class_243 radialDir = sample.axes.side.method_1021(Math.cos(angle)).method_1019(sample.axes.up.method_1021(Math.sin(angle)));
				class_243 point = sample.point.method_1019(radialDir.method_1021(radius * laneRadius));
				// The first point of each lane only seeds previous; ribbons join consecutive
				// points, so each lane draws exactly segments pieces.
				if (previous != null) {
					float waveAlpha = 0.55F + 0.45F * (float)Math.sin((distance * 0.54) - gametime * 4.2 + lane * 2.1 + seedPhase(hitSeed));
					// waveAlpha ranges 0.1 to 1.0, so the max never clips and alpha runs from 77
					// to 140.
					int alpha = Math.round(70.0F + 70.0F * Math.max(0.0F, waveAlpha));
					drawRibbon(matrix, vertexConsumer, cameraPos, previous, point, Math.max(0.006F, radius * 0.23F), 111, 1, 22, alpha);
				}
				previous = point;
			}
		}
	}

	private static void drawPressureSurges(
			Matrix4f matrix,
			class_4588 vertexConsumer,
			class_243 cameraPos,
			CurveFrame frame,
			float radius,
			double gametime,
			long hitSeed,
			boolean continuing
	) {
		// Continuing beams show three surges spaced a third of the cycle apart; otherwise one.
		int pressureCount = continuing ? 3 : 1;
		// Surge length is 14% of the path, clamped to 0.45..2.4; a path of length 10 gives 1.4.
		double surgeLength = Math.max(0.45, Math.min(2.4, frame.length * 0.14));
		for (int i = 0; i < pressureCount; i++) {
			// phase wraps into [0, 1) so each surge loops from start to end of the path;
			// continuing beams cycle at 0.26 per time unit versus 0.44.
			double phase = fractional((gametime * (continuing ? 0.26 : 0.44))
					+ (seedPhase(hitSeed) * 0.10)
					+ (i / (double)pressureCount));
			double center = phase * frame.length;
			// The surge extends 68% behind its center and 32% ahead; with length 1.4 and center 5
			// it covers 4.048 to 5.448, trimmed at the path ends.
			double start = Math.max(0.0, center - surgeLength * 0.68);
			double end = Math.min(frame.length, center + surgeLength * 0.32);
			// Near the path start or end the trimmed span can shrink to almost nothing; such
			// slivers are skipped.
			if (end - start < 0.04) {
				continue;
			}

			List<class_243> segment = frame.slice(start, end);
			// The slice always has at least two points, but they can coincide, so create may still
			// return null.
			CurveFrame segmentFrame = CurveFrame.create(segment);
			if (segmentFrame != null) {
				// Surges reuse the four-layer tube at 1.2 times radius, so they read as bulges
				// travelling along the beam.
				drawBloodPath(matrix, vertexConsumer, cameraPos, segmentFrame, radius * 1.2F);
			}
		}
	}

	private static void drawTravelHead(
			Matrix4f matrix,
			class_4588 vertexConsumer,
			class_243 cameraPos,
			CurveFrame frame,
			float radius,
			double gametime,
			float age,
			long hitSeed
	) {
		// Sampling at the full length yields the last point and its tangent, used as the travel
		// direction.
		PathSample end = frame.sample(frame.length);
		class_243 direction = end.tangent;
		// The head starts at 2.3 times size at age 0 (1.65 at age 4) and settles to 1.0 from age 8
		// on.
		float launchBurst = 1.0F + Math.max(0.0F, 1.0F - age / 8.0F) * 1.3F;
		float pulse = 0.9F + 0.1F * (float)Math.sin(gametime * 7.2 + seedPhase(hitSeed));
		// Pulse stays within 0.8 to 1.0, and the 0.12 floor keeps the halo visible on very thin
		// beams.
		float travelHalo = Math.max(0.12F, radius * 4.4F) * launchBurst * pulse;

		// Pushing the center slightly past the end point places the glow ahead of the tube's end.
		class_243 center = end.point.method_1019(direction.method_1021(Math.max(0.012, radius * 0.35)));
		drawBillboard(matrix, vertexConsumer, cameraPos, center, travelHalo, 97, 0, 17, 128);
		drawBillboard(matrix, vertexConsumer, cameraPos, center, travelHalo * 0.46F, 236, 20, 55, 218);
		drawBillboard(matrix, vertexConsumer, cameraPos, center.method_1019(direction.method_1021(0.015)), travelHalo * 0.18F, 255, 76, 104, 245);

		// Six rays 60 degrees apart; each end is pulled back by half the halo so the rays trail
		// behind the head.
		for (int i = 0; i < 6; i++) {
			double angle = (Math.PI * i / 3.0) + seedPhase(hitSeed) * 0.4;
			class_243 radialDir = end.axes.side.method_1021(Math.cos(angle)).method_1019(end.axes.up.method_1021(Math.sin(angle)));
			class_243 start = center.method_1019(radialDir.method_1021(radius * 0.45));
			class_243 rayEnd = center.method_1019(radialDir.method_1021(travelHalo * (0.72 + hashUnit(hitSeed + i) * 0.40)))
					.method_1020(direction.method_1021(travelHalo * 0.50));
			drawRibbon(matrix, vertexConsumer, cameraPos, start, rayEnd, Math.max(0.006F, radius * 0.20F), 181, 6, 38, 175);
		}
	}

	/**
	 * Builds two directions perpendicular to the given one, using world up as the reference.
	 */
	private static Axes axes(class_243 normal) {
		class_243 side = normal.method_1036(new class_243(0.0, 1.0, 0.0));
		// When the input is vertical the reference gives nothing usable, so a fixed x axis is
		// used; the result then is not made perpendicular to the input, and callers only use it as
		// a starting guess or for vertical normals.
		if (side.method_1027() < EPSILON) {
			side = new class_243(1.0, 0.0, 0.0);
		} else {
			side = side.method_1029();
		}
		return new Axes(side, side.method_1036(normal).method_1029());
	}

	private static void drawBloodPath(
			Matrix4f matrix,
			class_4588 vertexConsumer,
			class_243 cameraPos,
			CurveFrame frame,
			float radius
	) {
		// Four nested tubes from widest and faintest (alpha 54) to narrowest and brightest, giving
		// a dark rim around a lighter core.
		drawPathLayer(matrix, vertexConsumer, cameraPos, frame, radius * 1.22F, 10, 36, 0, 6, 54);
		drawPathLayer(matrix, vertexConsumer, cameraPos, frame, radius, 10, 74, 0, 12, 210);
		drawPathLayer(matrix, vertexConsumer, cameraPos, frame, radius * 0.70F, 8, 115, 0, 19, 228);
		drawPathLayer(matrix, vertexConsumer, cameraPos, frame, radius * 0.34F, 6, 168, 21, 41, 236);
	}

	private static void drawPathLayer(
			Matrix4f matrix,
			class_4588 vertexConsumer,
			class_243 cameraPos,
			CurveFrame frame,
			float radius,
			int sides,
			int r,
			int g,
			int b,
			int alpha
	) {
		// points and samples have the same size and index order, so segment i joins sample i to
		// sample i+1.
		for (int segment = 0; segment < frame.points.size() - 1; segment++) {
			PathSample a = frame.samples.get(segment);
			PathSample c = frame.samples.get(segment + 1);
			class_243 centerA = a.point.method_1020(cameraPos);
			class_243 centerB = c.point.method_1020(cameraPos);
			// Each side becomes one quad between matching angles on the two end rings; both rings
			// use their own sample axes, so bends do not pinch the tube.
			for (int i = 0; i < sides; i++) {
				double angleA = (Math.PI * 2.0 * i / sides);
				double angleB = (Math.PI * 2.0 * (i + 1) / sides);
				class_243 a0 = ringPoint(centerA, a.axes, angleA, radius);
				class_243 a1 = ringPoint(centerA, a.axes, angleB, radius);
				class_243 b0 = ringPoint(centerB, c.axes, angleA, radius);
				class_243 b1 = ringPoint(centerB, c.axes, angleB, radius);
				// Faces near angle 0 on the side axis get full color and the rest drop to 0.78, a
				// cheap fixed light direction.
				float shade = 0.78F + 0.22F * (float)Math.max(0.0, Math.cos(angleA));
				quadDoubleSided(matrix, vertexConsumer, a0, b0, b1, a1, Math.round(r * shade), Math.round(g * shade), Math.round(b * shade), alpha);
			}
		}
	}

	private static void drawTexturedSurfaceQuad(
			Matrix4f matrix,
			class_4588 vertexConsumer,
			class_243 center,
			class_243 sideDir,
			class_243 upDir,
			float width,
			float height,
			int r,
			int g,
			int b,
			int alpha,
			MarkUv uv,
			int light
	) {
		// width and height are half-extents: the quad spans twice each from the center.
		class_243 horizontal = sideDir.method_1021(width);
		class_243 vertical = upDir.method_1021(height);
		class_243 first = center.method_1019(horizontal).method_1019(vertical);
		class_243 second = center.method_1020(horizontal).method_1019(vertical);
		class_243 third = center.method_1020(horizontal).method_1020(vertical);
		class_243 fourth = center.method_1019(horizontal).method_1020(vertical);
		texturedQuad(matrix, vertexConsumer, first, second, third, fourth, r, g, b, alpha, uv, light);
	}

	private static void texturedQuad(
			Matrix4f matrix,
			class_4588 vertexConsumer,
			class_243 first,
			class_243 second,
			class_243 third,
			class_243 fourth,
			int r,
			int g,
			int b,
			int alpha,
			MarkUv uv,
			int light
	) {
		// The corner built with plus side and plus up takes maxU/minV; the others follow around
		// the quad so the texture is not mirrored between layers.
		texturedVertex(matrix, vertexConsumer, first, r, g, b, alpha, uv.maxU, uv.minV, light);
		texturedVertex(matrix, vertexConsumer, second, r, g, b, alpha, uv.minU, uv.minV, light);
		texturedVertex(matrix, vertexConsumer, third, r, g, b, alpha, uv.minU, uv.maxV, light);
		texturedVertex(matrix, vertexConsumer, fourth, r, g, b, alpha, uv.maxU, uv.maxV, light);
	}

	private static void texturedVertex(
			Matrix4f matrix,
			class_4588 vertexConsumer,
			class_243 pos,
			int r,
			int g,
			int b,
			int alpha,
			float u,
			float v,
			int light
	) {
		vertexConsumer.method_22918(matrix, (float)pos.field_1352, (float)pos.field_1351, (float)pos.field_1350)
				.method_1336(r, g, b, class_3532.method_15340(alpha, 0, 255))
				.method_22913(u, v)
				.method_22916(light)
				.method_1344();
	}

	private static MarkUv markUv(class_1058 sprite, long hitSeed) {
		// Picks an integer offset from 0 to 12 in each axis; with the window four units wide, its
		// far edge stays within 16.
		int u = Math.min(12, (int)(hashUnit(hitSeed ^ 0x243F6A8885A308D3L) * 13.0));
		int v = Math.min(12, (int)(hashUnit(hitSeed ^ 0x13198A2E03707344L) * 13.0));
		return new MarkUv(sprite.method_4580(u), sprite.method_4570(v), sprite.method_4580(u + 4), sprite.method_4570(v + 4));
	}

	private static void drawRing(Matrix4f matrix, class_4588 vertexConsumer, class_243 cameraPos, class_243 worldCenter, class_243 worldNormal, float outerRadius, float innerRadius, int r, int g, int b, int alpha) {
		// Skips invisible or inverted rings; callers scale inner below outer, so the check only
		// trips on zero alpha or odd inputs.
		if (alpha <= 0 || outerRadius <= innerRadius || innerRadius < 0.0F) {
			return;
		}

		class_243 normal = normalized(worldNormal, new class_243(0.0, 0.0, 1.0));
		Axes axes = axes(normal);
		class_243 center = worldCenter.method_1020(cameraPos);
		// Twelve segments per ring regardless of size, 30 degrees each.
		int segments = 12;
		for (int i = 0; i < segments; i++) {
			double angle0 = (Math.PI * 2.0 * i / segments);
			double angle1 = (Math.PI * 2.0 * (i + 1) / segments);
			class_243 outer0 = ringPoint(center, axes, angle0, outerRadius);
			class_243 outer1 = ringPoint(center, axes, angle1, outerRadius);
			class_243 inner0 = ringPoint(center, axes, angle0, innerRadius);
			class_243 inner1 = ringPoint(center, axes, angle1, innerRadius);
			quadDoubleSided(matrix, vertexConsumer, outer0, outer1, inner1, inner0, r, g, b, alpha);
		}
	}

	private static class_243 ringPoint(class_243 center, Axes axes, double angle, float radius) {
		return center.method_1019(axes.side.method_1021(Math.cos(angle) * radius)).method_1019(axes.up.method_1021(Math.sin(angle) * radius));
	}

	private static void drawRibbon(Matrix4f matrix, class_4588 vertexConsumer, class_243 cameraPos, class_243 worldStart, class_243 worldEnd, float width, int r, int g, int b, int alpha) {
		// The ribbon is a flat strip turned to face the camera across its own direction.
		class_243 direction = worldEnd.method_1020(worldStart);
		class_243 center = worldStart.method_1019(worldEnd).method_1021(0.5);
		class_243 toCamera = cameraPos.method_1020(center);
		class_243 side = direction.method_1036(toCamera);
		// When the camera looks straight along the strip, world up is used instead; if that also
		// fails the strip is vertical and seen end-on, so it is skipped.
		if (side.method_1027() < EPSILON) {
			side = direction.method_1036(new class_243(0.0, 1.0, 0.0));
		}
		if (side.method_1027() < EPSILON) {
			return;
		}
		// width is a half-width, since the offset is added on one edge and subtracted on the
		// other.
		side = side.method_1029().method_1021(width);
		class_243 first = worldStart.method_1019(side).method_1020(cameraPos);
		class_243 second = worldEnd.method_1019(side).method_1020(cameraPos);
		class_243 third = worldEnd.method_1020(side).method_1020(cameraPos);
		class_243 fourth = worldStart.method_1020(side).method_1020(cameraPos);
		quadDoubleSided(matrix, vertexConsumer, first, second, third, fourth, r, g, b, alpha);
	}

	private static void drawBillboard(Matrix4f matrix, class_4588 vertexConsumer, class_243 cameraPos, class_243 worldPos, float size, int r, int g, int b, int alpha) {
		class_243 toCamera = cameraPos.method_1020(worldPos);
		// A billboard at the camera position has no facing direction, so it is not drawn.
		if (toCamera.method_1027() < EPSILON) {
			return;
		}
		// right comes from world up and the view direction; straight above or below the position
		// it falls back to the x axis.
		class_243 right = new class_243(0.0, 1.0, 0.0).method_1036(toCamera);
		if (right.method_1027() < EPSILON) {
			right = new class_243(1.0, 0.0, 0.0);
		} else {
			right = right.method_1029();
		}
		// up is rebuilt from the view direction and right so the quad faces the camera with square
		// corners; size is a half-extent.
		class_243 up = toCamera.method_1029().method_1036(right).method_1029();
		right = right.method_1021(size);
		up = up.method_1021(size);

		class_243 center = worldPos.method_1020(cameraPos);
		class_243 first = center.method_1019(right).method_1019(up);
		class_243 second = center.method_1020(right).method_1019(up);
		class_243 third = center.method_1020(right).method_1020(up);
		class_243 fourth = center.method_1019(right).method_1020(up);
		quadDoubleSided(matrix, vertexConsumer, first, second, third, fourth, r, g, b, alpha);
	}

	// Emits the quad in both windings so it is visible from either side.
	private static void quadDoubleSided(Matrix4f matrix, class_4588 vertexConsumer, class_243 first, class_243 second, class_243 third, class_243 fourth, int r, int g, int b, int alpha) {
		vertex(matrix, vertexConsumer, first, r, g, b, alpha);
		vertex(matrix, vertexConsumer, second, r, g, b, alpha);
		vertex(matrix, vertexConsumer, third, r, g, b, alpha);
		vertex(matrix, vertexConsumer, fourth, r, g, b, alpha);

		vertex(matrix, vertexConsumer, fourth, r, g, b, alpha);
		vertex(matrix, vertexConsumer, third, r, g, b, alpha);
		vertex(matrix, vertexConsumer, second, r, g, b, alpha);
		vertex(matrix, vertexConsumer, first, r, g, b, alpha);
	}

	private static void vertex(Matrix4f matrix, class_4588 vertexConsumer, class_243 pos, int r, int g, int b, int alpha) {
		vertexConsumer.method_22918(matrix, (float)pos.field_1352, (float)pos.field_1351, (float)pos.field_1350)
				.method_1336(r, g, b, class_3532.method_15340(alpha, 0, 255))
				.method_1344();
	}

	private static class_243 normalized(class_243 vector, class_243 fallback) {
		// Returns fallback, not a zero vector, when the input is too short to normalize.
		return vector.method_1027() < EPSILON ? fallback : vector.method_1029();
	}

	private static float easeOut(float progress) {
		// Quadratic ease-out: 0 stays 0, 0.5 becomes 0.75, 1 stays 1.
		return progress * (2.0F - progress);
	}

	private static double fractional(double value) {
		// Keeps the fractional part in [0, 1) even for negatives: 2.3 gives 0.3 and -0.25 gives
		// 0.75.
		return value - Math.floor(value);
	}

	private static double seedPhase(long seed) {
		// Maps the seed to an angle in [0, 2π).
		return hashUnit(seed) * Math.PI * 2.0;
	}

	// Mixes the seed into a deterministic value in [0, 1).
	private static double hashUnit(long seed) {
		long value = seed;
		value ^= value >>> 33;
		value *= 0xFF51AFD7ED558CCDL;
		value ^= value >>> 33;
		value *= 0xC4CEB9FE1A85EC53L;
		value ^= value >>> 33;
		// Keeping 53 bits matches a double's mantissa, so each value divides by the power of two
		// exactly.
		return (value & 0x1FFFFFFFFFFFFFL) / (double)0x20000000000000L;
	}

	@Environment(EnvType.CLIENT)
	private record MarkUv(float minU, float minV, float maxU, float maxV) {
	}

	@Environment(EnvType.CLIENT)
	private record Axes(class_243 side, class_243 up) {
	}

	@Environment(EnvType.CLIENT)
	private record PathSample(class_243 point, class_243 tangent, Axes axes) {
	}

	@Environment(EnvType.CLIENT)
	private static final class CurveFrame {
		private final List<class_243> points;
		private final List<PathSample> samples;
		/**
		 * cumulative[i] is the path length from the first point to point i, so cumulative[0] is 0
		 * and the last entry is the total length.
		 */
		private final double[] cumulative;
		private final double length;

		private CurveFrame(List<class_243> points, List<PathSample> samples, double[] cumulative) {
			this.points = points;
			this.samples = samples;
			this.cumulative = cumulative;
			this.length = cumulative[cumulative.length - 1];
		}

		private static CurveFrame create(List<class_243> rawPoints) {
			if (rawPoints == null || rawPoints.size() < 2) {
				return null;
			}

			List<class_243> points = new ArrayList<>(rawPoints.size());
			for (class_243 point : rawPoints) {
				// Skips a point that lies within EPSILON of the last kept one, so repeated points
				// cannot produce zero-length segments or undefined tangents.
				if (points.isEmpty() || point.method_1025(points.get(points.size() - 1)) > EPSILON) {
					points.add(point);
				}
			}
			if (points.size() < 2) {
				return null;
			}

			double[] cumulative = new double[points.size()];
			List<PathSample> samples = new ArrayList<>(points.size());
			class_243 previousSide = null;
			for (int index = 0; index < points.size(); index++) {
				class_243 tangent;
				if (index == 0) {
					// End points use their single neighbouring segment; interior points use the
					// chord across both neighbours, falling back to the forward segment if that
					// chord is near zero.
					tangent = points.get(1).method_1020(points.get(0)).method_1029();
				} else if (index == points.size() - 1) {
					tangent = points.get(index).method_1020(points.get(index - 1)).method_1029();
				} else {
					tangent = normalized(points.get(index + 1).method_1020(points.get(index - 1)), points.get(index + 1).method_1020(points.get(index)).method_1029());
				}

				class_243 side;
				if (previousSide == null) {
					side = axes(tangent).side;
				} else {
					// The previous side is carried forward with its part along the new tangent
					// removed, so the cross-section does not spin from point to point;
					// axes(tangent) is used only for the first point or when nothing is left.
					class_243 projected = previousSide.method_1020(tangent.method_1021(previousSide.method_1026(tangent)));
					side = projected.method_1027() < EPSILON ? axes(tangent).side : projected.method_1029();
				}
				class_243 up = side.method_1036(tangent).method_1029();
				samples.add(new PathSample(points.get(index), tangent, new Axes(side, up)));
				previousSide = side;

				if (index > 0) {
					cumulative[index] = cumulative[index - 1] + points.get(index).method_1022(points.get(index - 1));
				}
			}

			// Rejects paths whose total length is near zero even after dedup.
			if (cumulative[cumulative.length - 1] < EPSILON) {
				return null;
			}

			return new CurveFrame(List.copyOf(points), List.copyOf(samples), cumulative);
		}

		private PathSample sample(double targetDistance) {
			// A linear scan finds the first segment whose end reaches the distance; with
			// cumulative [0, 2, 5] and distance 3 it stops at segment 1 and t = 1/3.
			double clamped = class_3532.method_15350(targetDistance, 0.0, length);
			int segment = 0;
			// The bound stops at the last segment, so the full length maps to t = 1 on it rather
			// than past the end.
			while (segment < cumulative.length - 2 && cumulative[segment + 1] < clamped) {
				segment++;
			}
			double segmentLength = cumulative[segment + 1] - cumulative[segment];
			double t = segmentLength < EPSILON ? 0.0 : (clamped - cumulative[segment]) / segmentLength;
			PathSample a = samples.get(segment);
			PathSample b = samples.get(segment + 1);
			class_243 point = a.point.method_1021(1.0 - t).method_1019(b.point.method_1021(t));
			// Blended tangents can cancel at a sharp reversal, in which case the first sample's
			// tangent is used.
			class_243 tangent = normalized(a.tangent.method_1021(1.0 - t).method_1019(b.tangent.method_1021(t)), a.tangent);
			class_243 side = a.axes.side.method_1021(1.0 - t).method_1019(b.axes.side.method_1021(t));
			// The blended side is made perpendicular to the blended tangent again before
			// normalizing, keeping side, up and tangent mutually square.
			side = side.method_1020(tangent.method_1021(side.method_1026(tangent)));
			side = side.method_1027() < EPSILON ? axes(tangent).side : side.method_1029();
			return new PathSample(point, tangent, new Axes(side, side.method_1036(tangent).method_1029()));
		}

		/**
		 * Returns the point at start, every stored point strictly inside the range, then the point
		 * at end, so the slice follows the path's bends.
		 */
		private List<class_243> slice(double start, double end) {
			List<class_243> result = new ArrayList<>();
			result.add(sample(start).point);
			for (int index = 1; index < points.size() - 1; index++) {
				if (cumulative[index] > start && cumulative[index] < end) {
					result.add(points.get(index));
				}
			}
			result.add(sample(end).point);
			return result;
		}
	}
}
