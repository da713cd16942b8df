// Stand-in for the game's Frustum (Minecraft 1.20.1, intermediary name class_4604): the view volume, tested with JOML's frustum intersection.
package net.minecraft;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class class_4604 {
    private final FrustumIntersection intersection;
    private final Matrix4f viewProjection;
    private double x;
    private double y;
    private double z;

    public class_4604(Matrix4f positionMatrix, Matrix4f projectionMatrix) {
        this.viewProjection = new Matrix4f(projectionMatrix).mul(positionMatrix);
        this.intersection = new FrustumIntersection(viewProjection);
    }

    public class_4604(class_4604 frustum) {
        this.viewProjection = new Matrix4f(frustum.viewProjection);
        this.intersection = new FrustumIntersection(viewProjection);
        this.x = frustum.x;
        this.y = frustum.y;
        this.z = frustum.z;
    }

    public void setPosition(double cameraX, double cameraY, double cameraZ) {
        this.x = cameraX;
        this.y = cameraY;
        this.z = cameraZ;
    }

    public boolean method_23093(class_238 box) {
        return intersection.testAab((float) (box.field_1323 - x), (float) (box.field_1322 - y), (float) (box.field_1321 - z),
                (float) (box.field_1320 - x), (float) (box.field_1325 - y), (float) (box.field_1324 - z));
    }
}
