/*
 * Takes over player model-part visibility on the client while a shifter disguise is active, so the
 * disguise's stored part mask decides which layers show. Without a disguise the player's own
 * settings apply unchanged.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.shifter.ShifterClient;
import lorvalin.compoundv.shifter.ShifterDisguise;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_1664;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_1657.class)
public abstract class ShifterPlayerModelPartsMixin {
    @Inject(method = "isPartVisible", at = @At("HEAD"), cancellable = true)
    private void compoundv$capturedShifterModelParts(class_1664 part, CallbackInfoReturnable<Boolean> callbackInfo) {
        class_1657 player = (class_1657) (Object) this;
        // Disguises are looked up by the player's method_5667 value, so the mask follows the same
        // player across entity reloads.
        ShifterDisguise disguise = ShifterClient.playerDisguise(player.method_5667());
        // A null result means no disguise, and the original visibility check runs.
        if (disguise != null) {
            // Bitmask test: with modelParts 0b0101, a part whose bit is 0b0100 gives a nonzero
            // result and is shown, while one whose bit is 0b0010 gives 0 and is hidden.
            callbackInfo.setReturnValue((disguise.modelParts() & part.method_7430()) != 0);
        }
    }
}
