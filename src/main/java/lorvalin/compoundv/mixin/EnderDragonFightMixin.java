/*
 * Places a personal reward chest after the fight's dragonKilled, but only for the dragon the fight
 * is tracking. The HEAD hook records whether the killed dragon's UUID equals field_13116, before
 * dragonKilled itself runs. The RETURN hook reads and clears that flag, removes any earlier reward
 * block, and finds a surface position above the point derived from field_44877. It then places the
 * chest with the participants taken from DragonEncounterManager.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.dragon.DragonEncounterManager;
import lorvalin.compoundv.dragon.DragonRewardChest;

import java.util.UUID;

import net.minecraft.class_1510;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2881;
import net.minecraft.class_2902;
import net.minecraft.class_3033;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2881.class)
public abstract class EnderDragonFightMixin {
    @Shadow @Final private class_3218 field_13108;
    @Shadow @Final private class_2338 field_44877;
    @Shadow private UUID field_13116;

    /**
     * Carries the HEAD result to the RETURN hook within a single dragonKilled call.
     */
    @Unique private boolean compoundv$trackedDragonKill;

    @Inject(method = "dragonKilled", at = @At("HEAD"))
    private void compoundv$captureTrackedDragonKill(class_1510 dragon, CallbackInfo ci) {
        // A null field_13116 means no tracked dragon, so no chest is placed.
        this.compoundv$trackedDragonKill = this.field_13116 != null
                && dragon.method_5667().equals(this.field_13116);
    }

    @Inject(method = "dragonKilled", at = @At("RETURN"))
    private void compoundv$spawnPersonalChestAfterEveryDragon(class_1510 dragon, CallbackInfo ci) {
        if (!this.compoundv$trackedDragonKill) {
            return;
        }
        // Cleared before placing, so the flag never carries over to a later call.
        this.compoundv$trackedDragonKill = false;
        DragonRewardChest.removeExistingBlock(this.field_13108);
        class_2338 rewardPos = this.field_13108.method_8598(class_2902.class_2903.field_13197,
                class_3033.method_51862(this.field_44877));
        // If the block just below the heightmap position is class_2246.field_10081, the chest goes
        // one lower, at that block's position.
        if (this.field_13108.method_8320(rewardPos.method_10074()).method_27852(class_2246.field_10081)) {
            rewardPos = rewardPos.method_10074();
        }
        DragonRewardChest.place(this.field_13108, rewardPos,
                DragonEncounterManager.consumeRewardParticipants(this.field_13108, dragon));
    }
}
