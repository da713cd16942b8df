/*
 * Hooks the base entity class so the mod's static managers can override size, eye height, fire
 * handling, sounds, pushing, riding, velocity, invisibility, saved data, removal cleanup and
 * movement. Most hooks cast this to the entity, ask one manager, and change the result only when
 * the manager answers; otherwise vanilla behaviour runs unchanged. Per-entity size state lives in
 * a field exposed through EntitySizeAccess, and EntitySizeManager uses the entity to scale
 * dimensions, eye height, pushes and movement and to save and load its data. Within move, the
 * dragon multiplier applied at HEAD comes before the size scaling and super-speed collision step
 * applied to the argument of the sneaking adjustment.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.blacknoir.BlackNoirManager;
import lorvalin.compoundv.deep.DeepManager;
import lorvalin.compoundv.deep.DeepPassives;
import lorvalin.compoundv.dragon.DragonOverhaulConfig;
import lorvalin.compoundv.intangibility.IntangibilityManager;
import lorvalin.compoundv.necromancer.NecromancerManager;
import lorvalin.compoundv.necromancer.NecromancerSummonUtilityManager;
import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.GrabOwnershipManager;
import lorvalin.compoundv.power.SupePassiveEffects;
import lorvalin.compoundv.power.mob.MobPowerCombatManager;
import lorvalin.compoundv.power.type.SuperSpeedPower;
import lorvalin.compoundv.shifter.ShifterFormMechanics;
import lorvalin.compoundv.size.EntitySizeAccess;
import lorvalin.compoundv.size.EntitySizeManager;
import lorvalin.compoundv.size.EntitySizeState;
import lorvalin.compoundv.speed.SandevistanManager;
import lorvalin.compoundv.speed.SuperSpeedManager;
import lorvalin.compoundv.strength.CopiedStrengthAbilityMechanics;
import lorvalin.compoundv.strength.GrabbedBlockEntity;
import lorvalin.compoundv.termite.TermiteManager;
import lorvalin.compoundv.translucent.TranslucentManager;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_1510;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3611;
import net.minecraft.class_4048;
import net.minecraft.class_4050;
import net.minecraft.class_6862;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Centralizes Compound V behavior that applies to every entity.
 */
@Mixin(class_1297.class)
public abstract class EntityMixin implements EntitySizeAccess {
    /**
     * Holds the value calculateDimensions produced; compoundv$applyPresentedDimensions overwrites
     * it with the presented form's scaled dimensions, and field_18066 receives the scaled eye
     * height.
     */
    @Shadow private class_4048 field_18065;
    @Shadow private float field_18066;
    /**
     * Created with each entity instance and never reassigned; the accessor below hands out this
     * same object so code outside the mixin can read and change it.
     */
    @Unique private final EntitySizeState compoundv$entitySizeState = new EntitySizeState();
    /**
     * Raised by compoundv$resistKnockback when it cancels addVelocity and applies the scaled
     * change itself.
     */
    @Shadow public boolean field_6037;

    @Override
    public EntitySizeState compoundv$getEntitySizeState() {
        return compoundv$entitySizeState;
    }

    /**
     * Only players are redirected; the value is recomputed through method_18381 from the player's
     * current method_18376 on every call.
     */
    @Inject(method = "getStandingEyeHeight", at = @At("HEAD"), cancellable = true)
    private void compoundv$resolveLivePlayerEyeHeight(CallbackInfoReturnable<Float> callbackInfo) {
        if ((class_1297) (Object) this instanceof class_1657 player) {
            callbackInfo.setReturnValue(player.method_18381(player.method_18376()));
        }
    }

    /**
     * Runs at RETURN so the scaling applies to whatever vanilla computed for the pose; only
     * entities that are not class_1309 are scaled here.
     */
    @Inject(method = "getDimensions", at = @At("RETURN"), cancellable = true)
    private void compoundv$scaleNonLivingDimensions(class_4050 pose, CallbackInfoReturnable<class_4048> callbackInfo) {
        class_1297 entity = (class_1297) (Object) this;
        if (!(entity instanceof class_1309)) {
            callbackInfo.setReturnValue(
                    EntitySizeManager.scaleDimensions(callbackInfo.getReturnValue(), entity)
            );
        }
    }

