/*
 * Captures a living entity's pose-related render state into this record and writes it back later,
 * so restore must follow a capture taken before the entity was changed. Both methods reach the
 * same values by three routes: direct fields, the entity's own getters and setters, and the two
 * accessor mixins cast onto the entity and its limb animator object.
 */
package lorvalin.compoundv.client.speed;

import lorvalin.compoundv.client.mixin.LimbAnimatorAccessor;
import lorvalin.compoundv.client.mixin.LivingEntityAfterimageAccessor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_4050;

/**
 * The living-only part of SandevistanWorldRendererMixin's snapshot, kept out of the mixin package so the
 * mixin's own snapshot record can load it; its fields mirror the living branch of applySample,
 * including the item-use branch.
 */
@Environment(EnvType.CLIENT)
public record LivingRestoreState(
        float prevBodyYaw,
        float bodyYaw,
        float prevHeadYaw,
        float headYaw,
        class_4050 pose,
        boolean sneaking,
        boolean sprinting,
        boolean swimming,
        float previousLimbSpeed,
        float limbSpeed,
        float limbPosition,
        float previousLeaningPitch,
        float leaningPitch,
        float previousHandSwingProgress,
        float handSwingProgress,
        boolean handSwinging,
        boolean usingItem,
        class_1268 activeHand,
        int itemUseTimeLeft
) {
    public static LivingRestoreState capture(class_1309 living) {
        LimbAnimatorAccessor limb = (LimbAnimatorAccessor) living.field_42108;
        LivingEntityAfterimageAccessor accessor = (LivingEntityAfterimageAccessor) living;
        // Arguments follow the record's component order, so a swapped pair of floats here would
        // compile and silently restore the wrong values.
        return new LivingRestoreState(
                living.field_6220,
                living.field_6283,
                living.field_6259,
                living.field_6241,
                living.method_18376(),
                living.method_5715(),
                living.method_5624(),
                living.method_5681(),
                limb.compoundv$getPreviousSpeed(),
                limb.compoundv$getSpeed(),
                limb.compoundv$getPosition(),
                accessor.compoundv$getPreviousLeaningPitch(),
                accessor.compoundv$getLeaningPitch(),
                accessor.compoundv$getPreviousHandSwingProgress(),
                accessor.compoundv$getHandSwingProgress(),
                accessor.compoundv$isHandSwinging(),
                living.method_6115(),
                living.method_6058(),
                living.method_6014()
        );
    }

    /**
     * Writes each captured value back through the same field or accessor that capture read it
     * from, mirroring capture line for line.
     */
    public void restore(class_1309 living) {
        living.field_6220 = prevBodyYaw;
        living.field_6283 = bodyYaw;
        living.field_6259 = prevHeadYaw;
        living.field_6241 = headYaw;
        living.method_18380(pose);
        living.method_5660(sneaking);
        living.method_5728(sprinting);
        living.method_5796(swimming);
        // This cast, like the one in capture, holds only while the accessor mixin applies to the
        // class of the object in field_42108.
        LimbAnimatorAccessor limb = (LimbAnimatorAccessor) living.field_42108;
        limb.compoundv$setPreviousSpeed(previousLimbSpeed);
        limb.compoundv$setSpeed(limbSpeed);
        limb.compoundv$setPosition(limbPosition);
        LivingEntityAfterimageAccessor accessor = (LivingEntityAfterimageAccessor) living;
        accessor.compoundv$setPreviousLeaningPitch(previousLeaningPitch);
        accessor.compoundv$setLeaningPitch(leaningPitch);
        accessor.compoundv$setPreviousHandSwingProgress(previousHandSwingProgress);
        accessor.compoundv$setHandSwingProgress(handSwingProgress);
        accessor.compoundv$setHandSwinging(handSwinging);
        // Reapplies item use the same way applySample does, so the live use state comes back
        // whichever branch the sample took.
        if (usingItem) {
            living.method_6019(activeHand);
            // Set after method_6019 so the captured count is what remains, whatever that call sets
            // the time to itself.
            accessor.compoundv$setItemUseTimeLeft(itemUseTimeLeft);
        } else {
            // With no item in use at capture time, method_6021 runs instead, so any use state left
            // over from the sample does not outlive the restore.
            living.method_6021();
        }
    }
}
