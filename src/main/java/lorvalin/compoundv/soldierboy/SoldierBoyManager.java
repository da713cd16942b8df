/*
 * Runs a charged chest-beam ability for players and mobs in two variants, chosen by a kimiko flag,
 * and keeps a separate recharging energy pool for players. Per-entity SoldierBoyState objects live
 * in STATES (players) and MOB_STATES (mob sessions). A state charges first, spending and reserving
 * Soldier Boy energy or Kimiko chest charge each tick, then fire() switches it to firing, and
 * leftover charge decays with refunds. Each server tick, prepare() snapshots every firing beam,
 * the clash manager reads them through clashParticipant(), and tickPrepared() advances each beam
 * with its clash result: it traces and mines blocks, damages entities and broadcasts a snapshot.
 * register() must run first because config is read almost everywhere.
 */
package lorvalin.compoundv.soldierboy;

import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.effect.ScreenShakeNetworking;
import lorvalin.compoundv.kimiko.KimikoConfig;
import lorvalin.compoundv.kimiko.KimikoManager;
import lorvalin.compoundv.laser.BeamCoreProfile;
import lorvalin.compoundv.laser.EnergyBeamClashManager;
import lorvalin.compoundv.laser.LaserColor;
import lorvalin.compoundv.laser.LaserImpactType;
import lorvalin.compoundv.passive.energy.EnergyModifiers;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PlayerPowerData;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.SafeModeManager;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.caster.PowerCaster;
import lorvalin.compoundv.power.mob.MobPowerData;
import lorvalin.compoundv.power.mob.MobPowerManager;
import lorvalin.compoundv.power.mob.MobResourceAccess;
import lorvalin.compoundv.power.mob.MobVSystemManager;
import lorvalin.compoundv.sound.SpatialAbilityAudio;
import lorvalin.compoundv.speed.SandevistanManager;
import lorvalin.compoundv.starlight.StarlightNetworking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

/**
 * A static-only manager: all ability state sits in the UUID-keyed maps below, so callers pass an
 * entity or caster each time rather than holding an instance.
 */
public final class SoldierBoyManager {
    /**
     * Fixed seed XORed into every block-break progress id that breakerId builds.
     */
    private static final int BREAKER_ID_BASE = -1_650_000_000;
    /**
     * Strength reported to the clash manager by every participant this class creates.
     */
    private static final float CLASH_STRENGTH = 1.5F;
    /**
     * traceBlocks samples the beam at this spacing, so a 10-block beam checks 41 points, from
     * distance 0 to 10 inclusive.
     */
    private static final double STEP_DISTANCE = 0.25;
    /**
     * Kimiko beams stop at blocks harder than this instead of using the configured
     * beamBlockHardnessLimit.
     */
    private static final double KIMIKO_BLOCK_HARDNESS_LIMIT = 5.0;
    /**
     * Kimiko mining rate: at hardness 2.0 progress grows by 4 / 2 / 30 ≈ 0.067 per tick, so the
     * block breaks on the 15th tick.
     */
    private static final float KIMIKO_BLOCK_BREAK_SPEED = 4.0F;
    /**
     * Burned, mined and exploded blocks drop their items with a 1% chance.
     */
    private static final float CHARGED_BLOCK_DROP_CHANCE = 0.01F;
    /**
     * Soldier Boy idle charge loses 5% of a full charge per second; with chargeTicks 60 that is 60
     * * 0.05 / 20 = 0.15 charge ticks per server tick.
     */
    private static final double IDLE_CHARGE_DECAY_PER_SECOND = 0.05;
    /**
     * After playing, a sound counter is set to 14 and counts down once per call, so charge and
     * decay sounds repeat every 15 calls.
     */
    private static final int CHARGE_SOUND_INTERVAL_TICKS = 14;
    /**
     * playBeamSound plays on every 6th call.
     */
    private static final int BEAM_SOUND_INTERVAL_TICKS = 6;

    /**
     * Player energy only starts recharging once 40 ticks have passed since the last spend.
     */
    private static final int ENERGY_RECHARGE_DELAY_TICKS = 40;
    /**
     * Becomes 0.25 energy per tick before EnergyModifiers.modifyRecharge adjusts it.
     */
    private static final double ENERGY_RECHARGE_PER_SECOND = 5.0;
    /**
     * Player beam states; tick removes an entry once it is neither charging, firing nor holding
     * charge, and stop removes it at once.
     */
    private static final Map<UUID,SoldierBoyState> STATES = new ConcurrentHashMap<>();
    /**
     * Mob sessions; while an entry exists canStart refuses a new session for that mob.
     */
    private static final Map<UUID,SoldierBoyState> MOB_STATES = new ConcurrentHashMap<>();
    /**
     * Player energy pools, created full on first access by energyState.
     */
    private static final Map<UUID,EnergyState> ENERGY_STATES = new ConcurrentHashMap<>();
    /**
     * Set by register and read by most methods, so register must run before anything else here.
     */
    private static SoldierBoyConfig config;

    private SoldierBoyManager() {
    }

    /**
     * Keeps the loaded config and, on disconnect, stops the player's beam (refunding unfired
     * reserve), drops the energy pool and clears the player's clash ownership.
     */
    public static void register(SoldierBoyConfig loadedConfig) {
        config = loadedConfig;
        ServerPlayConnectionEvents.DISCONNECT.register((handler,server)->{
            stop(handler.field_14140);
            ENERGY_STATES.remove(handler.field_14140.method_5667());
            EnergyBeamClashManager.clearOwner(handler.field_14140.method_5667());
        });
    }

    /**
     * Clamps the pool into 0..maximumEnergy and force-syncs it; a player without a pool gets a new
     * full one.
     */
    public static void onGranted(class_3222 player) {
        EnergyState state = energyState(player);
        state.energy = Math.min(config.maximumEnergy,Math.max(0.0,state.energy));
        sendEnergy(player,state,true);
    }

    /**
     * Dropping the pool means the next energyState call recreates it full, which matches the full
     * value sent to the client here.
     */
    public static void clearEnergy(class_3222 player) {
        ENERGY_STATES.remove(player.method_5667());
        SoldierBoyNetworking.sendEnergy(player,config.maximumEnergy,config.maximumEnergy);
    }

    public static boolean canStart(PowerCaster caster) {
        return canStart(caster,false);
    }

    /**
     * Mob-only gate: the entity must be a mob that is alive, holds the variant's power, has no
     * running session and is not clash-locked at the current world time. Kimiko then needs a chest
     * charge startable from zero, and Soldier Boy needs the whole blast cost up front.
     */
    public static boolean canStart(PowerCaster caster, boolean kimiko) {
        if (caster==null||!(caster.entity() instanceof class_1308)||!caster.alive()||!caster.has(kimiko?ModPowers.KIMIKO:ModPowers.SOLDIER_BOY)||MOB_STATES.containsKey(caster.uuid())||EnergyBeamClashManager.isOwnerLocked(caster.uuid(),caster.world().method_8510())) return false;
        return kimiko?KimikoManager.canStartChestCharge(caster,0.0):canAffordCompleteChestBlast(caster);
    }

    /**
     * Checks the complete blast cost after the V-system adjustment; infinite energy passes, and an
     * adjusted cost that is non-finite or negative is refused.
     */
    public static boolean canAffordCompleteChestBlast(PowerCaster caster) {
        if (caster==null||!(caster.entity() instanceof class_1308 mob)||!caster.alive()||!caster.has(ModPowers.SOLDIER_BOY)) return false;
        double cost=MobVSystemManager.adjustResourceCost(mob,SoldierBoyConfig.current().chestBlastEnergyCost);
        return GeneralConfig.infiniteEnergy()||Double.isFinite(cost)&&cost>=0.0&&MobResourceAccess.hasAtLeast(mob,ModPowers.SOLDIER_BOY,cost);
    }

    public static boolean start(PowerCaster caster) {
        return start(caster,false);
    }