    /** Applies the presented shifter form's dimensions after vanilla recalculates them and repositions the bounding box. */
    @Inject(method = "calculateDimensions", at = @At("TAIL"))
    private void compoundv$applyPresentedDimensions(CallbackInfo callbackInfo) {
        if (!((Object) this instanceof class_1309 living)
                || !ShifterFormMechanics.hasPresentedForm(living)) return;
        class_4050 pose = living.method_18376();
        class_4048 presented = ShifterFormMechanics.dimensions(living, pose);
        // A null result means the form gives no dimensions for this pose, so vanilla's values stay
        // in place.
        if (presented == null) return;
        // The presented dimensions are size-scaled before the eye height is asked for, so the form
        // computes its eye height from the final dimensions.
        presented = EntitySizeManager.scaleDimensions(presented, living);
        Float eye = ShifterFormMechanics.eyeHeight(living, pose, presented);
        field_18065 = presented;
        // A null eye height keeps the value vanilla just computed; a non-null one is scaled
        // separately by scaleEyeHeight.
        if (eye != null) field_18066 = EntitySizeManager.scaleEyeHeight(eye, living);
        // Rebuilds the bounding box from the new dimensions at the current position; without it
        // the box would keep vanilla's size.
        living.method_5857(presented.method_30757(living.method_19538()));
    }

    @Inject(method = "isFireImmune", at = @At("HEAD"), cancellable = true)
    private void compoundv$useShifterFormFireImmunity(CallbackInfoReturnable<Boolean> callbackInfo) {
        // Order matters: class_1510 always reports false, even with the trait; the A-Train trait
        // then forces true; a presented form decides next; otherwise vanilla answers.
        if ((class_1297) (Object) this instanceof class_1510) {
            callbackInfo.setReturnValue(false);
        } else if ((class_1297) (Object) this instanceof class_1309 living
                && EmpoweredPowerModifiers.hasTrait(living,
                EmpoweredPowerModifiers.Trait.A_TRAIN_FIRE_IMMUNITY)) {
            callbackInfo.setReturnValue(true);
        } else if ((class_1297) (Object) this instanceof class_1309 living
                && ShifterFormMechanics.hasPresentedForm(living)) {
            callbackInfo.setReturnValue(ShifterFormMechanics.isFireImmune(living));
        }
    }

    @Inject(method = "getSwimSound", at = @At("HEAD"), cancellable = true)
    private void compoundv$useShifterFormSwimSound(CallbackInfoReturnable<class_3414> callbackInfo) {
        if (!((Object) this instanceof class_1309 living)) return;
        // A null sound means the form has no override and vanilla's swim sound is used.
        class_3414 sound = ShifterFormMechanics.swimSound(living);
        if (sound != null) callbackInfo.setReturnValue(sound);
    }

    @Inject(method = "getSplashSound", at = @At("HEAD"), cancellable = true)
    private void compoundv$useShifterFormSplashSound(CallbackInfoReturnable<class_3414> callbackInfo) {
        if (!((Object) this instanceof class_1309 living)) return;
        // The false flag selects the ordinary splash; the high-speed hook below passes true to the
        // same method.
        class_3414 sound = ShifterFormMechanics.splashSound(living, false);
        if (sound != null) callbackInfo.setReturnValue(sound);
    }

    @Inject(method = "getHighSpeedSplashSound", at = @At("HEAD"), cancellable = true)
    private void compoundv$useShifterFormHighSpeedSplashSound(CallbackInfoReturnable<class_3414> c) {
        if (!((Object) this instanceof class_1309 living)) return;
        class_3414 sound = ShifterFormMechanics.splashSound(living, true);
        if (sound != null) c.setReturnValue(sound);
    }

    @Inject(method = "playStepSound", at = @At("HEAD"), cancellable = true)
    private void compoundv$useShifterFormStepSound(class_2338 pos, class_2680 state, CallbackInfo ci) {
        // When the form plays its own step sound, vanilla's is cancelled; otherwise vanilla plays
        // it.
        if ((Object) this instanceof class_1309 living
                && ShifterFormMechanics.playStepSound(living, pos, state)) {
            ci.cancel();
        }
    }

