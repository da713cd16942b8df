/*
 * Selects whether the ability bar shows only cooldown buttons or also control hints, and on which
 * side those hints go. next cycles through the three modes and wraps around, while fromName
 * matches names case-insensitively and maps anything unrecognised, including null, to
 * COOLDOWN_CONTROLS.
 */
package lorvalin.compoundv.client.hud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum AbilityHudMode {
    COOLDOWN_ONLY("cooldown_only"),
    COOLDOWN_CONTROLS("cooldown_controls"),
    COOLDOWN_CONTROLS_FLIPPED("cooldown_controls_flipped");

    private final String serializedName;

    AbilityHudMode(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return serializedName;
    }

    public AbilityHudMode next() {
        return switch (this) {
            case COOLDOWN_ONLY -> COOLDOWN_CONTROLS;
            case COOLDOWN_CONTROLS -> COOLDOWN_CONTROLS_FLIPPED;
            case COOLDOWN_CONTROLS_FLIPPED -> COOLDOWN_ONLY;
        };
    }

    public static AbilityHudMode fromName(String name) {
        if ("cooldown_only".equalsIgnoreCase(name)) {
            return COOLDOWN_ONLY;
        }
        if ("cooldown_controls_flipped".equalsIgnoreCase(name)) {
            return COOLDOWN_CONTROLS_FLIPPED;
        }
        return COOLDOWN_CONTROLS;
    }
}
