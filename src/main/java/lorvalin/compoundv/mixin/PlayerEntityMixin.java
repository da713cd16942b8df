/*
 * Routes player behaviour through the mod's power managers and adds per-player power state. The
 * covered behaviour is gliding, item drops, entity interaction, attacks, eating, mining speed,
 * fall damage, hitbox size and eye height. Most hooks run at the head of a vanilla method and
 * either return early to leave vanilla in charge or set a return value to override it. The size
 * and eye-height hooks also run a second time at return to scale the value vanilla produced. Power
 * data lives in a field saved under one NBT key, while the deep-passives flag lives in the data
 * tracker and gets its starting value in initDataTracker.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.deep.DeepPassiveHolder;
import lorvalin.compoundv.deep.DeepPassives;
import lorvalin.compoundv.deep.SeaReputationManager;
import lorvalin.compoundv.flight.FlightManager;
import lorvalin.compoundv.homelander.HomelanderAbilityManager;
import lorvalin.compoundv.item.CompoundMobAdminPanelNetworking;
import lorvalin.compoundv.item.ImmunoblockerItem;
import lorvalin.compoundv.item.ModItems;
import lorvalin.compoundv.item.SyringeItem;
import lorvalin.compoundv.jetstreak.JetstreakManager;
import lorvalin.compoundv.kimiko.KimikoManager;
import lorvalin.compoundv.laser.LaserVisionManager;
import lorvalin.compoundv.necromancer.NecromancerSummonUtilityManager;
import lorvalin.compoundv.power.GrabOwnershipManager;
import lorvalin.compoundv.power.PlayerPowerData;
import lorvalin.compoundv.power.PowerHolder;
import lorvalin.compoundv.power.type.SuperSpeedPower;
import lorvalin.compoundv.shifter.ShifterManager;
import lorvalin.compoundv.size.EntitySizeManager;
import lorvalin.compoundv.soldierboy.SoldierBoyAbilityManager;
import lorvalin.compoundv.speed.ATrainAbilityManager;
import lorvalin.compoundv.speed.SandevistanManager;
import lorvalin.compoundv.starlight.StarlightManager;
import lorvalin.compoundv.stormfront.StormfrontManager;
import lorvalin.compoundv.strength.QueenMaeveAbilityManager;
import lorvalin.compoundv.strength.SuperStrengthManager;
import lorvalin.compoundv.superjump.SuperJumpManager;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1890;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3486;
import net.minecraft.class_4048;
import net.minecraft.class_4050;
import net.minecraft.class_4174;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Because the mixin implements PowerHolder and DeepPassiveHolder, any class_1657 can be cast to
 * those interfaces, and that is how other code reaches the power data and the passive flag.
 */
@Mixin(class_1657.class)
public abstract class PlayerEntityMixin implements PowerHolder, DeepPassiveHolder {
    /**
     * Forces checkFallFlying to succeed for an active phantom glider: it calls method_23669 and
     * returns true, so vanilla's own checks are skipped.
     */
    @Inject(method = "checkFallFlying", at = @At("HEAD"), cancellable = true)
    private void compoundv$phantomProvidesElytraFlight(CallbackInfoReturnable<Boolean> cir) {
        class_1657 player = (class_1657)(Object)this;
        // An inactive glider, or any one of the four player checks holding true, returns without
        // setting a value, so vanilla decides as usual.
        if (!NecromancerSummonUtilityManager.isPhantomGliderActive(player) || player.method_24828() || player.method_6128() || player.method_5799() || player.method_5765()) {
            return;
        }

        player.method_23669();
        cir.setReturnValue(true);
    }

    /**
     * Not cancellable; for class_3222 players it only tells SandevistanManager which stack is
     * leaving, and the drop always goes ahead.
     */
    @Inject(
        method = "dropItem(Lnet/minecraft/item/ItemStack;ZZ)Lnet/minecraft/entity/ItemEntity;",
        at = @At("HEAD")
    )
    private void compoundv$disableDroppedTestingClock(class_1799 stack, boolean throwRandomly, boolean retainOwnership, CallbackInfoReturnable<class_1542> cir) {
        if ((Object)this instanceof class_3222 player) {
            SandevistanManager.onTestingClockDropped(player, stack);
        }
    }
    
