// Stand-in for the game's DustParticleEffect (Minecraft 1.20.1, intermediary name class_2390).
package net.minecraft;

import org.joml.Vector3f;

public class class_2390 implements class_2394 {
    private final Vector3f color;
    private final float scale;

    /**
     * Unclamped here; the game clamps scale to 0.01–4.
     */
    public class_2390(Vector3f color, float scale) { this.color = color; this.scale = scale; }

    @Override public class_2396<class_2390> method_10295() { return class_2398.field_11212; }
    public Vector3f color() { return color; }
    public float scale() { return scale; }
}
