/*
 * Turns captured box-shaped regions into animated, jittery beams of short tube segments and writes
 * them as layered, translucent quads. build() dedupes and ranks the regions, picks a main axis for
 * each and adds noisy branches between points near its two ends into the shared segments list.
 * Each emit method then turns every stored segment into nested square tubes, differing only in the
 * vertex writer. build() must run first; it clears the list, so each call replaces the previous
 * set, and emits only read it.
 */
package lorvalin.compoundv.client.goldenboy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_287;
import net.minecraft.class_4588;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
final class GoldenBoyTurbulence {
	/**
	 * Center plus three axis vectors; area() sums the pairwise products of axis lengths, so
	 * lengths 1, 2 and 3 give 2 + 6 + 3 = 11, which drives ranking, dedupe choice and each
	 * region's share of branches.
	 */
	@Environment(EnvType.CLIENT)
	record Region(Vector3f center, Vector3f x, Vector3f y, Vector3f z) {
		float area() {
			return x.length() * y.length() + y.length() * z.length() + z.length() * x.length();
		}
	}

	/**
	 * One straight piece of a branch: end points, radius at each end, alpha strength and the
	 * number of feathered layers emit draws for it.
	 */
	@Environment(EnvType.CLIENT)
	private record Segment(Vector3f a, Vector3f b, float radiusA, float radiusB, float energy, int layers) {}

	private final List<Segment> segments = new ArrayList<>();

	void build(List<Region> captured, long seed, float seconds, float progress, float detail, boolean hand) {
		segments.clear();
		// Deduplicate captured regions, keeping the larger of two overlapping ones.
		List<Region> regions = new ArrayList<>();
		for (Region candidate : captured) {
			// Regions with near-zero area are dropped before they can enter the ranking.
			if (candidate.area() < 0.0000001f) continue;
			int duplicate = -1;
			for (int i = 0; i < regions.size(); i++) {
				Region old = regions.get(i);
				// Tolerance scales with size: axes of lengths 1, 1 and 2 give a margin of 4 ×
				// 0.025 = 0.1; the 0.001 floor keeps tiny regions from needing an exact match.
				float margin = Math.max(0.001f, (old.x.length() + old.y.length() + old.z.length()) * 0.025f);
				if (old.center.distance(candidate.center) < margin && aligned(old.x, candidate.x) && aligned(old.y, candidate.y) && aligned(old.z, candidate.z)) {
					duplicate = i;
					break;
				}
			}
			if (duplicate < 0) regions.add(candidate);
			else if (candidate.area() > regions.get(duplicate).area()) regions.set(duplicate, candidate);
		}
		regions.sort(Comparator.comparingDouble(Region::area).reversed());
		// Only the 32 largest regions get branches, and total is summed over just those so their
		// area shares add up to 1.
		int limit = Math.min(32, regions.size());
		float total = 0;
		for (int i = 0; i < limit; i++) total += regions.get(i).area();
		for (int i = 0; i < limit; i++) {
			Region source = regions.get(i);
			Vector3f[] axes = { source.x, source.y, source.z };
			int longest = 0;
			// Ties keep the earlier axis; across and depth are the other two taken cyclically.
			if (axes[1].lengthSquared() > axes[longest].lengthSquared()) longest = 1;
			if (axes[2].lengthSquared() > axes[longest].lengthSquared()) longest = 2;
			Vector3f along = axes[longest];
			Vector3f across = axes[(longest + 1) % 3];
			Vector3f depth = axes[(longest + 2) % 3];
			float length = along.length();
			float cross = Math.max(across.length(), depth.length());
			// Near-equal axes branch in one direction; elongated regions branch from both ends.
			int directions = cross > length * 0.58f ? 1 : 2;
			// With at most 6 regions each gets 15 branches; otherwise the share is spread over
			// directions, e.g. a region with 20% of the area and two directions gets 135 × 0.2 / 2
			// = 13.5, truncated to 13, inside the 3..22 range.
			int count = limit <= 6 ? 15 : Math.max(3, Math.min(22, (int) (135f * source.area() / total / directions)));
			// detail and the hand view scale the count down, but never below 3: 13 at detail 0.5
			// becomes 6.
			count = Math.max(3, (int) (count * detail * (hand ? 0.35f : 1f)));
			int layers = detail > 0.75f ? 6 : (detail > 0.3f ? 4 : 3);
			for (int direction = 0; direction < directions; direction++) {
				// Ends sit at 48% of the long axis either side of the center; the second direction
				// swaps them so its branches start at the other end.
				Vector3f start = new Vector3f(source.center).fma(direction == 0 ? -0.48f : 0.48f, along);
				Vector3f end = new Vector3f(source.center).fma(direction == 0 ? 0.48f : -0.48f, along);
				// Keys differ per region, direction and branch, so every branch draws its own
				// noise.
				long key = seed + i * 871213L + direction * 99173L;
				for (int branch = 0; branch < count; branch++) append(start, end, across, depth, key + branch * 2719L, seconds, progress, hand, layers, 1f, count, 15);
				// Weaker secondary branches, skipped for the hand view.
				int sparks = Math.max(1, (int)(3 * detail));
				// Sparks run their noise at 1.11× speed so they drift out of step with the main
				// branches, and pass energy 0.35 with full count 3.
				if (!hand) for (int branch = 0; branch < sparks; branch++) append(start, end, across, depth, key + 431237L + branch * 8171L, seconds * 1.11f, progress, false, layers, 0.35f, sparks, 3);
			}
		}
	}