    /**
     * Opens a mob session that charges toward the current aim; the PowerCaster overload of tick
     * advances it afterwards.
     */
    public static boolean start(PowerCaster caster, boolean kimiko) {
        if (!canStart(caster,kimiko)) return false;
        SoldierBoyState state=new SoldierBoyState(kimiko);
        // mobSession freezes the aim once firing starts and lets prepare() pick the state up from
        // MOB_STATES.
        state.mobSession=true;
        state.charging=true;
        state.direction=safeDirection(caster.aimDirection());
        MOB_STATES.put(caster.uuid(),state);
        return true;
    }

    /**
     * Per-tick driver for mob sessions; returns true while the session is charging, firing or
     * still holding decaying charge, so the caller can keep ticking it.
     */
    public static boolean tick(PowerCaster caster) {
        if (caster==null) return false;
        SoldierBoyState state=MOB_STATES.get(caster.uuid());
        // A missing state, a dead caster or a lost power ends the session through stop, which also
        // refunds any unfired reserve.
        if (state==null||!caster.alive()||!hasRequiredPower(caster.entity(),state)) { stop(caster); return false; }
        // Mob sessions re-aim only while charging; once firing, prepare() keeps the stored
        // direction.
        if (!state.mobSession||state.charging) state.direction=safeDirection(caster.aimDirection());
        if (state.charging) {
            BlastProfile profile=profile(state);
            class_1308 mob=(class_1308)caster.entity();
            double before=state.chargeTicks;
            // Charge grows by one tick per call and is capped at the profile length.
            state.chargeTicks=Math.min(profile.chargeTicks(),state.chargeTicks+1.0);
            // Spreads the blast cost evenly over the charge, so a cost of 30 over 60 ticks is 0.5
            // per tick before V adjustment; Math.max(1, ...) avoids dividing by zero.
            double baseCost=config.chestBlastEnergyCost/Math.max(1,profile.chargeTicks());
            double cost=MobVSystemManager.adjustResourceCost(mob,baseCost);
            // Kimiko pays for the charge gained this tick from its own chest charge; Soldier Boy
            // takes the adjusted cost from the mob's resource.
            boolean accepted=state.kimiko?KimikoManager.spendChestCharge(caster,state.chargeTicks-before,profile.chargeTicks()):MobResourceAccess.tryConsume(mob,ModPowers.SOLDIER_BOY,cost);
            // A failed payment undoes this tick's gain and releases: a full charge fires, and a
            // partial one is left for tickIdleCharge to decay and refund.
            if (!accepted) { state.chargeTicks=before; release(caster); }
            else if (!state.kimiko&&!GeneralConfig.infiniteEnergy()&&cost>0.0) state.reservedEnergy+=cost;
            // Reapplied every charging tick with a 6-tick duration, so the slowness lasts only
            // while charging continues.
            if (state.charging) caster.entity().method_6092(new class_1293(class_1294.field_5909,6,profile.slownessAmplifier(),true,false,false));
            // Mobs fire automatically on reaching full charge; fire() then resets the reserve, the
            // mining progress and the aim as well.
            if (state.charging&&state.chargeTicks>=profile.chargeTicks()) { state.charging=false; state.chargeTicks=0.0; state.firingTicks=profile.beamDurationTicks(); state.wasFiring=true; state.distance=0.0; SoldierBoyNetworking.broadcastCharge(caster.entity(),false,0.0F,beamColor(state)); fire(caster.entity(),state); }
            else { SoldierBoyNetworking.broadcastCharge(caster.entity(),true,chargeFraction(state.chargeTicks,state),beamColor(state),true); playChargeSound(caster.entity(),state); }
        } else if (state.firingTicks>0&&!state.mobSession) state.direction=safeDirection(caster.aimDirection());
        else if (state.chargeTicks>0.0) tickIdleCharge(caster,state);
        // Same activity test as isActive, evaluated after this tick's changes.
        return state.charging||state.firingTicks>0||state.chargeTicks>0.0;
    }

    public static boolean isActive(PowerCaster caster) {
        SoldierBoyState state=caster==null?null:MOB_STATES.get(caster.uuid());
        return state!=null&&(state.charging||state.firingTicks>0||state.chargeTicks>0.0);
    }

    /**
     * True only for a mob session that is firing, which is also when locksAim reports the aim as
     * locked.
     */
    public static boolean ownsCommittedLifecycle(PowerCaster caster) {
        SoldierBoyState state=caster==null?null:MOB_STATES.get(caster.uuid());
        return state!=null&&state.mobSession&&state.firingTicks>0;
    }

    public static boolean locksAim(PowerCaster caster) {
        return ownsCommittedLifecycle(caster);
    }

    public static void stop(PowerCaster caster) {
        if (caster!=null) stop(caster.entity());
    }

    /**
     * Ends charging for a mob: a full charge fires at once, a partial charge stays in chargeTicks
     * to decay with refunds, and zero charge just clears the client display.
     */
    public static void release(PowerCaster caster) {
        if (caster==null) return;
        SoldierBoyState state=MOB_STATES.get(caster.uuid());
        if (state==null||!state.charging) return;
        state.charging=false;
        float fraction=chargeFraction(state.chargeTicks,state);
        if (fraction>=1.0F) { state.chargeTicks=0.0; SoldierBoyNetworking.broadcastCharge(caster.entity(),false,0.0F,beamColor(state)); fire(caster.entity(),state); }
        else if (state.chargeTicks>0.0) SoldierBoyNetworking.broadcastCharge(caster.entity(),true,fraction,beamColor(state),false);
        else SoldierBoyNetworking.broadcastCharge(caster.entity(),false,0.0F,beamColor(state));
    }

    public static void setActive(class_3222 player,boolean active){setActive(player,active,false);}
    public static void setKimikoActive(class_3222 player,boolean active){setActive(player,active,true);}
    /**
     * Player press/release handler. A Soldier Boy press claimed by consumeExistingAbilityPress
     * goes no further; a silenced player is stopped; a player without the power is ignored.
     * state() may stop and replace a state of the other variant. A press needs Kimiko not downed
     * and able to charge from its current level, or Soldier Boy with no stored charge able to
     * afford the full cost (with a warning), and no clash lock or active beam. A release follows
     * the same fire, keep-partial or clear rules as release().
     */
    private static void setActive(class_3222 player,boolean active,boolean kimiko){if(active&&!kimiko&&SoldierBoyAbilityManager.consumeExistingAbilityPress(player,1))return;if(PowerSilenceManager.isSilenced(player)){stop(player);return;}if(kimiko?!PowerAbilityAccess.has(player,ModPowers.KIMIKO):!PowerAbilityAccess.has(player,ModPowers.SOLDIER_BOY))return;SoldierBoyState state=state(player,kimiko);if(active){if(kimiko&&(KimikoManager.isDowned(player)||!KimikoManager.canStartChestCharge(player,state.chargeTicks)))return;if(!kimiko&&state.chargeTicks<=0.0&&!canAffordEnergy(player,config.chestBlastEnergyCost,true))return;if(EnergyBeamClashManager.isOwnerLocked(player,player.method_51469().method_8510()))return;if(state.firingTicks>0)return;if(!state.charging){state.charging=true;SoldierBoyNetworking.broadcastCharge(player,true,chargeFraction(state.chargeTicks,state),beamColor(state),true);}}else if(state.charging){float fraction=chargeFraction(state.chargeTicks,state);state.charging=false;if(fraction>=1.0F){state.chargeTicks=0.0;SoldierBoyNetworking.broadcastCharge(player,false,0.0F,beamColor(state));fire(player,state);}else if(state.chargeTicks>0.0){SoldierBoyNetworking.broadcastCharge(player,true,fraction,beamColor(state),false);}else{SoldierBoyNetworking.broadcastCharge(player,false,0.0F,beamColor(state));}}}

    /**
     * Forced charge lasting chargeTicks (at least 1) that spends no energy and fires by itself
     * when done; it is ignored while a beam is already firing.
     */
    public static void startUncontrolledBlast(class_3222 player, int chargeTicks) {
        if (!player.method_5805()||!PowerAbilityAccess.has(player,ModPowers.SOLDIER_BOY)) return;
        SoldierBoyState state=state(player,false);
        if (state.firingTicks>0) return;
        state.charging=true;
        state.uncontrolledCharging=true;
        state.uncontrolledChargeTicks=0;
        state.uncontrolledChargeDurationTicks=Math.max(1,chargeTicks);
        state.chargeTicks=0.0;
        SoldierBoyNetworking.broadcastCharge(player,true,0.0F,beamColor(state),true);
    }

