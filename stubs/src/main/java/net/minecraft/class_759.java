// Stand-in for the game's HeldItemRenderer (Minecraft 1.20.1, intermediary name class_759): the first-person hands.
package net.minecraft;

public class class_759 {
    private final class_310 client;
    private final class_898 entityRenderDispatcher;
    private final class_918 itemRenderer;

    public class_759(class_310 client, class_898 entityRenderDispatcher, class_918 itemRenderer) {
        this.client = client;
        this.entityRenderDispatcher = entityRenderDispatcher;
        this.itemRenderer = itemRenderer;
    }

    /** Renders both hands of the player in first person. */
    public void renderItem(float tickDelta, class_4587 matrices, class_4597.class_4598 vertexConsumers, class_746 player, int light) {
        float pitch = player.method_5695(tickDelta);
        method_3228(player, tickDelta, pitch, class_1268.field_5808, 0.0F, player.method_6047(), 0.0F, matrices, vertexConsumers, light);
        method_3228(player, tickDelta, pitch, class_1268.field_5810, 0.0F, player.method_6079(), 0.0F, matrices, vertexConsumers, light);
        vertexConsumers.method_22993();
    }

    /** An item in an entity's hand, in first or third person. */
    public void renderItem(class_1309 entity, class_1799 stack, class_811 renderMode, boolean leftHanded, class_4587 matrices,
            class_4597 vertexConsumers, int light) {
        if (stack.method_7960()) return;
        itemRenderer.method_23177(entity, stack, renderMode, leftHanded, matrices, vertexConsumers, entity.method_37908(), light,
                class_4608.field_21444, entity.method_5628() + renderMode.ordinal());
    }

    /** An empty main hand shows the arm; anything held goes to the item renderer. */
    private void method_3228(class_742 player, float tickDelta, float pitch, class_1268 hand, float swingProgress, class_1799 item,
            float equipProgress, class_4587 matrices, class_4597 vertexConsumers, int light) {
        matrices.method_22903();
        if (item.method_7960()) {
            if (hand == class_1268.field_5808 && !player.method_5767()
                    && entityRenderDispatcher.method_3953(player) instanceof class_1007 playerRenderer) {
                playerRenderer.method_4220(matrices, vertexConsumers, light, player);
            }
        } else {
            boolean mainHand = hand == class_1268.field_5808;
            renderItem(player, item, mainHand ? class_811.field_4322 : class_811.field_4321, !mainHand, matrices, vertexConsumers, light);
        }
        matrices.method_22909();
    }
}
