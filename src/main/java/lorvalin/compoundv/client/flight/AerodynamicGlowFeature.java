/*
 * Renders a glow shell over a flying entity's model. It re-renders the parent model into a
 * capturing consumer that keeps only vertex positions and normals. Rendering is skipped when
 * effects are off, Golden Boy is active, intensity is negligible, there is no usable direction, or
 * an afterimage pass is running. The motion direction is rotated by the inverse camera rotation
 * and negated. Then an optional shield is built around a held target that sits on that side. Each
 * captured quad is split into 1×1 or 2×2 patches, and each patch is re-emitted as two
 * outward-offset translucent quads whose color and alpha depend on how squarely it faces the
 * direction, its depth along it, the shield and a time ripple.
 */
package lorvalin.compoundv.client.flight;

import lorvalin.compoundv.client.config.VisualEffectsConfig;
import lorvalin.compoundv.client.goldenboy.GoldenBoyClient;
import lorvalin.compoundv.client.render.AbilityBloom;
import lorvalin.compoundv.client.render.AbilityRenderLayers;
import lorvalin.compoundv.client.speed.AfterimageRenderContext;
import lorvalin.compoundv.client.strength.GrabPositionClient;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_583;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws a glowing shell over the entity model during flight. The model's quads are captured and
 * re-emitted slightly expanded, brightest on the faces turned into the airflow.
 */
