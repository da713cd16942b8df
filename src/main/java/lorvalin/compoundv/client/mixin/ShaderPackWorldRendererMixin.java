/*
 * After each world render returns, passes the frame's tickDelta to
 * WorldVfxCompositor.finishShaderPackFrame. No rendering arguments other than tickDelta are used.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.render.WorldVfxCompositor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_765;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(value = class_761.class, priority = 900)
public abstract class ShaderPackWorldRendererMixin {
    /**
     * Runs at RETURN, so the call comes after the whole world pass for the frame.
     */
    @Inject(method = "render", at = @At("RETURN"))
    private void compoundv$finishShaderPackVfx(
            class_4587 matrices,
            float tickDelta,
            long limitTime,
            boolean renderBlockOutline,
            class_4184 camera,
            class_757 gameRenderer,
            class_765 lightmapTextureManager,
            Matrix4f projectionMatrix,
            CallbackInfo callbackInfo
    ) {
        WorldVfxCompositor.finishShaderPackFrame(tickDelta);
    }
}
