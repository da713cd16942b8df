/*
 * Defines the beam core variants, each with a lookup name, an RGB core color and a flag, and
 * resolves stored names or ordinals back to a variant.
 */
package lorvalin.compoundv.laser;

public enum BeamCoreProfile {
    WHITE_CORE("white_core", 0xFFFFFF, false),
    BLACK_CORE("black_core", 0x000000, true);

    private final String profileName;
    private final int coreColor;
    private final boolean requiresNormalAlphaCore;

    BeamCoreProfile(String profileName, int coreColor, boolean requiresNormalAlphaCore) {
        this.profileName = profileName;
        this.coreColor = coreColor;
        this.requiresNormalAlphaCore = requiresNormalAlphaCore;
    }

    public String profileName() {
        return profileName;
    }

    public int coreColor() {
        return coreColor;
    }

    public boolean requiresNormalAlphaCore() {
        return requiresNormalAlphaCore;
    }

    public static BeamCoreProfile fromName(String name) {
        if (name != null) {
            for (BeamCoreProfile profile : values()) {
                // Matching ignores case, e.g. "Black_Core" gives BLACK_CORE; null or unknown names
                // fall back to WHITE_CORE.
                if (profile.profileName.equalsIgnoreCase(name)) return profile;
            }
        }
        return WHITE_CORE;
    }

    public static BeamCoreProfile fromOrdinal(int ordinal) {
        BeamCoreProfile[] values = values();
        // Out-of-range ordinals such as -1 or 2 also fall back to WHITE_CORE.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : WHITE_CORE;
    }
}
