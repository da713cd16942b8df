// Stand-in for LambDynamicLights' LineLightBehavior: a light along a segment, with a luminance of 0 to 15.
package dev.lambdaurora.lambdynlights.api.behavior;

import org.joml.Vector3d;

/**
 * Only stores the segment and luminance; unlike LambDynamicLights' class, it computes no light
 * level.
 */
public class LineLightBehavior implements DynamicLightBehavior {
    private final Vector3d startPoint;
    private final Vector3d endPoint;
    private int luminance;

    public LineLightBehavior(Vector3d startPoint, Vector3d endPoint, int luminance) {
        this.startPoint = new Vector3d(startPoint);
        this.endPoint = new Vector3d(endPoint);
        this.luminance = luminance;
    }

    public void setStartPoint(double x, double y, double z) {
        startPoint.set(x, y, z);
    }

    public void setEndPoint(double x, double y, double z) {
        endPoint.set(x, y, z);
    }

    public void setLuminance(int luminance) {
        this.luminance = luminance;
    }
}
