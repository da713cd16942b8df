// Stand-in for the game's TextColor (Minecraft 1.20.1, intermediary name class_5251).
package net.minecraft;

public final class class_5251 {
    private final int rgb;

    private class_5251(int rgb) { this.rgb = rgb & 0xFFFFFF; }

    public static class_5251 method_27717(int rgb) { return new class_5251(rgb); }
    public static class_5251 method_27718(class_124 formatting) { return formatting.method_543() ? new class_5251(formatting.method_532()) : null; }
    public int method_27716() { return rgb; }

    @Override public boolean equals(Object o) { return o instanceof class_5251 c && c.rgb == rgb; }
    @Override public int hashCode() { return rgb; }
    /**
     * Always hex here, while the game names a formatting colour, such as red.
     */
    @Override public String toString() { return String.format(java.util.Locale.ROOT, "#%06X", rgb); }
}