    /**
     * Lets a presented shifter form play its own step sound; otherwise the original step sound is played.
     */
    @Redirect(
            method = "playStepSounds",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/entity/Entity;playStepSound(" +
                            "Lnet/minecraft/util/math/BlockPos;" +
                            "Lnet/minecraft/block/BlockState;)V"))
    private void compoundv$playPresentedStepSound(class_1297 entity, class_2338 pos,
                                                  class_2680 state) {
        // The redirect replaces the original call, so when the form does not handle the step, the
        // original playStepSound is reached through the EntitySoundInvoker accessor; removing that
        // fallback would silence ordinary steps.
        if (entity instanceof class_1309 living
                && ShifterFormMechanics.playStepSound(living, pos, state)) {
            return;
        }
        ((EntitySoundInvoker) entity).compoundv$invokePlayStepSound(pos, state);
    }

    @Inject(method = "getSoundCategory", at = @At("HEAD"), cancellable = true)
    private void compoundv$useShifterFormSoundCategory(CallbackInfoReturnable<class_3419> callbackInfo) {
        if (!((Object) this instanceof class_1309 living)) return;
        class_3419 category = ShifterFormMechanics.soundCategory(living);
        if (category != null) callbackInfo.setReturnValue(category);
    }

    @Inject(method = "stopRiding", at = @At("HEAD"), cancellable = true)
    private void compoundv$blazeSneakControlsDescent(CallbackInfo callbackInfo) {
        // Cancelling keeps the rider mounted while the manager reports a sneak that should not
        // dismount.
        if (NecromancerSummonUtilityManager.shouldPreventBlazeSneakDismount((class_1297) (Object) this)) {
            callbackInfo.cancel();
        }
    }

    /**
     * Cancels pushes between summons and their owners, grab and attachment pairs, entities sharing a root
     * vehicle and intangible entities; other pushes may be replaced by a size-weighted push.
     */
    @Inject(method = "pushAwayFrom", at = @At("HEAD"), cancellable = true)
    private void compoundv$necromancerUtilitySuppressesOwnerCollision(class_1297 entity,
                                                                      CallbackInfo callbackInfo) {
        class_1297 self = (class_1297) (Object) this;
        // The self != entity guard stops the method_5668 comparison from matching an entity
        // against itself; any listed relation cancels before a size-weighted push is tried.
        if (NecromancerSummonUtilityManager.suppressesPush(self, entity)
                || GrabbedBlockEntity.isHolderPair(self, entity)
                || (self != entity && self.method_5668() == entity.method_5668())
                || TermiteManager.sameAttachment(self, entity)
                || GrabOwnershipManager.sameClaimPair(self, entity)
                || IntangibilityManager.isIntangibleForCollision(self)
                || IntangibilityManager.isIntangibleForCollision(entity)
                || DeepManager.shouldSuppressPush(self, entity)) {
            callbackInfo.cancel();
        } else if (EntitySizeManager.applySizeWeightedPush(self, entity)) {
            // A true result means applySizeWeightedPush has already moved the entities, so
            // vanilla's push is skipped; false lets vanilla push as usual.
            callbackInfo.cancel();
        }
    }

    @Inject(method = "collidesWith", at = @At("HEAD"), cancellable = true)
    private void compoundv$excludeOwnHeldBlock(class_1297 other, CallbackInfoReturnable<Boolean> callbackInfo) {
        // Returning false keeps a holder from colliding with its own held block entity, and the
        // reverse.
        if (GrabbedBlockEntity.isHolderPair((class_1297) (Object) this, other)) {
            callbackInfo.setReturnValue(false);
        }
    }

    @Inject(method = "getMaxNetherPortalTime", at = @At("HEAD"), cancellable = true)
    private void compoundv$launchedEntitiesEnterNetherPortalsImmediately(
            CallbackInfoReturnable<Integer> callbackInfo) {
        if (CopiedStrengthAbilityMechanics.isLaunched((class_1297) (Object) this)) {
            // Returning 1 makes a launched entity's portal wait a single tick.
            callbackInfo.setReturnValue(1);
        }
    }