    /**
     * Three checks run in order, and the first that sets a result ends the interaction. A syringe
     * or immunoblocker used on a mob while method_5715 holds goes straight to the item. The admin
     * panel used on a mob opens the panel. A grabbed target is refused.
     */
    @Inject(method = "interact", at = @At("HEAD"), cancellable = true)
    private void compoundv$cannotInteractWithGrabbedEntity(class_1297 entity, class_1268 hand, CallbackInfoReturnable<class_1269> cir) {
        class_1657 player = (class_1657)(Object)this;

        if (entity instanceof class_1308 mob 
            && player.method_5715() 
            && (player.method_5998(hand).method_7909() instanceof SyringeItem 
            || player.method_5998(hand).method_7909() instanceof ImmunoblockerItem)) {
            // A result equal to field_5811 is not returned, so control falls through to the
            // admin-panel and grab checks instead.
            class_1269 result = player.method_5998(hand).method_7920(player, mob, hand);
            if (result != class_1269.field_5811) {
                cir.setReturnValue(result);
                return;
            }
        }

        // The panel opens only when method_8608 is false and the player is a class_3222.
        // field_5812 is still returned on both sides, so vanilla interaction never runs with the
        // panel on a mob.
        if (entity instanceof class_1308 mob && player.method_5998(hand).method_31574(ModItems.COMPOUND_ADMIN_PANEL)) {
            if (!player.method_37908().method_8608() && player instanceof class_3222 serverPlayer) {
                CompoundMobAdminPanelNetworking.open(serverPlayer, mob);
            }
            cir.setReturnValue(class_1269.field_5812);
            return;
        }

        // Only applies when method_8608 is false; there, any entity that GrabOwnershipManager
        // reports as grabbed gets field_5814 instead of the vanilla interaction.
        if (!player.method_37908().method_8608() && GrabOwnershipManager.isGrabbed(entity)) {
            cir.setReturnValue(class_1269.field_5814);
        }
    }

    /**
     * Cancels the attack for class_3222 players when any of the six managers' blocksAction returns
     * true.
     */
    @Inject(method = "attack", at = @At("HEAD"), cancellable = true)
    private void compoundv$kimikoCannotAttackWhileDowned(class_1297 target, CallbackInfo ci) {
        if ((Object)this instanceof class_3222 player) {
            if (KimikoManager.blocksAction(player)
            || HomelanderAbilityManager.blocksAction(player)
            || SoldierBoyAbilityManager.blocksAction(player)
            || QueenMaeveAbilityManager.blocksAction(player)
            || ATrainAbilityManager.blocksAction(player)
            || ShifterManager.blocksAction(player)) {
                ci.cancel();
            }
        }

        // Checking isCancelled means consumeAttackEnergy runs only for attacks that go ahead, so a
        // blocked swing costs no energy.
        if (!ci.isCancelled() && (Object)this instanceof class_3222 player) {
            SandevistanManager.consumeAttackEnergy(player);
        }
    }
    
    /**
     * Every piece of power data is nested under this single key, so renaming it leaves anything
     * saved under the old key unread.
     */
    @Unique
    private static final String COMPOUNDV_POWER_DATA_KEY = "CompoundVPowerData";

    /**
     * Created once with the player and never reassigned; readCustomDataFromNbt fills this same
     * instance rather than replacing it.
     */
    @Unique
    private final PlayerPowerData compoundv$powerData = new PlayerPowerData();

    /**
     * Returns the live instance, so changes made through it are exactly what writeCustomDataToNbt
     * saves.
     */
    @Override
    public PlayerPowerData compoundv$getPowerData() {
        return compoundv$powerData;
    }

    /**
     * Unlike power data, this flag is read through method_5841 under the
     * DeepPassiveHolder.THE_DEEP_PASSIVES_ACTIVE key rather than from a field.
     */
    @Override
    public boolean compoundv$areDeepPassivesActive() {
        return ((class_1657)(Object)this).method_5841().method_12789(DeepPassiveHolder.THE_DEEP_PASSIVES_ACTIVE);
    }