@Environment(EnvType.CLIENT)
public final class AerodynamicGlowFeature<T extends class_1309, M extends class_583<T>>
        extends class_3887<T, M> {
    /**
     * 12,288 vertices is 3,072 quads. Vertices past the cap are dropped.
     */
    private static final int MAX_CAPTURED_VERTICES = 12_288;

    public AerodynamicGlowFeature(class_3883<T, M> context) { super(context); }

    @Override
    public void method_4199(class_4587 matrices, class_4597 consumers, int light, T entity,
            float limbAngle, float limbDistance, float tickDelta, float animationProgress,
            float headYaw, float headPitch) {
        VisualEffectsConfig.Level quality = VisualEffectsConfig.get().aerodynamicVfx;
        float configuredIntensity = FlightAerodynamicsClient.intensity(entity)
                * VisualEffectsConfig.get().aerodynamicVfxMultiplier();
        class_243 velocity = FlightAerodynamicsClient.direction(entity);
        if (quality == VisualEffectsConfig.Level.OFF || GoldenBoyClient.active(entity)
                || configuredIntensity <= 0.006F || velocity == null
                || velocity.method_1027() < 1.0E-8D || AfterimageRenderContext.isRendering()) return;

        Capture capture = new Capture();
        // Renders the parent model into the capture instead of a real buffer. The color and light
        // arguments are ignored there.
        method_17165().method_2828(matrices, capture, 15_728_880,
                class_4608.field_21444, 1F, 1F, 1F, 1F);
        // At least four vertices are needed to form one quad.
        if (capture.vertices.size() < 4) return;

        class_310 client = class_310.method_1551();
        Vector3f viewDirection = new Vector3f((float) velocity.field_1352, (float) velocity.field_1351,
                (float) velocity.field_1350).normalize();
        // Rotates the motion direction by the inverse camera rotation. The negate below then makes
        // viewDirection point opposite the motion.
        new Quaternionf(client.field_1773.method_19418().method_23767()).conjugate()
                .transform(viewDirection);
        viewDirection.negate();
        Shield shield = shieldFor(entity, capture.center(), viewDirection, tickDelta);
        class_4588 output = AbilityBloom.luminous(consumers, AbilityRenderLayers.aerodynamicGlow());
        // Clamped only after the 0.006 gate, so values above 1.35 saturate.
        float intensity = class_3532.method_15363(configuredIntensity, 0F, 1.35F);
        // Uses world time when a world exists, otherwise the entity's age, plus the partial tick
        // so the ripple moves smoothly.
        float time = client.field_1687 == null ? entity.field_6012 + tickDelta
                : client.field_1687.method_8510() + tickDelta;
        capture.draw(output, entity.method_5628(), viewDirection, shield, intensity, time,
                quality == VisualEffectsConfig.Level.REDUCED ? 1 : 2);
    }

    /**
     * Returns Shield.NONE unless a live target other than the holder is held and lies on the
     * viewDirection side. Both centers sit at half the entity height. The offset is rotated like
     * the direction, so it is placed relative to the model center. Radius example: width 0.6 and
     * height 1.8 give max(0.348, 0.684) = 0.684, and 0.22 is the minimum.
     */
    private static Shield shieldFor(class_1309 entity, Vector3f originInPoseSpace,
            Vector3f viewDirection, float tickDelta) {
        class_1297 target = GrabPositionClient.heldTarget(entity);
        if (target == null || target == entity || target.method_31481()) return Shield.NONE;

        class_243 holderCenter = entity.method_30950(tickDelta)
                .method_1031(0D, entity.method_17682() * 0.5D, 0D);
        class_243 targetCenter = target.method_30950(tickDelta)
                .method_1031(0D, target.method_17682() * 0.5D, 0D);
        class_243 relative = targetCenter.method_1020(holderCenter);
        Vector3f offset = new Vector3f((float) relative.field_1352, (float) relative.field_1351,
                (float) relative.field_1350);
        // Rotate the world-space grab offset by the inverse camera rotation.
        new Quaternionf(class_310.method_1551().field_1773.method_19418().method_23767())
                .conjugate().transform(offset);
        if (offset.dot(viewDirection) <= 0F) return Shield.NONE;
        float radius = Math.max(target.method_17681() * 0.58F, target.method_17682() * 0.38F);
        return new Shield(new Vector3f(originInPoseSpace).add(offset), Math.max(0.22F, radius));
    }

    /**
     * Hermite smoothstep: 0 at or below edge0, 1 at or above edge1, and an S-curve between. With
     * edges 0 and 1, a value of 0.25 gives 0.15625.
     */
    private static float smooth(float edge0, float edge1, float value) {
        float x = class_3532.method_15363((value - edge0) / (edge1 - edge0), 0F, 1F);
        return x * x * (3F - 2F * x);
    }

    /**
     * Interpolates by s along a→b and d→c, then by t between those two rows. (0,0) gives a, (1,0)
     * gives b, (1,1) gives c and (0,1) gives d.
     */
    private static Vector3f bilerp(Vertex a, Vertex b, Vertex c, Vertex d, float s, float t) {
        Vector3f top = new Vector3f(a.position).lerp(b.position, s);
        Vector3f bottom = new Vector3f(d.position).lerp(c.position, s);
        return top.lerp(bottom, t);
    }

    /**
     * Scales the point away from the patch center, then pushes it outward along the normal by the
     * offset.
     */
    private static Vector3f expanded(Vector3f point, Vector3f faceCenter, Vector3f normal,
            float scale, float offset) {
        return new Vector3f(point).sub(faceCenter).mul(scale).add(faceCenter).fma(offset, normal);
    }

    private static void quad(class_4588 output, Vector3f a, Vector3f b, Vector3f c, Vector3f d,
            int red, int green, int blue, int alpha) {
        vertex(output, a, red, green, blue, alpha);
        vertex(output, b, red, green, blue, alpha);
        vertex(output, c, red, green, blue, alpha);
        vertex(output, d, red, green, blue, alpha);
    }

    private static void vertex(class_4588 output, Vector3f point, int red, int green, int blue,
            int alpha) {
        // Only alpha is clamped. The callers compute red, green and blue within 0–255.
        output.method_22912(point.x, point.y, point.z)
                .method_1336(red, green, blue, class_3532.method_15340(alpha, 0, 255))
                .method_1344();
    }

    @Environment(EnvType.CLIENT)
    private record Vertex(Vector3f position, Vector3f normal) {}

    @Environment(EnvType.CLIENT)
    private record Shield(Vector3f center, float radius) {
        private static final Shield NONE = new Shield(null, 0F);

        /**
         * Returns 1 with no shield, or when the shield center is not further along viewDirection
         * than the point. Otherwise it measures the point's sideways distance from the line
         * through the center. Within 0.62 of the radius the patch is dimmed to 0.12; beyond 1.08
         * of the radius it is fully visible. fma rewrites fromCarrier, which is why along is read
         * first.
         */
        private float visibility(Vector3f point, Vector3f viewDirection) {
            if (center == null) return 1F;
            Vector3f fromCarrier = new Vector3f(center).sub(point);
            if (fromCarrier.dot(viewDirection) <= 0F) return 1F;
            float along = fromCarrier.dot(viewDirection);
            float sideDistance = fromCarrier.fma(-along, viewDirection).length();
            return 0.12F + 0.88F * smooth(radius * 0.62F, radius * 1.08F, sideDistance);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class Capture implements class_4588 {
        private final List<Vertex> vertices = new ArrayList<>();
        private float x;
        private float y;
        private float z;
        private float nx;
        private float ny;
        private float nz;

        @Override
        public class_4588 method_22912(double x, double y, double z) {
            this.x = (float) x; this.y = (float) y; this.z = (float) z; return this;
        }

        @Override public class_4588 method_1336(int red, int green, int blue, int alpha) { return this; }
        @Override public class_4588 method_22913(float u, float v) { return this; }
        @Override public class_4588 method_22917(int u, int v) { return this; }
        @Override public class_4588 method_22921(int u, int v) { return this; }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            this.nx = x; this.ny = y; this.nz = z; return this;
        }

        @Override
        public void method_1344() {
            if (vertices.size() >= MAX_CAPTURED_VERTICES) return;
            Vector3f normal = new Vector3f(nx, ny, nz);
            // Zero normals stay zero rather than producing NaN. A face whose four normals all
            // cancel is skipped later.
            if (normal.lengthSquared() > 1.0E-8F) normal.normalize();
            vertices.add(new Vertex(new Vector3f(x, y, z), normal));
        }

        @Override public void method_22901(int red, int green, int blue, int alpha) {}
        @Override public void method_35666() {}

        /**
         * Center of the bounding box, not the average of the vertices.
         */
        private Vector3f center() {
            Vector3f min = new Vector3f(Float.MAX_VALUE);
            Vector3f max = new Vector3f(-Float.MAX_VALUE);
            for (Vertex vertex : vertices) { min.min(vertex.position); max.max(vertex.position); }
            return min.add(max).mul(0.5F);
        }

        private void draw(class_4588 output, int entityId, Vector3f viewDirection,
                Shield shield, float intensity, float time, int subdivisions) {
            float minDepth = Float.MAX_VALUE;
            float maxDepth = -Float.MAX_VALUE;
            Vector3f min = new Vector3f(Float.MAX_VALUE);
            Vector3f max = new Vector3f(-Float.MAX_VALUE);
            for (Vertex vertex : vertices) {
                float depth = vertex.position.dot(viewDirection);
                minDepth = Math.min(minDepth, depth);
                maxDepth = Math.max(maxDepth, depth);
                min.min(vertex.position); max.max(vertex.position);
            }
            // Depth is measured along viewDirection and is normalized by this span. The 0.05 floor
            // keeps a flat model from dividing by almost nothing.
            float depthRange = Math.max(0.05F, maxDepth - minDepth);
            float largestExtent = Math.max(max.x - min.x, Math.max(max.y - min.y, max.z - min.z));
            // Both offsets grow with model size within fixed bounds. A largest extent of 2 gives
            // 0.024 and 0.056.
            float normalOffset = class_3532.method_15363(largestExtent * 0.012F, 0.012F, 0.045F);
            float skinOutset = class_3532.method_15363(largestExtent * 0.028F, 0.028F, 0.095F);

            for (int face = 0; face + 3 < vertices.size(); face += 4) {
                Vertex a = vertices.get(face);
                Vertex b = vertices.get(face + 1);
                Vertex c = vertices.get(face + 2);
                Vertex d = vertices.get(face + 3);
                Vector3f faceNormal = new Vector3f(a.normal).add(b.normal).add(c.normal).add(d.normal);
                if (faceNormal.lengthSquared() < 1.0E-8F) continue;
                faceNormal.normalize();

                float facingAirflow = faceNormal.dot(viewDirection);
                // Skips faces turned more than slightly away from viewDirection.
                if (facingAirflow < -0.12F) continue;
                // Faces turned into the airflow glow strongest; grazing faces get a weaker edge glow.
                float leadingFace = smooth(0.020F, 0.92F, facingAirflow);
                // A face edge-on (facingAirflow 0) gets leadingFace 0 and skimmingEdge about 0.39
                // × 0.30 ≈ 0.118, so it still shows a weak rim.
                float skimmingEdge = (1F - Math.abs(facingAirflow))
                        * smooth(-0.12F, 0.16F, facingAirflow) * 0.30F;
                float aerodynamicExposure = Math.max(leadingFace, skimmingEdge);
                if (aerodynamicExposure <= 0.015F) continue;

                for (int row = 0; row < subdivisions; row++) {
                    for (int column = 0; column < subdivisions; column++) {
                        float u0 = (float) column / subdivisions;
                        float u1 = (column + 1F) / subdivisions;
                        float v0 = (float) row / subdivisions;
                        float v1 = (row + 1F) / subdivisions;
                        Vector3f p00 = bilerp(a, b, c, d, u0, v0);
                        Vector3f p10 = bilerp(a, b, c, d, u1, v0);
                        Vector3f p11 = bilerp(a, b, c, d, u1, v1);
                        Vector3f p01 = bilerp(a, b, c, d, u0, v1);
                        Vector3f patchCenter = new Vector3f(p00).add(p10).add(p11).add(p01).mul(0.25F);
                        // 0 at the shallowest captured vertex along viewDirection, 1 at the
                        // deepest, so surfaceHeat runs from 0.24 to 1.
                        float pressureDepth = (patchCenter.dot(viewDirection) - minDepth) / depthRange;
                        float surfaceHeat = 0.24F + 0.76F * smooth(0.050F, 0.92F, pressureDepth);
                        float shieldOffset = shield.visibility(patchCenter, viewDirection);
                        // The phase is fixed per entity, face and patch, so neighbouring patches
                        // pulse out of step. Ripple stays within 0.78–1.0, and its speed varies
                        // with face % 5.
                        float phase = entityId * 0.731F + face * 0.119F + column * 1.913F + row * 2.417F;
                        float airflowRipple = 0.78F + 0.22F
                                * (0.5F + 0.5F * (float) Math.sin(phase + time * (0.21F + (face % 5) * 0.013F)));
                        float localIntensity = intensity * aerodynamicExposure * surfaceHeat
                                * shieldOffset * airflowRipple;
                        if (localIntensity <= 0.012F) continue;

                        // Only leadingFace feeds the color heat, so grazing rim patches stay at
                        // the low-green end.
                        float compressionHeat = class_3532.method_15363(
                                leadingFace * (0.42F + pressureDepth * 0.68F)
                                        * intensity * airflowRipple, 0F, 1F);
                        // Red stays 255. Green runs 48–222, and blue stays near 3 until heat
                        // passes 0.62, then rises to 81.
                        int green = Math.round(48F + 174F * compressionHeat);
                        int blue = Math.round(3F + 78F * smooth(0.62F, 1F, compressionHeat));
                        int hotAlpha = Math.round(28F + 142F * class_3532.method_15363(localIntensity, 0F, 1F));
                        int haloAlpha = Math.round(8F + 38F * class_3532.method_15363(localIntensity, 0F, 1F));

                        // Inner hot layer: barely enlarged and lifted by normalOffset, with alpha
                        // 28–170.
                        quad(output, expanded(p00, patchCenter, faceNormal, 1.018F, normalOffset),
                                expanded(p10, patchCenter, faceNormal, 1.018F, normalOffset),
                                expanded(p11, patchCenter, faceNormal, 1.018F, normalOffset),
                                expanded(p01, patchCenter, faceNormal, 1.018F, normalOffset),
                                255, green, blue, hotAlpha);
                        // Outer halo: enlarged more and lifted further by skinOutset, with alpha
                        // 8–46, green reduced by 34 but at least 34, and almost no blue.
                        quad(output, expanded(p00, patchCenter, faceNormal, 1.065F, skinOutset),
                                expanded(p10, patchCenter, faceNormal, 1.065F, skinOutset),
                                expanded(p11, patchCenter, faceNormal, 1.065F, skinOutset),
                                expanded(p01, patchCenter, faceNormal, 1.065F, skinOutset),
                                255, Math.max(34, green - 34), 2, haloAlpha);
                    }
                }
            }
        }
    }
}
