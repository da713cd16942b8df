/*
 * Draws a set of ribbons that wind around the segment from start to end, each made of short quads
 * that face the camera. draw builds a frame perpendicular to the beam axis, splits the beam into
 * segments, and for every ribbon places one point per segment on a wobbling, pulsing circle.
 * drawRibbon then joins each pair of consecutive points with a double-sided quad. Positions are
 * emitted relative to the camera, so the matrix is expected to be in camera-relative space.
 */
package lorvalin.compoundv.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_4588;

import org.joml.Matrix4f;

/** Draws flowing camera-facing ribbons wound around a beam. */
@Environment(EnvType.CLIENT)
public final class BeamFlowRibbonRenderer {
	private BeamFlowRibbonRenderer() {}

	public static void draw(Matrix4f matrix, class_4588 vertices, class_243 camera, class_243 start, class_243 end,
							float radius, int colorRgb, double time, int ribbonCount) {
		class_243 delta = end.method_1020(start);
		double length = delta.method_1033();
		// Zero-length beams and non-positive ribbon counts draw nothing.
		if (length < 1e-6 || ribbonCount <= 0) return;
		class_243 axis = delta.method_1029();
		// reference is perpendicular to both the axis and the view direction; if the camera lies
		// on the axis, world up is used instead, and if the axis is also vertical, a fixed x
		// vector is used.
		class_243 toCamera = camera.method_1020(start.method_1019(end).method_1021(0.5));
		class_243 reference = axis.method_1036(toCamera);
		if (reference.method_1027() < 1e-6) reference = axis.method_1036(new class_243(0.0, 1.0, 0.0));
		if (reference.method_1027() < 1e-6) reference = new class_243(1.0, 0.0, 0.0);
		else reference = reference.method_1029();
		class_243 up = axis.method_1036(reference).method_1029();
		// Roughly one segment per 1.6 units, clamped to 2 to 48: length 10 gives ceil(6.25) = 7,
		// length 1 gives 2, and length 100 gives 48.
		int segments = Math.max(2, Math.min(48, (int)Math.ceil(length / 1.6)));
		double step = length / segments;
		double speed = 2.35;
		// With a constant seed, seedPhase returns the same offset for every ribbon and frame; the
		// motion comes only from time and distance.
		long seed = 42L;
		int red = colorRgb >> 16 & 0xFF;
		int green = colorRgb >> 8 & 0xFF;
		int blue = colorRgb & 0xFF;
		for (int ribbon = 0; ribbon < ribbonCount; ribbon++) {
			class_243 previous = null;
			for (int segment = 0; segment <= segments; segment++) {
				// Clamping keeps the final point exactly at the beam end despite rounding in step.
				double distance = Math.min(length, segment * step);
				// Ribbons are spaced evenly, 2π/ribbonCount apart, and each one swings by at most
				// ±0.48 rad in a wave that travels along the beam over time.
				double angle = ribbon * (Math.PI * 2.0 / ribbonCount)
						+ Math.sin(distance * 0.76 - time * speed + seedPhase(seed)) * 0.48;
				// Scales the radius between 1.0 and 1.36.
				double radiusScale = 1.18 + 0.18 * Math.sin(distance * 1.12 - time * 3.4 + ribbon * 1.9 + seedPhase(seed));
				class_243 offset = reference.method_1021(Math.cos(angle)).method_1019(up.method_1021(Math.sin(angle)));
				class_243 point = start.method_1019(axis.method_1021(distance)).method_1019(offset.method_1021(radius * radiusScale));
				if (previous != null) {
					// pulse ranges from 0.1 to 1.0, so alpha runs from round(77) = 77 to 140 and
					// the max with zero never changes it.
					float pulse = 0.55f + 0.45f * (float)Math.sin(distance * 0.54 - time * 4.2 + ribbon * 2.1 + seedPhase(seed));
					int alpha = Math.round(70.0f + 70.0f * Math.max(0.0f, pulse));
					drawRibbon(matrix, vertices, camera, previous, point, Math.max(0.006f, radius * 0.23f), red, green, blue, alpha);
				}
				previous = point;
			}
		}
	}

	/**
	 * Widens one ribbon step into a strip of half-width width, perpendicular to the step and to
	 * the direction toward the camera; if the step is degenerate even against world up, the strip
	 * is skipped.
	 */
	private static void drawRibbon(Matrix4f matrix, class_4588 vertices, class_243 camera, class_243 start, class_243 end,
								   float width, int red, int green, int blue, int alpha) {
		class_243 segment = end.method_1020(start);
		class_243 wallDirection = segment.method_1036(camera.method_1020(start.method_1019(end).method_1021(0.5)));
		if (wallDirection.method_1027() < 1e-8) wallDirection = segment.method_1036(new class_243(0.0, 1.0, 0.0));
		if (wallDirection.method_1027() < 1e-8) return;
		wallDirection = wallDirection.method_1029().method_1021(width);
		class_243 relativeStart = start.method_1020(camera);
		class_243 relativeEnd = end.method_1020(camera);
		quadDoubleSided(matrix, vertices,
				relativeStart.method_1019(wallDirection), relativeEnd.method_1019(wallDirection),
				relativeEnd.method_1020(wallDirection), relativeStart.method_1020(wallDirection),
				red, green, blue, alpha);
	}

	/**
	 * Emits eight vertices, the quad and then the same corners in reverse.
	 */
	private static void quadDoubleSided(Matrix4f matrix, class_4588 vertices,
										class_243 first, class_243 second, class_243 third, class_243 fourth,
										int red, int green, int blue, int alpha) {
		vertex(matrix, vertices, first, red, green, blue, alpha);
		vertex(matrix, vertices, second, red, green, blue, alpha);
		vertex(matrix, vertices, third, red, green, blue, alpha);
		vertex(matrix, vertices, fourth, red, green, blue, alpha);
		// The reversed winding keeps the quad visible from both sides.
		vertex(matrix, vertices, fourth, red, green, blue, alpha);
		vertex(matrix, vertices, third, red, green, blue, alpha);
		vertex(matrix, vertices, second, red, green, blue, alpha);
		vertex(matrix, vertices, first, red, green, blue, alpha);
	}

	private static double seedPhase(long seed) {
		return hashUnit(seed) * Math.PI * 2.0;
	}

	/**
	 * Mixes the 64-bit value with shifts and multiplies, then keeps the low 53 bits and divides by
	 * 2^53, giving a double in [0, 1).
	 */
	private static double hashUnit(long value) {
		long x = value;
		x ^= x >>> 33;
		x *= -49064778989728563L;
		x ^= x >>> 33;
		x *= -4265267296055464877L;
		x ^= x >>> 33;
		return ((x & 0x1F_FFFF_FFFF_FFFFL) / (double)(1L << 53));
	}

	private static void vertex(Matrix4f matrix, class_4588 vertices, class_243 point,
							   int red, int green, int blue, int alpha) {
		vertices.method_22918(matrix, (float)point.field_1352, (float)point.field_1351, (float)point.field_1350)
				.method_1336(red, green, blue, alpha).method_1344();
	}
}
