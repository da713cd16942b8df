// Stand-in for the game's CapeFeatureRenderer (Minecraft 1.20.1, intermediary name class_972).
package net.minecraft;

public class class_972 extends class_3887<class_742, class_591<class_742>> {
    public class_972(class_3883<class_742, class_591<class_742>> context) {
        super(context);
    }

    @Override
    public void method_4199(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 player, float limbAngle,
            float limbDistance, float tickDelta, float animationProgress, float headYaw, float headPitch) {
        if (!player.method_3125() || player.method_5767() || !player.method_7348(class_1664.field_7559) || player.method_3119() == null) return;
        // Unlike the game, an elytra doesn't hide the cape, and the cape gets no sway or crouch
        // tilt from the player's motion.
        matrices.method_22903();
        matrices.method_46416(0.0F, 0.0F, 0.125F);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
        method_17165().method_2823(matrices, vertexConsumers.getBuffer(class_1921.method_23572(player.method_3119())), light, class_4608.field_21444);
        matrices.method_22909();
    }
}
