// Stand-in for the game's PlayerEntityModel (Minecraft 1.20.1, intermediary name class_591): the biped model plus the outer skin layer and cape.
package net.minecraft;

import com.google.common.collect.ImmutableList;

public class class_591<T extends class_1309> extends class_572<T> {
    public class_630 field_3484;
    public class_630 field_3486;
    public class_630 field_3482;
    public class_630 field_3479;
    public final class_630 jacket;
    private final class_630 cloak;

    /**
     * thinArms is ignored here. The game keeps it and shifts a slim arm's pivot by half a pixel
     * while placing a held item at that arm.
     */
    public class_591(class_630 root, boolean thinArms) {
        super(root, class_1921::method_23580);
        this.field_3484 = root.method_32086("left_sleeve");
        this.field_3486 = root.method_32086("right_sleeve");
        this.field_3482 = root.method_32086("left_pants");
        this.field_3479 = root.method_32086("right_pants");
        this.jacket = root.method_32086("jacket");
        this.cloak = root.method_32086("cloak");
    }

    /** The player's parts: the biped boxes (three-pixel arms when slim), the outer layer over each and the cape. */
    static class_5609 playerModelData(boolean slim) {
        // Unlike the game's data, this takes no dilation and adds no ear part.
        class_5609 data = class_572.bipedModelData(0.0F);
        class_5610 root = data.method_32111();
        float arm = slim ? 3.0F : 4.0F;
        root.method_32117("cloak", class_5606.method_32108().method_32101(0, 0).cuboid(-5.0F, 0.0F, -1.0F, 10.0F, 16.0F, 1.0F, 0.0F), class_5603.pivot(0.0F, 0.0F, 0.0F));
        root.method_32117("right_arm", class_5606.method_32108().method_32101(40, 16).cuboid(-arm + 1.0F, -2.0F, -2.0F, arm, 12.0F, 4.0F, 0.0F), class_5603.pivot(-5.0F, slim ? 2.5F : 2.0F, 0.0F));
        root.method_32117("left_arm", class_5606.method_32108().method_32101(32, 48).cuboid(-1.0F, -2.0F, -2.0F, arm, 12.0F, 4.0F, 0.0F), class_5603.pivot(5.0F, slim ? 2.5F : 2.0F, 0.0F));
        root.method_32117("right_sleeve", class_5606.method_32108().method_32101(40, 32).cuboid(-arm + 1.0F, -2.0F, -2.0F, arm, 12.0F, 4.0F, 0.25F), class_5603.pivot(-5.0F, slim ? 2.5F : 2.0F, 0.0F));
        root.method_32117("left_sleeve", class_5606.method_32108().method_32101(48, 48).cuboid(-1.0F, -2.0F, -2.0F, arm, 12.0F, 4.0F, 0.25F), class_5603.pivot(5.0F, slim ? 2.5F : 2.0F, 0.0F));
        root.method_32117("right_pants", class_5606.method_32108().method_32101(0, 32).cuboid(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.25F), class_5603.pivot(-1.9F, 12.0F, 0.0F));
        root.method_32117("left_pants", class_5606.method_32108().method_32101(0, 48).cuboid(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.25F), class_5603.pivot(1.9F, 12.0F, 0.0F));
        root.method_32117("jacket", class_5606.method_32108().method_32101(16, 32).cuboid(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, 0.25F), class_5603.field_27701);
        return data;
    }

    @Override
    protected Iterable<class_630> method_22948() {
        return ImmutableList.<class_630>builder().addAll(super.method_22948())
                .add(field_3482, field_3479, field_3484, field_3486, jacket).build();
    }

    @Override
    public void method_2819(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) {
        super.method_2819(entity, limbAngle, limbDistance, animationProgress, headYaw, headPitch);
        // The cape's pivot is never moved here; the game shifts it with the sneaking pose and with
        // whether the chest slot is empty.
        field_3482.copyTransform(field_3397);
        field_3479.copyTransform(field_3392);
        field_3484.copyTransform(field_27433);
        field_3486.copyTransform(field_3401);
        jacket.copyTransform(field_3391);
    }

    public void method_2823(class_4587 matrices, class_4588 vertices, int light, int overlay) {
        cloak.method_22698(matrices, vertices, light, overlay);
    }
}
