/*
 * Stops the local player from attacking blocks, advancing block breaking or using block items on
 * blocks while IntangibilityClient reports the player intangible. It also passes the interaction
 * manager's reach distance through EntitySizeManager for the current client player.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.intangibility.IntangibilityClient;
import lorvalin.compoundv.size.EntitySizeManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1747;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_636;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_636.class)
public abstract class ClientPlayerInteractionManagerMixin {
	@Inject(method = "attackBlock", at = @At("HEAD"), cancellable = true)
	private void compoundv$blockIntangibleBlockAttack(class_2338 pos, class_2350 direction, CallbackInfoReturnable<Boolean> callbackInfo) {
		// setReturnValue cancels the original and makes it return false.
		if (IntangibilityClient.isLocalIntangible()) callbackInfo.setReturnValue(false);
	}

	@Inject(method = "updateBlockBreakingProgress", at = @At("HEAD"), cancellable = true)
	private void compoundv$blockIntangibleBreakingProgress(class_2338 pos, class_2350 direction, CallbackInfoReturnable<Boolean> callbackInfo) {
		// Breaking progress is refused the same way on every call while intangible.
		if (IntangibilityClient.isLocalIntangible()) callbackInfo.setReturnValue(false);
	}

	@Inject(method = "interactBlock", at = @At("HEAD"), cancellable = true)
	private void compoundv$blockIntangibleBlockPlacement(class_746 player, class_1268 hand, class_3965 hitResult, CallbackInfoReturnable<class_1269> callbackInfo) {
		// Only items of type class_1747 in the used hand are refused; other block interactions go
		// through unchanged.
		if (IntangibilityClient.isLocalIntangible() && player.method_5998(hand).method_7909() instanceof class_1747) {
			callbackInfo.setReturnValue(class_1269.field_5814);
		}
	}

	/**
	 * Injected at RETURN so the original reach is computed first and then rescaled; with no client
	 * player it is left as is.
	 */
	@Inject(method = "getReachDistance", at = @At("RETURN"), cancellable = true)
	private void compoundv$scaleReach(CallbackInfoReturnable<Float> callbackInfo) {
		class_310 client = class_310.method_1551();
		if (client.field_1724 != null) {
			callbackInfo.setReturnValue((float) EntitySizeManager.scaledReach(callbackInfo.getReturnValue(), client.field_1724));
		}
	}
}
