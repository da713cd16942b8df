/*
 * Draws each dilated entity from a render sample supplied by SandevistanClient instead of its live
 * state. At the HEAD of renderEntity the live fields are captured and overwritten with the sample.
 * A ModifyArg then swaps the partial tick passed to the dispatcher, and RETURN writes the captured
 * values back. The two unique fields carry state between these three injections within one call,
 * and a null restore state means no swap is active.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.speed.LivingRestoreState;
import lorvalin.compoundv.client.speed.SandevistanClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public abstract class SandevistanWorldRendererMixin {
    /**
     * Non-null only between HEAD and RETURN of a dilated render; it also tells the ModifyArg
     * whether to substitute.
     */
    @Unique
    private RenderRestoreState compoundv$renderRestoreState;

    /**
     * Read only while compoundv$renderRestoreState is non-null.
     */
    @Unique
    private float compoundv$spatialTickDelta;

    // Swaps in the dilated render sample for this entity; the live state is restored at RETURN.
    @Inject(method = "renderEntity", at = @At("HEAD"))
    private void compoundv$applyDilatedRenderState(
            class_1297 entity,
            double cameraX,
            double cameraY,
            double cameraZ,
            float tickDelta,
            class_4587 matrices,
            class_4597 vertices,
            CallbackInfo callbackInfo
    ) {
        // Reset first, so a value left by an earlier call cannot apply to an undilated entity.
        compoundv$renderRestoreState = null;
        if (!SandevistanClient.isDilated(entity)) {
            return;
        }

        // The sample and tick delta are computed from the live state. Capture must also precede
        // applySample, or the restore would write the sample back instead of the live values.
        SandevistanClient.RenderSample sample = SandevistanClient.renderSample(entity, tickDelta);
        compoundv$spatialTickDelta = SandevistanClient.tickDelta(entity, tickDelta);
        compoundv$renderRestoreState = RenderRestoreState.capture(entity);
        compoundv$applySample(entity, sample);
    }

    @ModifyArg(
            method = "renderEntity",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/render/entity/EntityRenderDispatcher;render(Lnet/minecraft/entity/Entity;DDDFFLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V"
            ),
            index = 5
    )
    private float compoundv$useDilatedTickDelta(float vanillaTickDelta) {
        // Index 5 is the second float argument of the dispatcher call; the vanilla value passes
        // through when no swap is active.
        return compoundv$renderRestoreState == null ? vanillaTickDelta : compoundv$spatialTickDelta;
    }

    @Inject(method = "renderEntity", at = @At("RETURN"))
    private void compoundv$restoreLiveRenderState(
            class_1297 entity,
            double cameraX,
            double cameraY,
            double cameraZ,
            float tickDelta,
            class_4587 matrices,
            class_4597 vertices,
            CallbackInfo callbackInfo
    ) {
        // The field is cleared before restoring, so it never outlives this call.
        RenderRestoreState state = compoundv$renderRestoreState;
        compoundv$renderRestoreState = null;
        if (state != null) {
            state.restore(entity);
        }
    }

    @Unique
    private static void compoundv$applySample(class_1297 entity, SandevistanClient.RenderSample sample) {
        // Setting both previous-position fields equal to the current one makes any interpolation
        // yield the sample position, whatever tickDelta is; yaw and pitch are handled the same
        // way.
        class_243 position = sample.position();
        entity.field_6014 = position.field_1352;
        entity.field_6038 = position.field_1352;
        entity.field_6036 = position.field_1351;
        entity.field_5971 = position.field_1351;
        entity.field_5969 = position.field_1350;
        entity.field_5989 = position.field_1350;
        entity.method_23327(position.field_1352, position.field_1351, position.field_1350);
        entity.field_5982 = sample.yaw();
        entity.method_36456(sample.yaw());
        entity.field_6004 = sample.pitch();
        entity.method_36457(sample.pitch());
        // The sample's animation age is converted to the int age via method_15375.
        entity.field_6012 = class_3532.method_15375(sample.animationAge());
        // Only living entities carry body and head yaw, pose, limb, leaning, swing and item-use
        // state.
        if (entity instanceof class_1309 living) {
            living.field_6220 = sample.bodyYaw();
            living.field_6283 = sample.bodyYaw();
            living.field_6259 = sample.headYaw();
            living.field_6241 = sample.headYaw();
            living.method_18380(sample.pose());
            living.method_5660(sample.sneaking());
            living.method_5728(sample.sprinting());
            living.method_5796(sample.swimming());
            LimbAnimatorAccessor limb = (LimbAnimatorAccessor) living.field_42108;
            limb.compoundv$setPreviousSpeed(sample.previousLimbSpeed());
            limb.compoundv$setSpeed(sample.limbSpeed());
            limb.compoundv$setPosition(sample.limbPosition());
            LivingEntityAfterimageAccessor accessor = (LivingEntityAfterimageAccessor) living;
            accessor.compoundv$setPreviousLeaningPitch(sample.previousLeaningPitch());
            accessor.compoundv$setLeaningPitch(sample.leaningPitch());
            accessor.compoundv$setPreviousHandSwingProgress(sample.previousHandSwingProgress());
            accessor.compoundv$setHandSwingProgress(sample.handSwingProgress());
            accessor.compoundv$setHandSwinging(sample.handSwinging());
            // When the sample is using an item, the hand is set first and the remaining use time
            // is overwritten afterwards; otherwise method_6021 is called.
            if (sample.usingItem()) {
                living.method_6019(sample.activeHand());
                accessor.compoundv$setItemUseTimeLeft(sample.itemUseTimeLeft());
            } else {
                living.method_6021();
            }
        }
    }

    /**
     * Holds every field that applySample overwrites. Living-only fields are delegated to
     * LivingRestoreState, which stays null for non-living entities.
     */
    @Environment(EnvType.CLIENT)
    @Unique
    private record RenderRestoreState(
            class_243 position,
            double prevX,
            double prevY,
            double prevZ,
            double lastRenderX,
            double lastRenderY,
            double lastRenderZ,
            float prevYaw,
            float yaw,
            float prevPitch,
            float pitch,
            int age,
            LivingRestoreState livingState
    ) {
        /**
         * Reads the current values; the position comes from method_19538.
         */
        private static RenderRestoreState capture(class_1297 entity) {
            return new RenderRestoreState(
                    entity.method_19538(),
                    entity.field_6014,
                    entity.field_6036,
                    entity.field_5969,
                    entity.field_6038,
                    entity.field_5971,
                    entity.field_5989,
                    entity.field_5982,
                    entity.method_36454(),
                    entity.field_6004,
                    entity.method_36455(),
                    entity.field_6012,
                    entity instanceof class_1309 living ? LivingRestoreState.capture(living) : null
            );
        }

        /**
         * Writes back each captured field. Living state is restored only when it was captured and
         * the entity is still a class_1309.
         */
        private void restore(class_1297 entity) {
            entity.method_23327(position.field_1352, position.field_1351, position.field_1350);
            entity.field_6014 = prevX;
            entity.field_6036 = prevY;
            entity.field_5969 = prevZ;
            entity.field_6038 = lastRenderX;
            entity.field_5971 = lastRenderY;
            entity.field_5989 = lastRenderZ;
            entity.field_5982 = prevYaw;
            entity.method_36456(yaw);
            entity.field_6004 = prevPitch;
            entity.method_36457(pitch);
            entity.field_6012 = age;
            if (livingState != null && entity instanceof class_1309 living) {
                livingState.restore(living);
            }
        }
    }
}
