/*
 * Picks the echo the player is aiming at by scoring each candidate against the eye position and
 * the look direction, then returning the id with the lowest score. A candidate behind the eye,
 * more than 6 ahead, or more than 1.4 off the look line scores infinity and can never be chosen.
 */
package lorvalin.compoundv.necromancer;

import net.minecraft.class_243;

/**
 * Pure helper for choosing the echo closest to the player's current look
 * direction, without ever selecting an impossibly distant target.
 */
public final class EchoAimSelector {
	public static final double MAX_FORWARD_DISTANCE = 6.0;
	public static final double MAX_PERPENDICULAR_DISTANCE = 1.4;

	private static final double FORWARD_SCORE_WEIGHT = 0.05;

	private EchoAimSelector() {
	}

	public record Candidate(int id, class_243 position) {
	}

	/** Returns the candidate with the lowest directional score, or -1 if no echo is targetable. */
	public static int selectBest(class_243 eye, class_243 look, Iterable<Candidate> candidates) {
		// A near-zero look vector cannot be normalized, so no echo is selected.
		if (eye == null || look == null || candidates == null || look.method_1027() < 1.0E-8) {
			return -1;
		}

		class_243 normalizedLook = look.method_1029();
		int bestId = -1;
		double bestScore = Double.MAX_VALUE;
		for (Candidate candidate : candidates) {
			if (candidate == null || candidate.position() == null) {
				continue;
			}

			double score = score(eye, normalizedLook, candidate.position());
			// Equal scores go to the lower id, so the result does not depend on iteration order.
			// Infinite scores never pass, because infinity is not below Double.MAX_VALUE.
			if (score < bestScore || Double.compare(score, bestScore) == 0 && (bestId < 0 || candidate.id() < bestId)) {
				bestId = candidate.id();
				bestScore = score;
			}
		}
		return bestId;
	}

	public static double score(class_243 eye, class_243 normalizedLook, class_243 echoPosition) {
		// Aims at a point 0.8 above the echo's position.
		class_243 aimPoint = echoPosition.method_1031(0.0, 0.8, 0.0);
		class_243 toEcho = aimPoint.method_1020(eye);
		double forward = toEcho.method_1026(normalizedLook);
		if (forward < 0.0 || forward > MAX_FORWARD_DISTANCE) {
			return Double.POSITIVE_INFINITY;
		}

		double perpendicular = toEcho.method_1020(normalizedLook.method_1021(forward)).method_1033();
		if (perpendicular > MAX_PERPENDICULAR_DISTANCE) {
			return Double.POSITIVE_INFINITY;
		}
		// Off-axis distance dominates the score. For example, forward 4 and perpendicular 0.5 give
		// 0.5 + 0.2 = 0.7.
		return perpendicular + forward * FORWARD_SCORE_WEIGHT;
	}
}
