/*
 * Filters entity-interaction packets on the server. Packets aimed at this player's decoy ids are
 * dropped before the original handler runs. Other interactions by an invisible player are
 * bracketed by a quiet action, begun at entry and ended at each return.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.blacknoir.BlackNoirManager;
import lorvalin.compoundv.stealth.StealthDecoyManager;

import net.minecraft.class_2824;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public abstract class StealthDecoyServerPlayNetworkHandlerMixin {
	@Shadow
	public class_3222 field_14140;

	@Inject(method = "onPlayerInteractEntity", at = @At("HEAD"), cancellable = true)
	private void compoundv$ignoreSyntheticDecoyInteraction(class_2824 packet, CallbackInfo callbackInfo) {
		// The entity id comes from the packet accessor, and the decoy check uses both the player
		// and that id.
		if (StealthDecoyManager.isDecoy(this.field_14140, ((PlayerInteractEntityC2SPacketAccessor) (Object) packet).compoundv$getEntityId())) {
			callbackInfo.cancel();
			return;
		}

		// Only invisible players get the quiet bracket, but endQuietAction still runs at return
		// for every player whose packet was not cancelled.
		if (BlackNoirManager.isInvisible(this.field_14140)) BlackNoirManager.beginQuietAction(this.field_14140);
	}

	@Inject(method = "onPlayerInteractEntity", at = @At("RETURN"))
	private void compoundv$endQuietEntityInteraction(class_2824 packet, CallbackInfo callbackInfo) {
		BlackNoirManager.endQuietAction();
	}
}