    @Override
    public void compoundv$setDeepPassivesActive(boolean active) {
        ((class_1657)(Object)this).method_5841().method_12778(DeepPassiveHolder.THE_DEEP_PASSIVES_ACTIVE, active);
    }

    /**
     * Gives THE_DEEP_PASSIVES_ACTIVE its initial false value at the end of initDataTracker; the
     * getter and setter above use that key.
     */
    @Inject(method = "initDataTracker", at = @At("TAIL"))
    private void compoundv$initDeepPassiveState(CallbackInfo ci) {
        ((class_1657)(Object)this).method_5841().method_12784(DeepPassiveHolder.THE_DEEP_PASSIVES_ACTIVE, false);
    }

    /**
     * Runs after vanilla has written its fields and adds the power data as one nested compound.
     */
    @Inject(at = @At("TAIL"), method = "writeCustomDataToNbt")
    private void compoundv$writePowerData(class_2487 nbt, CallbackInfo callback) {
        nbt.method_10566(COMPOUNDV_POWER_DATA_KEY, compoundv$powerData.writeNbt());
    }

    /**
     * Reads only when the key is present, so a player saved without power data keeps the freshly
     * constructed instance.
     */
    @Inject(at = @At("TAIL"), method = "readCustomDataFromNbt")
    private void compoundv$readPowerData(class_2487 nbt, CallbackInfo callback) {
        if (nbt.method_10545(COMPOUNDV_POWER_DATA_KEY)) {
            compoundv$powerData.readNbt(nbt.method_10562(COMPOUNDV_POWER_DATA_KEY));
        }
    }

    /**
     * Runs only when method_8608 is false and the player is a class_3222. Each food is first
     * offered to SeaReputationManager, then its class_4174, if any, is added as super speed
     * calories. Neither step alters what vanilla does with the stack.
     */
    @Inject(method = "eatFood", at = @At("HEAD"))
    private void compoundv$storeSuperSpeedCalories(class_1937 world, class_1799 stack, CallbackInfoReturnable<class_1799> cir) {
        if (world.method_8608() || !((Object)this instanceof class_3222 player)) {
            return;
        }

        SeaReputationManager.onFishFoodEaten(player, stack);

        // Items whose method_19264 gives null add no calories but still reach SeaReputationManager
        // above.
        class_4174 foodComponent = stack.method_7909().method_19264();
        if (foodComponent != null) {
            SuperSpeedPower.addCaloriesFromFood(player, foodComponent);
        }
    }