    /**
     * Player per-tick driver: energy ticks for Soldier Boy or Bombsight holders even without a
     * beam state; beam-tick advancement happens in prepare and tickPrepared instead.
     */
    public static void tick(class_3222 player) {
        SoldierBoyState state=STATES.get(player.method_5667());
        if (PowerAbilityAccess.has(player,ModPowers.SOLDIER_BOY)||PowerAbilityAccess.has(player,ModPowers.BOMBSIGHT)) tickEnergy(player);
        if (state==null) return;
        // Death, silence or loss of the variant's power ends everything through stop, with any
        // refund.
        if (!player.method_5805()||PowerSilenceManager.isSilenced(player)||!hasRequiredPower(player,state)) { stop(player); return; }
        if (state.charging) tickCharge(player,state);
        else if (state.chargeTicks>0.0&&state.firingTicks<=0) tickIdleCharge(player,state);
        // wasFiring makes sure the stop message goes out once after the beam runs out.
        if (state.firingTicks<=0&&state.wasFiring) { state.wasFiring=false; SoldierBoyNetworking.broadcastStopped(player); }
        // The two-argument remove deletes the entry only if it still maps to this same state
        // object.
        if (!state.charging&&state.firingTicks<=0&&state.chargeTicks<=0.0) STATES.remove(player.method_5667(),state);
    }

    /**
     * First half of the beam tick. A player's beam is included only while firing and when
     * SandevistanManager lets the player advance this tick; it re-aims from the look direction
     * each tick. Reach grows by beamTravelSpeed up to maximumRange; with speed 2.8 and range 40 it
     * goes 2.8, 5.6, ... then stays at 40. Mobs are found by UUID across all worlds; invalid ones
     * are skipped, not stopped, and keep their stored direction. Each beam starts at the chest
     * origin.
     */
    public static List<PreparedSoldierBeam> prepare(MinecraftServer server){List<PreparedSoldierBeam>prepared=new ArrayList<>();for(class_3222 player:server.method_3760().method_14571()){SoldierBoyState state=STATES.get(player.method_5667());if(state==null||state.firingTicks<=0||!SandevistanManager.shouldAdvance(player))continue;if(!player.method_5805()||PowerSilenceManager.isSilenced(player)||!hasRequiredPower(player,state)){stop(player);continue;}state.direction=safeDirection(player.method_5828(1.0F));BlastProfile profile=profile(state);double reach=Math.min(profile.maximumRange(),state.distance+profile.beamTravelSpeed());class_243 start=SoldierBoyOrigins.chest(player,state.direction);prepared.add(new PreparedSoldierBeam(player,state,start,state.direction,reach));}for(Map.Entry<UUID,SoldierBoyState>entry:MOB_STATES.entrySet()){class_1309 reference=findLivingEntity(server,entry.getKey());SoldierBoyState state=entry.getValue();if(reference==null||!state.mobSession||state.firingTicks<=0)continue;if(!reference.method_5805()||!hasRequiredPower(reference,state))continue;state.direction=safeDirection(state.direction);BlastProfile profile=profile(state);double reach=Math.min(profile.maximumRange(),state.distance+profile.beamTravelSpeed());class_243 start=SoldierBoyOrigins.chest(reference,state.direction);prepared.add(new PreparedSoldierBeam(reference,state,start,state.direction,reach));}return prepared;}

    /**
     * Second half of the beam tick: beams whose state was replaced or removed since prepare
     * (identity check against both maps) or that ran out are skipped, and the rest get the clash
     * result stored under their clash id.
     */
    public static void tickPrepared(List<PreparedSoldierBeam> prepared,Map<String,EnergyBeamClashManager.ClashResult>clashPoints){for(PreparedSoldierBeam beam:prepared){SoldierBoyState currentPlayerState=STATES.get(beam.player.method_5667());SoldierBoyState currentMobState=MOB_STATES.get(beam.player.method_5667());if(currentPlayerState!=beam.state&&currentMobState!=beam.state||beam.state.firingTicks<=0)continue;EnergyBeamClashManager.ClashResult clash=clashPoints.get(beam.clashId);tickBeam(beam,clash);}}

    /**
     * Removes the entity from both maps, clears the client charge display (yellow when a player
     * has no state) and refunds only when nothing fired: Kimiko charge goes back to the Kimiko
     * pool, and Soldier Boy reserve goes to the player pool or the mob resource. fire() zeroes
     * reservedEnergy, so a fired blast is never refunded. Mining overlays are then cleared, and a
     * stop is broadcast if a beam was shown.
     */
    public static void stop(class_1309 player) {
        SoldierBoyState state=STATES.remove(player.method_5667());
        SoldierBoyState mobState=MOB_STATES.remove(player.method_5667());
        // When both maps held a state, the player-map state is the one cleaned up.
        if(state==null) state=mobState;
        if (player instanceof class_3222 sp) SoldierBoyNetworking.broadcastCharge(sp,false,0F,state==null?LaserColor.YELLOW.rgb():beamColor(state)); else if(state!=null) SoldierBoyNetworking.broadcastCharge(player,false,0F,beamColor(state));
        if (state!=null) {
            if(state.kimiko&&state.firingTicks<=0&&state.chargeTicks>0.0){
                if(player instanceof class_3222 serverPlayer)KimikoManager.refundChestCharge(serverPlayer,state.chargeTicks,profile(state).chargeTicks());
                else if(player instanceof class_1308 mob)KimikoManager.refundChestCharge(new MobPowerCaster(mob,mob.method_5968()),state.chargeTicks,profile(state).chargeTicks());
                state.chargeTicks=0.0;
            }else if(!state.kimiko&&state.firingTicks<=0&&state.reservedEnergy>0.0){if(player instanceof class_3222 serverPlayer)refundEnergy(serverPlayer,state.reservedEnergy);else if(player instanceof class_1308 mob)refundEnergy(mob,state.reservedEnergy);state.reservedEnergy=0.0;state.chargeTicks=0.0;}
            clearMining((class_3218)player.method_37908(),player.method_5628(),state);
            if (state.wasFiring) SoldierBoyNetworking.broadcastStopped(player);
        }
    }

    /**
     * Only a Soldier Boy state doing something is cancelled; returns whether it was stopped, so
     * callers know the other ability took over.
     */
    public static boolean cancelForOtherAbility(class_3222 player) {
        SoldierBoyState state=STATES.get(player.method_5667());
        if (state==null||state.kimiko||!(state.charging||state.chargeTicks>0.0||state.firingTicks>0)) return false;
        stop(player);
        return true;
    }

    /**
     * True while a Kimiko state is charging or still holds charge that stop would refund.
     */
    public static boolean hasKimikoReservedCharge(class_3222 player){SoldierBoyState state=STATES.get(player.method_5667());return state!=null&&state.kimiko&&(state.charging||state.chargeTicks>0.0);}

    /**
     * Player charging step; uncontrolled charges take their own path and pay nothing.
     */
    private static void tickCharge(class_3222 player, SoldierBoyState state) {
        if (state.uncontrolledCharging) {
            tickUncontrolledCharge(player,state);
            return;
        }
        BlastProfile profile=profile(state);
        double before=state.chargeTicks;
        state.chargeTicks=Math.min(profile.chargeTicks(),state.chargeTicks+1.0);
        // A failed Kimiko payment reverts this tick and stops charging but keeps the stored
        // charge, which then decays in tick.
        if(state.kimiko&&!KimikoManager.spendChestCharge(player,state.chargeTicks-before,profile.chargeTicks())){state.chargeTicks=before;state.charging=false;return;}
        // spendEnergy returns the adjusted amount actually taken (0 with unlimited energy) or -1
        // on shortfall; what was taken adds to the refundable reserve.
        if(!state.kimiko){double spent=spendEnergy(player,proportionalChargeCost(state.chargeTicks-before,profile.chargeTicks(),config.chestBlastEnergyCost));if(spent<0.0){state.chargeTicks=before;state.charging=false;return;}state.reservedEnergy+=spent;}
        // A full charge is held here without firing; players fire on release in setActive, and
        // holding at full costs nothing because proportionalChargeCost returns 0 for a zero
        // increment.
        float fraction=chargeFraction(state.chargeTicks,state);
        player.method_6092(new class_1293(class_1294.field_5909,6,profile.slownessAmplifier(),true,false,false));
        SoldierBoyNetworking.broadcastCharge(player,true,fraction,beamColor(state),true);
        playChargeSound(player,state);
    }

