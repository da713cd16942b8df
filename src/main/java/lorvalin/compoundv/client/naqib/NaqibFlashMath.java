/*
 * Pure math for the explosion flash: projects a world-space sphere to screen coordinates, scales
 * the flash down with distance, smooths occlusion changes over time, and averages a weighted 5x5
 * visibility sample.
 */
package lorvalin.compoundv.client.naqib;

import java.util.function.BiPredicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Mathematics for projecting and fading the explosion's flash. */
@Environment(EnvType.CLIENT)
public final class NaqibFlashMath {
    private NaqibFlashMath() {
    }

    @Environment(EnvType.CLIENT)
    public record Projection(float u, float v, float radius, float depth) {
    }

    public static Projection project(Matrix4f view, Matrix4f projection, float x, float y, float z, float radius) {
        Vector4f eye = view.transform(new Vector4f(x, y, z, 1f));
        Vector4f clip = projection.transform(new Vector4f(eye));
        // Points behind or almost on the camera plane yield null instead of dividing by a tiny or
        // negative w.
        if (!Float.isFinite(clip.w) || clip.w <= 0.05f) return null;

        // Maps normalised device coordinates from -1..1 to 0..1.
        float u = clip.x / clip.w * 0.5f + 0.5f;
        float v = clip.y / clip.w * 0.5f + 0.5f;
        // m11 is the vertical focal scale, so this is roughly the radius as a fraction of screen
        // height, capped at 1.2.
        float screenRadius = Math.min(1.2f, Math.abs(projection.m11()) * radius / clip.w * 0.5f);
        return new Projection(u, v, screenRadius, clip.z / clip.w * 0.5f + 0.5f);
    }

    /** Smooth distance culling whose range grows with the explosion radius. */
    public static float distanceFade(double distance, float radius) {
        double scale = Math.max(8.0, radius * 1.5);
        double range = Math.max(48.0f, radius * 6.0f);
        // With radius 4, scale is 8 and range is 48. At distance 24, end clamps to 1 and the
        // result is 1/(1+576/64) = 0.1. At distance 42, end is 0.5 after smoothstep, and the
        // result is about 0.0175.
        double end = Math.max(0.0, Math.min(1.0, (range - distance) / (range * 0.25)));
        end = end * end * (3.0 - 2.0 * end);
        return (float) (end / (1.0 + distance * distance / (scale * scale)));
    }

    /** Frame-rate independent occlusion smoothing with a ~65 ms response constant. */
    public static float smoothVisibility(float oldValue, float target, double seconds) {
        // An elapsed time of 0.065 s moves about 63% toward the target. Negative time is treated
        // as zero, so the value stays the same.
        return oldValue + (target - oldValue) * (float) (1.0 - Math.exp(-Math.max(0.0, seconds) / 0.065));
    }

    /** Weighted fraction of visible samples over a 5x5 grid, favouring the centre. */
    public static float areaVisibility(BiPredicate<Integer, Integer> visibleSample) {
        float visible = 0f;
        float total = 0f;
        for (int y = -2; y <= 2; y++) {
            for (int x = -2; x <= 2; x++) {
                // The centre weighs 1 and each corner exp(-2.8), about 0.06, so the result stays
                // within 0..1.
                float weight = (float) Math.exp(-(x * x + y * y) * 0.35);
                if (visibleSample.test(x, y)) visible += weight;
                total += weight;
            }
        }
        return visible / total;
    }
}
