package lorvalin.compoundv.laser;

import java.util.Locale;

/**
 * The named beam colours offered by the beam-colour settings, one per chat colour name. The RGB
 * values are the chat colours', except RED, which is pure red to match the laser colour the client
 * shows before its first snapshot.
 */
public enum LaserColor {
    BLACK(0x000000),
    DARK_BLUE(0x0000AA),
    DARK_GREEN(0x00AA00),
    DARK_AQUA(0x00AAAA),
    DARK_RED(0xAA0000),
    DARK_PURPLE(0xAA00AA),
    GOLD(0xFFAA00),
    GRAY(0xAAAAAA),
    DARK_GRAY(0x555555),
    BLUE(0x5555FF),
    GREEN(0x55FF55),
    AQUA(0x55FFFF),
    RED(0xFF0000),
    LIGHT_PURPLE(0xFF55FF),
    YELLOW(0xFFFF55),
    WHITE(0xFFFFFF);

    private final int rgb;
    private final String colorName;

    LaserColor(int rgb) {
        this.rgb = rgb;
        this.colorName = name().toLowerCase(Locale.ROOT);
    }

    /** The lower-case name stored in configs and player data, for example "dark_red". */
    public String colorName() {
        return colorName;
    }

    public int rgb() {
        return rgb;
    }

    /**
     * Matching is case-insensitive. Null or unknown names fall back to RED, the default laser
     * colour, so a bad stored value never breaks a beam.
     */
    public static LaserColor fromName(String name) {
        if (name != null) {
            for (LaserColor color : values()) {
                if (color.colorName.equalsIgnoreCase(name)) return color;
            }
        }
        return RED;
    }
}
