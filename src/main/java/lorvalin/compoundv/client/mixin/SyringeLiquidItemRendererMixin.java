/*
 * Keeps the entity holding an item in a field of the class_918 instance while the entity-aware
 * renderItem runs, setting it at that method's start and clearing it at its return. The
 * model-level renderItem reads the field just before it pops its matrix and draws the syringe
 * liquid only while a holder is set. A model-level render with no surrounding entity-aware call
 * therefore draws no liquid.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.render.SyringeLiquidRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1087;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_811;
import net.minecraft.class_918;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the liquid of a held syringe inside the item's model space, so it moves with the model.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_918.class)
public abstract class SyringeLiquidItemRendererMixin {
    /**
     * The entity whose held item is being drawn; null for items drawn without a holder, such as
     * inventory icons.
     */
    @Unique
    private class_1309 compoundv$holder;

    @Inject(method = "renderItem(Lnet/minecraft/entity/LivingEntity;Lnet/minecraft/item/ItemStack;Lnet/minecraft/client/render/model/json/ModelTransformationMode;ZLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;Lnet/minecraft/world/World;III)V", at = @At("HEAD"))
    private void compoundv$beginHeldItem(class_1309 entity, class_1799 stack, class_811 mode, boolean leftHanded, class_4587 matrices, class_4597 vertexConsumers, class_1937 world, int light, int overlay, int seed, CallbackInfo callback) {
        // A null entity argument leaves the field null, so that call draws no liquid either.
        compoundv$holder = entity;
    }

    @Inject(method = "renderItem(Lnet/minecraft/entity/LivingEntity;Lnet/minecraft/item/ItemStack;Lnet/minecraft/client/render/model/json/ModelTransformationMode;ZLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;Lnet/minecraft/world/World;III)V", at = @At("RETURN"))
    private void compoundv$endHeldItem(class_1309 entity, class_1799 stack, class_811 mode, boolean leftHanded, class_4587 matrices, class_4597 vertexConsumers, class_1937 world, int light, int overlay, int seed, CallbackInfo callback) {
        // Cleared so a later holder-less render does not pick up this entity; if the method
        // throws, RETURN does not run and the field keeps the entity until the next entity-aware
        // call sets it.
        compoundv$holder = null;
    }

    /**
     * Runs before the model's matrix is popped, while the model transforms still apply.
     */
    @Inject(method = "renderItem(Lnet/minecraft/item/ItemStack;Lnet/minecraft/client/render/model/json/ModelTransformationMode;ZLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;IILnet/minecraft/client/render/model/BakedModel;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/util/math/MatrixStack;pop()V"))
    private void compoundv$drawSyringeLiquid(class_1799 stack, class_811 mode, boolean leftHanded, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay, class_1087 model, CallbackInfo callback) {
        // An INVOKE point without an ordinal matches every pop call in the method, so this check
        // runs before each one.
        if (compoundv$holder != null) {
            // Uses the same matrices, light and overlay as the model, so the liquid sits in model
            // space and is lit like the model.
            SyringeLiquidRenderer.render(stack, compoundv$holder, matrices, vertexConsumers, light, overlay);
        }
    }
}
