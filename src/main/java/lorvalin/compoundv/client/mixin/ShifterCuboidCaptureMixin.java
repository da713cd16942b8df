/*
 * Lets ShifterTransitionGeometry intercept each cuboid draw. The cuboid, current matrix entry,
 * vertex consumer, light and overlay are handed to captureCuboid, and a true result cancels the
 * normal draw.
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
@Mixin(class_630.class_628.class)
public abstract class ShifterCuboidCaptureMixin {
    // Skips normal cuboid rendering when the shifter transition has taken the geometry.
    @Inject(method = "renderCuboid", at = @At("HEAD"), cancellable = true)
    private void compoundv$captureShifterCuboid(
            class_4587.class_4665 matrices,
            class_4588 vertices,
            int light,
            int overlay,
            float red,
            float green,
            float blue,
            float alpha,
            CallbackInfo callbackInfo
    ) {
        // The colour arguments are not forwarded, and a false result leaves vanilla rendering
        // untouched. The cast through Object is needed because the mixin class is not a subtype of
        // the target at compile time.
        if (ShifterTransitionGeometry.captureCuboid((class_630.class_628) (Object) this, matrices, vertices, light, overlay)) {
            callbackInfo.cancel();
        }
    }
}
