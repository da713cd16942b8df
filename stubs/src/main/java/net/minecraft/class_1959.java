// Stand-in for the game's Biome (Minecraft 1.20.1, intermediary name class_1959).
package net.minecraft;

public class class_1959 {
    private final boolean hasPrecipitation;
    private final float temperature;

    public class_1959(boolean hasPrecipitation, float temperature) { this.hasPrecipitation = hasPrecipitation; this.temperature = temperature; }

    public boolean method_48163() { return hasPrecipitation; }
    public float method_8712() { return temperature; }
    /** Rain, snow where it is cold (or high up), or none. */
    public class_1959.class_1963 method_48162(class_2338 pos) {
        if (!hasPrecipitation) return class_1963.field_9384;
        float heightCooling = pos.method_10264() > 80 ? (pos.method_10264() - 80) * 0.00125F : 0.0F;
        return temperature - heightCooling < 0.15F ? class_1963.field_9383 : class_1963.field_9382;
    }

    public static enum class_1963 {
        field_9384, // NONE
        field_9382, // RAIN
        field_9383; // SNOW
    }
}
