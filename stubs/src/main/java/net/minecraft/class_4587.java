// Stand-in for the game's MatrixStack (Minecraft 1.20.1, intermediary name class_4587).
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of position and normal matrices; every transform applies to the top entry. */
public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.addLast(new class_4665(new Matrix4f(), new Matrix3f()));
    }

    public void method_22903() {
        class_4665 top = stack.getLast();
        stack.addLast(new class_4665(new Matrix4f(top.positionMatrix), new Matrix3f(top.normalMatrix)));
    }

    public void method_22909() {
        stack.removeLast();
    }

    public class_4587.class_4665 method_23760() {
        return stack.getLast();
    }

    public void method_22904(double x, double y, double z) {
        method_46416((float) x, (float) y, (float) z);
    }

    public void method_46416(float x, float y, float z) {
        stack.getLast().positionMatrix.translate(x, y, z);
    }

    public void method_22905(float x, float y, float z) {
        class_4665 top = stack.getLast();
        top.positionMatrix.scale(x, y, z);
        if (x == y && y == z) {
            // A uniform scale keeps normals; only a mirroring one flips them.
            if (x < 0.0F) top.normalMatrix.scale(-1.0F);
            return;
        }
        // Normals scale inversely, renormalised by the cube root of the determinant.
        float ix = 1.0F / x;
        float iy = 1.0F / y;
        float iz = 1.0F / z;
        // Uses an exact cube root, where the game uses a fast approximate inverse cube root, so
        // the results can differ slightly.
        float norm = (float) (1.0 / Math.cbrt(ix * iy * iz));
        top.normalMatrix.scale(norm * ix, norm * iy, norm * iz);
    }

    public void method_22907(Quaternionf rotation) {
        class_4665 top = stack.getLast();
        top.positionMatrix.rotate(rotation);
        top.normalMatrix.rotate(rotation);
    }

    public void method_34425(Matrix4f matrix) {
        stack.getLast().positionMatrix.mul(matrix);
    }

    public void method_34426() {
        class_4665 top = stack.getLast();
        top.positionMatrix.identity();
        top.normalMatrix.identity();
    }

    public static class class_4665 {
        final Matrix4f positionMatrix;
        final Matrix3f normalMatrix;

        public class_4665(Matrix4f positionMatrix, Matrix3f normalMatrix) {
            this.positionMatrix = positionMatrix;
            this.normalMatrix = normalMatrix;
        }

        public Matrix4f method_23761() {
            return positionMatrix;
        }

        public Matrix3f method_23762() {
            return normalMatrix;
        }
    }
}
