/*
 * Hooks the living-entity class so the mod's power managers can change how it takes damage, dies,
 * drops loot, takes knockback, jumps, plays sounds, sizes itself and picks targets. The damage
 * method carries most of the hooks. HEAD hooks record health snapshots in per-instance fields,
 * rewrite the source and amount, and may end the call early with false. RETURN hooks then compare
 * against those snapshots to find the damage actually applied, and most of them notify managers
 * only when damage returned true. Shape, sound and physiology hooks take a value from
 * ShifterFormMechanics when an entity has a presented form, and size hooks scale the result
 * through EntitySizeManager.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.blacknoir.BlackNoirManager;
import lorvalin.compoundv.blindspot.BlindspotCombatManager;
import lorvalin.compoundv.blood.BloodManipulationManager;
import lorvalin.compoundv.blood.BloodPiercingManager;
import lorvalin.compoundv.butcher.ButcherManager;
import lorvalin.compoundv.copy.CopyManager;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.deep.DeepManager;
import lorvalin.compoundv.deep.DeepPassives;
import lorvalin.compoundv.deep.SeaReputationManager;
import lorvalin.compoundv.effect.PowerKillAftermath;
import lorvalin.compoundv.firecracker.FirecrackerManager;
import lorvalin.compoundv.goldenboy.GoldenBoyManager;
import lorvalin.compoundv.harper.HarperManager;
import lorvalin.compoundv.hughie.HughieManager;
import lorvalin.compoundv.intangibility.IntangibilityManager;
import lorvalin.compoundv.item.SonicWhistleItem;
import lorvalin.compoundv.item.SyringeInjectionManager;
import lorvalin.compoundv.kimiko.KimikoManager;
import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.necromancer.NecromancerManager;
import lorvalin.compoundv.necromancer.NecromancerSummonUtilityManager;
import lorvalin.compoundv.passive.FeatherFallingManager;
import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.power.EmpoweredManager;
import lorvalin.compoundv.power.GrabOwnershipManager;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerDamageRules;
import lorvalin.compoundv.power.SupePassiveEffects;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.mob.MobPowerCombatManager;
import lorvalin.compoundv.power.type.SuperSpeedPower;
import lorvalin.compoundv.shifter.ShifterFormMechanics;
import lorvalin.compoundv.shifter.ShifterManager;
import lorvalin.compoundv.shifter.ShifterMobManager;
import lorvalin.compoundv.size.EntitySizeManager;
import lorvalin.compoundv.soldierboy.SoldierBoyAbilityManager;
import lorvalin.compoundv.speed.ATrainAbilityManager;
import lorvalin.compoundv.speed.SandevistanManager;
import lorvalin.compoundv.strength.QueenMaeveAbilityManager;
import lorvalin.compoundv.strength.SuperStrengthManager;
import lorvalin.compoundv.termite.TermiteManager;
import lorvalin.compoundv.translucent.TranslucentManager;
import lorvalin.compoundv.translucent.TranslucentRetaliationManager;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1310;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1799;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_4048;
import net.minecraft.class_4050;
import net.minecraft.class_5321;
import net.minecraft.class_8103;
import net.minecraft.class_8110;
import net.minecraft.class_8111;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1309.class)
public abstract class LivingEntityMixin {
    /**
     * Shadowed int counter of the target class. The accelerated-item-use hook lowers it by one
     * extra step per tick, never below zero.
     */
    @Shadow
    protected int field_6222;

    /**
     * Health (method_6032) captured at the start of every damage call. The blood and Kimiko RETURN
     * hook subtracts current health from it, so 20 before and 14 after reports 6 applied.
     */
    @Unique
    private float compoundv$bloodHealthBefore;

    /**
     * Sum of method_6032 and method_6067 captured at the start of damage, so loss from either
     * quantity counts. With 20 + 4 = 24 before and 18 + 0 = 18 after, the grab hook reports 6,
     * while the health-only snapshot would report 2.
     */
    @Unique
    private float compoundv$grabDamagePoolBefore;

    /**
     * Set by compoundv$customMeleeDeathSource when the hit is direct melee from a class_3222.
     * compoundv$mobCombatDamageAftermath reads it and resets it to false at the end of the same
     * damage call.
     */
    @Unique
    private boolean compoundv$ordinaryPlayerMelee;

    /**
     * Takes over the hurt-sound call inside damage. When ShifterFormMechanics returns a sound for
     * the entity's form, that sound goes to method_5783 with the invoker's volume and method_6017.
     * A null result routes the original call through the invoker accessor, so vanilla behaviour is
     * kept.
     */
    @Redirect(method = "damage", at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/LivingEntity;playHurtSound(Lnet/minecraft/entity/damage/DamageSource;)V"))
    private void compoundv$playPresentedHurtSound(class_1309 entity, class_1282 source) {
        class_3414 sound = ShifterFormMechanics.hurtSound(entity, source);
        if (sound == null) {
            ((LivingEntitySoundInvoker) entity).compoundv$invokePlayHurtSound(source);
        } else {
            entity.method_5783(sound, ((LivingEntitySoundInvoker) entity).compoundv$invokeGetSoundVolume(), entity.method_6017());
        }
    }

    /**
     * Death sound used by damage: a form sound from ShifterFormMechanics wins, and null falls back
     * to the original getter through the invoker. The getDeathSound HEAD hook further down
     * consults the same method.
     */
    @Redirect(method = "damage", at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/LivingEntity;getDeathSound()Lnet/minecraft/sound/SoundEvent;"))
    private class_3414 compoundv$getPresentedDeathSound(class_1309 entity) {
        class_3414 sound = ShifterFormMechanics.deathSound(entity);
        return sound == null ? ((LivingEntitySoundInvoker) entity).compoundv$invokeGetDeathSound() : sound;
    }

    /**
     * Fall sounds for getFallSound: a non-null form set replaces the entity's own method_39760
     * result.
     */
    @Redirect(method = "getFallSound", at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/LivingEntity;getFallSounds()Lnet/minecraft/entity/LivingEntity$FallSounds;"))
    private class_1309.class_6823 compoundv$getPresentedFallSounds(class_1309 entity) {
        class_1309.class_6823 sounds = ShifterFormMechanics.fallSounds(entity);
        return sounds == null ? entity.method_39760() : sounds;
    }

    /**
     * Runs at the end of every tick with no side check, size first and then Termite. Unlike the
     * aim hook below, it does not skip worlds where method_8608 is true.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void compoundv$tickPhysicalSize(CallbackInfo callbackInfo) {
        class_1309 entity = (class_1309) (Object) this;
        EntitySizeManager.tick(entity);
        TermiteManager.tick(entity);
    }

    /**
     * A form's dimensions replace vanilla's when non-null, and size scaling is applied in either
     * case, so a presented form is still resized by EntitySizeManager.
     */
    @Inject(method = "getDimensions", at = @At("RETURN"), cancellable = true)
    private void compoundv$scaleLivingDimensions(
        class_4050 pose,
        CallbackInfoReturnable<class_4048> callbackInfo
    ) {
        class_1309 entity = (class_1309) (Object) this;
        class_4048 presented = ShifterFormMechanics.dimensions(entity, pose);
        callbackInfo.setReturnValue(EntitySizeManager.scaleDimensions(
            presented == null ? callbackInfo.getReturnValue() : presented,
            entity
        ));
    }

    /**
     * Same pattern as the dimension hook: a boxed Float from the form lookup, where null means no
     * override, is then scaled by entity size.
     */
    @Inject(method = "getActiveEyeHeight", at = @At("RETURN"), cancellable = true)
    private void compoundv$scaleLivingEyeHeight(
        class_4050 pose,
        class_4048 dimensions,
        CallbackInfoReturnable<Float> callbackInfo
    ) {
        class_1309 entity = (class_1309) (Object) this;
        Float presented = ShifterFormMechanics.eyeHeight(entity, pose, dimensions);
        callbackInfo.setReturnValue(EntitySizeManager.scaleEyeHeight(
            presented == null ? callbackInfo.getReturnValue() : presented,
            entity
        ));
    }

    /**
     * Passes vanilla's step height through EntitySizeManager so the climbable step follows the
     * entity's scale.
     */
    @Inject(method = "getStepHeight", at = @At("RETURN"), cancellable = true)
    private void compoundv$scaleStepHeight(CallbackInfoReturnable<Float> callbackInfo) {
        callbackInfo.setReturnValue(EntitySizeManager.scaledStepHeight(
            callbackInfo.getReturnValue(),
            (class_1309) (Object) this
        ));
    }

    /**
     * Divides the movement distance used for limb animation by the entity's size scale, so at
     * scale 2 a move of 0.4 animates like 0.2. The 0.01 floor keeps a zero or negative scale from
     * dividing by zero or flipping the sign; scale 0 gives 100 times the distance.
     */
    @ModifyVariable(method = "updateLimbs(F)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float compoundv$normalizeLimbAnimationDistance(float movementDistance) {
        float scale = EntitySizeManager.scale((class_1309) (Object) this);
        return movementDistance / Math.max(0.01F, scale);
    }

    /**
     * Only entities of type class_1308 in a world where method_8608 is false get their aim visuals
     * synchronized each tick.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void compoundv$reconcilePoweredMobAim(CallbackInfo callbackInfo) {
        if ((Object) this instanceof class_1308 mob && !mob.method_37908().method_8608()) {
            MobPowerCombatManager.synchronizeAimVisuals(mob);
        }
    }

    /**
     * Skips tickFallFlying entirely for a player whose phantom glider is active. That happens only
     * while method_6128 is true and both method_24828 and method_5799 are false; if any check
     * fails, vanilla fall-flying ticking runs.
     */
    @Inject(method = "tickFallFlying", at = @At("HEAD"), cancellable = true)
    private void compoundv$phantomMaintainsElytraFlight(CallbackInfo callbackInfo) {
        if ((Object) this instanceof class_1657 player
            && player.method_6128()
            && !player.method_24828()
            && !player.method_5799()
            && NecromancerSummonUtilityManager.isPhantomGliderActive(player)) {
            callbackInfo.cancel();
        }
    }

    /**
     * Takes one extra step off field_6222 before tickActiveItemStack runs. This applies only while
     * method_6115 is true, the item from method_6030 is not a SonicWhistleItem, and the player has
     * the ACCELERATED_ITEM_USE passive. Math.max keeps 0 at 0.
     */
    @Inject(method = "tickActiveItemStack", at = @At("HEAD"))
    private void compoundv$accelerateATrainItemUse(CallbackInfo callbackInfo) {
        if ((Object) this instanceof class_1657 player
            && player.method_6115()
            && !(player.method_6030().method_7909() instanceof SonicWhistleItem)
            && PassiveAccess.hasRuntime(player, PassiveRegistry.ACCELERATED_ITEM_USE)) {
            field_6222 = Math.max(0, field_6222 - 1);
        }
    }

    /**
     * For players with Deep passives, the next underwater air value becomes method_5748()
     * regardless of the incoming air argument.
     */
    @Inject(method = "getNextAirUnderwater", at = @At("HEAD"), cancellable = true)
    private void compoundv$deepInfiniteUnderwaterAir(int air, CallbackInfoReturnable<Integer> callbackInfo) {
        if ((Object) this instanceof class_1657 player && DeepPassives.isActive(player)) {
            callbackInfo.setReturnValue(player.method_5748());
        }
    }

    /**
     * Before vanilla damage logic, zeroes the target's field_6008 when the attacker owns an active
     * Sandevistan time field and the target is dilated. Hits from anyone else leave the field
     * unchanged.
     */
    @Inject(method = "damage", at = @At("HEAD"))
    private void compoundv$sandevistanRapidHits(
        class_1282 source,
        float amount,
        CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        class_1309 target = (class_1309) (Object) this;
        if (source.method_5529() instanceof class_1309 attacker
            && SandevistanManager.isActiveTimeFieldOwner(attacker)
            && SandevistanManager.isDilated(target)) {
            target.field_6008 = 0;
        }
    }

    /**
     * Scales physical damage up by the attacker's item-effect size scale. Sources with no
     * attacker, and self-inflicted ones, pass through. Only the two melee types field_42320 and
     * field_42360, or a direct source of type class_1676, qualify. Scale 3 turns 4 damage into 12,
     * while scale 0.5 leaves 4 unchanged, so small attackers never deal less.
     */
    @ModifyVariable(method = "damage", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float compoundv$scaleOversizedPhysicalDamage(
        float amount,
        @Local(argsOnly = true) class_1282 source
    ) {
        class_1309 target = (class_1309) (Object) this;
        class_1297 attacker = source.method_5529();
        if (attacker == null || attacker == target) {
            return amount;
        }
        boolean physicalMelee = source.method_49708(class_8111.field_42320)
            || source.method_49708(class_8111.field_42360);
        boolean physicalProjectile = source.method_5526() instanceof class_1676;
        if (!physicalMelee && !physicalProjectile) {
            return amount;
        }
        float scale = EntitySizeManager.itemEffectScale(attacker);
        return scale > 1.0F ? amount * scale : amount;
    }

    /**
     * Records both snapshots at the head of every damage call, including calls a later HEAD hook
     * cancels. The RETURN readers check for a true result before using them.
     */
    @Inject(method = "damage", at = @At("HEAD"))
    private void compoundv$captureBloodDamageStart(
        class_1282 source,
        float amount,
        CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        class_1309 target = (class_1309) (Object) this;
        compoundv$bloodHealthBefore = target.method_6032();
        compoundv$grabDamagePoolBefore = target.method_6032() + target.method_6067();
    }

    /**
     * A server player who is downed ignores every damage type except field_42347. A player who is
     * not downed may have the hit consumed by tryEnterDowned, which also returns false. Mobs can
     * be protected while downed but never enter the state from here.
     */
    @Inject(method = "damage", at = @At("HEAD"), cancellable = true)
    private void compoundv$kimikoInvulnerableDownedState(
        class_1282 source,
        float amount,
        CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        if ((Object) this instanceof class_3222 player) {
            if (KimikoManager.isDowned(player) && !source.method_49708(class_8111.field_42347)) {
                callbackInfo.setReturnValue(false);
            } else if (KimikoManager.tryEnterDowned(player, source, amount)) {
                callbackInfo.setReturnValue(false);
            }
        } else if ((Object) this instanceof class_1308 mob
            && KimikoManager.isDowned(mob)
            && !source.method_49708(class_8111.field_42347)) {
            callbackInfo.setReturnValue(false);
        }
    }

    /**
     * Damage in tag field_42246 is rejected for entities with the FIRE_IMMUNITY passive or a
     * fire-immune form, after method_5646 is called on the entity.
     */
    @Inject(method = "damage", at = @At("HEAD"), cancellable = true)
    private void compoundv$passiveFireImmunity(
        class_1282 source,
        float amount,
        CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        class_1309 self = (class_1309) (Object) this;
        if (source.method_48789(class_8103.field_42246)
            && (PassiveAccess.hasRuntime(self, PassiveRegistry.FIRE_IMMUNITY)
            || ShifterFormMechanics.isFireImmune(self))) {
            self.method_5646();
            callbackInfo.setReturnValue(false);
        }
    }

    /**
     * GrabOwnershipManager decides from the entity and source whether a recent throw's flight slam
     * is ignored.
     */
    @Inject(method = "damage", at = @At("HEAD"), cancellable = true)
    private void compoundv$recentThrowFlightSlamImmunity(
        class_1282 source,
        float amount,
        CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        if (GrabOwnershipManager.blocksRecentThrowFlightSlam((class_1309) (Object) this, source)) {
            callbackInfo.setReturnValue(false);
        }
    }

    /**
     * Lets MobPowerCombatManager veto damage to a class_1308; a true result ends damage with
     * false.
     */
    @Inject(method = "damage", at = @At("HEAD"), cancellable = true)
    private void compoundv$mobCombatDamageGuards(
        class_1282 source,
        float amount,
        CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        if ((Object) this instanceof class_1308 mob
            && MobPowerCombatManager.beforeDamage(mob, source, amount)) {
            callbackInfo.setReturnValue(false);
        }
    }

    /**
     * Only direct melee is ignored during super sprint; projectiles and other sources still land.
     */
    @Inject(method = "damage", at = @At("HEAD"), cancellable = true)
    private void compoundv$ignoreMeleeDuringSuperSprint(
        class_1282 source,
        float amount,
        CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        if ((Object) this instanceof class_1657 player
            && SuperSpeedPower.isMeleeInvulnerable(player)
            && isDirectMeleeDamage(source)) {
            callbackInfo.setReturnValue(false);
        }
    }

    /**
     * Either the Black Noir or the Blindspot check can cancel a player's damage. Because of
     * short-circuiting, Blindspot is not consulted once Black Noir cancels.
     */
    @Inject(method = "damage", at = @At("HEAD"), cancellable = true)
    private void compoundv$blackNoirDefenses(
        class_1282 source,
        float amount,
        CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        if ((Object) this instanceof class_1657 player) {
            if (BlackNoirManager.shouldCancelDamage(player, source, amount)
                || BlindspotCombatManager.shouldCancelDamage(player, source, amount)) {
                callbackInfo.setReturnValue(false);
            }
        }
    }

    /**
     * Any entity can be shielded by Translucent, but only server players report the blocked amount
     * to TranslucentManager.onImmuneDamage before the hit is refused.
     */
    @Inject(method = "damage", at = @At("HEAD"), cancellable = true)
    private void compoundv$translucentMeleeProjectileImmunity(
        class_1282 source,
        float amount,
        CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        if (TranslucentManager.blocksMeleeOrProjectileDamage((class_1297) (Object) this, source)) {
            if ((Object) this instanceof class_3222 player) {
                TranslucentManager.onImmuneDamage(player, amount);
            }
            callbackInfo.setReturnValue(false);
        }
    }

    /**
     * HughieManager gets the player, source and amount, and a true result cancels the hit.
     */
    @Inject(method = "damage", at = @At("HEAD"), cancellable = true)
    private void compoundv$hughieDefenses(
        class_1282 source,
        float amount,
        CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        if ((Object) this instanceof class_1657 player
            && HughieManager.shouldCancelDamage(player, source, amount)) {
            callbackInfo.setReturnValue(false);
        }
    }

    /**
     * NecromancerManager decides from target and source whether the hit counts as friendly damage
     * to be cancelled.
     */
    @Inject(method = "damage", at = @At("HEAD"), cancellable = true)
    private void compoundv$necromancerFriendlyFire(
        class_1282 source,
        float amount,
        CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        if ((Object) this instanceof class_1309 target
            && NecromancerManager.shouldCancelFriendlyDamage(target, source)) {
            callbackInfo.setReturnValue(false);
        }
    }

    /**
     * Success-only aftermath. Reputation, shifter melee, regeneration lock, then owner-damaged
     * callbacks for server players. For direct melee by a living attacker, Harper copy and Copy
     * capture run for any attacker type, while Firecracker runs only when the attacker is a server
     * player.
     */
    @Inject(method = "damage", at = @At("RETURN"))
    private void compoundv$butcherSelfDefense(
        class_1282 source,
        float amount,
        CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        if (!callbackInfo.getReturnValue()) {
            return;
        }
        class_1309 damaged = (class_1309) (Object) this;
        SeaReputationManager.onSuccessfulDamage(damaged, source);
        ShifterManager.onSuccessfulMeleeDamage(damaged, source);
        SupePassiveEffects.lockRegeneration(damaged);
        if (damaged instanceof class_3222 player) {
            ButcherManager.onOwnerDamaged(player, source);
            NecromancerManager.onOwnerDamaged(player, source);
        }
        if (isDirectMeleeDamage(source) && source.method_5529() instanceof class_1309 attacker) {
            HarperManager.tryCopy(attacker, damaged);
            CopyManager.tryCapture(attacker, damaged);
            if (attacker instanceof class_3222 serverAttacker) {
                FirecrackerManager.onSuccessfulMeleeHit(serverAttacker, damaged);
            }
        }
    }

    @Inject(method = "damage", at = @At("RETURN"))
    private void compoundv$feedNearbyBloodManipulators(
        class_1282 source,
        float amount,
        CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        // A failed or cancelled hit reports nothing, so managers only see damage that landed.
        if (!callbackInfo.getReturnValue()) {
            return;
        }
        class_1309 target = (class_1309) (Object) this;
        // Clamped at zero so a hit that leaves health unchanged or higher reports 0 rather than a
        // negative amount.
        double applied = Math.max(0.0, compoundv$bloodHealthBefore - target.method_6032());
        BloodManipulationManager.onNearbyDamage(target, source, applied);
        if (target instanceof class_3222 player) {
            KimikoManager.onDamageApplied(player, applied);
        }
    }

    /**
     * Uses the health-plus-method_6067 pool so damage that only drains the second quantity still
     * counts toward grab escape and syringe handling.
     */
    @Inject(method = "damage", at = @At("RETURN"))
    private void compoundv$grabEscapeDamage(
        class_1282 source,
        float amount,
        CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        if (!callbackInfo.getReturnValue()) {
            return;
        }
        class_1309 target = (class_1309) (Object) this;
        double remainingPool = target.method_6032() + target.method_6067();
        double applied = Math.max(0.0, compoundv$grabDamagePoolBefore - remainingPool);
        GrabOwnershipManager.onAppliedDamage(target, source, applied);
        if (target instanceof class_3222 player) {
            SyringeInjectionManager.onDamageApplied(player, source, applied);
        }
    }

    @Inject(method = "damage", at = @At("RETURN"))
    private void compoundv$translucentMobRetaliation(
        class_1282 source,
        float amount,
        CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        // Retaliation is triggered only by hits that damage reports as successful.
        if (callbackInfo.getReturnValue()) {
            TranslucentRetaliationManager.onSuccessfulDamage((class_1309) (Object) this, source);
        }
    }

    /**
     * Mob managers receive the result even when damage failed, unlike the other RETURN hooks. The
     * normal-melee callbacks need success plus a living attacker, and either the
     * ordinary-player-melee flag or a class_1308 attacker whose source SuperStrengthManager calls
     * normal melee.
     */
    @Inject(method = "damage", at = @At("RETURN"))
    private void compoundv$mobCombatDamageAftermath(
        class_1282 source,
        float amount,
        CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        class_1309 damaged = (class_1309) (Object) this;
        if ((Object) this instanceof class_1308 mob) {
            MobPowerCombatManager.onDamageApplied(mob, source, amount, callbackInfo.getReturnValue());
            ShifterMobManager.onDamageApplied(mob, source, callbackInfo.getReturnValue());
        }
        if (callbackInfo.getReturnValue()
            && source.method_5529() instanceof class_1309 attacker
            && (compoundv$ordinaryPlayerMelee
            || (attacker instanceof class_1308 && SuperStrengthManager.isNormalMelee(source)))) {
            SuperStrengthManager.onSuccessfulNormalMelee(attacker, damaged);
            GoldenBoyManager.onSuccessfulMeleeHit(attacker, damaged);
        }
        // Cleared here so the flag from this hit cannot leak into the next damage call on the same
        // entity.
        compoundv$ordinaryPlayerMelee = false;
    }

    /**
     * Chains damage modifiers, each receiving the previous step's output, so reordering the lines
     * changes the final amount. Attacker-side outgoing modifiers run first, with a possibly null
     * attacker, then incoming modifiers chosen by the target's type. Living entities that are
     * neither players nor class_1308 get only the outgoing chain.
     */
    @ModifyVariable(method = "damage", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float compoundv$resistDamage(float amount, class_1282 source) {
        class_1297 attacker = source.method_5529();
        amount = BlackNoirManager.modifyOutgoingDamage(attacker, source, amount);
        amount = BlindspotCombatManager.modifyOutgoingDamage(attacker, source, amount);
        amount = DeepManager.modifyOutgoingDamage(attacker, amount);
        amount = SandevistanManager.modifyOutgoingDamage(attacker, amount);
        amount = SuperStrengthManager.modifyMobMeleeDamage(attacker, source, amount);
        amount = PowerDamageRules.modifyMobAbilityDamage(attacker, source, amount);
        amount = VSystemManager.modifyAbilityDamage(source, amount);
        amount = EmpoweredManager.modifyOutgoingDamage(source, (class_1297) (Object) this, amount);
        if ((Object) this instanceof class_1657 player) {
            amount = BlackNoirManager.modifyIncomingDamage(player, source, amount);
            amount = BlindspotCombatManager.modifyIncomingDamage(player, source, amount);
            // Translucent's incoming modifier is skipped when a server player is already fully
            // shielded by the immunity hook above. Players that are not class_3222 still receive
            // it.
            if (!(player instanceof class_3222 serverPlayer)
                || !TranslucentManager.blocksMeleeOrProjectileDamage(serverPlayer, source)) {
                amount = TranslucentManager.modifyIncomingDamage(player, source, amount);
            }
            if (player instanceof class_3222 empoweredPlayer) {
                amount = EmpoweredManager.modifyIncomingDamage(empoweredPlayer, source, amount);
            }
        } else if ((Object) this instanceof class_1308 mob) {
            amount = BlackNoirManager.modifyIncomingDamage(mob, source, amount);
            amount = TranslucentManager.modifyIncomingDamage(mob, source, amount);
            amount = EmpoweredManager.modifyIncomingDamage(mob, source, amount);
        }
        return amount;
    }

    /**
     * Each check can end damage with false. There is no early return after the first, so later
     * checks only repeat the same false result.
     */
    @Inject(method = "damage", at = @At("HEAD"), cancellable = true)
    private void compoundv$intangibilityDamageImmunity(
        class_1282 source,
        float amount,
        CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        if (IntangibilityManager.blocksDamage((class_1297) (Object) this, source)) {
            callbackInfo.setReturnValue(false);
        }
        // Plain mob melee is refused when MobPowerCombatManager says the mob may not execute melee
        // on this target. Otherwise direct melee from an intangible attacker is refused.
        if (compoundv$isVanillaMobMeleeDamage(source)
            && source.method_5529() instanceof class_1308 mob
            && !MobPowerCombatManager.canExecuteMobMelee(mob, (class_1309) (Object) this)) {
            callbackInfo.setReturnValue(false);
        } else if (isDirectMeleeDamage(source) && IntangibilityManager.isIntangible(source.method_5529())) {
            callbackInfo.setReturnValue(false);
        }
    }

    /**
     * Replaces a server player's direct melee source with a custom damage type, so the rest of
     * damage and any death message see the new type. Black Noir's type wins. Next, SUPER_STRENGTH
     * gives QUEEN_MAEVE_PUNCH, then the SUPE_PUNCH powers. Because && binds tighter than ||, the
     * LaserConfig strength check applies only to LASER_EYES.
     */
    @ModifyVariable(method = "damage", at = @At("HEAD"), argsOnly = true)
    private class_1282 compoundv$customMeleeDeathSource(class_1282 source) {
        // Computed before any replacement, from the incoming source, and consumed at RETURN by the
        // mob-combat aftermath hook.
        compoundv$ordinaryPlayerMelee = isDirectMeleeDamage(source)
            && source.method_5529() instanceof class_3222;
        if (isDirectMeleeDamage(source) && source.method_5529() instanceof class_3222 player) {
            class_5321<class_8110> damageType = BlackNoirManager.meleeDeathDamageType(player, source);
            if (damageType == null && PowerAbilityAccess.has(player, ModPowers.SUPER_STRENGTH)) {
                damageType = ModDamageTypes.QUEEN_MAEVE_PUNCH;
            }
            if (damageType == null && (PowerAbilityAccess.has(player, ModPowers.LASER_EYES)
                && LaserConfig.current().hasSuperStrength
                || PowerAbilityAccess.has(player, ModPowers.HEAT_VISION)
                || PowerAbilityAccess.has(player, ModPowers.SOLDIER_BOY)
                || PowerAbilityAccess.has(player, ModPowers.BOMBSIGHT))) {
                damageType = ModDamageTypes.SUPE_PUNCH;
            }
            // A new source is built only when the world is a class_3218; otherwise, or when no
            // type was chosen, the original source is returned.
            return damageType != null && player.method_37908() instanceof class_3218 world
                ? ModDamageTypes.source(world, damageType, player)
                : source;
        }
        return source;
    }

    /**
     * Death cleanup in sequence: sea reputation, release from any grab, player-only stops and
     * clears, necromancer handling for any entity, class_1308-only cleanup, and finally the
     * power-kill aftermath spawn.
     */
    @Inject(method = "onDeath", at = @At("HEAD"), cancellable = true)
    private void compoundv$powerKillAftermath(class_1282 source, CallbackInfo callbackInfo) {
        SeaReputationManager.onDeath((class_1309) (Object) this, source);
        GrabOwnershipManager.onEntityUnavailable((class_1309) (Object) this);
        if ((Object) this instanceof class_3222 player) {
            SuperStrengthManager.stop(player);
            KimikoManager.onActualDeath(player);
            HarperManager.clear(player, true);
            DeepManager.onOwnerDeath(player);
        }
        NecromancerManager.onMobDeath((class_1309) (Object) this, source);
        if ((Object) this instanceof class_1308 mob) {
            ShifterMobManager.onDeath(mob);
            MobPowerCombatManager.cleanup(mob);
        }
        PowerKillAftermath.spawnIfPowerKill((class_1309) (Object) this, source);
    }

    /**
     * Summons and auxiliaries drop no loot; NecromancerManager decides which entities count.
     */
    @Inject(method = "dropLoot", at = @At("HEAD"), cancellable = true)
    private void compoundv$noNecromancerSummonLoot(
        class_1282 source,
        boolean causedByPlayer,
        CallbackInfo callbackInfo
    ) {
        if (NecromancerManager.isSummonOrAuxiliary((class_1297) (Object) this)) {
            callbackInfo.cancel();
        }
    }

    /**
     * Same summon check as loot, here blocking equipment drops.
     */
    @Inject(method = "dropEquipment", at = @At("HEAD"), cancellable = true)
    private void compoundv$noNecromancerSummonEquipment(
        class_1282 source,
        int lootingMultiplier,
        boolean allowDrops,
        CallbackInfo callbackInfo
    ) {
        if (NecromancerManager.isSummonOrAuxiliary((class_1297) (Object) this)) {
            callbackInfo.cancel();
        }
    }

    /**
     * Summons yield 0 experience from getXpToDrop, alongside shouldDropXp returning false below.
     */
    @Inject(method = "getXpToDrop", at = @At("HEAD"), cancellable = true)
    private void compoundv$noNecromancerSummonXp(CallbackInfoReturnable<Integer> callbackInfo) {
        if (NecromancerManager.isSummonOrAuxiliary((class_1297) (Object) this)) {
            callbackInfo.setReturnValue(0);
        }
    }

    @Inject(method = "shouldDropXp", at = @At("HEAD"), cancellable = true)
    private void compoundv$necromancerSummonsShouldNotDropXp(CallbackInfoReturnable<Boolean> callbackInfo) {
        if (NecromancerManager.isSummonOrAuxiliary((class_1297) (Object) this)) {
            callbackInfo.setReturnValue(false);
        }
    }

    /**
     * Cancels knockback outright for a server player summoning a boss, for entities
     * SuperStrengthManager marks immune, and for mobs whose passive multiplier is zero or below.
     * That last case keeps a zero or negative multiplier from reaching the scaling hook.
     */
    @Inject(method = "takeKnockback", at = @At("HEAD"), cancellable = true)
    private void compoundv$ignoreSuperStrengthKnockback(
        double strength,
        double x,
        double z,
        CallbackInfo callbackInfo
    ) {
        // A player summoning a boss is kept in place.
        if ((Object) this instanceof class_3222 player
            && NecromancerManager.isSummoningBoss(player)) {
            callbackInfo.cancel();
            return;
        }
        if (SuperStrengthManager.isKnockbackImmune((class_1297) (Object) this)) {
            callbackInfo.cancel();
        } else if ((Object) this instanceof class_1308 mob
            && SupePassiveEffects.knockbackMultiplier(mob) <= 0.0) {
            callbackInfo.cancel();
        }
    }

    /**
     * Mobs have strength multiplied by their passive multiplier, so 0.4 at 0.5 gives 0.2, and they
     * never get the dilation cut. Other dilated entities keep a tenth, so 0.4 becomes 0.04.
     */
    @ModifyVariable(method = "takeKnockback", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private double compoundv$resistKnockbackWhileDilated(double strength) {
        if ((Object) this instanceof class_1308 mob) {
            return strength * SupePassiveEffects.knockbackMultiplier(mob);
        }
        return SandevistanManager.isDilated((class_1297) (Object) this) ? strength * 0.1 : strength;
    }

    /**
     * Runs after the jump for any class_1657 on either side. A jump cancelled by the HEAD hook
     * below never reaches this point, so blocked jumps do not call onJump.
     */
    @Inject(method = "jump", at = @At("TAIL"))
    private void compoundv$superStrengthSprintJump(CallbackInfo callbackInfo) {
        if ((Object) this instanceof class_1657 player) {
            SuperStrengthManager.onJump(player);
        }
    }

    /**
     * Server players cannot jump while downed, firing a blood beam, or held in place by the
     * Soldier Boy, Queen Maeve or A-Train abilities.
     */
    @Inject(method = "jump", at = @At("HEAD"), cancellable = true)
    private void compoundv$kimikoCannotJumpWhileDowned(CallbackInfo callbackInfo) {
        if ((Object) this instanceof class_3222 player
            && (KimikoManager.blocksAction(player)
            || BloodPiercingManager.isBeamFiring(player)
            || SoldierBoyAbilityManager.blocksMovement(player)
            || QueenMaeveAbilityManager.blocksMovement(player)
            || ATrainAbilityManager.blocksMovement(player))) {
            callbackInfo.cancel();
        }
    }

    /**
     * A presented form fully decides climbing through its climbing trait, and can return false
     * against vanilla. Without a form, tiny wall-climbing or Black Noir wall-climbing forces true.
     * Otherwise vanilla decides.
     */
    @Inject(method = "isClimbing", at = @At("HEAD"), cancellable = true)
    private void compoundv$blackNoirWallClimb(CallbackInfoReturnable<Boolean> callbackInfo) {
        class_1309 entity = (class_1309) (Object) this;
        if (ShifterFormMechanics.hasPresentedForm(entity)) {
            callbackInfo.setReturnValue(ShifterFormMechanics.hasTrait(entity, "climbing"));
        } else if (EntitySizeManager.isTinyWallClimbing(entity)
            || entity instanceof class_1657 player && BlackNoirManager.isWallClimbing(player)) {
            callbackInfo.setReturnValue(true);
        }
    }

    /**
     * Undead forms refuse the two effect types field_5899 and field_5924; every other effect
     * follows vanilla.
     */
    @Inject(method = "canHaveStatusEffect", at = @At("HEAD"), cancellable = true)
    private void compoundv$shifterUndeadPhysiology(
        class_1293 effect,
        CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        if (ShifterFormMechanics.isUndead((class_1309) (Object) this)
            && (effect.method_5579() == class_1294.field_5899
            || effect.method_5579() == class_1294.field_5924)) {
            callbackInfo.setReturnValue(false);
        }
    }

    /**
     * With the fall_immune trait, field_6017 is zeroed and handleFallDamage returns false before
     * vanilla logic.
     */
    @Inject(method = "handleFallDamage", at = @At("HEAD"), cancellable = true)
    private void compoundv$shifterFormFallImmunity(
        float fallDistance,
        float damageMultiplier,
        class_1282 source,
        CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        class_1309 entity = (class_1309) (Object) this;
        if (ShifterFormMechanics.hasPresentedForm(entity)
            && ShifterFormMechanics.hasTrait(entity, "fall_immune")) {
            entity.field_6017 = 0.0F;
            callbackInfo.setReturnValue(false);
        }
    }

    /**
     * A form sound replaces vanilla's hurt sound at the getter itself; a null result leaves
     * vanilla untouched.
     */
    @Inject(method = "getHurtSound", at = @At("HEAD"), cancellable = true)
    private void compoundv$useShifterFormHurtSound(
        class_1282 source,
        CallbackInfoReturnable<class_3414> callbackInfo
    ) {
        class_3414 sound = ShifterFormMechanics.hurtSound((class_1309) (Object) this, source);
        if (sound != null) {
            callbackInfo.setReturnValue(sound);
        }
    }

    /**
     * Same override as the hurt sound, for the death sound getter.
     */
    @Inject(method = "getDeathSound", at = @At("HEAD"), cancellable = true)
    private void compoundv$useShifterFormDeathSound(CallbackInfoReturnable<class_3414> callbackInfo) {
        class_3414 sound = ShifterFormMechanics.deathSound((class_1309) (Object) this);
        if (sound != null) {
            callbackInfo.setReturnValue(sound);
        }
    }

    /**
     * A presented form decides water breathing through its aquatic trait in both directions;
     * entities without a form keep vanilla.
     */
    @Inject(method = "canBreatheInWater", at = @At("HEAD"), cancellable = true)
    private void compoundv$useShifterFormWaterBreathing(CallbackInfoReturnable<Boolean> callbackInfo) {
        class_1309 entity = (class_1309) (Object) this;
        if (ShifterFormMechanics.hasPresentedForm(entity)) {
            callbackInfo.setReturnValue(ShifterFormMechanics.hasTrait(entity, "aquatic"));
        }
    }

    /**
     * The water_sensitive trait decides the result for presented forms, and can make a normally
     * unaffected entity sensitive.
     */
    @Inject(method = "hurtByWater", at = @At("HEAD"), cancellable = true)
    private void compoundv$useShifterFormWaterSensitivity(CallbackInfoReturnable<Boolean> callbackInfo) {
        class_1309 entity = (class_1309) (Object) this;
        if (ShifterFormMechanics.hasPresentedForm(entity)) {
            callbackInfo.setReturnValue(ShifterFormMechanics.hasTrait(entity, "water_sensitive"));
        }
    }

    /**
     * A non-null form group replaces the entity's own group.
     */
    @Inject(method = "getGroup", at = @At("HEAD"), cancellable = true)
    private void compoundv$useShifterFormEntityGroup(CallbackInfoReturnable<class_1310> callbackInfo) {
        class_1310 group = ShifterFormMechanics.group((class_1309) (Object) this);
        if (group != null) {
            callbackInfo.setReturnValue(group);
        }
    }

    /**
     * Feather falling adjusts the fall distance first, then size adjusts that result, before
     * handleFallDamage uses it.
     */
    @ModifyVariable(method = "handleFallDamage", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float compoundv$applyFeatherFalling(float fallDistance) {
        class_1309 entity = (class_1309) (Object) this;
        return EntitySizeManager.adjustFallDistance(
            entity,
            FeatherFallingManager.adjustedFallDistance(entity, fallDistance)
        );
    }

    /**
     * Only non-player viewers are blinded to Black Noir invisibility or Translucent concealment;
     * players still see such entities.
     */
    @Inject(method = "canSee", at = @At("HEAD"), cancellable = true)
    private void compoundv$blackNoirCannotBeSeen(class_1297 entity, CallbackInfoReturnable<Boolean> callbackInfo) {
        if (!((Object) this instanceof class_1657)
            && (BlackNoirManager.isInvisible(entity) || TranslucentManager.isConcealedFromMobs(entity))) {
            callbackInfo.setReturnValue(false);
        }
    }

    @Inject(
            method = "canTarget(Lnet/minecraft/entity/LivingEntity;)Z",
            at = @At("HEAD"),
            cancellable = true
    )
    private void compoundv$blackNoirCannotBeTargeted(
            class_1309 target,
            CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        // Each of the three checks can only set false, so a later check never restores targeting
        // an earlier one refused. An intangible entity can target nothing.
        if (!((Object) this instanceof class_1657)
                && (BlackNoirManager.isInvisible(target) || TranslucentManager.isConcealedFromMobs(target))) {
            callbackInfo.setReturnValue(false);
        }
        if (NecromancerManager.cannotTarget((class_1297) (Object) this, target)) {
            callbackInfo.setReturnValue(false);
        }
        if (IntangibilityManager.isIntangible((class_1297) (Object) this)) {
            callbackInfo.setReturnValue(false);
        }
    }

    // A hit dealt directly by a living attacker with one of the melee damage types.
    private static boolean isDirectMeleeDamage(class_1282 source) {
        // A null source is false. The direct source must equal the attacker, so a projectile's hit
        // fails even when its owner is living. Three melee types qualify: field_42320, field_42360
        // and field_42319.
        return source != null
            && source.method_5526() instanceof class_1309
            && source.method_5526() == source.method_5529()
            && (source.method_49708(class_8111.field_42320)
            || source.method_49708(class_8111.field_42360)
            || source.method_49708(class_8111.field_42319));
    }

    /**
     * Like isDirectMeleeDamage but requires the attacker to be a class_1308 and accepts only
     * field_42360 or field_42319, not field_42320.
     */
    @Unique
    private static boolean compoundv$isVanillaMobMeleeDamage(class_1282 source) {
        return source != null
            && source.method_5526() instanceof class_1308 mob
            && source.method_5529() == mob
            && (source.method_49708(class_8111.field_42360)
            || source.method_49708(class_8111.field_42319));
    }

    /**
     * Item particles are suppressed while the entity is invisible to Black Noir or Translucent
     * checks, so they do not reveal its position.
     */
    @Inject(method = "spawnItemParticles", at = @At("HEAD"), cancellable = true)
    private void compoundv$cancelEatingParticles(class_1799 stack, int count, CallbackInfo ci) {
        class_1309 self = (class_1309) (Object) this;
        if (BlackNoirManager.isInvisible(self) || TranslucentManager.isInvisible(self)) {
            ci.cancel();
        }
    }
}
