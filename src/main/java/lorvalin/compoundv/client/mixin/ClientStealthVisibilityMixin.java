/*
 * Forces both of the entity's invisibility checks to return true when BlackNoirClient reports it
 * quiet or TranslucentClient reports it invisible. Otherwise the original checks run unchanged.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.blacknoir.BlackNoirClient;
import lorvalin.compoundv.client.translucent.TranslucentClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_1297.class)
public abstract class ClientStealthVisibilityMixin {
	@Inject(method = "isInvisible", at = @At("HEAD"), cancellable = true)
	private void compoundv$useSynchronizedStealthVisibility(CallbackInfoReturnable<Boolean> callbackInfo) {
		class_1297 entity = (class_1297) (Object) this;
		if (BlackNoirClient.isQuiet(entity) || TranslucentClient.isInvisible(entity)) {
			callbackInfo.setReturnValue(true);
		}
	}

	/**
	 * The viewer argument is not consulted, so a hidden entity is invisible to every viewer.
	 */
	@Inject(method = "isInvisibleTo", at = @At("HEAD"), cancellable = true)
	private void compoundv$useSynchronizedStealthVisibilityTo(class_1657 viewer, CallbackInfoReturnable<Boolean> callbackInfo) {
		class_1297 entity = (class_1297) (Object) this;
		if (BlackNoirClient.isQuiet(entity) || TranslucentClient.isInvisible(entity)) {
			callbackInfo.setReturnValue(true);
		}
	}
}