    /**
     * Server-side: an entity cannot start riding an entity that is currently grabbed.
     */
    @Inject(method = "startRiding(Lnet/minecraft/entity/Entity;Z)Z", at = @At("HEAD"), cancellable = true)
    private void compoundv$cannotRideGrabbedEntity(class_1297 vehicle, boolean force,
                                                   CallbackInfoReturnable<Boolean> callbackInfo) {
        class_1297 rider = (class_1297) (Object) this;
        // Applies only when the world's method_8608 is false; the refusal returns false without
        // running vanilla startRiding.
        if (!rider.method_37908().method_8608()
                && GrabOwnershipManager.isGrabbed(vehicle)) {
            callbackInfo.setReturnValue(false);
        }
    }

    /**
     * Used by compoundv$resistKnockback to read the current velocity and write the scaled sum.
     */
    @Shadow public abstract class_243 method_18798();
    @Shadow public abstract void method_18799(class_243 velocity);

    /**
     * Both setVelocity overloads are hooked, so a suppressed entity keeps its velocity whichever
     * form the caller uses.
     */
    @Inject(method = "setVelocity(Lnet/minecraft/util/math/Vec3d;)V", at = @At("HEAD"), cancellable = true)
    private void compoundv$translucentSuppressVelocity(class_243 velocity, CallbackInfo callbackInfo) {
        if (TranslucentManager.shouldSuppressKnockback((class_1297) (Object) this)) callbackInfo.cancel();
    }

    @Inject(method = "setVelocity(DDD)V", at = @At("HEAD"), cancellable = true)
    private void compoundv$translucentSuppressVelocity(double x, double y, double z, CallbackInfo callbackInfo) {
        if (TranslucentManager.shouldSuppressKnockback((class_1297) (Object) this)) callbackInfo.cancel();
    }

    @Inject(
            method = "updateMovementInFluid",
            at = @At("HEAD"),
            cancellable = true
    )
    private void compoundv$ignoreSuperSpeedSurfaceWaterDrag(
            class_6862<class_3611> fluidTag,
            double speed,
            CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        // Returning false skips vanilla's fluid movement handling for this tag entirely, so no
        // drag or push is applied.
        if ((Object) this instanceof class_1657 player
                && SuperSpeedPower.canIgnoreWaterDrag(player, fluidTag)) {
            callbackInfo.setReturnValue(false);
        }
    }

    @Inject(method = "isPushedByFluids", at = @At("HEAD"), cancellable = true)
    private void compoundv$deepIgnoreFluidCurrents(CallbackInfoReturnable<Boolean> callbackInfo) {
        // Players with the Deep passive active report false, so fluid currents do not move them.
        if ((Object) this instanceof class_1657 player
                && DeepPassives.isActive(player)) {
            callbackInfo.setReturnValue(false);
        }
    }

    /**
     * Scales added velocity by the power knockback multiplier and damps it while Sandevistan dilation is
     * active; translucent entities ignore it entirely.
     */
    @Inject(method = "addVelocity", at = @At("HEAD"), cancellable = true)
    private void compoundv$resistKnockback(double dx, double dy, double dz, CallbackInfo callbackInfo) {
        class_1297 entity = (class_1297) (Object) this;
        // Checked first, so the method_18799 call below is never reached for a suppressed entity.
        if (TranslucentManager.shouldSuppressKnockback(entity)) {
            callbackInfo.cancel();
            return;
        }
        // Factors multiply: a power multiplier of 0.5 with dilation gives 0.05, so an added dx of
        // 2.0 becomes 0.1.
        double multiplier = 1.0;
        if (entity instanceof class_1309 living
                && SupePassiveEffects.hasActivePower(living)) {
            multiplier *= SupePassiveEffects.knockbackMultiplier(living);
        }
        if (SandevistanManager.isDilated(entity)) {
            multiplier *= 0.1D;
        }
        // An exact 1.0 hands the call back to vanilla, which also happens when a power's
        // multiplier is 1.0 and there is no dilation.
        if (multiplier == 1.0) return;
        // Adds the scaled components to the current velocity; the flag is raised and the call
        // cancelled so vanilla does not add the unscaled amount as well.
        method_18799(method_18798().method_1031(dx * multiplier, dy * multiplier, dz * multiplier));
        field_6037 = true;
        callbackInfo.cancel();
    }