	/**
	 * The sign of the cosine is ignored, so opposite vectors count as aligned, and a zero-length
	 * vector matches anything.
	 */
	private static boolean aligned(Vector3f a, Vector3f b) {
		float length = a.length() * b.length();
		return length < 0.00000001f || Math.abs(a.dot(b) / length) > 0.99f;
	}

	/**
	 * Splits one branch into 4 segments whose inner joints wander sideways; strength rises when
	 * fewer branches than fullCount are drawn, capped at double.
	 */
	private void append(Vector3f start, Vector3f end, Vector3f across, Vector3f depth, long seed, float seconds, float progress, boolean hand, int layers, float energy, int count, int fullCount) {
		Vector3f axis = new Vector3f(end).sub(start);
		float length = axis.length();
		// A zero-length branch adds nothing.
		if (length < 0.00001f) return;
		int steps = 4;
		Vector3f previous = start;
		float width = Math.max(0.001f, Math.min(across.length(), depth.length()));
		// Radius follows the region's thinner cross axis and grows with progress: width 1 at
		// progress 0 gives 0.13 × 0.4 = 0.052.
		float radius = width * 0.13f * (hand ? 0.62f : 1f) * (0.4f + 0.6f * progress);
		// With 4 layers, count 6 and fullCount 15: 0.5 / 5 × min(2, 2.5) × 1 = 0.2.
		float strength = 0.5f / (layers + 1) * Math.min(2f, (float)fullCount / count) * energy;
		for (int k = 1; k <= steps; k++) {
			float t = k / (float)steps;
			Vector3f next = new Vector3f(start).fma(t, axis);
			// The last point is left exactly at end so branches stay pinned there.
			if (k < steps) {
				// sin(πt) is zero at both ends and 1 midway, so the middle joint can wander up to
				// 0.625 of the cross axes.
				float wander = (float)Math.sin(Math.PI * t) * 0.625f;
				next.fma(wander * changing(seed + k * 91L, seconds), across).fma(wander * changing(seed + k * 317L, seconds), depth).fma(changing(seed + k * 711L, seconds) * 0.065f, axis);
			}
			// Radius tapers from 0.85 × radius at start to full radius at end; each segment's r0
			// equals the previous r1, so joints match.
			float r0 = radius * (0.85f + 0.15f * (k - 1) / steps);
			float r1 = radius * (0.85f + 0.15f * t);
			segments.add(new Segment(previous, next, r0, r1, strength, layers));
			previous = next;
		}
	}

	private static float changing(long seed, float seconds) {
		// Smoothly interpolated value noise over time.
		float v = seconds * 9f;
		// floor keeps the lattice step correct for negative time.
		long base = (long)Math.floor(v);
		float fraction = v - base;
		// Smoothstep makes the blend ease in and out, so the value has no kinks at lattice points;
		// at seconds 0.5, v = 4.5 and the result is the average of keys 4 and 5.
		fraction = fraction * fraction * (3f - 2f * fraction);
		return random(seed + base * 44133L) * (1f - fraction) + random(seed + (base + 1L) * 44133L) * fraction;
	}

	/**
	 * Bit-mixes the key so nearby keys give unrelated values.
	 */
	private static float random(long value) {
		value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
		value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
		// The low 24 bits span 0..16777215; dividing by 2^23 and subtracting 1 gives a value in
		// [-1, 1).
		return ((value ^ (value >>> 31)) & 0xFFFFFF) / 8388608f - 1f;
	}

