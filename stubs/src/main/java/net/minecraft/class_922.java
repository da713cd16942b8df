// Stand-in for the game's LivingEntityRenderer (Minecraft 1.20.1, intermediary name class_922): poses the model, emits it and runs the features.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_922<T extends class_1309, M extends class_583<T>> extends class_897<T> implements class_3883<T, M> {
    protected M model;
    protected final List<class_3887<T, M>> features = new ArrayList<>();

    public class_922(class_5617.class_5618 context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.field_4673 = shadowRadius;
    }

    protected final boolean method_4046(class_3887<T, M> feature) {
        return features.add(feature);
    }

    @Override
    public M method_4038() {
        return model;
    }

    @Override
    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        matrices.method_22903();
        float bodyYaw = lerpAngle(tickDelta, entity.field_6220, entity.field_6283);
        float headYaw = lerpAngle(tickDelta, entity.field_6259, entity.field_6241) - bodyYaw;
        float headPitch = entity.method_5695(tickDelta);
        float animationProgress = entity.field_6012 + tickDelta;
        // This only turns the model by body yaw. The game's setup also tips dying and sleeping
        // mobs and flips upside-down-named ones.
        method_4058(entity, matrices, animationProgress, bodyYaw, tickDelta);
        matrices.method_22905(-1.0F, -1.0F, 1.0F);
        matrices.method_46416(0.0F, -1.501F, 0.0F);
        float limbAngle = entity.field_42108.method_48572(tickDelta);
        float limbDistance = Math.min(entity.field_42108.method_48570(tickDelta), 1.0F);
        model.method_2816(entity, limbAngle, limbDistance, tickDelta);
        model.method_2819(entity, limbAngle, limbDistance, animationProgress, headYaw, headPitch);
        if (!entity.method_5767()) {
            class_1921 layer = model.method_23500(method_3931(entity));
            // The overlay is always the plain one, so there is no red hurt flash as in the game.
            model.method_2828(matrices, vertexConsumers.getBuffer(layer), light, class_4608.field_21444, 1.0F, 1.0F, 1.0F, 1.0F);
        }
        // The game skips features for spectators, but this loop runs them for every entity.
        for (class_3887<T, M> feature : features) {
            feature.method_4199(matrices, vertexConsumers, light, entity, limbAngle, limbDistance, tickDelta, animationProgress, headYaw, headPitch);
        }
        matrices.method_22909();
        super.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
    }

    /** Turns the model to face the body's yaw. */
    protected void method_4058(T entity, class_4587 matrices, float animationProgress, float bodyYaw, float tickDelta) {
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F - bodyYaw));
    }

    private static float lerpAngle(float delta, float start, float end) {
        float difference = end - start;
        while (difference < -180.0F) difference += 360.0F;
        while (difference >= 180.0F) difference -= 360.0F;
        return start + delta * difference;
    }
}
