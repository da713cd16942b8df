/*
 * Immutable beam profile holding side counts for five concentric shells, segment sizing, per-shell
 * alpha and a radius taper. The compact constructor clamps each value into range, and both
 * with-methods build through it, so every instance, presets included, holds clamped values. The
 * presets differ in side counts, segment density, alphas and taper settings.
 */
package lorvalin.compoundv.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Immutable tessellation profile for distinct beam visuals. */
@Environment(EnvType.CLIENT)
public record BeamRenderStyle(
	int auraSides,
	int outerSides,
	int outerTransitionSides,
	int innerTransitionSides,
	int coreSides,
	double segmentLength,
	int maximumSegments,
	int auraAlpha,
	int outerAlpha,
	int outerTransitionAlpha,
	int innerTransitionAlpha,
	int coreAlpha,
	float startRadiusScale,
	double taperLength,
	TaperCurve taperCurve
) {

	/** Easing applied to the radius along the taper length. */
	@Environment(EnvType.CLIENT)
	public enum TaperCurve {SMOOTH, LINEAR, EASE_OUT}

	/** Full-diameter bloom, body, and opaque core. */
	public static final BeamRenderStyle STANDARD = new BeamRenderStyle(6, 8, 6, 4, 4, 2.0, 96,
			28, 44, 152, 196, 255, 1.0f, 0.0, TaperCurve.SMOOTH);

	/** Four-sided variant of the standard profile. */
	public static final BeamRenderStyle HOMELANDER_CUBIC = new BeamRenderStyle(4, 4, 4, 4, 4, 2.0,
			96, 28, 44, 152, 196, 255, 1.0f, 0.0, TaperCurve.SMOOTH);
	/**
	 * Starts at 8% of full radius and widens over 12 units with EASE_OUT, with finer 0.75 segments
	 * up to 128 and faint outer alphas.
	 */
	public static final BeamRenderStyle GRANITE_CHARGED_TAPER = new BeamRenderStyle(6, 8, 6, 4,
			4, 0.75, 128, 4, 16, 24, 32, 255, 0.08f, 12.0, TaperCurve.EASE_OUT);
	/**
	 * Starts at 55% of full radius and reaches full radius over 2 units with SMOOTH easing.
	 */
	public static final BeamRenderStyle GRANITE_STANDARD_TAPER = new BeamRenderStyle(6, 8, 6, 4,
			4, 1.25, 96, 20, 44, 142, 206, 255, 0.55f, 2.0, TaperCurve.SMOOTH);

	/**
	 * Example: 2 sides become 3, alpha 300 becomes 255, startRadiusScale 1.5 becomes 1.0,
	 * segmentLength 0 becomes 0.1, and a null taperCurve becomes SMOOTH.
	 */
	public BeamRenderStyle {
		auraSides = Math.max(3, auraSides);
		outerSides = Math.max(3, outerSides);
		outerTransitionSides = Math.max(3, outerTransitionSides);
		innerTransitionSides = Math.max(3, innerTransitionSides);
		coreSides = Math.max(3, coreSides);
		segmentLength = Math.max(0.1, segmentLength);
		maximumSegments = Math.max(1, maximumSegments);
		auraAlpha = Math.max(0, Math.min(255, auraAlpha));
		outerAlpha = Math.max(0, Math.min(255, outerAlpha));
		outerTransitionAlpha = Math.max(0, Math.min(255, outerTransitionAlpha));
		innerTransitionAlpha = Math.max(0, Math.min(255, innerTransitionAlpha));
		coreAlpha = Math.max(0, Math.min(255, coreAlpha));
		startRadiusScale = Math.max(0.0f, Math.min(1.0f, startRadiusScale));
		taperLength = Math.max(0.0, taperLength);
		if (taperCurve == null) taperCurve = TaperCurve.SMOOTH;
	}

	/**
	 * Copies every other component; the new taper values go through the same clamping, so
	 * taperLength -1 is stored as 0.
	 */
	public BeamRenderStyle withTaper(float startRadiusScale, double taperLength) {
		return new BeamRenderStyle(auraSides, outerSides, outerTransitionSides, innerTransitionSides,
				coreSides, segmentLength, maximumSegments, auraAlpha, outerAlpha,
				outerTransitionAlpha, innerTransitionAlpha, coreAlpha, startRadiusScale, taperLength,
				taperCurve);
	}

	/**
	 * Passing null yields SMOOTH through the constructor's default.
	 */
	public BeamRenderStyle withTaperCurve(TaperCurve taperCurve) {
		return new BeamRenderStyle(auraSides, outerSides, outerTransitionSides, innerTransitionSides,
				coreSides, segmentLength, maximumSegments, auraAlpha, outerAlpha, outerTransitionAlpha,
				innerTransitionAlpha, coreAlpha, startRadiusScale, taperLength, taperCurve);
	}
}