	/**
	 * Each segment becomes, per layer, four side quads plus two end caps at half alpha, so 24
	 * vertices per layer.
	 */
	void emit(class_287 buffer) {
		for (Segment segment : segments) {
			Vector3f axis = new Vector3f(segment.b).sub(segment.a);
			// Degenerate segments have no direction to build a frame from.
			if (axis.lengthSquared() < 0.0000000001f) continue;
			axis.normalize();
			// Falling back to the x axis when the beam is near vertical keeps the cross product
			// from collapsing to zero.
			Vector3f reference = Math.abs(axis.y) < 0.9f ? new Vector3f(0f, 1f, 0f) : new Vector3f(1f, 0f, 0f);
			Vector3f right = new Vector3f(axis).cross(reference).normalize();
			Vector3f up = new Vector3f(right).cross(axis).normalize();
			// Inflate/deflate along the beam and feather transparent layers outward.
			for (int layer = 1; layer <= segment.layers; layer++) {
				// Layers fan out quadratically: with 3 layers spread is 1.3125, 2.25 and 3.8125.
				float fraction = layer / (float)(segment.layers + 1);
				float spread = 1f + 5f * fraction * fraction;
				Vector3f[] a = ring(segment.a, right, up, segment.radiusA * spread);
				Vector3f[] b = ring(segment.b, right, up, segment.radiusB * spread);
				for (int side = 0; side < 4; side++) {
					int next = (side + 1) % 4;
					vertex(buffer, a[side], segment.energy); vertex(buffer, b[side], segment.energy); vertex(buffer, b[next], segment.energy); vertex(buffer, a[next], segment.energy);
				}
				// The start cap runs in reverse order so the two caps wind opposite ways.
				for (int i = 3; i >= 0; i--) vertex(buffer, a[i], segment.energy * 0.5f);
				for (int i = 0; i < 4; i++) vertex(buffer, b[i], segment.energy * 0.5f);
			}
		}
	}

	/**
	 * Same tube geometry as emit, written through the class_287 fallbackVertex.
	 */
	void emitShaderPackFallback(class_287 buffer) {
		for (Segment segment : segments) {
			Vector3f axis = new Vector3f(segment.b).sub(segment.a);
			if (axis.lengthSquared() < 0.0000000001f) continue;
			axis.normalize();
			Vector3f reference = Math.abs(axis.y) < 0.9f ? new Vector3f(0f, 1f, 0f) : new Vector3f(1f, 0f, 0f);
			Vector3f right = new Vector3f(axis).cross(reference).normalize();
			Vector3f up = new Vector3f(right).cross(axis).normalize();
			for (int layer = 1; layer <= segment.layers; layer++) {
				float fraction = layer / (float)(segment.layers + 1);
				float spread = 1f + 5f * fraction * fraction;
				Vector3f[] a = ring(segment.a, right, up, segment.radiusA * spread);
				Vector3f[] b = ring(segment.b, right, up, segment.radiusB * spread);
				for (int side = 0; side < 4; side++) {
					int next = (side + 1) % 4;
					fallbackVertex(buffer, a[side], segment.energy); fallbackVertex(buffer, b[side], segment.energy); fallbackVertex(buffer, b[next], segment.energy); fallbackVertex(buffer, a[next], segment.energy);
				}
				for (int index = 3; index >= 0; index--) fallbackVertex(buffer, a[index], segment.energy * 0.5f);
				for (int index = 0; index < 4; index++) fallbackVertex(buffer, b[index], segment.energy * 0.5f);
			}
		}
	}

	/** Transforms positions through the inverse view matrix before emitting them. */
	void emitShaderPackFallback(class_4588 buffer, Matrix4f inverseView) {
		// Geometry matches emit; each vertex goes through inverseView before being written.
		for (Segment segment : segments) {
			Vector3f axis = new Vector3f(segment.b).sub(segment.a);
			if (axis.lengthSquared() < 0.0000000001f) continue;
			axis.normalize();
			Vector3f reference = Math.abs(axis.y) < 0.9f ? new Vector3f(0f, 1f, 0f) : new Vector3f(1f, 0f, 0f);
			Vector3f right = new Vector3f(axis).cross(reference).normalize();
			Vector3f up = new Vector3f(right).cross(axis).normalize();
			for (int layer = 1; layer <= segment.layers; layer++) {
				float fraction = layer / (float)(segment.layers + 1);
				float spread = 1f + 5f * fraction * fraction;
				Vector3f[] a = ring(segment.a, right, up, segment.radiusA * spread);
				Vector3f[] b = ring(segment.b, right, up, segment.radiusB * spread);
				for (int side = 0; side < 4; side++) {
					int next = (side + 1) % 4;
					fallbackVertex(buffer, inverseView, a[side], segment.energy); fallbackVertex(buffer, inverseView, b[side], segment.energy); fallbackVertex(buffer, inverseView, b[next], segment.energy); fallbackVertex(buffer, inverseView, a[next], segment.energy);
				}
				for (int index = 3; index >= 0; index--) fallbackVertex(buffer, inverseView, a[index], segment.energy * 0.5f);
				for (int index = 0; index < 4; index++) fallbackVertex(buffer, inverseView, b[index], segment.energy * 0.5f);
			}
		}
	}

