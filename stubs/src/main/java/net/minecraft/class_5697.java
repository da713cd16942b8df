// Stand-in for the game's PlayerHeldItemFeatureRenderer (Minecraft 1.20.1, intermediary name class_5697): the main-hand item, placed at the right arm.
package net.minecraft;

public class class_5697<T extends class_1657, M extends class_583<T> & class_3881> extends class_3887<T, M> {
    protected final class_759 heldItemRenderer;

    public class_5697(class_3883<T, M> context, class_759 heldItemRenderer) {
        super(context);
        this.heldItemRenderer = heldItemRenderer;
    }

    @Override
    public void method_4199(class_4587 matrices, class_4597 vertexConsumers, int light, T entity, float limbAngle,
            float limbDistance, float tickDelta, float animationProgress, float headYaw, float headPitch) {
        method_17162(matrices, vertexConsumers, light, entity, limbAngle, limbDistance, tickDelta, animationProgress, headYaw, headPitch);
    }

    /** Draws the held item at the arm. */
    public void method_17162(class_4587 matrices, class_4597 vertexConsumers, int light, T entity, float limbAngle,
            float limbDistance, float tickDelta, float animationProgress, float headYaw, float headPitch) {
        // Only the main-hand stack is drawn, at the right arm's pivot and not turned into the
        // hand; the game's renderer draws both hands' items, each turned and shifted into its
        // hand.
        class_1799 stack = entity.method_6047();
        if (stack.method_7960()) return;
        matrices.method_22903();
        method_17165().method_2803(class_1306.field_6183, matrices);
        heldItemRenderer.renderItem(entity, stack, class_811.field_4320, false, matrices, vertexConsumers, light);
        matrices.method_22909();
    }
}
