/*
 * A client-only class_745 that is posed from recorded values and rendered as an afterimage or as a
 * disguise. When built from a source player, it takes that player's world, profile and entity id,
 * and it stacks frozenAnimation above its animation layers. apply writes every field of an
 * AfterimageSnapshot and hands over the snapshot's frozen animation. applyLiving copies the same
 * kinds of values from a live class_1309 at tickDelta and clears frozenAnimation, so that layer
 * reports inactive. renderTickDelta returns the fraction of the animation age that apply leaves
 * out of field_6012.
 */
package lorvalin.compoundv.client.speed;

import lorvalin.compoundv.client.mixin.LimbAnimatorAccessor;
import lorvalin.compoundv.client.mixin.LivingEntityAfterimageAccessor;
import lorvalin.compoundv.client.shifter.ShifterRenderContext;
import lorvalin.compoundv.shifter.ShifterDisguise;

import com.mojang.authlib.GameProfile;

import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_3532;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_745;

/**
 * Client-only player model used to render afterimage frames.
 */
@Environment(EnvType.CLIENT)
public final class AfterimagePlayerEntity extends class_745
{
    /**
     * One layer per model, reused across apply calls; setState only swaps which captured pose it
     * returns.
     */
    private final AfterimageAnimationState.Layer frozenAnimation = new AfterimageAnimationState.Layer();

    AfterimagePlayerEntity(class_742 source)
    {
        this(source, source.method_7334());
    }

    AfterimagePlayerEntity(class_742 source, GameProfile profile)
    {
        this(source.field_17892, profile, source.method_5628());
    }

    AfterimagePlayerEntity(class_638 world, GameProfile profile, int entityId)
    {
        super(world, profile);
        // Reuses the source's id from method_5628 instead of keeping a fresh one.
        method_5838(entityId);
        // Integer.MAX_VALUE is the largest int priority, so no other layer can rank above the
        // frozen pose.
        PlayerAnimationAccess.getPlayerAnimLayer(this).addAnimLayer(Integer.MAX_VALUE, frozenAnimation);
    }

    void apply(AfterimageSnapshot snapshot)
    {
        // Each value goes both through its setter and into a companion field: position into
        // field_6014, field_6036 and field_5969, yaw into field_5982, and body and head yaw into
        // field_6220 and field_6259. This way each pair holds one captured value.
        method_33574(snapshot.position());
        field_6014 = snapshot.position().field_1352;
        field_6036 = snapshot.position().field_1351;
        field_5969 = snapshot.position().field_1350;
        method_18799(snapshot.velocity());
        method_36456(snapshot.yaw());
        field_5982 = snapshot.yaw();
        method_36457(snapshot.pitch());
        field_6004 = snapshot.pitch();
        field_6283 = snapshot.bodyYaw();
        field_6220 = snapshot.bodyYaw();
        field_6241 = snapshot.headYaw();
        field_6259 = snapshot.headYaw();
        method_18380(snapshot.pose());
        method_5660(snapshot.sneaking());
        method_5728(snapshot.sprinting());
        method_5796(snapshot.swimming());
        method_5729(7, snapshot.fallFlying());
        method_24830(snapshot.onGround());
        method_33572(false);
        method_5648(false);
        // Only the whole part of animationAge is stored here; renderTickDelta supplies the
        // fraction.
        field_6012 = class_3532.method_15375(snapshot.animationAge());
        field_6252 = snapshot.handSwinging();
        field_6266 = snapshot.preferredHand();
        field_6251 = snapshot.handSwingProgress();
        field_6229 = snapshot.handSwingProgress();
        // Limb speed is written to both the previous and current slots, and leaning pitch
        // likewise, so each pair matches the snapshot.
        LimbAnimatorAccessor limb = (LimbAnimatorAccessor) field_42108;
        limb.compoundv$setPreviousSpeed(snapshot.limbSpeed());
        limb.compoundv$setSpeed(snapshot.limbSpeed());
        limb.compoundv$setPosition(snapshot.limbPosition());
        LivingEntityAfterimageAccessor living = (LivingEntityAfterimageAccessor) (Object) this;
        living.compoundv$setPreviousLeaningPitch(snapshot.leaningPitch());
        living.compoundv$setLeaningPitch(snapshot.leaningPitch());
        // Every slot is written, so a slot with no map entry becomes class_1799.field_8037 instead
        // of keeping a stack from an earlier apply.
        for (class_1304 slot : class_1304.values())
        {
            class_1799 stack = snapshot.equipment().getOrDefault(slot, class_1799.field_8037);
            method_5673(slot, stack.method_7972());
        }
        // method_6021 runs on every apply. method_6019 and the use-time write follow only for
        // snapshots taken mid-use, and the use time comes last so it is the final value set.
        method_6021();
        if (snapshot.usingItem())
        {
            method_6019(snapshot.activeHand());
            living.compoundv$setItemUseTimeLeft(snapshot.itemUseTimeLeft());
        }
        method_7283(snapshot.mainArm());
        field_6011.method_12778(field_7518, snapshot.visibleModelParts());
        field_7524 = snapshot.previousCapeX();
        field_7502 = snapshot.previousCapeY();
        field_7522 = snapshot.previousCapeZ();
        field_7500 = snapshot.capeX();
        field_7521 = snapshot.capeY();
        field_7499 = snapshot.capeZ();
        field_3900 = snapshot.elytraPitch();
        field_3899 = snapshot.elytraYaw();
        field_3898 = snapshot.elytraRoll();
        // Set last; a non-null snapshot animation makes frozenAnimation active with that pose.
        frozenAnimation.setState(snapshot.animation());
    }

