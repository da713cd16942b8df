/*
 * Cancels an entity's shadow before it is drawn if an afterimage is being rendered, or if the
 * entity is quiet per BlackNoirClient, invisible per TranslucentClient, or downed per
 * KimikoClient.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.blacknoir.BlackNoirClient;
import lorvalin.compoundv.client.kimiko.KimikoClient;
import lorvalin.compoundv.client.speed.AfterimageRenderContext;
import lorvalin.compoundv.client.translucent.TranslucentClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_4538;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_898.class)
public abstract class BlackNoirShadowMixin {
	@Inject(method = "renderShadow", at = @At("HEAD"), cancellable = true)
	private static void compoundv$hideQuietBlackNoirShadow(
		class_4587 matrices, class_4597 vertexConsumers, class_1297 entity, float opacity,
		float tickDelta, class_4538 world, float radius, CallbackInfo callbackInfo
	) {
		// The afterimage test depends only on the render context, so every shadow drawn during an
		// afterimage pass is dropped. The other tests receive any class_1297 entity, not only
		// players.
		if (
			AfterimageRenderContext.isRendering() || BlackNoirClient.isQuiet(entity)
				|| TranslucentClient.isInvisible(entity) || KimikoClient.isPlayerDowned(entity)
		) callbackInfo.cancel();
	}
}
