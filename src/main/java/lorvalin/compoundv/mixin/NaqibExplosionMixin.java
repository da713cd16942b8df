package lorvalin.compoundv.mixin;

import lorvalin.compoundv.naqib.NaqibExplosion;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_1297;
import net.minecraft.class_1927;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(class_1927.class)
public abstract class NaqibExplosionMixin {
    /**
     * While a Naqib detonation runs, its caster counts as immune, so the blast neither hurts nor
     * pushes it.
     */
    @WrapOperation(method = "collectBlocksAndDamageEntities", at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/Entity;isImmuneToExplosion()Z"))
    private boolean compoundv$spareNaqibCaster(class_1297 entity, Operation<Boolean> original) {
        return original.call(entity) || NaqibExplosion.excludes(entity);
    }

    /**
     * Caps the blast damage at the detonation's cap; outside a detonation it passes unchanged.
     */
    @ModifyArg(method = "collectBlocksAndDamageEntities", at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/Entity;damage(Lnet/minecraft/entity/damage/DamageSource;F)Z"), index = 1)
    private float compoundv$capNaqibDamage(float damage) {
        return NaqibExplosion.capDamage(damage);
    }
}