    /**
     * Progress is tick count over duration; with a duration of 40, tick 10 shows 0.25, and tick 40
     * ends charging and fires.
     */
    private static void tickUncontrolledCharge(class_3222 player, SoldierBoyState state) {
        state.uncontrolledChargeTicks++;
        float fraction=(float)Math.min(1.0,(double)state.uncontrolledChargeTicks/Math.max(1,state.uncontrolledChargeDurationTicks));
        SoldierBoyNetworking.broadcastCharge(player,true,fraction,beamColor(state),true);
        playChargeSound(player,state);
        if (state.uncontrolledChargeTicks>=state.uncontrolledChargeDurationTicks) { state.charging=false; state.uncontrolledCharging=false; state.uncontrolledChargeTicks=0; state.chargeTicks=0.0; SoldierBoyNetworking.broadcastCharge(player,false,0.0F,beamColor(state)); fire(player,state); }
    }

    /**
     * Decays stored charge by the profile rate each tick and returns a proportional share of the
     * reserve.
     */
    private static void tickIdleCharge(class_3222 player, SoldierBoyState state) {
        BlastProfile profile = profile(state);
        // Scales the per-second fraction by the full charge length; Kimiko at 10%/s over 50 ticks
        // loses 0.25 charge ticks per tick.
        double decayPerTick = Math.max(1, profile.chargeTicks()) * profile.decayPerSecond() / 20.0;
        double oldCharge = state.chargeTicks;
        state.chargeTicks = Math.max(0.0, state.chargeTicks - decayPerTick);
        // Kimiko gets back exactly the charge that decayed this tick.
        if(state.kimiko)KimikoManager.refundChestCharge(player,oldCharge-state.chargeTicks,profile.chargeTicks());
        else if(oldCharge>0.0&&state.reservedEnergy>0.0){double refund=state.chargeTicks<=0.0?state.reservedEnergy:state.reservedEnergy*(oldCharge-state.chargeTicks)/oldCharge;state.reservedEnergy=Math.max(0.0,state.reservedEnergy-refund);refundEnergy(player,refund);}
        if (state.chargeTicks > 0.0) {
            float fraction = chargeFraction(state.chargeTicks, state);
            SoldierBoyNetworking.broadcastCharge(player, true, fraction, beamColor(state), false);
            playIdleDecaySound(player, state, 0.35F);
        } else {
            SoldierBoyNetworking.broadcastCharge(player, false, 0.0F, beamColor(state));
            // Resetting the counter makes the louder final decay sound play immediately instead of
            // waiting out the interval.
            if (oldCharge > 0.0) { state.idleSoundTicks = 0; playIdleDecaySound(player, state, 0.75F); }
        }
    }

    /**
     * Mob version of the idle decay with the same math; refunds go to the mob's resource, and a
     * caster whose entity is not a mob is ignored.
     */
    private static void tickIdleCharge(PowerCaster caster,SoldierBoyState state){if(caster==null||!(caster.entity()instanceof class_1308 mob))return;BlastProfile profile=profile(state);double decayPerTick=Math.max(1,profile.chargeTicks())*profile.decayPerSecond()/20.0;double oldCharge=state.chargeTicks;state.chargeTicks=Math.max(0.0,state.chargeTicks-decayPerTick);if(state.kimiko)KimikoManager.refundChestCharge(caster,oldCharge-state.chargeTicks,profile.chargeTicks());else if(oldCharge>0.0&&state.reservedEnergy>0.0){double refund=state.chargeTicks<=0.0?state.reservedEnergy:state.reservedEnergy*(oldCharge-state.chargeTicks)/oldCharge;state.reservedEnergy=Math.max(0.0,state.reservedEnergy-refund);refundEnergy(mob,refund);}if(state.chargeTicks>0.0){SoldierBoyNetworking.broadcastCharge(mob,true,chargeFraction(state.chargeTicks,state),beamColor(state),false);playIdleDecaySound(mob,state,0.35F);}else{SoldierBoyNetworking.broadcastCharge(mob,false,0.0F,beamColor(state));if(oldCharge>0.0){state.idleSoundTicks=0;playIdleDecaySound(mob,state,0.75F);}}}

    /**
     * Starts the beam. Zeroing reservedEnergy first means a later stop cannot refund a blast
     * already spent; only the Soldier Boy variant triggers the discharge explosion, and only
     * players get the screen shake.
     */
    private static void fire(class_1309 player, SoldierBoyState state) {
        state.reservedEnergy=0.0;
        state.firingTicks=profile(state).beamDurationTicks(); state.wasFiring=true; state.distance=0.0; state.miningProgress.clear();
        state.direction=safeDirection(player.method_5828(1.0F));
        if (!state.kimiko) createDischargeExplosion(player,state.direction);
        if (player instanceof class_3222 sp) ScreenShakeNetworking.send(sp,0.65F,9);
        ((class_3218)player.method_37908()).method_43128(null,player.method_23317(),player.method_23318(),player.method_23321(),class_3417.field_14588,class_3419.field_15248,0.7F,0.72F);
        // With the counter at 0 the first beam sound plays on the 6th tickBeam call.
        state.beamSoundTicks=0;
    }

    /**
     * Advances one firing beam using the start, direction and reach fixed in prepare, plus the
     * precomputed clash.
     */
    private static void tickBeam(PreparedSoldierBeam beam, EnergyBeamClashManager.ClashResult precomputedClash) {
        class_1309 player = beam.player;
        SoldierBoyState state = beam.state;
        BlastProfile profile=profile(state);
        // While a clash result exists the beam's duration does not count down, so clashes extend
        // the beam.
        if(precomputedClash==null)state.firingTicks--;
        playBeamSound(player,state);
        // When depowering is on, every beam tick drains 0.1 V from the shooter, from the temporary
        // pool if a timer is running.
        if (profile.depowerPlayers() && GeneralConfig.current().enableVAmountSystem) {
            if (player instanceof class_3222 sp) {
                PlayerPowerData data = PowerManager.getData(sp);
                if (data.hasTemporaryPowerTimer()) VSystemManager.addTemporaryV(sp,-0.1); else VSystemManager.addPermanentV(sp,-0.1);
            } else if (player instanceof class_1308 mob) {
                MobVSystemManager.addPermanentV(mob,-0.1);
            }
        }

        class_243 start = beam.start;
        class_243 direction = beam.direction;
        state.distance = beam.reach;
        class_243 desiredEnd = start.method_1019(direction.method_1021(state.distance));
        class_3218 level = (class_3218) player.method_37908();
        class_243 clashPoint=precomputedClash==null?null:precomputedClash.point();
        double clashDistance=clashPoint==null?Double.MAX_VALUE:start.method_1022(clashPoint);
        // The block trace is cut at the clash point when that point lies within reach plus the
        // collision radius, so blocks behind the clash are left alone.
        class_243 tracedEnd=clashPoint!=null&&clashDistance<=state.distance+profile.beamCollisionRadius()?clashPoint:desiredEnd;
        SoldierBlockTrace blockTrace=traceBlocks(player,state,start,tracedEnd,direction);
        class_243 end = blockTrace.end();
        LaserImpactType impact = blockTrace.impact();
        // The clash point replaces the trace end when it is no farther than the block end plus the
        // collision radius.
        if(clashPoint!=null){double normalEndDistance=start.method_1022(end);if(clashDistance<=normalEndDistance+profile.beamCollisionRadius()){end=clashPoint;impact=LaserImpactType.CLASH;}}

        // Damage lands only on world ticks divisible by the interval; an interval of 4 hits on
        // ticks 0, 4, 8 and so on.
        if (level.method_8510() % Math.max(1,profile.damageIntervalTicks()) == 0L) {
            for (class_1309 target : collectEntityHits(player, start, end, profile.beamCollisionRadius())) {
                target.field_6008 = 0;
                target.method_5643(ModDamageTypes.source(level, state.kimiko?ModDamageTypes.KIMIKO_CHEST_BLAST:ModDamageTypes.SOLDIER_BOY, player), (float) profile.beamDamagePerTick());
                // Any entity hit marks the impact as ENTITY, overriding a block or clash impact
                // for the snapshot.
                impact = LaserImpactType.ENTITY;
                applyDepower(target,profile.depowerPlayers(),10.0);
            }
        }

        // The clash visual size is used only when the impact stayed CLASH; otherwise the profile
        // beam size is sent.
        SoldierBoyNetworking.broadcastState(player, new SoldierBoySnapshot(start,end,impact,beamColor(state),BeamCoreProfile.fromName(profile.beamCoreProfile()),impact==LaserImpactType.CLASH&&precomputedClash!=null?precomputedClash.visualSizeMultiplier():(float)profile.beamSize(),effectiveMouseTurnMultiplier(player,profile)));
        // The beam's last tick clears mining overlays and announces the stop, and wasFiring is
        // cleared so tick does not announce it again.
        if (state.firingTicks <= 0) {
            clearMining(level, player.method_5628(), state);
            SoldierBoyNetworking.broadcastStopped(player);
            state.wasFiring = false;
        }
    }

