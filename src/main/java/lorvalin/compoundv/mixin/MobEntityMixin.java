/*
 * Gives every class_1308 instance its own power data and ties the mob's lifecycle to the mod's
 * managers. Spawn initialization may grant a natural power, and server-side ticks drive blood,
 * golden-boy, power and flight logic. The goal selector, look control and move control calls
 * inside tickNewAi are redirected, so speed, flight, combat, butcher and shifter states can
 * suppress them. Daylight and ambient sound queries defer to a presented shifter form. Power and
 * shifter data are saved under their own NBT keys and restored after vanilla reading.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.blood.BloodSpillManager;
import lorvalin.compoundv.butcher.ButcherSupportManager;
import lorvalin.compoundv.goldenboy.GoldenBoyManager;
import lorvalin.compoundv.necromancer.NecromancerManager;
import lorvalin.compoundv.power.SupePassiveEffects;
import lorvalin.compoundv.power.mob.MobFlightController;
import lorvalin.compoundv.power.mob.MobPowerCombatManager;
import lorvalin.compoundv.power.mob.MobPowerData;
import lorvalin.compoundv.power.mob.MobPowerHolder;
import lorvalin.compoundv.power.mob.MobPowerManager;
import lorvalin.compoundv.shifter.ShifterFormMechanics;
import lorvalin.compoundv.shifter.ShifterMobManager;
import lorvalin.compoundv.speed.SuperSpeedManager;

import net.minecraft.class_1266;
import net.minecraft.class_1308;
import net.minecraft.class_1315;
import net.minecraft.class_1333;
import net.minecraft.class_1335;
import net.minecraft.class_1355;
import net.minecraft.class_2487;
import net.minecraft.class_3414;
import net.minecraft.class_3730;
import net.minecraft.class_5425;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1308.class)
public abstract class MobEntityMixin implements MobPowerHolder {
    @Unique
    private static final String COMPOUNDV_MOB_POWER_DATA_KEY = "compoundv:MobPowerData";

    @Unique
    private static final String COMPOUNDV_SHIFTER_MOB_DATA_KEY = "compoundv:ShifterMobData";

    /**
     * Final and created with each mob, so every compoundv$getMobPowerData call returns the same
     * instance, and NBT loading fills it in place.
     */
    @Unique
    private final MobPowerData compoundv$mobPowerData = new MobPowerData();

    @Shadow
    @Final
    protected class_1355 field_6201;

    @Override
    public MobPowerData compoundv$getMobPowerData() {
        return compoundv$mobPowerData;
    }

    // Roll a natural power once vanilla spawn initialization has finished, unless a summon is being initialized
    @Inject(method = "initialize", at = @At("RETURN"))
    private void compoundv$rollSpawnedMobPower(class_5425 world, class_1266 difficulty,
                                                class_3730 spawnReason, @Nullable class_1315 entityData,
                                                @Nullable class_2487 entityNbt,
                                                CallbackInfoReturnable<class_1315> callbackInfo) {
        class_1308 mob = (class_1308) (Object) this;
        // While NecromancerManager reports that a summon is being initialized, no natural power is
        // rolled for this mob.
        if (!NecromancerManager.isInitializingSummon()) {
            MobPowerManager.tryGrantNaturalPower(mob);
        }
    }

    @Inject(method = "isAffectedByDaylight", at = @At("HEAD"), cancellable = true)
    private void compoundv$summonsDoNotBurnInSunlight(CallbackInfoReturnable<Boolean> callback) {
        class_1308 mob = (class_1308) (Object) this;
        // A presented form takes priority even for a summon: its sunlight_burning trait decides
        // the result. Only summons without a form are forced to false, and other mobs fall through
        // to vanilla.
        if (ShifterFormMechanics.hasPresentedForm(mob)) {
            callback.setReturnValue(ShifterFormMechanics.hasTrait(mob, "sunlight_burning"));
        } else if (NecromancerManager.getSummonData(mob) != null) {
            callback.setReturnValue(false);
        }
    }

    @Inject(method = "getAmbientSound", at = @At("HEAD"), cancellable = true)
    private void compoundv$useShifterFormAmbientSound(CallbackInfoReturnable<class_3414> callback) {
        class_1308 mob = (class_1308) (Object) this;
        if (ShifterFormMechanics.hasPresentedForm(mob)) {
            // With a presented form, whatever ambientSound returns replaces the vanilla result
            // unchanged, including null.
            callback.setReturnValue(ShifterFormMechanics.ambientSound(mob));
        }
    }

    // A presented shifter form plays its own ambient sound instead of the vanilla one
    @Inject(method = "playAmbientSound", at = @At("HEAD"), cancellable = true)
    private void compoundv$playShifterFormAmbientSound(CallbackInfo callback) {
        class_1308 mob = (class_1308) (Object) this;
        // Without a presented form, vanilla playAmbientSound runs untouched.
        if (!ShifterFormMechanics.hasPresentedForm(mob)) return;
        class_3414 sound = ShifterFormMechanics.ambientSound(mob);
        // A null sound plays nothing, but the call is still cancelled below, so a form without an
        // ambient sound stays silent instead of falling back to the vanilla sound.
        if (sound != null) {
            mob.method_5783(sound, ((LivingEntitySoundInvoker) mob).compoundv$invokeGetSoundVolume(),
                    mob.method_6017());
        }
        callback.cancel();
    }

    // Summons with accelerated ranged attacks tick their goals a second time
    @Inject(method = "mobTick", at = @At("TAIL"))
    private void compoundv$accelerateSummonedRangedCombat(CallbackInfo callback) {
        class_1308 mob = (class_1308) (Object) this;
        // Returns early when method_8608 is true, so the extra goal tick happens only server-side.
        if (mob.method_37908().method_8608()) return;

        if (NecromancerManager.shouldAccelerateRangedAttacks(mob)) {
            // Ticks field_6201 directly from mobTick, so these summons get a second goal tick per
            // mob tick. Because this call is outside tickNewAi, the goal redirect below does not
            // apply to it.
            field_6201.method_6275();
        }
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void compoundv$collectPhysicalBloodEveryServerTick(CallbackInfo callback) {
        class_1308 mob = (class_1308) (Object) this;
        if (mob.method_37908().method_8608()) return;

        // Both managers run at the tail of tick, after that tick's vanilla update, and before the
        // fall distance reset.
        BloodSpillManager.tickMob(mob);
        GoldenBoyManager.tickMob(mob);
        // Clear the fall distance while the mob has fall damage grace
        if (MobFlightController.hasFallDamageGrace(mob)) mob.field_6017 = 0.0f;
    }

    // Powered mob runtime runs on the server after the vanilla AI tick
    @Inject(method = "tickNewAi", at = @At("TAIL"))
    private void compoundv$runPoweredMobRuntimeAfterVanillaLook(CallbackInfo callback) {
        class_1308 mob = (class_1308) (Object) this;
        if (mob.method_37908().method_8608()) return;

        // The power runtime ticks first, then the fall distance passes through adjustFallDistance
        // and is written back. Power logic in this tick therefore sees the value before
        // adjustment.
        MobPowerManager.tick(mob);
        mob.field_6017 = MobFlightController.adjustFallDistance(mob, mob.field_6017);
    }

    // Ordinary goals are skipped while speed, flight, an active ability, butcher support or shifter AI owns the mob
    @Redirect(method = "tickNewAi", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/entity/ai/goal/GoalSelector;tick()V"))
    private void compoundv$supersprintSuppressesOrdinaryGoals(class_1355 selector) {
        class_1308 mob = (class_1308) (Object) this;
        // Every goal selector tick call in tickNewAi arrives here. Any selector other than
        // field_6201 always ticks. field_6201 is skipped as soon as one of the five checks claims
        // the mob, and ticks only when all five return false.
        if (selector != field_6201
                || (!SuperSpeedManager.ownsMobMovement(mob)
                && !MobFlightController.suppressesOrdinaryGoals(mob)
                && !MobPowerCombatManager.activeAbilityOwnsGoals(mob)
                && !ButcherSupportManager.ownsMobMovement(mob)
                && !ShifterMobManager.ownsMobAi(mob))) {
            selector.method_6275();
        }
    }

    // Active powered combat or shifter AI owns aim; otherwise the vanilla look control runs
    @Redirect(method = "tickNewAi", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/entity/ai/control/LookControl;tick()V"))
    private void compoundv$doNotOverwritePoweredMobAim(class_1333 lookControl) {
        class_1308 mob = (class_1308) (Object) this;
        // Either check alone skips the look control for this tick.
        if (!MobPowerCombatManager.shouldBypassVanillaLook(mob)
                && !ShifterMobManager.ownsMobAi(mob)) {
            lookControl.method_6231();
        }
    }

    // Powered combat can take over movement; the vanilla move control is skipped then
    @Redirect(method = "tickNewAi", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/entity/ai/control/MoveControl;tick()V"))
    private void compoundv$doNotOverwritePoweredMobMovement(class_1335 moveControl) {
        class_1308 mob = (class_1308) (Object) this;
        // Only powered combat can skip movement. Shifter AI ownership does not affect the move
        // control, unlike the goal and look redirects.
        if (!MobPowerCombatManager.shouldBypassVanillaMovement(mob)) {
            moveControl.method_6240();
        }
    }

    @Inject(method = "writeCustomDataToNbt", at = @At("TAIL"))
    private void compoundv$writeMobPowerData(class_2487 nbt, CallbackInfo callback) {
        // Power data is always written, even when it holds nothing. Shifter data is added only
        // when method_33133 reports the compound as non-empty.
        nbt.method_10566(COMPOUNDV_MOB_POWER_DATA_KEY, compoundv$mobPowerData.writeNbt());
        class_2487 shifterData = ShifterMobManager.writeNbt((class_1308) (Object) this);
        if (!shifterData.method_33133()) nbt.method_10566(COMPOUNDV_SHIFTER_MOB_DATA_KEY, shifterData);
    }

    @Inject(method = "readCustomDataFromNbt", at = @At("TAIL"))
    private void compoundv$readMobPowerData(class_2487 nbt, CallbackInfo callback) {
        // 10 is the compound tag type
        if (nbt.method_10573(COMPOUNDV_MOB_POWER_DATA_KEY, 10)) {
            compoundv$mobPowerData.readNbt(nbt.method_10562(COMPOUNDV_MOB_POWER_DATA_KEY));
        } else {
            // A missing or wrongly typed entry passes null, leaving readNbt to handle the absent
            // case.
            compoundv$mobPowerData.readNbt(null);
        }
        // A mob loaded without any power has its passive effects removed, so they do not stay on a
        // mob whose data holds none.
        if (!compoundv$mobPowerData.hasAny()) {
            SupePassiveEffects.remove((class_1308) (Object) this);
        }
        // Shifter data uses the same compound check and gets null when the key is absent, which
        // matches saving only non-empty data.
        ShifterMobManager.readNbt((class_1308) (Object) this,
                nbt.method_10573(COMPOUNDV_SHIFTER_MOB_DATA_KEY, 10)
                        ? nbt.method_10562(COMPOUNDV_SHIFTER_MOB_DATA_KEY) : null);
    }
}
