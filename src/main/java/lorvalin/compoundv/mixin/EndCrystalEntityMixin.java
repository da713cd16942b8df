/*
 * Marks end crystals as natural pillar crystals through the NaturalEndCrystalAccess interface and
 * saves that mark in NBT. Damage is hooked twice. At HEAD, Naqib explosions caused by a crystal
 * and DragonEncounterManager's thunderstorm lightning are refused. At RETURN, the first accepted
 * damage to a marked crystal notifies EndCrystalCompatibilityManager.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.dragon.DragonEncounterManager;
import lorvalin.compoundv.dragon.EndCrystalCompatibilityManager;
import lorvalin.compoundv.dragon.NaturalEndCrystalAccess;

import net.minecraft.class_1282;
import net.minecraft.class_1511;
import net.minecraft.class_2487;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1511.class)
public abstract class EndCrystalEntityMixin implements NaturalEndCrystalAccess {
    /**
     * NBT key for the mark. It is written only for marked crystals.
     */
    @Unique private static final String COMPOUNDV_NATURAL_PILLAR = "CompoundVNaturalPillarCrystal";
    @Unique private boolean compoundv$naturalPillarCrystal;
    /**
     * Limits the blast to once per crystal instance. This flag is not written to NBT, so it starts
     * false after loading.
     */
    @Unique private boolean compoundv$naqibTriggered;

    @Override
    public boolean compoundv$isNaturalPillarCrystal() {
        return compoundv$naturalPillarCrystal;
    }

    @Override
    public void compoundv$setNaturalPillarCrystal(boolean natural) {
        compoundv$naturalPillarCrystal = natural;
    }

    @Inject(method = "writeCustomDataToNbt", at = @At("TAIL"))
    private void compoundv$writeNaturalPillarMarker(class_2487 nbt, CallbackInfo ci) {
        if (compoundv$naturalPillarCrystal) {
            nbt.method_10556(COMPOUNDV_NATURAL_PILLAR, true);
        }
    }

    @Inject(method = "readCustomDataFromNbt", at = @At("TAIL"))
    private void compoundv$readNaturalPillarMarker(class_2487 nbt, CallbackInfo ci) {
        // Assigned on every read, so the loaded value replaces anything set on the crystal before
        // loading.
        compoundv$naturalPillarCrystal = nbt.method_10577(COMPOUNDV_NATURAL_PILLAR);
    }

    @Inject(method = "damage", at = @At("RETURN"))
    private void compoundv$naturalPillarNaqibBlast(
            class_1282 source,
            float amount,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Needs damage that was accepted, a crystal that has not triggered yet, and the natural
        // mark. The flag is set before the manager call, so any damage that re-enters during that
        // call is ignored.
        if (!cir.getReturnValueZ() || compoundv$naqibTriggered || !compoundv$naturalPillarCrystal) {
            return;
        }
        compoundv$naqibTriggered = true;
        EndCrystalCompatibilityManager.onNaturalPillarCrystalDestroyed((class_1511) (Object) this, source);
    }

    @Inject(method = "damage", at = @At("HEAD"), cancellable = true)
    private void compoundv$ignoreDragonThunderstormLightning(
            class_1282 source,
            float amount,
            CallbackInfoReturnable<Boolean> cir
    ) {
        class_1511 crystal = (class_1511) (Object) this;
        // A Naqib explosion whose attacker is a crystal never damages a crystal, which stops one
        // blast from spreading through others. Cancelling at HEAD returns before the RETURN hook,
        // so refused damage cannot trigger a blast.
        if (source.method_49708(ModDamageTypes.NAQIB_EXPLOSION)
                && source.method_5529() instanceof class_1511) {
            cir.setReturnValue(false);
            return;
        }
        if (crystal.method_37908() instanceof class_3218 world
                && DragonEncounterManager.isThunderstormLightningDamage(world, source)) {
            cir.setReturnValue(false);
        }
    }
}