    /**
     * Walks from start to end in STEP_DISTANCE steps, skipping air. Without block-edit permission,
     * the first block with a non-empty shape ends the beam; with permission, only stopping blocks
     * end it, and nearby blocks become mining targets while method_50011 blocks are broken at
     * once. Mining progress is updated with whatever targets were gathered before the end.
     */
    private static SoldierBlockTrace traceBlocks(class_1309 player, SoldierBoyState state, class_243 start, class_243 end, class_243 direction) {
        class_3218 level = (class_3218) player.method_37908();
        boolean canGrief = SafeModeManager.canModifyBlocks(player);
        if (!canGrief) clearMining(level,player.method_5628(),state);
        double length = start.method_1022(end);
        Set<class_2338> breakingTargets = new HashSet<>();
        for (double distance = 0.0; distance <= length; distance += STEP_DISTANCE) {
            class_243 center = start.method_1019(direction.method_1021(distance));
            class_2338 centerPos = class_2338.method_49638(center);
            class_2680 centerState = level.method_8320(centerPos);
            if (centerState.method_26215()) continue;
            if (!canGrief && !centerState.method_26220(level, centerPos).method_1110()) {
                updateMining(player, state, breakingTargets);
                return new SoldierBlockTrace(center, LaserImpactType.BLOCK);
            }
            if (isStoppingBlock(level, centerPos, centerState, state)) {
                updateMining(player, state, breakingTargets);
                return new SoldierBlockTrace(center, LaserImpactType.BLOCK);
            }
            if (canGrief) for (class_2338 pos : collectBeamBlocks(level, center, direction, profile(state).beamCollisionRadius(), state)) { breakingTargets.add(pos.method_10062()); tryBreakBurnableBlock(player, level, pos, state); }
        }
        updateMining(player, state, breakingTargets);
        return new SoldierBlockTrace(end, LaserImpactType.NONE);
    }

    /**
     * Gathers breakable blocks in a cube around one sample point. The search half-size is
     * ceil(radius + 0.75), at least 1, so radius 0.5 scans a 5x5x5 cube. A block is kept when its
     * center lies within 0.95 along the beam and within radius + 0.72 sideways (1.22 for radius
     * 0.5).
     */
    private static Set<class_2338> collectBeamBlocks(class_3218 level, class_243 center, class_243 direction, double radius, SoldierBoyState blastState) {
        Set<class_2338> result = new LinkedHashSet<>();
        int searchRadius = Math.max(1,(int)Math.ceil(radius + 0.75));
        class_2338 centerPos = class_2338.method_49638(center);
        for (class_2338 pos : class_2338.method_10097(centerPos.method_10069(-searchRadius,-searchRadius,-searchRadius), centerPos.method_10069(searchRadius,searchRadius,searchRadius))) {
            class_2680 state = level.method_8320(pos);
            if (state.method_26215() || isStoppingBlock(level,pos,state,blastState)) continue;
            class_243 offset = class_243.method_24953(pos).method_1020(center);
            double alongBeam = offset.method_1026(direction);
            if (Math.abs(alongBeam) > 0.95) continue;
            // Squared side distance by Pythagoras (total squared minus squared along-beam part),
            // clamped at 0 against rounding.
            double sideDistance = Math.max(0.0, offset.method_1027() - alongBeam * alongBeam);
            double maximum = radius + 0.72;
            if (sideDistance <= maximum * maximum) result.add(pos.method_10062());
        }
        return result;
    }

    /**
     * Breaks a method_50011 block in one call with an overlay set to stage 9 and then cleared; it
     * returns early when SafeModeManager forbids edits or the position fails either level check.
     */
    private static void tryBreakBurnableBlock(class_1309 player, class_3218 level, class_2338 pos, SoldierBoyState blastState) {
        if (!SafeModeManager.canModifyBlocks(player) || !level.method_8621().method_11952(pos) || level.method_8321(pos) != null) return;
        class_2680 state = level.method_8320(pos);
        if (state.method_26215() || !state.method_50011() || isStoppingBlock(level, pos, state, blastState)) return;
        int breakingId = breakerId(player.method_5628(), pos);
        level.method_8517(breakingId, pos, 9);
        level.method_8651(pos, level.field_9229.method_43057() < CHARGED_BLOCK_DROP_CHANCE, player);
        level.method_8517(breakingId, pos, -1);
    }

    /**
     * Drops overlays for positions no longer targeted, then advances each target by speed /
     * hardness / 30 per tick, with zero hardness breaking at once. At a configured speed of 6 and
     * hardness 1.5 that is 0.133 per tick, breaking on the 8th tick; the overlay shows
     * floor(progress * 10), capped at 9.
     */
    private static void updateMining(class_1309 player, SoldierBoyState state, Set<class_2338> currentTargets) {
        class_3218 level = (class_3218) player.method_37908();
        if (!SafeModeManager.canModifyBlocks(player)) { clearMining(level,player.method_5628(),state); return; }
        // The key set is copied because entries are removed while looping.
        for (class_2338 oldPos : new HashSet<>(state.miningProgress.keySet())) {
            if (!currentTargets.contains(oldPos)) {
                level.method_8517(breakerId(player.method_5628(), oldPos), oldPos, -1);
                state.miningProgress.remove(oldPos);
            }
        }
        for (class_2338 pos : currentTargets) {
            if (!level.method_8621().method_11952(pos)) continue;
            class_2680 blockState = level.method_8320(pos);
            float hardness = blockState.method_26214(level,pos);
            // Negative hardness, air, method_50011 blocks (handled by tryBreakBurnableBlock) and
            // stopping blocks never gain progress.
            if (hardness < 0.0F || blockState.method_26215() || blockState.method_50011() || isStoppingBlock(level,pos,blockState,state)) continue;
            float progress = state.miningProgress.getOrDefault(pos,0.0F);
            float miningSpeed = state.kimiko?KIMIKO_BLOCK_BREAK_SPEED:(float)SoldierBoyConfig.current().beamBlockBreakSpeed;
            progress += hardness == 0.0F ? 1.0F : miningSpeed / hardness / 30.0F;
            int breakingId = breakerId(player.method_5628(), pos);
            if (progress >= 1.0F) {
                level.method_8517(breakingId,pos,-1);
                level.method_8651(pos,level.field_9229.method_43057() < CHARGED_BLOCK_DROP_CHANCE,player);
                state.miningProgress.remove(pos);
            } else {
                state.miningProgress.put(pos.method_10062(), progress);
                level.method_8517(breakingId,pos,Math.min(9,(int)(progress*10.0F)));
            }
        }
    }

