/*
 * Carries the owner's size and powers into projectiles. Setting an owner notifies BlackNoirManager
 * and copies the owner's item effect scale and profile onto the projectile. Launch speed is
 * multiplied by the owner's scale. canHit refuses intangible targets so projectiles pass through
 * them.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.blacknoir.BlackNoirManager;
import lorvalin.compoundv.intangibility.IntangibilityManager;
import lorvalin.compoundv.size.EntitySizeManager;

import net.minecraft.class_1297;
import net.minecraft.class_1671;
import net.minecraft.class_1676;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1676.class)
public abstract class ProjectileEntityMixin {
    @Inject(method = "setOwner", at = @At("TAIL"))
    private void compoundv$blackNoirProjectileFired(class_1297 owner, CallbackInfo ci) {
        BlackNoirManager.onProjectileFired(owner);
        class_1676 projectile = (class_1676)(Object)this;
        float scale = EntitySizeManager.itemEffectScale(owner);
        EntitySizeManager.forceScale(projectile, scale, EntitySizeManager.profile(owner));
        // Only class_1671 projectiles also rescale their current velocity, and only when scale
        // differs from 1 by at least 0.0001; a scale of 2 doubles every velocity component.
        if ((Object)projectile instanceof class_1671 && Math.abs(scale - 1.0F) >= 0.0001F) {
            projectile.method_18799(projectile.method_18798().method_1021(scale));
        }
    }

    /**
     * ordinal 0 selects the first float argument, the one named speed here; the scale is read from
     * the projectile's current owner at the time of the call.
     */
    @ModifyVariable(method = "setVelocity(DDDFF)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float compoundv$scaleLaunchVelocity(float speed) {
        class_1676 projectile = (class_1676)(Object)this;
        return speed * EntitySizeManager.itemEffectScale(projectile.method_24921());
    }

    @Inject(method = "canHit", at = @At("HEAD"), cancellable = true)
    private void compoundv$passThroughIntangibleTargets(class_1297 target, CallbackInfoReturnable<Boolean> cir) {
        if (IntangibilityManager.isIntangibleForCollision(target)) {
            cir.setReturnValue(false);
        }
    }
}
