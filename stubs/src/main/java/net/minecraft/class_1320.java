// Stand-in for the game's EntityAttribute (Minecraft 1.20.1, intermediary name class_1320).
package net.minecraft;

public class class_1320 {
    private final String translationKey;
    private final double fallback;
    private final double min;
    private final double max;
    private boolean tracked;

    public class_1320(String translationKey, double fallback) {
        this(translationKey, fallback, -Double.MAX_VALUE, Double.MAX_VALUE);
    }

    /** A value kept between a minimum and a maximum, as the game's clamped attributes are. */
    class_1320(String translationKey, double fallback, double min, double max) {
        this.translationKey = translationKey;
        this.fallback = fallback;
        this.min = min;
        this.max = max;
    }

    public double method_6169() { return fallback; }
    public boolean method_6168() { return tracked; }
    public class_1320 method_26829(boolean tracked) {
        this.tracked = tracked;
        return this;
    }
    public double method_6165(double value) { return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value)); }
    public String method_26830() { return translationKey; }

    @Override
    public String toString() { return translationKey; }
}
