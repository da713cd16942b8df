package lorvalin.compoundv.customization;

import lorvalin.compoundv.laser.LaserColor;

import java.util.Locale;

/**
 * Limits and conversions for a player's beam colour and laser eye placement, shared by the
 * server, the controls screen and the renderers.
 */
public final class BeamCustomization {
    /**
     * Eye offsets are in blocks. One face pixel is 1/16 of a block, so the vertical range is the
     * default ±3 pixels and the separation runs from 1 to 6 pixels.
     */
    private static final double DEFAULT_VERTICAL_OFFSET = -0.06;
    private static final double MINIMUM_VERTICAL_OFFSET = -0.2475;
    private static final double MAXIMUM_VERTICAL_OFFSET = 0.1275;
    private static final double DEFAULT_EYE_SEPARATION = 0.18;
    private static final double MINIMUM_EYE_SEPARATION = 0.0625;
    private static final double MAXIMUM_EYE_SEPARATION = 0.375;
    private static final double PIXELS_PER_BLOCK = 16.0;

    private BeamCustomization() {
    }

    /** Keeps the 24 colour bits, dropping any alpha. */
    public static int clampRgb(int rgb) {
        return rgb & 0xFFFFFF;
    }

    /** For example 0xFF8800 gives "#FF8800". */
    public static String encodeRgb(int rgb) {
        return String.format(Locale.ROOT, "#%06X", clampRgb(rgb));
    }

    /**
     * Reads six hex digits, with or without a leading '#', or one of the colour names the beam
     * colour command stores in the same field. Null or anything else gives the fallback.
     */
    public static int decodeRgb(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        String text = value.trim();
        if (text.matches("#?[0-9a-fA-F]{6}")) {
            return Integer.parseInt(text.startsWith("#") ? text.substring(1) : text, 16);
        }
        String name = text.toLowerCase(Locale.ROOT).replace('-', '_');
        for (LaserColor color : LaserColor.values()) {
            if (color.colorName().equals(name)) {
                return clampRgb(color.rgb());
            }
        }
        return fallback;
    }

    /** A non-finite offset gives the default. */
    public static double clampVerticalOffset(double offset) {
        return Double.isFinite(offset)
                ? Math.max(MINIMUM_VERTICAL_OFFSET, Math.min(MAXIMUM_VERTICAL_OFFSET, offset))
                : DEFAULT_VERTICAL_OFFSET;
    }

    /** A non-finite separation gives the default. */
    public static double clampEyeSeparation(double separation) {
        return Double.isFinite(separation)
                ? Math.max(MINIMUM_EYE_SEPARATION, Math.min(MAXIMUM_EYE_SEPARATION, separation))
                : DEFAULT_EYE_SEPARATION;
    }

    /**
     * Face pixels above (positive) or below the default eye height: -0.06 gives 0 and 0.1275 gives
     * +3.
     */
    public static double verticalFacePixels(double offset) {
        return (clampVerticalOffset(offset) - DEFAULT_VERTICAL_OFFSET) * PIXELS_PER_BLOCK;
    }

    /** Face pixels between the two eyes: 0.18 gives 2.88. */
    public static double separationFacePixels(double separation) {
        return clampEyeSeparation(separation) * PIXELS_PER_BLOCK;
    }
}
