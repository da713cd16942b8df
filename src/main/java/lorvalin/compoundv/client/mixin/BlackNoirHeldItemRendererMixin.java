/*
 * Cancels the first-person held-item render before it starts whenever BlackNoirClient reports the
 * player as quiet or KimikoClient reports them downed; otherwise vanilla draws the item unchanged.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.blacknoir.BlackNoirClient;
import lorvalin.compoundv.client.kimiko.KimikoClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_759.class)
public abstract class BlackNoirHeldItemRendererMixin {
	@Inject(method = "renderFirstPersonItem", at = @At("HEAD"), cancellable = true)
	private void compoundv$blackNoirFirstPersonItem(
		class_742 player, float tickDelta, float pitch, class_1268 hand, float swingProgress,
		class_1799 item, float equipProgress, class_4587 matrices, class_4597 vertexConsumers,
		int light, CallbackInfo callbackInfo
	) {
		// Both tests look only at the player, not at the hand or item, so the items in both hands
		// are hidden together.
		if (BlackNoirClient.isQuiet(player) || KimikoClient.isPlayerDowned(player)) callbackInfo.cancel();
	}
}