	/** Emits positions unchanged into the given consumer. */
	void emitShaderPackFallback(class_4588 buffer) {
		// Geometry matches emit; positions are written as given with byte colors.
		for (Segment segment : segments) {
			Vector3f axis = new Vector3f(segment.b).sub(segment.a);
			if (axis.lengthSquared() < 0.0000000001f) continue;
			axis.normalize();
			Vector3f reference = Math.abs(axis.y) < 0.9f ? new Vector3f(0f, 1f, 0f) : new Vector3f(1f, 0f, 0f);
			Vector3f right = new Vector3f(axis).cross(reference).normalize();
			Vector3f up = new Vector3f(right).cross(axis).normalize();
			for (int layer = 1; layer <= segment.layers; layer++) {
				float fraction = layer / (float)(segment.layers + 1);
				float spread = 1f + 5f * fraction * fraction;
				Vector3f[] a = ring(segment.a, right, up, segment.radiusA * spread);
				Vector3f[] b = ring(segment.b, right, up, segment.radiusB * spread);
				for (int side = 0; side < 4; side++) {
					int next = (side + 1) % 4;
					directVertex(buffer, a[side], segment.energy); directVertex(buffer, b[side], segment.energy); directVertex(buffer, b[next], segment.energy); directVertex(buffer, a[next], segment.energy);
				}
				for (int index = 3; index >= 0; index--) directVertex(buffer, a[index], segment.energy * 0.5f);
				for (int index = 0; index < 4; index++) directVertex(buffer, b[index], segment.energy * 0.5f);
			}
		}
	}

	/**
	 * Corners of a square of half-side radius around center, in order around the rim so neighbours
	 * share an edge.
	 */
	private static Vector3f[] ring(Vector3f center, Vector3f right, Vector3f up, float radius) {
		return new Vector3f[] {
			new Vector3f(center).fma(radius, right).fma(radius, up), new Vector3f(center).fma(-radius, right).fma(radius, up),
			new Vector3f(center).fma(-radius, right).fma(-radius, up), new Vector3f(center).fma(radius, right).fma(-radius, up)
		};
	}

	private static void vertex(class_287 buffer, Vector3f p, float alpha) {
		// Writes position, a zero pair, then the color with the raw, unclamped alpha; 0.21568628
		// is 55/255, the green used by the byte variants.
		buffer.method_22912(p.x, p.y, p.z).method_22913(0f, 0f).method_22915(1f, 0.21568628f, 0f, alpha).method_1344();
	}

	private static void fallbackVertex(class_287 buffer, Vector3f position, float alpha) {
		// Clamped alpha also scales the color, so alpha 0.2 writes (0.2, 0.043, 0, 0.2).
		float clamped = Math.max(0f, Math.min(1f, alpha));
		buffer.method_22912(position.x, position.y, position.z).method_22915(clamped, clamped * 0.21568628f, 0f, clamped).method_1344();
	}

	private static void fallbackVertex(class_4588 buffer, Matrix4f inverseView, Vector3f position, float alpha) {
		// JOML's transformPosition writes into its argument, so the copy keeps the shared ring
		// corner unchanged.
		Vector3f worldRelative = inverseView.transformPosition(new Vector3f(position));
		buffer.method_22912(worldRelative.x, worldRelative.y, worldRelative.z)
			.method_1336(255, 55, 0, Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f)).method_1344();
	}

	private static void directVertex(class_4588 buffer, Vector3f position, float alpha) {
		// Alpha is clamped and rounded to a byte: 0.2 becomes 51.
		buffer.method_22912(position.x, position.y, position.z).method_1336(255, 55, 0, Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f)).method_1344();
	}
}
