/*
 * Changes what happens when a potion entity collides. A head hook turns potions that
 * GodolkinPayload accepts into a smoke cloud and cancels vanilla collision, so no ordinary splash
 * happens for them. For any potion still reaching vanilla code, the syncWorldEvent call inside
 * onCollision is wrapped. This means the event is sent while ScaledWorldEventContext holds the
 * potion's size scale.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.godolkin.GodolkinCloudManager;
import lorvalin.compoundv.godolkin.GodolkinPayload;
import lorvalin.compoundv.size.EntitySizeManager;
import lorvalin.compoundv.size.ScaledWorldEventContext;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_1297;
import net.minecraft.class_1686;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3965;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1686.class)
public abstract class PotionEntityMixin {
    @WrapOperation(method = "onCollision", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/World;syncWorldEvent(ILnet/minecraft/util/math/BlockPos;I)V"))
    private void compoundv$broadcastScaledPotionImpact(class_1937 world, int event, class_2338 pos, int data, Operation<Void> original) {
        ScaledWorldEventContext.begin(EntitySizeManager.scale((class_1686)(Object)this));
        // The finally makes end() run even if the call throws, so the scale cannot carry over into
        // later world events.
        try { original.call(world, event, pos, data); } finally { ScaledWorldEventContext.end(); }
    }

    @Inject(method = "onCollision", at = @At("HEAD"), cancellable = true)
    private void compoundv$detonateGodolkinSmoke(class_239 hitResult, CallbackInfo ci) {
        class_1686 potionEntity = (class_1686)(Object)this;
        class_1799 stack = potionEntity.method_7495();
        if (!GodolkinPayload.isGodolkinPotion(stack, true)) {
            return;
        }

        if (potionEntity.method_37908() instanceof class_3218 world) {
            class_243 detonationPos = hitResult.method_17784();
            if (hitResult instanceof class_3965 blockHitResult) {
                // Nudge the cloud slightly out from the struck face
                detonationPos = detonationPos.method_1019(class_243.method_24954(blockHitResult.method_17780().method_10163()).method_1021(0.08D));
            }

            class_1297 owner = potionEntity.method_24921();
            // Stacks matching class_1802.field_8150 detonate as LINGERING and all others as
            // NORMAL; the potion's own scale is passed so the cloud matches its size.
            GodolkinPayload.Mode mode = stack.method_31574(class_1802.field_8150)
                    ? GodolkinPayload.Mode.LINGERING
                    : GodolkinPayload.Mode.NORMAL;
            GodolkinCloudManager.detonate(world, detonationPos, owner, mode, true, EntitySizeManager.scale(potionEntity));
            potionEntity.method_31472();
        }

        // The cancel sits outside the class_3218 check, so a Godolkin potion never runs vanilla
        // collision even when no cloud is made.
        ci.cancel();
    }
}