    /**
     * Forces true whenever canStoreMoreCalories holds, whatever ignoreHunger says; otherwise
     * vanilla's answer stands, so this can only widen when eating is allowed.
     */
    @Inject(method = "canConsume", at = @At("HEAD"), cancellable = true)
    private void compoundv$canEatForSuperSpeedCalories(boolean ignoreHunger, CallbackInfoReturnable<Boolean> cir) {
        class_1657 player = (class_1657)(Object)this;
        if (SuperSpeedPower.canStoreMoreCalories(player)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Runs at return so vanilla's computed speed is the input. DeepPassives.restoreMiningSpeed
     * adjusts it first, using the fluid check, method_8200 and method_24828. SuperStrengthManager
     * then scales that restored value, not the raw one.
     */
    @Inject(method = "getBlockBreakingSpeed", at = @At("RETURN"), cancellable = true)
    private void compoundv$superStrengthMiningSpeed(class_2680 state, CallbackInfoReturnable<Float> cir) {
        class_1657 player = (class_1657)(Object)this;
        float baseSpeed = cir.getReturnValue();
        baseSpeed = DeepPassives.restoreMiningSpeed(
            player,
            baseSpeed,
            player.method_5777(class_3486.field_15517),
            class_1890.method_8200(player),
            player.method_24828()
        );

        cir.setReturnValue(SuperStrengthManager.modifyMiningSpeed(player, baseSpeed));
    }
    
    /**
     * If any of the eight conditions holds, the player takes no fall damage: field_6017 is set to
     * 0 and false is returned before vanilla runs.
     */
    @Inject(method = "handleFallDamage", at = @At("HEAD"), cancellable = true)
    private void compoundv$ignoreSuperSpeedWaterFallDamage(
        float fallDistance,
        float damageMultiplier,
        class_1282 damageSource,
        CallbackInfoReturnable<Boolean> cir
    ) {
        class_1657 player = (class_1657)(Object)this;
        // The warden check looks at what method_5854 returns, not at the player; the SuperJump
        // check is skipped for players that are not class_3222.
        if (NecromancerSummonUtilityManager.isWardenGroundMount(player.method_5854())
            || SuperSpeedPower.canIgnoreSolidWaterFallDamage(player)
            || ShifterManager.isFallImmune(player)
            || StormfrontManager.isFallDamageImmune(player)
            || LaserVisionManager.isFallDamageImmune(player)
            || StarlightManager.isFallDamageImmune(player)
            || JetstreakManager.isFallDamageImmune(player)
            || (player instanceof class_3222 serverPlayer && SuperJumpManager.isFallDamageImmune(serverPlayer))) {
            player.field_6017 = 0.0F;
            cir.setReturnValue(false);
        }
    }

    /**
     * The first override that applies wins. A Shifter form's own dimensions come first. A grabbed
     * player then takes field_6097's method_18386 dimensions. Any of the four flight hitboxes then
     * uses FlightManager's shared size. If none applies, vanilla computes them.
     */
    @Inject(method = "getDimensions", at = @At("HEAD"), cancellable = true)
    private void compoundv$stormfrontFlightDimensions(class_4050 pose, CallbackInfoReturnable<class_4048> cir) {
        class_1657 player = (class_1657)(Object)this;
        class_4048 dimensions = ShifterManager.dimensions(player, pose);
        if (dimensions != null) {
            cir.setReturnValue(dimensions);
        } else if (GrabOwnershipManager.isGrabbed(player)) {
            cir.setReturnValue(class_1299.field_6097.method_18386());
        } else if (StormfrontManager.usesLightningFlightHitbox(player) || LaserVisionManager.usesLaserFlightHitbox(player) || StarlightManager.usesStarlightFlightHitbox(player) || JetstreakManager.usesJetstreakFlightHitbox(player)) {
            cir.setReturnValue(FlightManager.flightDimensions());
        }
    }

    /**
     * Passes the dimensions being returned, together with the player, through
     * EntitySizeManager.scaleDimensions and returns that result instead.
     */
    @Inject(method = "getDimensions", at = @At("RETURN"), cancellable = true)
    private void compoundv$scaleOrdinaryPlayerDimensions(class_4050 pose, CallbackInfoReturnable<class_4048> cir) {
        cir.setReturnValue(EntitySizeManager.scaleDimensions(cir.getReturnValue(), (class_1657)(Object)this));
    }

    /**
     * Uses the same order as the dimensions hook. Shifter comes first, a grabbed player gets a
     * fixed 1.62, and the four flight checks use FlightManager's eye height, so eye height follows
     * the hitbox chosen there.
     */
    @Inject(method = "getActiveEyeHeight", at = @At("HEAD"), cancellable = true)
    private void compoundv$stormfrontFlightEyeHeight(class_4050 pose, class_4048 dimensions, CallbackInfoReturnable<Float> cir) {
        class_1657 player = (class_1657)(Object)this;
        // A null Float means Shifter has no override, which is why a boxed type is used.
        Float eyeHeight = ShifterManager.eyeHeight(player, pose, dimensions);
        if (eyeHeight != null) {
            cir.setReturnValue(eyeHeight);
        } else if (GrabOwnershipManager.isGrabbed(player)) {
            cir.setReturnValue(1.62F);
        } else if (StormfrontManager.usesLightningFlightHitbox(player) || LaserVisionManager.usesLaserFlightHitbox(player) || StarlightManager.usesStarlightFlightHitbox(player) || JetstreakManager.usesJetstreakFlightHitbox(player)) {
            cir.setReturnValue(FlightManager.flightEyeHeight());
        }
    }

    @Inject(method = "getActiveEyeHeight", at = @At("RETURN"), cancellable = true)
    private void compoundv$scaleOrdinaryPlayerEyeHeight(class_4050 pose, class_4048 dimensions, CallbackInfoReturnable<Float> cir) {
        cir.setReturnValue(EntitySizeManager.scaleEyeHeight(cir.getReturnValue(), (class_1657)(Object)this));
    }
}
