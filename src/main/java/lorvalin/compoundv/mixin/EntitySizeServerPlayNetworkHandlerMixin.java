/*
 * Checks, before vanilla handles an entity-interaction packet, that its target lies within the
 * player's size-scaled reach. The target is resolved in the player's world, and an unresolved
 * target is left to vanilla. The squared distance from the player's method_33571 point to the
 * target's box is compared with the squared reach, so with reach 6 a squared distance of 40
 * exceeds 36 and the packet is dropped.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.size.EntitySizeManager;

import net.minecraft.class_1297;
import net.minecraft.class_2824;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public abstract class EntitySizeServerPlayNetworkHandlerMixin {
    @Shadow public class_3222 field_14140;

    @Inject(method = "onPlayerInteractEntity", at = @At("HEAD"), cancellable = true)
    private void compoundv$validateScaledEntityReach(class_2824 packet, CallbackInfo ci) {
        class_1297 target = packet.method_12248(field_14140.method_51469());
        if (target == null) return;
        double reach = EntitySizeManager.playerReach(field_14140);
        // Comparing squared values avoids a square root; cancelling at HEAD means vanilla never
        // processes the interaction.
        if (target.method_5829().method_49271(field_14140.method_33571()) > reach * reach) {
            ci.cancel();
        }
    }
}
