/*
 * Drops entity position, relative-move and velocity packets on the client for any entity that
 * GrabPositionClient reports held or NecromancerPhantomAttachmentClient reports attached. Each
 * handler cancels at the head, so the packet is ignored entirely rather than partly applied. The
 * position and velocity packets carry the entity id directly, while the relative-move packet has
 * to be resolved through the client world first.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.necromancer.NecromancerPhantomAttachmentClient;
import lorvalin.compoundv.client.strength.GrabPositionClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_2684;
import net.minecraft.class_2743;
import net.minecraft.class_2777;
import net.minecraft.class_310;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public abstract class ClientPlayNetworkHandlerMixin {
	@Inject(method = "onEntityPosition", at = @At("HEAD"), cancellable = true)
	private void compoundv$ignoreInterpolatedHeldPosition(class_2777 packet, CallbackInfo callbackInfo) {
		// Both checks take the raw entity id from the packet.
		if (GrabPositionClient.isHeld(packet.method_11916()) || NecromancerPhantomAttachmentClient.isAttached(packet.method_11916())) {
			callbackInfo.cancel();
		}
	}

	@Inject(method = "onEntity", at = @At("HEAD"), cancellable = true)
	private void compoundv$ignoreAttachedPhantomRelativeMovement(class_2684 packet, CallbackInfo callbackInfo) {
		class_310 client = class_310.method_1551();
		// With no world loaded, or an id the world doesn't know, entity is null and the packet is
		// handled normally.
		class_1297 entity = client.field_1687 == null ? null : packet.method_11645(client.field_1687);
		if (entity != null && (GrabPositionClient.isHeld(entity.method_5628()) || NecromancerPhantomAttachmentClient.isAttached(entity.method_5628()))) {
			callbackInfo.cancel();
		}
	}

	@Inject(method = "onEntityVelocityUpdate", at = @At("HEAD"), cancellable = true)
	private void compoundv$ignoreAttachedPhantomVelocity(class_2743 packet, CallbackInfo callbackInfo) {
		// Same held-or-attached test as the position packet, applied to velocity updates.
		if (GrabPositionClient.isHeld(packet.method_11818()) || NecromancerPhantomAttachmentClient.isAttached(packet.method_11818())) {
			callbackInfo.cancel();
		}
	}
}