    /** Reduces ignition duration before the entity is set on fire. */
    @ModifyVariable(
            method = "setOnFireFor",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private int compoundv$resistBurnDuration(int seconds) {
        // Checked in order: class_1510 and runtime fire immunity burn for 0 seconds; an active
        // power halves with rounding, so 7 becomes 4 and 1 stays 1, and a negative input clamps to
        // 0.
        if ((class_1297) (Object) this instanceof class_1510) return 0;
        if ((class_1297) (Object) this instanceof class_1309 living
                && PassiveAccess.hasRuntime(living, PassiveRegistry.FIRE_IMMUNITY)) return 0;
        if ((class_1297) (Object) this instanceof class_1309 living
                && SupePassiveEffects.hasActivePower(living)) {
            return Math.max(0, Math.round(seconds * 0.5F));
        }
        return seconds;
    }

    /** Keeps the ender dragon from receiving positive fire ticks. */
    @ModifyVariable(
            method = "setFireTicks",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private int compoundv$preventDragonIgnition(int ticks) {
        // Positive ticks become 0, while zero or negative values such as -20 pass through
        // unchanged.
        return (class_1297) (Object) this instanceof class_1510 ? Math.min(0, ticks) : ticks;
    }

    @Inject(method = "isSilent", at = @At("HEAD"), cancellable = true)
    private void compoundv$blackNoirSilent(CallbackInfoReturnable<Boolean> callbackInfo) {
        // Only forces true; when Black Noir silence does not apply, vanilla decides.
        if (BlackNoirManager.isSilent((class_1297) (Object) this)) {
            callbackInfo.setReturnValue(true);
        }
    }

    /**
     * Hides sprinting particles while Black Noir or Translucent invisibility is active.
     */
    @Inject(method = "spawnSprintingParticles", at = @At("HEAD"), cancellable = true)
    private void compoundv$hideBlackNoirSprintParticles(CallbackInfo callbackInfo) {
        if (BlackNoirManager.isInvisible((class_1297) (Object) this)
                || TranslucentManager.isInvisible((class_1297) (Object) this)) callbackInfo.cancel();
    }

    @Inject(method = "isInvisible", at = @At("HEAD"), cancellable = true)
    private void compoundv$blackNoirInvisible(CallbackInfoReturnable<Boolean> callbackInfo) {
        // Either manager's invisibility forces true; when neither applies, vanilla decides.
        if (BlackNoirManager.isInvisible((class_1297) (Object) this)
                || TranslucentManager.isInvisible((class_1297) (Object) this)) {
            callbackInfo.setReturnValue(true);
        }
    }

    @Inject(method = "isInvisibleTo", at = @At("HEAD"), cancellable = true)
    private void compoundv$blackNoirInvisibleTo(class_1657 player, CallbackInfoReturnable<Boolean> callbackInfo) {
        // The viewing player is not consulted, so invisibility here applies to every viewer.
        if (BlackNoirManager.isInvisible((class_1297) (Object) this)
                || TranslucentManager.isInvisible((class_1297) (Object) this)) {
            callbackInfo.setReturnValue(true);
        }
    }

    /**
     * Cancels sprinting particles whenever Black Noir or Translucent invisibility is active.
     */
    @Inject(method = "spawnSprintingParticles", at = @At("HEAD"), cancellable = true)
    private void compoundv$cancelSprintParticles(CallbackInfo ci) {
        if (BlackNoirManager.isInvisible((class_1297) (Object) this)
                || TranslucentManager.isInvisible((class_1297) (Object) this)) ci.cancel();
    }

    /**
     * Runs at TAIL, after vanilla has written its own data; necromancer data is written before
     * size data, matching the read order below.
     */
    @Inject(method = "writeNbt", at = @At("TAIL"))
    private void compoundv$writeNecromancerSummonNbt(class_2487 nbt, CallbackInfoReturnable<class_2487> callbackInfo) {
        NecromancerManager.writeSummonNbt((class_1297) (Object) this, nbt);
        EntitySizeManager.writeNbt((class_1297) (Object) this, nbt);
    }

    @Inject(method = "readNbt", at = @At("TAIL"))
    private void compoundv$readNecromancerSummonNbt(class_2487 nbt, CallbackInfo callbackInfo) {
        // Runs at TAIL, so vanilla fields are loaded before the mod's summon and size data are
        // applied.
        NecromancerManager.readSummonNbt((class_1297) (Object) this, nbt);
        EntitySizeManager.readNbt((class_1297) (Object) this, nbt);
    }

    @Inject(method = "remove", at = @At("HEAD"))
    private void compoundv$necromancerSummonRemoved(class_1297.class_5529 reason, CallbackInfo callbackInfo) {
        // Runs at HEAD, before vanilla removal; necromancer and Deep cleanup run for every entity,
        // Termite only for class_1309 and mob power cleanup only for class_1308.
        NecromancerManager.onSummonRemoved((class_1297) (Object) this, reason);
        DeepManager.onEntityRemoved((class_1297) (Object) this);
        if ((class_1297) (Object) this instanceof class_1309 living) {
            TermiteManager.onEntityUnavailable(living);
        }
        if ((class_1297) (Object) this instanceof class_1308 mob) {
            MobPowerCombatManager.cleanup(mob);
        }
    }

    @Inject(
            method = "adjustMovementForCollisions(Lnet/minecraft/util/math/Vec3d;)Lnet/minecraft/util/math/Vec3d;",
            at = @At("RETURN"),
            cancellable = true
    )
    private void compoundv$intangibleCollision(class_243 movement,
                                               CallbackInfoReturnable<class_243> callbackInfo) {
        // While method_5715 is true, the requested movement passes through on every axis;
        // otherwise horizontal motion ignores collisions but downward motion keeps the collided y,
        // so movement (1, -0.5, 0) landing on a floor with collided y 0 becomes (1, 0, 0), while
        // an upward y of 0.4 stays 0.4.
        if (IntangibilityManager.isIntangibleForCollision((class_1297) (Object) this)) {
            if (((class_1297) (Object) this).method_5715()) {
                callbackInfo.setReturnValue(movement);
            } else {
                class_243 collided = callbackInfo.getReturnValue();
                double y = movement.field_1351 < 0
                        ? collided.field_1351 : movement.field_1351;
                callbackInfo.setReturnValue(new class_243(
                        movement.field_1352, y, movement.field_1350
                ));
            }
        }
    }

    @Inject(
            method = "adjustMovementForSneaking(Lnet/minecraft/util/math/Vec3d;" +
                    "Lnet/minecraft/entity/MovementType;)Lnet/minecraft/util/math/Vec3d;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void compoundv$intangibleIgnoresLedgeClamping(class_243 movement,
                                                          class_1313 movementType,
                                                          CallbackInfoReturnable<class_243> callbackInfo) {
        // Returning the movement unchanged skips the ledge clamp for intangible entities.
        if (IntangibilityManager.isIntangibleForCollision((class_1297) (Object) this)) {
            callbackInfo.setReturnValue(movement);
        }
    }

    @ModifyArg(
            method = "move",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/entity/Entity;adjustMovementForSneaking(" +
                            "Lnet/minecraft/util/math/Vec3d;" +
                            "Lnet/minecraft/entity/MovementType;" +
                            ")Lnet/minecraft/util/math/Vec3d;"
            ),
            index = 0
    )
    private class_243 compoundv$scalePhysicalMovement(class_243 movement,
                                                      class_1313 movementType) {
        // Size scaling runs first, and the super-speed collision step sees the scaled vector; the
        // result is what adjustMovementForSneaking receives.
        movement = EntitySizeManager.scaleMovement(movement, movementType, (class_1297) (Object) this);
        return SuperSpeedManager.resolvePreMovementCollision((class_1297) (Object) this,
                movement, movementType);
    }

    /**
     * Scales a living ender dragon's movement by the configured speed multiplier before it is applied.
     */
    @ModifyVariable(
            method = "move",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private class_243 compoundv$doubleDragonMovement(class_243 movement) {
        // Only when method_5805 is true; the config is read on each call, and because this runs at
        // HEAD the result is later size-scaled too, so a multiplier of 2 turns (0.3, 0, 0.1) into
        // (0.6, 0, 0.2) before that.
        if ((class_1297) (Object) this instanceof class_1510 dragon && dragon.method_5805()) {
            return movement.method_1021(DragonOverhaulConfig.current().movementSpeedMultiplier);
        }
        return movement;
    }
}
