/*
 * Reports the start and end of each class_630 render to ShifterTransitionGeometry, passing the
 * part and the vertex consumer it draws into. If one part's render draws other parts, their begin
 * and end calls fall inside its own pair.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.shifter.ShifterTransitionGeometry;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_630.class)
public abstract class ShifterModelPartCaptureMixin {
    // Brackets each model part's render, so a shifter capture files its cuboids under the part they belong to.
    @Inject(method = "render(Lnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumer;IIFFFF)V", at = @At("HEAD"))
    private void compoundv$beginShifterPart(class_4587 matrices, class_4588 vertices, int light, int overlay,
            float red, float green, float blue, float alpha, CallbackInfo ci) {
        ShifterTransitionGeometry.beginPart((class_630) (Object) this, vertices);
    }

    /**
     * RETURN fires on every normal exit, early returns included, but not when render throws, so a
     * render that throws leaves a beginPart with no matching endPart.
     */
    @Inject(method = "render(Lnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumer;IIFFFF)V", at = @At("RETURN"))
    private void compoundv$endShifterPart(class_4587 matrices, class_4588 vertices, int light, int overlay,
            float red, float green, float blue, float alpha, CallbackInfo ci) {
        ShifterTransitionGeometry.endPart(vertices);
    }
}
