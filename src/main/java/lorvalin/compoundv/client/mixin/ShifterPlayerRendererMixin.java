/*
 * Hooks the start of three class_1007 methods, the player render and the right and left
 * first-person arm renders, and passes their arguments to ShifterRenderer. Only a true result
 * cancels the vanilla method; false lets the normal player model or arm draw.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.shifter.ShifterRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1007;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands a disguised player's frame to ShifterRenderer: the mob form or the transition is drawn in
 * place of the player model, and the mob's limb in place of the first-person arm.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public abstract class ShifterPlayerRendererMixin {
    @Inject(method = "render(Lnet/minecraft/client/network/AbstractClientPlayerEntity;FFLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V",
            at = @At("HEAD"), cancellable = true)
    private void compoundv$renderShifterDisguise(class_742 player, float yaw, float tickDelta, class_4587 matrices,
                                                 class_4597 vertexConsumers, int light, CallbackInfo callbackInfo) {
        // False also comes back when this render is reached from inside a Shifter render, so
        // capturing the player's own model for a transition still runs the vanilla path.
        if (ShifterRenderer.render(player, yaw, tickDelta, matrices, vertexConsumers, light)) {
            callbackInfo.cancel();
        }
    }

    @Inject(method = "renderRightArm", at = @At("HEAD"), cancellable = true)
    private void compoundv$renderShifterRightArm(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 player,
                                                 CallbackInfo callbackInfo) {
        // The false argument selects the right side; for an unbroken mob disguise the result is
        // true even when no limb maps, so the player's arm stays hidden.
        if (ShifterRenderer.renderFirstPersonArm(player, false, matrices, vertexConsumers, light)) {
            callbackInfo.cancel();
        }
    }

    @Inject(method = "renderLeftArm", at = @At("HEAD"), cancellable = true)
    private void compoundv$renderShifterLeftArm(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 player,
                                                CallbackInfo callbackInfo) {
        // True selects the left side; otherwise this is handled exactly like the right arm.
        if (ShifterRenderer.renderFirstPersonArm(player, true, matrices, vertexConsumers, light)) {
            callbackInfo.cancel();
        }
    }
}
