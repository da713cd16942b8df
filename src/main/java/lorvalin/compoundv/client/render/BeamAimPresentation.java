/*
 * Computes where a beam should visually end when its start is drawn at a client-side position that
 * differs from the authoritative one. It keeps the authoritative length and re-aims it from the
 * visual start along the player's current aim, falling back to the authoritative direction when
 * the aim is unusable. The two-beam variant averages both starts and both ends first, then reuses
 * the single-beam path.
 */
package lorvalin.compoundv.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

/** Render-only beam endpoint presentation. */
@Environment(EnvType.CLIENT)
public final class BeamAimPresentation {
	/**
	 * Aim vectors with a squared length below this count as having no direction.
	 */
	private static final double MIN_DIRECTION_LENGTH_SQUARED = 1e-8;

	private BeamAimPresentation() {}

	/** Keeps the authoritative beam length but points it from the visual start along the current aim. */
	public static class_243 endpoint(class_243 visualStart, class_243 authoritativeStart,
								 class_243 authoritativeEnd, class_243 currentAimDirection) {
		// Any null or non-finite start or end makes the authoritative end the result, unchanged.
		if (!isFinite(visualStart) || !isFinite(authoritativeStart) || !isFinite(authoritativeEnd)) {
			return authoritativeEnd;
		}
		class_243 authoritativeBeam = authoritativeEnd.method_1020(authoritativeStart);
		double length = authoritativeBeam.method_1033();
		// A beam with zero length collapses onto the visual start.
		if (length < 1e-6) {
			return visualStart;
		}
		// Example: authoritative start (0,0,0) to end (0,0,10) gives length 10; aim (2,0,0)
		// normalises to (1,0,0), so a visual start of (1,1,1) yields (11,1,1).
		class_243 direction = isFinite(currentAimDirection) &&
				currentAimDirection.method_1027() >= MIN_DIRECTION_LENGTH_SQUARED
				? currentAimDirection.method_1029()
				: authoritativeBeam.method_1021(1.0 / length);
		return visualStart.method_1019(direction.method_1021(length));
	}

	public static class_243 sharedEndpoint(class_243 visualLeftStart, class_243 visualRightStart,
									   class_243 authoritativeLeftStart, class_243 authoritativeLeftEnd,
									   class_243 authoritativeRightStart, class_243 authoritativeRightEnd,
									   class_243 currentAimDirection) {
		if (!isFinite(visualLeftStart) || !isFinite(visualRightStart) || !isFinite(authoritativeLeftStart)
				|| !isFinite(authoritativeLeftEnd) || !isFinite(authoritativeRightStart) || !isFinite(authoritativeRightEnd)) {
			return authoritativeLeftEnd.method_1019(authoritativeRightEnd).method_1021(0.5);
		}
		// Both beams are treated as one beam running between the midpoints of their starts and of
		// their ends.
		class_243 visualCenter = visualLeftStart.method_1019(visualRightStart).method_1021(0.5);
		class_243 authoritativeStartCenter = authoritativeLeftStart.method_1019(authoritativeRightStart).method_1021(0.5);
		class_243 authoritativeEndCenter = authoritativeLeftEnd.method_1019(authoritativeRightEnd).method_1021(0.5);
		return endpoint(visualCenter, authoritativeStartCenter, authoritativeEndCenter, currentAimDirection);
	}

	private static boolean isFinite(class_243 value) {
		return value != null && Double.isFinite(value.field_1352) && Double.isFinite(value.field_1351)
				&& Double.isFinite(value.field_1350);
	}
}
