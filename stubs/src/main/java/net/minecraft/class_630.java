// Stand-in for the game's ModelPart (Minecraft 1.20.1, intermediary name class_630): a tree of boxes with pivots and rotations, emitted to a vertex consumer.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class class_630 {
    public float field_3657;
    public float pivotY;
    public float field_3655;
    public float field_3654;
    public float field_3675;
    public float field_3674;
    public boolean field_3665 = true;
    public boolean field_38456;
    private final List<class_628> cuboids;
    private final Map<String, class_630> field_3661;

    public class_630(List<class_628> cuboids, Map<String, class_630> children) {
        this.cuboids = cuboids;
        this.field_3661 = children;
    }

    void setTransform(class_5603 transform) {
        field_3657 = transform.pivotX;
        pivotY = transform.pivotY;
        field_3655 = transform.pivotZ;
        field_3654 = transform.pitch;
        field_3675 = transform.yaw;
        field_3674 = transform.roll;
    }

    void copyTransform(class_630 other) {
        field_3657 = other.field_3657;
        pivotY = other.pivotY;
        field_3655 = other.field_3655;
        field_3654 = other.field_3654;
        field_3675 = other.field_3675;
        field_3674 = other.field_3674;
    }

    public class_630 method_32086(String name) {
        class_630 child = field_3661.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public boolean method_32087() {
        return cuboids.isEmpty();
    }

    /** Moves to the pivot (in sixteenths of a block) and turns by roll, yaw and pitch. */
    public void method_22703(class_4587 matrices) {
        matrices.method_46416(field_3657 / 16.0F, pivotY / 16.0F, field_3655 / 16.0F);
        if (field_3654 != 0.0F || field_3675 != 0.0F || field_3674 != 0.0F) {
            matrices.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
        }
    }

    public void method_22698(class_4587 matrices, class_4588 vertices, int light, int overlay) {
        method_22699(matrices, vertices, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    public void method_22699(class_4587 matrices, class_4588 vertices, int light, int overlay, float red, float green, float blue, float alpha) {
        if (!field_3665 || cuboids.isEmpty() && field_3661.isEmpty()) return;
        matrices.method_22903();
        method_22703(matrices);
        if (!field_38456) {
            for (class_628 cuboid : cuboids) {
                cuboid.method_32089(matrices.method_23760(), vertices, light, overlay, red, green, blue, alpha);
            }
        }
        for (class_630 child : field_3661.values()) {
            child.method_22699(matrices, vertices, light, overlay, red, green, blue, alpha);
        }
        matrices.method_22909();
    }

    /** Cuboid: one box, as six textured quads. */
    public static class class_628 {
        private final class_593[] field_3649;
        public final float field_3645;
        public final float field_3644;
        public final float field_3643;
        public final float field_3648;
        public final float field_3647;
        public final float field_3646;

        public class_628(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ,
                float extraX, float extraY, float extraZ, boolean mirror, float textureWidth, float textureHeight) {
            this.field_3645 = x;
            this.field_3644 = y;
            this.field_3643 = z;
            this.field_3648 = x + sizeX;
            this.field_3647 = y + sizeY;
            this.field_3646 = z + sizeZ;
            float x1 = x - extraX, y1 = y - extraY, z1 = z - extraZ;
            float x2 = field_3648 + extraX, y2 = field_3647 + extraY, z2 = field_3646 + extraZ;
            if (mirror) {
                float swap = x2;
                x2 = x1;
                x1 = swap;
            }
            class_618 a = new class_618(x1, y1, z1, 0, 0), b = new class_618(x2, y1, z1, 0, 0);
            class_618 c = new class_618(x2, y2, z1, 0, 0), d = new class_618(x1, y2, z1, 0, 0);
            class_618 e = new class_618(x1, y1, z2, 0, 0), f = new class_618(x2, y1, z2, 0, 0);
            class_618 g = new class_618(x2, y2, z2, 0, 0), h = new class_618(x1, y2, z2, 0, 0);
            // The usual box unwrap: top and bottom above the four sides, each face sized by the box.
            float u0 = u, u1 = u + sizeZ, u2 = u1 + sizeX, u3 = u2 + sizeX, u4 = u2 + sizeZ, u5 = u4 + sizeX;
            float v0 = v, v1 = v + sizeZ, v2 = v1 + sizeY;
            this.field_3649 = new class_593[] {
                new class_593(new class_618[] {f, e, a, b}, u1, v0, u2, v1, textureWidth, textureHeight, mirror, new Vector3f(0, -1, 0)),
                new class_593(new class_618[] {c, d, h, g}, u2, v1, u3, v0, textureWidth, textureHeight, mirror, new Vector3f(0, 1, 0)),
                new class_593(new class_618[] {a, e, h, d}, u0, v1, u1, v2, textureWidth, textureHeight, mirror, new Vector3f(-1, 0, 0)),
                new class_593(new class_618[] {b, a, d, c}, u1, v1, u2, v2, textureWidth, textureHeight, mirror, new Vector3f(0, 0, -1)),
                new class_593(new class_618[] {f, b, c, g}, u2, v1, u4, v2, textureWidth, textureHeight, mirror, new Vector3f(1, 0, 0)),
                new class_593(new class_618[] {e, f, g, h}, u4, v1, u5, v2, textureWidth, textureHeight, mirror, new Vector3f(0, 0, 1)),
            };
        }

        /** Writes the box's quads, transformed by the entry, as vertex, colour, texture, overlay, light and normal. */
        public void method_32089(class_4587.class_4665 entry, class_4588 vertices, int light, int overlay,
                float red, float green, float blue, float alpha) {
            Matrix4f position = entry.method_23761();
            Matrix3f normalMatrix = entry.method_23762();
            for (class_593 quad : field_3649) {
                Vector3f normal = normalMatrix.transform(new Vector3f(quad.direction));
                for (class_618 vertex : quad.field_3502) {
                    Vector4f pos = position.transform(new Vector4f(vertex.field_3605.x() / 16.0F, vertex.field_3605.y() / 16.0F, vertex.field_3605.z() / 16.0F, 1.0F));
                    vertices.method_22912(pos.x(), pos.y(), pos.z()).method_22915(red, green, blue, alpha)
                            .method_22913(vertex.field_3604, vertex.field_3603).method_22922(overlay).method_22916(light)
                            .method_22914(normal.x(), normal.y(), normal.z()).method_1344();
                }
            }
        }
    }

    /** Quad: four vertices with their UVs and a facing. */
    public static class class_593 {
        public final class_618[] field_3502;
        final Vector3f direction;

        public class_593(class_618[] vertices, float u1, float v1, float u2, float v2, float textureWidth, float textureHeight,
                boolean flip, Vector3f direction) {
            this.field_3502 = vertices;
            // When mirrored, this only flips the normal's x. The game's quad also reverses the
            // order of its four vertices, so there a mirrored face keeps its winding; here it is
            // wound the other way.
            this.direction = flip ? new Vector3f(-direction.x(), direction.y(), direction.z()) : direction;
            vertices[0] = vertices[0].remap(u2 / textureWidth, v1 / textureHeight);
            vertices[1] = vertices[1].remap(u1 / textureWidth, v1 / textureHeight);
            vertices[2] = vertices[2].remap(u1 / textureWidth, v2 / textureHeight);
            vertices[3] = vertices[3].remap(u2 / textureWidth, v2 / textureHeight);
        }
    }

    /** Vertex: a position in sixteenths of a block and its texture coordinates. */
    public static class class_618 {
        public final Vector3f field_3605;
        public final float field_3604;
        public final float field_3603;

        public class_618(float x, float y, float z, float u, float v) {
            this(new Vector3f(x, y, z), u, v);
        }

        public class_618(Vector3f pos, float u, float v) {
            this.field_3605 = pos;
            this.field_3604 = u;
            this.field_3603 = v;
        }

        class_618 remap(float u, float v) {
            return new class_618(field_3605, u, v);
        }
    }
}