    /**
     * Clears every overlay this state placed, using the same id scheme, so the block overlays do
     * not linger after mining stops.
     */
    private static void clearMining(class_3218 level, int playerId, SoldierBoyState state) {
        for (class_2338 pos : state.miningProgress.keySet()) level.method_8517(breakerId(playerId,pos),pos,-1);
        state.miningProgress.clear();
    }

    /**
     * A block stops the beam when its hardness is negative or above the variant's limit; both the
     * trace and every breaking path check this.
     */
    private static boolean isStoppingBlock(class_3218 level, class_2338 pos, class_2680 state, SoldierBoyState blastState) {
        float hardness = state.method_26214(level,pos);
        double limit=blastState.kimiko?KIMIKO_BLOCK_HARDNESS_LIMIT:SoldierBoyConfig.current().beamBlockHardnessLimit;
        return hardness < 0.0F || hardness > limit;
    }

    /**
     * The empowered trait gives a turn multiplier of 1.0 in place of the profile's value.
     */
    private static double effectiveMouseTurnMultiplier(class_1309 player,BlastProfile profile){return EmpoweredPowerModifiers.hasTrait(player,EmpoweredPowerModifiers.Trait.SOLDIER_BOY_FREE_CHEST_BLAST_AIM)?1.0:profile.mouseTurnMultiplier();}

    /**
     * Soldier Boy discharge 0.8 blocks ahead of the chest. Damage falls from 100% at the center to
     * 40% at the edge; for damage 20, radius 5 and a target 2.5 away, strength is 0.5, giving 20 *
     * 0.7 = 14. Knockback scales from 35% to 100%, upward motion is at least 0.18, and depower (50
     * V) applies only when the damage call returns true.
     */
    private static void createDischargeExplosion(class_1309 player, class_243 direction) {
        SoldierBoyConfig activeConfig = SoldierBoyConfig.current();
        class_3218 level = (class_3218) player.method_37908();
        class_243 center = SoldierBoyOrigins.chest(player,direction).method_1019(direction.method_1021(0.8));
        double radius = activeConfig.dischargeExplosionRadius;
        if (radius > 0.0 && activeConfig.dischargeExplosionDamage > 0.0) {
            class_238 area = new class_238(center,center).method_1014(radius);
            for (class_1309 target : level.method_8390(class_1309.class,area,entity->entity != player && entity.method_5805() && !entity.method_7325())) {
                class_243 targetCenter = target.method_5829().method_1005();
                double distance = targetCenter.method_1022(center);
                if (distance > radius) continue;
                double strength = 1.0 - distance / Math.max(0.001,radius);
                float damage = (float)(activeConfig.dischargeExplosionDamage * (0.4 + strength * 0.6));
                target.field_6008 = 0;
                if (target.method_5643(ModDamageTypes.source(level,ModDamageTypes.SOLDIER_BOY,player),damage)) applyDepower(target,activeConfig.depowers,50.0);
                class_243 push = targetCenter.method_1020(center);
                // A target sitting at the center is pushed along the beam direction, because
                // normalising a near-zero vector gives no usable direction.
                if (push.method_1027() < 1.0E-6) push = direction;
                push = push.method_1029().method_1021(activeConfig.dischargeExplosionKnockback * (0.35 + strength * 0.65));
                target.method_5762(push.field_1352,Math.max(0.18,push.field_1351 + 0.28),push.field_1350);
                target.field_6037 = true;
            }
        }
        destroyDischargeBlocks(player,level,center,activeConfig);
        level.method_43128(null,center.field_1352,center.field_1351,center.field_1350,class_3417.field_15152,class_3419.field_15248,1.35F,0.72F);
        SpatialAbilityAudio.explosion(level,center,1.65F,radius);
        if (player instanceof class_3222) StarlightNetworking.broadcastLightBurst(level,center,direction,radius,3.0F,true);
        else StarlightNetworking.broadcastMobLightBurst(player,center,direction,radius,3.0F,true);
        // Shake fades out over radius + 18 blocks; with radius 5, an observer 11.5 away gets 1 -
        // 11.5/23 = 0.5 and intensity 0.45 + 0.425 = 0.875, and values of 0.02 or less send
        // nothing.
        for (class_3222 observer : level.method_18456()) {
            double observerDistance = observer.method_19538().method_1022(center);
            float amount = (float)Math.max(0.0,1.0 - observerDistance / Math.max(1.0,radius + 18.0));
            if (amount > 0.02F) ScreenShakeNetworking.send(observer,0.45F + amount * 0.85F,12);
        }
    }

    /**
     * Breaks blocks within a sphere of dischargeExplosionBlockRadius, skipping anything below the
     * owner's feet level or harder than the beam limit, and only when edits are allowed.
     */
    private static void destroyDischargeBlocks(class_1309 player, class_3218 level, class_243 center, SoldierBoyConfig activeConfig) {
        if (!SafeModeManager.canModifyBlocks(player)) return;
        double radius = activeConfig.dischargeExplosionBlockRadius;
        int extent = (int)Math.ceil(radius);
        class_2338 origin = class_2338.method_49638(center);
        int ownerFeetY = player.method_24515().method_10264();
        for (class_2338 pos : class_2338.method_10097(origin.method_10069(-extent,-extent,-extent), origin.method_10069(extent,extent,extent))) {
            if (class_243.method_24953(pos).method_1025(center) > radius * radius || pos.method_10264() < ownerFeetY || !level.method_8621().method_11952(pos) || level.method_8321(pos) != null) continue;
            class_2680 state = level.method_8320(pos);
            float hardness = state.method_26214(level,pos);
            if (state.method_26215() || hardness < 0.0F || hardness > activeConfig.beamBlockHardnessLimit) continue;
            level.method_8651(pos,level.field_9229.method_43057() < CHARGED_BLOCK_DROP_CHANCE,player);
        }
    }

    /**
     * Drains V from a powered target. A dead target has V set to 0 and loses all powers; otherwise
     * vLoss comes from the temporary pool when a timer runs, else the permanent one, and powers
     * are revoked once V reaches 0.
     */
    private static void applyDepower(class_1309 target,boolean enabled,double vLoss){
        if(!enabled)return;
        if(target instanceof class_3222 targetPlayer){
            if(PowerManager.getActivePower(targetPlayer)==null)return;
            PlayerPowerData targetData=PowerManager.getData(targetPlayer);
            if(!targetPlayer.method_5805()||targetPlayer.method_6032()<=0.0F){
                VSystemManager.setPermanentV(targetPlayer,0.0);
                PowerManager.revokeAll(targetPlayer);
                return;
            }
            if(!GeneralConfig.current().enableVAmountSystem)return;
            if(targetData.hasTemporaryPowerTimer())VSystemManager.addTemporaryV(targetPlayer,-vLoss);
            else VSystemManager.addPermanentV(targetPlayer,-vLoss);
            if(VSystemManager.getVAmount(targetData)<=0.0)PowerManager.revokeAll(targetPlayer);
        }else if(target instanceof class_1308 targetMob&&MobPowerManager.getEffectivePower(targetMob)!=null){
            MobPowerData targetData=MobPowerManager.getData(targetMob);
            if(!targetMob.method_5805()||targetMob.method_6032()<=0.0F){
                MobVSystemManager.setPermanentV(targetMob,0.0);
                MobPowerManager.revokeAll(targetMob);
                return;
            }
            if(!GeneralConfig.current().enableVAmountSystem||targetData==null)return;
            if(targetData.hasTemporaryPowerTimer())MobVSystemManager.addTemporaryV(targetMob,-vLoss);
            else MobVSystemManager.addPermanentV(targetMob,-vLoss);
            if(MobVSystemManager.getVAmount(targetData)<=0.0)MobPowerManager.revokeAll(targetMob);
        }
    }

    // Block-breaking progress id, distinct per entity and block position.
    private static int breakerId(int playerId, class_2338 pos) {
        return BREAKER_ID_BASE ^ (playerId * 31) ^ pos.hashCode();
    }

    /**
     * Returns the first live living entity with this UUID across all loaded worlds, or null.
     */
    private static class_1309 findLivingEntity(MinecraftServer server,UUID uuid){for(class_3218 level:server.method_3738()){class_1297 entity=level.method_14190(uuid);if(entity instanceof class_1309 living&&living.method_5805())return living;}return null;}

