/*
 * Hooks the client's input handling so ability and animation states can suppress vanilla input. At
 * the start of input processing it drains queued hotbar presses and one further key while an
 * animation item is locked. Attack, item use and block breaking are each checked on entry and
 * cancelled when a lock applies. Attack also lets each ability client claim the click in a fixed
 * order that stops at the first handler returning true. The shared lock test combines the
 * animation lock, the necromancer input lock and four ability action locks.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.animation.CompoundVPlayerAnimations;
import lorvalin.compoundv.client.blacknoir.BlackNoirGrabClient;
import lorvalin.compoundv.client.firecracker.FirecrackerAbilityClient;
import lorvalin.compoundv.client.goldenboy.GoldenBoyGrabClient;
import lorvalin.compoundv.client.homelander.HomelanderClient;
import lorvalin.compoundv.client.hughie.HughieClient;
import lorvalin.compoundv.client.jetstreak.JetstreakGrabClient;
import lorvalin.compoundv.client.necromancer.NecromancerClient;
import lorvalin.compoundv.client.soldierboy.SoldierBoyAbilityClient;
import lorvalin.compoundv.client.speed.ATrainAbilityClient;
import lorvalin.compoundv.client.starlight.StarlightGrabClient;
import lorvalin.compoundv.client.stormfront.StormfrontGrabClient;
import lorvalin.compoundv.client.strength.GrabbedBlockClient;
import lorvalin.compoundv.client.strength.QueenMaeveAbilityClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_304;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public abstract class MinecraftClientMixin {
    @Inject(method = "handleInputEvents", at = @At("HEAD"))
    private void compoundv$consumeItemAnimationHotbarInputs(CallbackInfo ci) {
        // With no animation item locked, hotbar input is left to vanilla handling.
        if (!CompoundVPlayerAnimations.isAnimationItemLocked()) {
            return;
        }
        class_310 client = class_310.method_1551();
        // Each call to method_1436 consumes one queued press, so looping until it returns false
        // empties the queue; presses made during the lock would otherwise fire once it ends.
        for (class_304 keyBinding : client.field_1690.field_1852) {
            while (keyBinding.method_1436()) {
                // Drain queued hotbar presses while the animation item is locked.
            }
        }
        while (client.field_1690.field_1831.method_1436()) {
            // Drain queued presses of this key as well.
        }
    }

    @Inject(method = "doAttack", at = @At("HEAD"), cancellable = true)
    private void compoundv$throwHomelanderGrabbedTarget(CallbackInfoReturnable<Boolean> cir) {
        // The lock check runs before any handler, so while locked no ability handler sees the
        // click, and the attack reports false.
        if (compoundv$movementLocked()) {
            cir.setReturnValue(false);
            return;
        }
        // The || chain short-circuits: the first handler returning true claims the click and later
        // handlers are not called. The order therefore sets priority, from the grabbed-block
        // client first to the Hughie client last.
        if (GrabbedBlockClient.handleAttack() || HomelanderClient.handleAttack()
                || SoldierBoyAbilityClient.handleAttack()
                || QueenMaeveAbilityClient.handleAttack()
                || ATrainAbilityClient.handleAttack()
                || FirecrackerAbilityClient.handleAttack()
                || JetstreakGrabClient.handleAttack()
                || StarlightGrabClient.handleAttack()
                || StormfrontGrabClient.handleAttack()
                || BlackNoirGrabClient.handleAttack()
                || GoldenBoyGrabClient.handleAttack()
                || HughieClient.handleAttack()) {
            // A claimed click skips vanilla attack logic, and the attack reports false.
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "doItemUse", at = @At("HEAD"), cancellable = true)
    private void compoundv$blockGroundPoundItemUse(CallbackInfo ci) {
        if (compoundv$movementLocked()) {
            ci.cancel();
        }
    }

    @Inject(method = "handleBlockBreaking", at = @At("HEAD"), cancellable = true)
    private void compoundv$blockNecromancerBlockBreaking(boolean breaking, CallbackInfo ci) {
        // Only the necromancer input lock blocks block breaking; the other locks in
        // compoundv$movementLocked do not apply here.
        if (!NecromancerClient.isLocalActionInputLocked()) {
            return;
        }
        class_310 client = class_310.method_1551();
        // field_1761 is null-checked because method_2925 is called on it before vanilla breaking
        // is cancelled.
        if (client.field_1761 != null) {
            client.field_1761.method_2925();
        }
        ci.cancel();
    }

    /**
     * Any one active lock is enough. Attack and item use share this test, so both stay blocked for
     * as long as any lock is active.
     */
    private static boolean compoundv$movementLocked() {
        return CompoundVPlayerAnimations.isAnimationItemLocked()
                || NecromancerClient.isLocalActionInputLocked()
                || HomelanderClient.isActionLocked()
                || SoldierBoyAbilityClient.isActionLocked()
                || QueenMaeveAbilityClient.isActionLocked()
                || ATrainAbilityClient.isActionLocked();
    }
}
