// Stand-in for the game's PlayerEntityRenderer (Minecraft 1.20.1, intermediary name class_1007).
package net.minecraft;

public class class_1007 extends class_922<class_742, class_591<class_742>> {
    static final class_5601 PLAYER = new class_5601(new class_2960("player"), "main");
    static final class_5601 PLAYER_SLIM = new class_5601(new class_2960("player_slim"), "main");

    public class_1007(class_5617.class_5618 context, boolean slim) {
        super(context, new class_591<>(context.method_32167(slim ? PLAYER_SLIM : PLAYER), slim), 0.5F);
        // Adds a single feature renderer; the game's constructor also adds armor, cape, elytra and
        // other player features.
        method_4046(new class_972(this));
    }

    @Override
    public class_2960 method_3931(class_742 player) {
        return player.method_3117();
    }

    /** The dispatcher's call reaches the player's own render, as the game's bridge method hands it on. */
    @Override
    public void method_3936(class_742 player, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        method_4215(player, yaw, tickDelta, matrices, vertexConsumers, light);
    }

    public void method_4215(class_742 player, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        // Renders without first setting the model pose from the player's skin-part and arm
        // options, which the game does here.
        super.method_3936(player, yaw, tickDelta, matrices, vertexConsumers, light);
    }

    /**
     * The game adds swimming and elytra body rotations here; this stub only defers to the parent.
     */
    @Override
    protected void method_4058(class_742 player, class_4587 matrices, float animationProgress, float bodyYaw, float tickDelta) {
        super.method_4058(player, matrices, animationProgress, bodyYaw, tickDelta);
    }

    public void method_4220(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 player) {
        method_23205(matrices, vertexConsumers, light, player, model.field_3401, model.field_3486);
    }

    public void method_4221(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 player) {
        method_23205(matrices, vertexConsumers, light, player, model.field_27433, model.field_3484);
    }

    /** Emits one first-person arm and its sleeve, reset to the rest pose. */
    private void method_23205(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 player, class_630 arm, class_630 sleeve) {
        model.handSwingProgress = 0.0F;
        model.method_2819(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        arm.field_3654 = 0.0F;
        arm.method_22698(matrices, vertexConsumers.getBuffer(class_1921.method_23578(player.method_3117())), light, class_4608.field_21444);
        sleeve.field_3654 = 0.0F;
        sleeve.method_22698(matrices, vertexConsumers.getBuffer(class_1921.method_23580(player.method_3117())), light, class_4608.field_21444);
    }
}
