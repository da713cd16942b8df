package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.speed.AfterimageRenderContext;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_918;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Suppresses the glint overlay on afterimage copies by returning the plain layer's buffer
 * instead of the glint consumer while an afterimage is being rendered.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_918.class)
public abstract class AfterimageItemRendererMixin {

	/** Armor and item glint helpers. */
	@Inject(
		method =
			{
				"getArmorGlintConsumer",
				"getItemGlintConsumer",
				"getDirectItemGlintConsumer"
			},
		at = @At("HEAD"),
		cancellable = true)
	private static void compoundv$suppressAfterimageGlint(
		class_4597 provider,
		class_1921 defaultLayer,
		boolean solid,
		boolean glint,
		CallbackInfoReturnable<class_4588> callbackInfo) {
		// The solid and glint flags are ignored. The plain layer's buffer is returned whether or
		// not the item would have had glint.
		if (AfterimageRenderContext.isRendering()) {
			callbackInfo.setReturnValue(provider.getBuffer(defaultLayer));
		}
	}

	/** Same for the dynamic display glint helpers. */
	@Inject(
		method = {"getDynamicDisplayGlintConsumer", "getDirectDynamicDisplayGlintConsumer"},
		at = @At("HEAD"),
		cancellable = true)
	private static void compoundv$suppressDynamicAfterimageGlint(
		class_4597 provider,
		class_1921 defaultLayer,
		class_4587.class_4665 entry,
		CallbackInfoReturnable<class_4588> callbackInfo) {
		// The matrix entry is unused. Only the plain layer's buffer is returned, so afterimages
		// draw without the dynamic glint.
		if (AfterimageRenderContext.isRendering()) {
			callbackInfo.setReturnValue(provider.getBuffer(defaultLayer));
		}
	}
}
