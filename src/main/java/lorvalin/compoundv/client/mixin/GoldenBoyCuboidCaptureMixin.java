/*
 * Hooks the start of renderCuboid on class_630.class_628 and hands the cuboid, its matrix entry
 * and the vertex consumer to GoldenBoyFire.captureCuboid. The hook cannot cancel, so vanilla still
 * draws each cuboid after the capture.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.goldenboy.GoldenBoyFire;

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
@Mixin(class_630.class_628.class)
public abstract class GoldenBoyCuboidCaptureMixin {
    @Inject(method = "renderCuboid", at = @At("HEAD"))
    private void compoundv$goldenBoyCuboid(class_4587.class_4665 matrices, class_4588 vertices, int light, int overlay,
            float red, float green, float blue, float alpha, CallbackInfo ci) {
        GoldenBoyFire.captureCuboid((class_630.class_628) (Object) this, matrices, vertices);
    }
}
