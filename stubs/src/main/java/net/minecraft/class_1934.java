// Stand-in for the game's GameMode (Minecraft 1.20.1, intermediary name class_1934).
package net.minecraft;

import java.util.Locale;

public enum class_1934 {
    field_9215, // SURVIVAL
    field_9220, // CREATIVE
    field_9216, // ADVENTURE
    field_9219; // SPECTATOR

    private static final String[] NAMES = {"survival", "creative", "adventure", "spectator"};

    public String method_8381() { return NAMES[ordinal()]; }
    public static class_1934 method_8378(String name, class_1934 defaultMode) {
        for (class_1934 mode : values()) if (mode.method_8381().equals(name == null ? null : name.toLowerCase(Locale.ROOT))) return mode;
        return defaultMode;
    }
}
