// Stand-in for the game's BipedEntityModel (Minecraft 1.20.1, intermediary name class_572): head, body, arms and legs, posed by walking and looking.
package net.minecraft;

import com.google.common.collect.ImmutableList;
import java.util.function.Function;

public class class_572<T extends class_1309> extends class_4592<T> implements class_3881 {
    public class_630 field_3398;
    public class_630 field_3394;
    public class_630 field_3391;
    public class_630 field_3401;
    public class_630 field_27433;
    public class_630 field_3392;
    public class_630 field_3397;

    public class_572(class_630 root) {
        this(root, class_1921::method_23578);
    }

    public class_572(class_630 root, Function<class_2960, class_1921> layerFactory) {
        super(layerFactory);
        this.field_3398 = root.method_32086("head");
        this.field_3394 = root.method_32086("hat");
        this.field_3391 = root.method_32086("body");
        this.field_3401 = root.method_32086("right_arm");
        this.field_27433 = root.method_32086("left_arm");
        this.field_3392 = root.method_32086("right_leg");
        this.field_3397 = root.method_32086("left_leg");
    }

    /** The biped parts with the usual player-sized boxes, pivoted at the neck, shoulders and hips. */
    static class_5609 bipedModelData(float extra) {
        class_5609 data = new class_5609();
        class_5610 root = data.method_32111();
        // Unlike the game's biped data, this takes no pivot offset. The left arm and leg read
        // their own skin areas (32,48 and 16,48), where the game mirrors the right arm's and right
        // leg's areas.
        root.method_32117("head", class_5606.method_32108().method_32101(0, 0).cuboid(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, extra), class_5603.field_27701);
        root.method_32117("hat", class_5606.method_32108().method_32101(32, 0).cuboid(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, extra + 0.5F), class_5603.field_27701);
        root.method_32117("body", class_5606.method_32108().method_32101(16, 16).cuboid(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, extra), class_5603.field_27701);
        root.method_32117("right_arm", class_5606.method_32108().method_32101(40, 16).cuboid(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, extra), class_5603.pivot(-5.0F, 2.0F, 0.0F));
        root.method_32117("left_arm", class_5606.method_32108().method_32101(32, 48).cuboid(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, extra), class_5603.pivot(5.0F, 2.0F, 0.0F));
        root.method_32117("right_leg", class_5606.method_32108().method_32101(0, 16).cuboid(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, extra), class_5603.pivot(-1.9F, 12.0F, 0.0F));
        root.method_32117("left_leg", class_5606.method_32108().method_32101(16, 48).cuboid(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, extra), class_5603.pivot(1.9F, 12.0F, 0.0F));
        return data;
    }

    @Override
    protected Iterable<class_630> method_22946() {
        return ImmutableList.of(field_3398);
    }

    @Override
    protected Iterable<class_630> method_22948() {
        return ImmutableList.of(field_3391, field_3401, field_27433, field_3392, field_3397, field_3394);
    }

    /** Turns the head to the look angles (degrees) and swings arms and legs with the walk cycle. */
    @Override
    public void method_2819(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) {
        // Only the head look and the walk swing are set here; the game's biped also poses the arms
        // for held items and attack swings, and handles riding, sneaking and swimming.
        field_3398.field_3675 = headYaw * ((float) Math.PI / 180.0F);
        field_3398.field_3654 = headPitch * ((float) Math.PI / 180.0F);
        float swing = (float) Math.cos(limbAngle * 0.6662F);
        field_3401.field_3654 = -swing * limbDistance;
        field_27433.field_3654 = swing * limbDistance;
        field_3401.field_3675 = 0.0F;
        field_27433.field_3675 = 0.0F;
        field_3401.field_3674 = 0.0F;
        field_27433.field_3674 = 0.0F;
        field_3392.field_3654 = swing * 1.4F * limbDistance;
        field_3397.field_3654 = -swing * 1.4F * limbDistance;
        field_3394.copyTransform(field_3398);
    }

    @Override
    public void method_2803(class_1306 arm, class_4587 matrices) {
        (arm == class_1306.field_6183 ? field_3401 : field_27433).method_22703(matrices);
    }
}