    private static void playChargeSound(class_3222 player, SoldierBoyState state) { playChargeSound((class_1309)player,state); }
    /**
     * Shared rate-limited charge sound for players and mobs; see CHARGE_SOUND_INTERVAL_TICKS for
     * the spacing.
     */
    private static void playChargeSound(class_1309 player, SoldierBoyState state) {
        if (state.chargeSoundTicks > 0) { state.chargeSoundTicks--; return; }
        state.chargeSoundTicks = CHARGE_SOUND_INTERVAL_TICKS;
        ((class_3218)player.method_37908()).method_43128(null,player.method_23317(),player.method_23318(),player.method_23321(),class_3417.field_19344,class_3419.field_15248,0.84F,1.35F);
    }

    private static void playIdleDecaySound(class_3222 player, SoldierBoyState state, float volume) { playIdleDecaySound((class_1309)player,state,volume); }
    /**
     * Same counter scheme as the charge sound, but uses idleSoundTicks so decay and charge sounds
     * keep separate timing.
     */
    private static void playIdleDecaySound(class_1309 player, SoldierBoyState state, float volume) {
        if (state.idleSoundTicks > 0) { state.idleSoundTicks--; return; }
        state.idleSoundTicks = CHARGE_SOUND_INTERVAL_TICKS;
        ((class_3218)player.method_37908()).method_43128(null,player.method_23317(),player.method_23318(),player.method_23321(),class_3417.field_19198,class_3419.field_15248,volume,1.1F);
    }

    /**
     * Counts up instead of down, so the sound plays on multiples of BEAM_SOUND_INTERVAL_TICKS.
     */
    private static void playBeamSound(class_1309 player, SoldierBoyState state) {
        state.beamSoundTicks++;
        if (state.beamSoundTicks % BEAM_SOUND_INTERVAL_TICKS != 0) return;
        ((class_3218)player.method_37908()).method_43128(null,player.method_23317(),player.method_23318(),player.method_23321(),class_3417.field_14588,class_3419.field_15248,0.56F,0.72F);
    }

    /**
     * The segment's box grown by radius + 0.5 is the broad search; an entity counts when its box,
     * grown by radius, contains the start or is crossed by the segment. Hits are sorted nearest
     * first by the squared distance to their entry point.
     */
    private static List<class_1309> collectEntityHits(class_1309 player, class_243 start, class_243 end, double radius) {
        List<EntityHit> hits = new ArrayList<>();
        class_238 searchArea = new class_238(start,end).method_1014(radius + 0.5);
        for (class_1297 entity : ((class_3218)player.method_37908()).method_8333(player,searchArea,SoldierBoyManager::canHit)) {
            class_238 hitBox = entity.method_5829().method_1014(radius);
            Optional<class_243> intersection = hitBox.method_992(start,end);
            class_243 position;
            if (hitBox.method_1006(start)) {
                position = start;
            } else if (intersection.isPresent()) {
                position = intersection.get();
            } else {
                continue;
            }
            hits.add(new EntityHit((class_1309)entity,start.method_1025(position)));
        }
        hits.sort(Comparator.comparingDouble(EntityHit::distanceSquared));
        List<class_1309> result = new ArrayList<>();
        for (EntityHit hit : hits) result.add(hit.target());
        return result;
    }

    private static boolean canHit(class_1297 entity) {
        return entity instanceof class_1309 living && living.method_5805() && !living.method_7325();
    }

    /**
     * Returns the player's state for this variant; a state of the other variant is stopped, with
     * any refund, and replaced.
     */
    private static SoldierBoyState state(class_3222 player,boolean kimiko) {
        SoldierBoyState state = STATES.get(player.method_5667());
        if(state!=null&&state.kimiko!=kimiko){stop(player);state=null;}
        if(state!=null)return state;
        state=new SoldierBoyState(kimiko);STATES.put(player.method_5667(),state);return state;
    }

    /**
     * Spends energy with the shortfall warning; true when paid, including with unlimited energy.
     */
    public static boolean spendAbilityEnergy(class_3222 player, double amount) {
        return spendEnergy(player,amount,true) >= 0.0;
    }

    /**
     * Same as spendAbilityEnergy but silent on shortfall, for costs charged every tick.
     */
    public static boolean spendContinuousEnergy(class_3222 player,double amount){return spendEnergy(player,amount,false)>=0.0;}

    /**
     * Affordability check on the V-adjusted cost with a 1e-5 tolerance, so rounding does not block
     * an exact spend.
     */
    private static boolean canAffordEnergy(class_3222 player,double amount,boolean warn){
        if(EnergyModifiers.hasUnlimitedEnergy(player))return true;
        amount=VSystemManager.adjustResourceCost(player,Math.max(0.0,amount));
        boolean affordable=energyState(player).energy+1.0E-5>=amount;
        if(!affordable&&warn)player.method_7353(class_2561.method_43471("message.compoundv.not_enough_energy"),true);
        return affordable;
    }

    private static double spendEnergy(class_3222 player, double amount) {
        return spendEnergy(player,amount,true);
    }

    /**
     * Returns the adjusted amount taken, 0 with unlimited energy (which also refills the pool), or
     * -1 on shortfall; a successful spend records lastUseTick, which restarts the recharge delay.
     */
    private static double spendEnergy(class_3222 player, double amount, boolean warn) {
        EnergyState state = energyState(player);
        if(EnergyModifiers.hasUnlimitedEnergy(player)){state.energy=config.maximumEnergy;sendEnergy(player,state,true);return 0.0;}
        amount=VSystemManager.adjustResourceCost(player,Math.max(0.0,amount));
        if (state.energy + 1.0E-5 < amount) {
            if(warn)player.method_7353(class_2561.method_43471("message.compoundv.not_enough_energy"),true);
            return -1.0;
        }
        state.energy = Math.max(0.0,state.energy-amount);
        state.lastUseTick = player.method_5682().method_3780();
        sendEnergy(player,state,true);
        return amount;
    }

    /**
     * Adds back up to maximumEnergy and syncs; nothing is refunded under the global
     * infinite-energy setting, because nothing was taken.
     */
    private static void refundEnergy(class_3222 player, double amount) { if(amount<=0.0||GeneralConfig.infiniteEnergy())return; EnergyState state=energyState(player); state.energy=Math.min(config.maximumEnergy,state.energy+amount); sendEnergy(player,state,true); }
    /**
     * Mob refunds add straight to the mob's Soldier Boy resource without a cap here.
     */
    private static void refundEnergy(class_1308 mob,double amount){if(mob==null||amount<=0.0||GeneralConfig.infiniteEnergy())return;MobResourceAccess.set(mob,ModPowers.SOLDIER_BOY,MobResourceAccess.get(mob,ModPowers.SOLDIER_BOY)+amount);}

    /**
     * Unlimited energy keeps the pool full; otherwise, 40 or more ticks after the last spend, the
     * pool gains the modified 0.25 per tick up to the maximum, and a sync is sent only if the
     * change is big enough.
     */
    private static void tickEnergy(class_3222 player) {
        EnergyState state = energyState(player);
        long now = player.method_5682().method_3780();
        if(EnergyModifiers.hasUnlimitedEnergy(player))state.energy=config.maximumEnergy;
        else if (now-state.lastUseTick>=ENERGY_RECHARGE_DELAY_TICKS&&state.energy<config.maximumEnergy) state.energy=Math.min(config.maximumEnergy,state.energy+EnergyModifiers.modifyRecharge(player,ENERGY_RECHARGE_PER_SECOND/20.0));
        sendEnergy(player,state,false);
    }

    private static EnergyState energyState(class_3222 player) {
        return ENERGY_STATES.computeIfAbsent(player.method_5667(), ignored -> new EnergyState(config.maximumEnergy));
    }

    public static double passiveEnergy(class_3222 player) { return energyState(player).energy; }
    /**
     * Clamps into 0..maximumEnergy without syncing; the next tickEnergy sends it once the change
     * passes the threshold.
     */
    public static void setPassiveEnergy(class_3222 player,double value){energyState(player).energy=Math.max(0.0,Math.min(config.maximumEnergy,value));}
    public static double passiveMaximumEnergy() { return config.maximumEnergy; }

