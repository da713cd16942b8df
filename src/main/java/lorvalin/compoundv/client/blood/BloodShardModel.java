/*
 * Defines the blood shard mesh as five named boxes laid end to end along Z, with a 32 by 32
 * texture layout. The constructor fetches each part by the same names that getTexturedModelData
 * adds, so a name changed in one place must change in the other. Rendering tints each part from
 * dark at the rear to bright red at the point by scaling the incoming color.
 */
package lorvalin.compoundv.client.blood;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.blood.BloodShardEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5601;
import net.minecraft.class_5603;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_583;
import net.minecraft.class_630;

@Environment(EnvType.CLIENT)
public final class BloodShardModel extends class_583<BloodShardEntity> {
    /**
     * Layer key that the shard renderer bakes through its context to get the root part passed to
     * the constructor.
     */
    public static final class_5601 LAYER = new class_5601(TheBoysMod.id("blood_shard"), "main");

    private final class_630 rear;
    private final class_630 body;
    private final class_630 ridge;
    private final class_630 edge;
    private final class_630 point;

    public BloodShardModel(class_630 root) {
        this.rear = root.method_32086("rear");
        this.body = root.method_32086("body");
        this.ridge = root.method_32086("ridge");
        this.edge = root.method_32086("edge");
        this.point = root.method_32086("point");
    }

    public static class_5607 getTexturedModelData() {
        class_5609 data = new class_5609();
        class_5610 root = data.method_32111();

        // Along Z the boxes run rear -7 to -3, body -3.5 to 1.5, edge 1 to 4.2 and point 3.8 to
        // 7.2, so the shard spans about 14 units along +Z with slight overlaps; each transform
        // adds a small roll, for example -0.10 radians (about -5.7 degrees) here.
        root.method_32117(
                "rear",
                class_5606.method_32108().method_32101(0, 0)
                        .method_32097(-1.25F, -1.0F, -7.0F, 2.5F, 2.0F, 4.0F),
                class_5603.method_32091(0.0F, 0.15F, 0.0F, 0.0F, 0.0F, -0.10F)
        );
        root.method_32117(
                "body",
                class_5606.method_32108().method_32101(0, 7)
                        .method_32097(-1.8F, -1.35F, -3.5F, 3.6F, 2.7F, 5.0F),
                class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.08F)
        );
        // The ridge box spans Y -2.0 to -0.85, so it sticks out past the body's edge at -1.35.
        root.method_32117(
                "ridge",
                class_5606.method_32108().method_32101(16, 0)
                        .method_32097(-0.65F, -2.0F, -2.8F, 1.3F, 1.15F, 4.6F),
                class_5603.method_32091(0.25F, 0.0F, 0.0F, 0.04F, 0.0F, 0.18F)
        );
        root.method_32117(
                "edge",
                class_5606.method_32108().method_32101(18, 7)
                        .method_32097(-1.35F, -1.0F, 1.0F, 2.7F, 2.0F, 3.2F),
                class_5603.method_32091(0.0F, -0.05F, 0.0F, 0.0F, 0.0F, -0.06F)
        );
        root.method_32117(
                "point",
                class_5606.method_32108().method_32101(21, 13)
                        .method_32097(-0.7F, -0.55F, 3.8F, 1.4F, 1.1F, 3.4F),
                class_5603.method_32091(-0.12F, -0.05F, 0.0F, 0.0F, 0.0F, 0.05F)
        );

        // All UV origins, (0,0), (0,7), (16,0), (18,7) and (21,13), must fit inside this 32 by 32
        // sheet.
        return class_5607.method_32110(data, 32, 32);
    }

    @Override
    public void method_2819(BloodShardEntity entity, float limbAngle, float limbDistance, float animationProgress,
                          float headYaw, float headPitch) {
        // Procedural transform in the renderer owns all motion.
    }

    @Override
    public void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay, float red,
                       float green, float blue, float alpha) {
        // The factors multiply the caller's color: with white input the rear gets (0.22, 0.08,
        // 0.10) and the point (1.0, 0.23, 0.24), a gradient toward the tip, and a caller passing
        // red 0.5 halves every part's red.
        rear.method_22699(matrices, vertices, light, overlay, red * 0.22F, green * 0.08F, blue * 0.10F, alpha);
        body.method_22699(matrices, vertices, light, overlay, red * 0.38F, green * 0.09F, blue * 0.12F, alpha);
        ridge.method_22699(matrices, vertices, light, overlay, red * 0.55F, green * 0.10F, blue * 0.13F, alpha);
        edge.method_22699(matrices, vertices, light, overlay, red * 0.78F, green * 0.14F, blue * 0.16F, alpha);
        point.method_22699(matrices, vertices, light, overlay, red, green * 0.23F, blue * 0.24F, alpha);
    }
}