    /**
     * Sets the visible player model parts.
     */
    void setShifterModelParts(byte modelParts)
    {
        field_6011.method_12778(field_7518, modelParts);
    }

    /**
     * Copies a living source's current render state onto this model and clears the frozen animation.
     */
    void applyLiving(class_1309 source, ShifterDisguise disguise, float tickDelta)
    {
        method_33574(source.method_30950(tickDelta));
        field_6014 = method_23317();
        field_6036 = method_23318();
        field_5969 = method_23321();
        method_18799(source.method_18798());
        // Body and head yaw also take the source's facing yaw, and the source's field_5982 fills
        // all three companion fields, so body and head face where the source faces.
        float facingYaw = source.method_36454();
        method_36456(facingYaw);
        field_5982 = source.field_5982;
        method_36457(source.method_36455());
        field_6004 = source.field_6004;
        field_6283 = facingYaw;
        field_6220 = source.field_5982;
        field_6241 = facingYaw;
        field_6259 = source.field_5982;
        method_18380(source.method_18376());
        method_5660(source.method_5715());
        method_5728(source.method_5624());
        method_5796(source.method_5681());
        method_5729(7, source.method_6128());
        method_24830(source.method_24828());
        method_33572(false);
        method_5648(false);
        field_6012 = source.field_6012;
        field_6252 = source.field_6252;
        // The preferred hand is fixed to class_1268.field_5808 rather than copied from the source.
        field_6266 = class_1268.field_5808;
        // Hand swing and limb speed are sampled at 1.0F for the current value and 0.0F for the
        // previous one, while limb position and leaning pitch use tickDelta.
        field_6251 = source.method_6055(1.0F);
        field_6229 = source.method_6055(0.0F);
        LimbAnimatorAccessor limb = (LimbAnimatorAccessor) field_42108;
        limb.compoundv$setPreviousSpeed(source.field_42108.method_48570(0.0F));
        limb.compoundv$setSpeed(source.field_42108.method_48570(1.0F));
        limb.compoundv$setPosition(source.field_42108.method_48572(tickDelta));
        LivingEntityAfterimageAccessor living = (LivingEntityAfterimageAccessor) (Object) this;
        living.compoundv$setPreviousLeaningPitch(source.method_6024(tickDelta));
        living.compoundv$setLeaningPitch(source.method_6024(tickDelta));
        // Copy every equipment slot from the source.
        for (class_1304 slot : class_1304.values())
        {
            method_5673(slot, source.method_6118(slot).method_7972());
        }
        method_6021();
        method_7283(source.method_6068());
        setShifterModelParts(disguise.modelParts());
        // Cape fields are pinned to the model's own position and the elytra angles to zero, so no
        // offsets from an earlier apply remain.
        field_7524 = field_7500 = method_23317();
        field_7502 = field_7521 = method_23318();
        field_7522 = field_7499 = method_23321();
        field_3898 = 0.0F;
        field_3899 = 0.0F;
        field_3900 = 0.0F;
        frozenAnimation.setState(null);
    }

    /**
     * Fractional part of the captured animation age.
     */
    float renderTickDelta(AfterimageSnapshot snapshot)
    {
        // Example: an animationAge of 57.3 stores 57 in field_6012 and gives 0.3 here.
        return snapshot.animationAge() - class_3532.method_15375(snapshot.animationAge());
    }

    @Override
    public boolean method_5733()
    {
        // Read from ShifterRenderContext on every call, so the answer follows that render context,
        // not this model's own fields.
        return ShifterRenderContext.isRenderingPlayerDisguise();
    }
}
