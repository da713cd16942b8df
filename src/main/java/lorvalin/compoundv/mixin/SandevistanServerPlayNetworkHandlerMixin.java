/*
 * Intercepts five inbound player handlers: block actions, entity interaction, block use, item use
 * and hand swings. Each hook asks compoundv$holdBack whether the connection's player should be
 * kept from advancing this tick. If so, the packet goes to the matching SandevistanPacketQueue
 * method and the vanilla handler is cancelled, so the action only takes effect when the queue
 * replays it.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.speed.SandevistanManager;
import lorvalin.compoundv.speed.SandevistanPacketQueue;

import net.minecraft.class_2824;
import net.minecraft.class_2846;
import net.minecraft.class_2879;
import net.minecraft.class_2885;
import net.minecraft.class_2886;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds back the targeted actions of a slowed player until SandevistanPacketQueue replays them.
 * Each hook runs after the hand-off to the server thread, so the queue is only touched there.
 */
@Mixin(class_3244.class)
public abstract class SandevistanServerPlayNetworkHandlerMixin {
    /**
     * This is the shared injection target. With shift AFTER, each hook sits directly behind this
     * call in its handler, before any vanilla handling of the packet.
     */
    private static final String COMPOUNDV_FORCE_MAIN_THREAD = "Lnet/minecraft/network/NetworkThreadUtils;forceMainThread(Lnet/minecraft/network/packet/Packet;Lnet/minecraft/network/listener/PacketListener;Lnet/minecraft/server/world/ServerWorld;)V";

    /**
     * The player this connection belongs to; it is what shouldAdvance is asked about.
     */
    @Shadow public class_3222 field_14140;

    @Inject(method = "onPlayerAction", at = @At(value = "INVOKE", target = COMPOUNDV_FORCE_MAIN_THREAD, shift = At.Shift.AFTER), cancellable = true)
    private void compoundv$queueSlowedBlockAction(class_2846 packet, CallbackInfo callback) {
        if (compoundv$holdBack()) {
            SandevistanPacketQueue.queueBlockAction((class_3244) (Object) this, packet);
            // Cancelling returns from the handler before vanilla processes the packet. Without it,
            // the action would apply now and again when it is replayed.
            callback.cancel();
        }
    }

    @Inject(method = "onPlayerInteractEntity", at = @At(value = "INVOKE", target = COMPOUNDV_FORCE_MAIN_THREAD, shift = At.Shift.AFTER), cancellable = true)
    private void compoundv$queueSlowedEntityAction(class_2824 packet, CallbackInfo callback) {
        if (compoundv$holdBack()) {
            SandevistanPacketQueue.queueEntityAction((class_3244) (Object) this, packet);
            callback.cancel();
        }
    }

    @Inject(method = "onPlayerInteractBlock", at = @At(value = "INVOKE", target = COMPOUNDV_FORCE_MAIN_THREAD, shift = At.Shift.AFTER), cancellable = true)
    private void compoundv$queueSlowedBlockUse(class_2885 packet, CallbackInfo callback) {
        if (compoundv$holdBack()) {
            SandevistanPacketQueue.queueBlockUse((class_3244) (Object) this, packet);
            callback.cancel();
        }
    }

    @Inject(method = "onPlayerInteractItem", at = @At(value = "INVOKE", target = COMPOUNDV_FORCE_MAIN_THREAD, shift = At.Shift.AFTER), cancellable = true)
    private void compoundv$queueSlowedItemUse(class_2886 packet, CallbackInfo callback) {
        if (compoundv$holdBack()) {
            SandevistanPacketQueue.queueItemUse((class_3244) (Object) this, packet);
            callback.cancel();
        }
    }

    @Inject(method = "onHandSwing", at = @At(value = "INVOKE", target = COMPOUNDV_FORCE_MAIN_THREAD, shift = At.Shift.AFTER), cancellable = true)
    private void compoundv$queueSlowedSwing(class_2879 packet, CallbackInfo callback) {
        if (compoundv$holdBack()) {
            SandevistanPacketQueue.queueSwing((class_3244) (Object) this, packet);
            callback.cancel();
        }
    }

    /**
     * A replayed action always passes, so it is never queued a second time.
     */
    @Unique
    private boolean compoundv$holdBack() {
        // Returns true to hold the packet back. The replay flag is checked first so a replayed
        // packet, which passes through these same handlers, is let through instead of being queued
        // again.
        return !SandevistanPacketQueue.isReplaying() && !SandevistanManager.shouldAdvance(this.field_14140);
    }
}
