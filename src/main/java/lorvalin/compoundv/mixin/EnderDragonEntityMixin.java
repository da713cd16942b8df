/*
 * Changes how the ender dragon takes and deals damage. Damage in the class_8103.field_42246 tag
 * that hits any part other than field_7017 is passed on to field_7017 with its full amount. Two
 * float literals in vanilla methods are replaced by values read from
 * DragonOverhaulConfig.current() each time they are used.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.dragon.DragonOverhaulConfig;

import net.minecraft.class_1282;
import net.minecraft.class_1508;
import net.minecraft.class_1510;
import net.minecraft.class_8103;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1510.class)
public abstract class EnderDragonEntityMixin {
    @Shadow @Final private class_1508 field_7017;

    @Inject(method = "damagePart", at = @At("HEAD"), cancellable = true)
    private void compoundv$useFullFireDamage(
            class_1508 part,
            class_1282 source,
            float amount,
            CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        // method_6816 receives field_7017 as the part and the original amount. The result of that
        // call becomes this method's return value, replacing vanilla's handling of the part that
        // was hit.
        if (part != this.field_7017 && source.method_48789(class_8103.field_42246)) {
            callbackInfo.setReturnValue(((class_1510) (Object) this).method_6816(this.field_7017, source, amount));
        }
    }

    /**
     * With no ordinal given, every 10.0f literal in damageLivingEntities is replaced, and
     * lungeDamage is read again on each use.
     */
    @ModifyConstant(method = "damageLivingEntities", constant = @Constant(floatValue = 10.0f))
    private float compoundv$increaseCollisionDamage(float vanillaDamage) {
        return (float) DragonOverhaulConfig.current().lungeDamage;
    }

    /**
     * Likewise, every 1.0f literal in tickWithEndCrystals becomes crystalHealingPerPulse from the
     * current config.
     */
    @ModifyConstant(method = "tickWithEndCrystals", constant = @Constant(floatValue = 1.0f))
    private float compoundv$increaseCrystalHealing(float vanillaHealing) {
        return (float) DragonOverhaulConfig.current().crystalHealingPerPulse;
    }
}