    /**
     * Share of totalCost for chargedTicks of a chargeTicks-long charge; 3 ticks of a 60-tick,
     * 30-cost blast is 1.5, and bad or non-positive inputs cost 0.
     */
    static double proportionalChargeCost(double chargedTicks,int chargeTicks,double totalCost){if(!Double.isFinite(chargedTicks)||!Double.isFinite(totalCost)||chargedTicks<=0.0||totalCost<=0.0)return 0.0;return chargedTicks*totalCost/Math.max(1,chargeTicks);}

    /**
     * Unforced syncs go out only when energy moved 0.05 or more since the last sent value; the
     * initial -1 makes the first sync go through.
     */
    private static void sendEnergy(class_3222 player,EnergyState state,boolean force){if(!force&&Math.abs(state.energy-state.lastSyncedEnergy)<0.05)return;state.lastSyncedEnergy=state.energy;SoldierBoyNetworking.sendEnergy(player,state.energy,config.maximumEnergy);}

    /**
     * A near-zero vector falls back to +Z so later normalising and scaling stay finite.
     */
    private static class_243 safeDirection(class_243 direction) {
        return direction.method_1027() < 1.0E-5 ? new class_243(0.0,0.0,1.0) : direction.method_1029();
    }

    /**
     * Charge as a 0..1 fraction of the profile length, with the length at least 1.
     */
    private static float chargeFraction(double chargeTicks,SoldierBoyState state){return (float)Math.min(1.0,chargeTicks/Math.max(1,profile(state).chargeTicks()));}
    private static int beamColor(SoldierBoyState state){return LaserColor.fromName(profile(state).beamColor()).rgb();}
    private static boolean hasRequiredPower(class_1309 entity,SoldierBoyState state){return PowerAbilityAccess.has(entity,state.kimiko?ModPowers.KIMIKO:ModPowers.SOLDIER_BOY);}
    /**
     * Rebuilt from the current config on every call. Kimiko uses its own values with fixed extras:
     * damage interval 1, collision radius 0.04 times beam size, travel speed 2.8, slowness 1 and
     * yellow color. Soldier Boy uses its config with the fixed idle decay rate.
     */
    private static BlastProfile profile(SoldierBoyState state){if(state.kimiko){KimikoConfig kimiko=KimikoConfig.current();return new BlastProfile(kimiko.chestBlastChargeTicks,kimiko.chestBlastDurationTicks,kimiko.chestBlastDamagePerTick,1,kimiko.chestBlastBeamSize,kimiko.chestBlastBeamSize*0.04,kimiko.chestBlastRange,2.8,1,kimiko.chestBlastDepowers,"yellow","white_core",kimiko.chargeDecayPercentPerSecond/100.0,kimiko.chestBlastMouseTurnMultiplier);}return new BlastProfile(config.chargeTicks,config.beamDurationTicks,config.beamDamage,config.damageIntervalTicks,config.beamSize,config.beamCollisionRadius,config.maximumRange,config.beamTravelSpeed,config.slownessAmplifier,config.depowerPlayers,config.beamColor,"white_core",IDLE_CHARGE_DECAY_PER_SECOND,config.beamMouseTurnMultiplier);}

    private record BlastProfile(int chargeTicks,int beamDurationTicks,double beamDamagePerTick,int damageIntervalTicks,double beamSize,double beamCollisionRadius,double maximumRange,double beamTravelSpeed,int slownessAmplifier,boolean depowerPlayers,String beamColor,String beamCoreProfile,double decayPerSecond,double mouseTurnMultiplier){}

    /**
     * Per-tick beam snapshot made by prepare and consumed by tickPrepared; it also backs the clash
     * participant, so both sides see the same geometry.
     */
    public static final class PreparedSoldierBeam {
        private final class_1309 player;
        private final SoldierBoyState state;
        private final class_243 start;
        private final class_243 direction;
        private final double reach;
        private final String clashId;

        private PreparedSoldierBeam(class_1309 player,SoldierBoyState state,class_243 start,class_243 direction,double reach){
            this.player=player; this.state=state; this.start=start; this.direction=direction; this.reach=reach;
            // Id under which the clash manager stores this beam's result; tickPrepared looks it up
            // by the same string.
            this.clashId="soldier_boy:"+player.method_5667();
        }

        public EnergyBeamClashManager.Participant clashParticipant(){return new SoldierBoyClashParticipant(this);}
    }

    /**
     * Exposes a prepared beam to the clash manager with fixed full intensity and CLASH_STRENGTH.
     */
    private record SoldierBoyClashParticipant(PreparedSoldierBeam beam) implements EnergyBeamClashManager.Participant{
        @Override public String id(){return beam.clashId;}
        @Override public UUID ownerUuid(){return beam.player.method_5667();}
        @Override public class_1309 entity(){return beam.player;}
        @Override public class_243 origin(){return beam.start;}
        @Override public class_243 direction(){return beam.direction;}
        @Override public double reach(){return beam.reach;}
        @Override public float intensityFraction(){return 1.0F;}
        @Override public float clashStrength(){return CLASH_STRENGTH;}
        @Override public int beamColorRgb(){return beamColor(beam.state);}
        @Override public float clashVisualSizeMultiplier(EnergyBeamClashManager.Participant opponent){return (float)profile(beam.state).beamSize();}
        @Override public EnergyBeamClashManager.ClashProfile clashProfile(){return EnergyBeamClashManager.ClashProfile.SOLDIER_BOY;}
        @Override public float collisionRadius(){return (float)profile(beam.state).beamCollisionRadius();}

        /**
         * Active only while this exact state is still registered for the owner, firing, and the
         * owner keeps the power.
         */
        @Override public boolean active(){return (STATES.get(beam.player.method_5667())==beam.state||MOB_STATES.get(beam.player.method_5667())==beam.state)&&beam.state.firingTicks>0&&hasRequiredPower(beam.player,beam.state);}

        @Override
        public void beginClash(){}

        /**
         * Losing a clash stops the beam through stop, which also clears its mining overlays.
         */
        @Override
        public void stopForClash(long lockedUntilTick){SoldierBoyManager.stop(beam.player);}
    }

    /**
     * Mutable per-entity ability state; kimiko is fixed at creation, and a variant change goes
     * through state(), which replaces the object.
     */
    private static final class SoldierBoyState {
        private final boolean kimiko;
        private boolean charging,uncontrolledCharging;
        private int uncontrolledChargeTicks,uncontrolledChargeDurationTicks;
        /**
         * chargeTicks is a double because idle decay removes fractions; reservedEnergy is the
         * paid-but-unfired cost that stop and idle decay refund.
         */
        private double chargeTicks,reservedEnergy;
        private int firingTicks;
        private boolean wasFiring;
        /**
         * Separate counters so charge, idle decay and beam sounds keep independent timing.
         */
        private int chargeSoundTicks,idleSoundTicks,beamSoundTicks;
        private double distance;
        /**
         * Block progress per position; its keys decide which overlays clearMining and updateMining
         * clear.
         */
        private final Map<class_2338,Float> miningProgress=new HashMap<>();
        private class_243 direction=new class_243(0.0,0.0,1.0);
        private boolean mobSession;

        private SoldierBoyState(boolean kimiko){this.kimiko=kimiko;}
    }

    /**
     * lastUseTick starts at Long.MIN_VALUE / 2, so now - lastUseTick cannot overflow yet exceeds
     * the delay, letting recharge start at once.
     */
    private static final class EnergyState {
        private double energy;
        private double lastSyncedEnergy=-1.0;
        private long lastUseTick=Long.MIN_VALUE/2;

        private EnergyState(double energy) {
            this.energy=energy;
        }
    }

    /**
     * Holds the squared entry distance only for sorting hits nearest first.
     */
    private record EntityHit(class_1309 target,double distanceSquared){}
    /**
     * Where the block trace ended and why: BLOCK when stopped, NONE when it reached the requested
     * end.
     */
    private record SoldierBlockTrace(class_243 end,LaserImpactType impact){}
}
