/*
 * Lets a falling block carry a Naqib owner UUID and a mob flag through NaqibDebrisAccess, and
 * keeps both in the entity's NBT. It also gates landing: when the tick tries to set its block in
 * the world, NaqibExplosion.canLand is asked first.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.naqib.NaqibDebrisAccess;
import lorvalin.compoundv.naqib.NaqibExplosion;

import java.util.UUID;

import net.minecraft.class_1540;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1540.class)
public abstract class NaqibFallingBlockMixin implements NaqibDebrisAccess {
    /**
     * Null marks untagged debris, and nothing is saved for it.
     */
    @Unique private UUID compoundv$naqibOwner;
    @Unique private boolean compoundv$naqibMob;

    @Override
    public void compoundv$setNaqibOwner(UUID owner, boolean mob) {
        compoundv$naqibOwner = owner;
        compoundv$naqibMob = mob;
    }

    @Override
    public UUID compoundv$naqibOwner() {
        return compoundv$naqibOwner;
    }

    @Override
    public boolean compoundv$naqibMob() {
        return compoundv$naqibMob;
    }

    @Inject(method = "writeCustomDataToNbt", at = @At("TAIL"))
    private void compoundv$save(class_2487 nbt, CallbackInfo ci) {
        // Untagged blocks add no keys, so their NBT holds only what vanilla wrote.
        if (compoundv$naqibOwner == null) return;
        nbt.method_25927("NaqibDebrisOwner", compoundv$naqibOwner);
        nbt.method_10556("NaqibDebrisMob", compoundv$naqibMob);
    }

    @Inject(method = "readCustomDataFromNbt", at = @At("TAIL"))
    private void compoundv$load(class_2487 nbt, CallbackInfo ci) {
        // The owner is reset to null when no owner key exists, so loading always overwrites the
        // field rather than keeping an earlier value.
        compoundv$naqibOwner = nbt.method_25928("NaqibDebrisOwner")
                ? nbt.method_25926("NaqibDebrisOwner") : null;
        compoundv$naqibMob = nbt.method_10577("NaqibDebrisMob");
    }

    @Redirect(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/World;setBlockState(Lnet/minecraft/util/math/BlockPos;Lnet/minecraft/block/BlockState;I)Z"))
    private boolean compoundv$protectedLanding(class_1937 world, class_2338 pos, class_2680 state, int flags) {
        // When canLand is false, the short-circuit skips method_8652 entirely and false is
        // returned, so the block state is not set at pos.
        return NaqibExplosion.canLand((class_1540) (Object) this, pos)
                && world.method_8652(pos, state, flags);
    }
}
