/*
 * Runs the Starlight power on the server for both players and mobs: an energy pool, a flash attack
 * that fires as a quick tap or as a charged expanding blast, an absorb mode that gains energy from
 * nearby qualifying blocks while making them flicker, and energy-funded flight. Player state lives
 * in STATES and is driven by the input setters plus tick(player). Mob state lives in MOB_STATES
 * and is driven by canStart, start, tick(caster, age), releaseMob and stop, with energy and combat
 * phase mirrored through MobResourceAccess. Both paths share tickFlashCharge, releaseFlash,
 * tickAbsorb and stopActive, and flickered blocks are put back through restoreAbsorbTargets. A
 * charged release leaves a ChargedExplosion that keeps expanding on later ticks, even after the
 * session has ended.
 */
package lorvalin.compoundv.starlight;

import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.effect.ScreenShakeNetworking;
import lorvalin.compoundv.flight.FlightManager;
import lorvalin.compoundv.flight.FlightPhase;
import lorvalin.compoundv.flight.FlightProfile;
import lorvalin.compoundv.flight.FlightState;
import lorvalin.compoundv.flight.FlightVisualMode;
import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.passive.energy.EnergyModifiers;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.SafeModeManager;
import lorvalin.compoundv.power.UncontrolledActivationManager;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.caster.PowerCaster;
import lorvalin.compoundv.power.mob.MobFlightController;
import lorvalin.compoundv.power.mob.MobResourceAccess;
import lorvalin.compoundv.power.mob.MobVSystemManager;
import lorvalin.compoundv.power.type.SuperSpeedPower;
import lorvalin.compoundv.sound.SpatialAbilityAudio;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2747;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Static-only holder; all state sits in the three maps below, and the private constructor keeps
 * the class from being instantiated.
 */
public final class StarlightManager {
    /**
     * Players get this fixed height in starlightAttackOrigin instead of the value method_5751
     * reports, so their attack origin height does not depend on that call; other entities use
     * their own value.
     */
    private static final double UPRIGHT_PLAYER_VISUAL_EYE_HEIGHT = 1.62D;

    /**
     * Passive recharge in tickEnergy waits until this many ticks have passed since the last spend
     * recorded by spendEnergy; the per-second rates here are divided by 20 per tick, so 40 ticks
     * is two seconds.
     */
    private static final int ENERGY_RECHARGE_DELAY_TICKS = 40;
    /**
     * With the redstone affinity passive, each contributing block in flashChargeTargets cuts the
     * tap cost by 5 percent; for example 4 blocks make the cost 0.80 of flashTapEnergyCost.
     */
    private static final double TAP_FLASH_REDUCTION_PER_BLOCK = 0.05D;
    /**
     * The tap reduction stops at 50 percent, which 10 contributing blocks reach.
     */
    private static final double TAP_FLASH_MAXIMUM_REDUCTION = 0.50D;
    /**
     * The charged cost falls by 10 percent per contributing block (written inline at its use
     * sites) and stops at 50 percent, which 5 blocks reach.
     */
    private static final double CHARGED_FLASH_MAXIMUM_REDUCTION = 0.50D;
    /**
     * Players and mobs need at least this much energy to start flying, unless energy is unlimited
     * for the player or infinite in the general config for mobs.
     */
    private static final double FLIGHT_MINIMUM_START_ENERGY = 10.0D;
    /**
     * The tap-versus-charged boundary: a release before flashChargeTicks reaches 6 fires a tap
     * flash, and at 6 ticks tickFlashCharge checks whether a charged flash is affordable and turns
     * on the charged visuals.
     */
    private static final int FLASH_TAP_MAX_TICKS = 6;
    /**
     * playAbsorbSound plays once every 6 active ticks and raises its pitch each time.
     */
    private static final int ABSORB_SOUND_INTERVAL_TICKS = 6;
    /**
     * playEnergyFailSound sets this cooldown, and tickEnergy counts it down once per player tick,
     * so the fail sound plays at most once every 10 ticks.
     */
    private static final int ENERGY_FAIL_SOUND_COOLDOWN_TICKS = 10;

    /**
     * When infinite energy is off, a mob whose tap flash leaves it at or below 100 energy moves to
     * the charged phase, so its next attack is a charged finisher.
     */
    private static final double MOB_CHARGED_FINISHER_ENERGY = 100.0D;
    /**
     * A mob in recovery returns to the basic phase once energy reaches the smaller of
     * maximumEnergy and 200; canStart also refuses ABSORB at or above 200.
     */
    private static final double MOB_RECOVERY_TARGET_ENERGY = 200.0D;
    /**
     * During mob recovery, absorb ignores the block count and adds a flat 10 per second, which is
     * 0.5 per tick.
     */
    private static final double MOB_RECOVERY_ENERGY_PER_SECOND = 10.0D;
    /**
     * The three combat phases are stored as doubles through MobResourceAccess under
     * MOB_COMBAT_PHASE; updateMobCombatPhase rounds the stored value and resets anything outside 0
     * to 2 to basic.
     */
    private static final double MOB_PHASE_BASIC = 0.0D;
    private static final double MOB_PHASE_CHARGED = 1.0D;
    private static final double MOB_PHASE_RECOVERY = 2.0D;
    /**
     * With infinite energy there is no energy trigger, so a mob counts its taps instead; the
     * fourth tap moves it to the charged phase, and a charged release sets the count back to 0.
     */
    private static final int MOB_INFINITE_TAPS_BEFORE_CHARGED = 4;
    /**
     * The phase and the tap count are kept through MobResourceAccess under these ids rather than
     * in StarlightState.
     */
    private static final class_2960 MOB_COMBAT_PHASE = class_2960.method_43902("compoundv", "starlight_mob_combat_phase");
    private static final class_2960 MOB_BASIC_CAST_COUNT = class_2960.method_43902("compoundv", "starlight_mob_basic_cast_count");

    /**
     * TAP and CHARGED open an attack session and ABSORB opens an absorb session; canStart decides
     * which one is allowed from the mob's current combat phase.
     */
    public enum MobCast { TAP, CHARGED, ABSORB }

    /**
     * Per-player state keyed by UUID, created lazily by state(player) with the energy saved in
     * PowerManager data, and dropped on disconnect or by remove.
     */
    private static final Map<UUID, StarlightState> STATES = new ConcurrentHashMap<>();
    /**
     * Per-mob state keyed by UUID, created by mobState. An entry stays after its session ends
     * while a charged explosion is still expanding, and tickMobExplosions then removes it during
     * iteration, which the concurrent map allows.
     */
    private static final Map<UUID, StarlightState> MOB_STATES = new ConcurrentHashMap<>();
    /**
     * Blocks scanned when an uncontrolled pulse starts; tickUncontrolledPulse flickers them and
     * stopUncontrolledPulse restores them.
     */
    private static final Map<UUID, Map<class_2338, AbsorbTarget>> UNCONTROLLED_PULSE_TARGETS = new ConcurrentHashMap<>();

    private StarlightManager() {
    }

    /**
     * Wires the class into server events: a disconnect drops the player's UUID from all three
     * maps, and the end of every server tick advances the explosions of mobs whose sessions are
     * over.
     */
    public static void register() {
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            STATES.remove(handler.field_14140.method_5667());
            MOB_STATES.remove(handler.field_14140.method_5667());
            UNCONTROLLED_PULSE_TARGETS.remove(handler.field_14140.method_5667());
        });
        // Active mob sessions step their explosion inside tick(caster, age); this hook skips
        // active states, so the two paths do not both step the same state.
        ServerTickEvents.END_SERVER_TICK.register(StarlightManager::tickMobExplosions);
    }

    /**
     * Finishes charged explosions for mob states whose session has ended. The owner is looked up
     * across all worlds; if it is gone or dead, the entry and its explosion are dropped. Otherwise
     * the explosion is stepped, and the entry is removed once the explosion clears itself. The
     * two-argument remove only deletes the key if it still maps to this same state object.
     */
    private static void tickMobExplosions(MinecraftServer server) {
        for (Map.Entry<UUID, StarlightState> entry : MOB_STATES.entrySet()) {
            StarlightState state = entry.getValue();
            // Active states are stepped by tick(caster, age), and a state without an explosion has
            // nothing to finish.
            if (state.active || state.chargedExplosion == null) continue;
            class_1309 owner = findLivingEntity(server, entry.getKey());
            if (owner == null) { MOB_STATES.remove(entry.getKey(), state); continue; }
            tickChargedExplosion(owner, state);
            if (state.chargedExplosion == null) MOB_STATES.remove(entry.getKey(), state);
        }
    }

    /**
     * Decides whether a mob may begin the given cast. It re-reads stored energy, refuses while a
     * session or an explosion is running, then gates by phase: TAP in any phase except recovery,
     * CHARGED only in charged, ABSORB only in recovery. updateMobCombatPhase may change the phase
     * on the way; for example, a charged-phase mob that can no longer pay the charged base cost
     * becomes recovery here, so CHARGED is refused and ABSORB is allowed.
     */
    public static boolean canStart(PowerCaster caster, MobCast cast) {
        if (caster == null || cast == null || !caster.alive()
            || !caster.has(ModPowers.STARLIGHT)
            || !(caster.entity() instanceof class_1308 mobEntity)) return false;
        // mobState also initialises the stored resource; the cached energy is then replaced with
        // the stored value, so the checks below see the current figure.
        StarlightState state = mobState(mobEntity);
        state.energy = MobResourceAccess.get(mobEntity, ModPowers.STARLIGHT);
        if (state.active || state.chargedExplosion != null) return false;
        StarlightConfig config = StarlightConfig.current();
        double energy = state.energy;
        double phase = updateMobCombatPhase(mobEntity, energy, config);
        if (cast == MobCast.TAP && phase == MOB_PHASE_RECOVERY) return false;
        if (cast == MobCast.CHARGED && phase != MOB_PHASE_CHARGED) return false;
        if (cast == MobCast.ABSORB && phase != MOB_PHASE_RECOVERY) return false;
        // While the flight controller is recovering the flight resource, absorb is the only cast
        // allowed.
        if (MobFlightController.isRecoveringFlightResource(mobEntity) && cast != MobCast.ABSORB) return false;
        // There is no point absorbing once the recovery reserve is already met.
        if (cast == MobCast.ABSORB && energy >= MOB_RECOVERY_TARGET_ENERGY) return false;
        if (!GeneralConfig.infiniteEnergy()) {
            // TAP must afford flashTapEnergyCost and CHARGED the charged base cost, both after
            // MobVSystemManager adjustment; ABSORB costs nothing. The 0.0001 margin lets energy a
            // rounding error below the cost still pass.
            double required = cast == MobCast.TAP ? config.flashTapEnergyCost : (cast == MobCast.CHARGED ? config.flashChargedBaseEnergyCost : 0.0D);
            if (energy + 0.0001D < adjustResourceCost(mobEntity, required)) return false;
        }
        // ABSORB also needs at least one contributing block in range, found with a full throwaway
        // scan.
        return cast != MobCast.ABSORB || hasAbsorbSource(caster.entity());
    }

    /**
     * Opens a mob session after canStart agrees and resets every per-session field. ABSORB is
     * handed to startAbsorb and the session flags are rolled back if no source is found. TAP and
     * CHARGED begin charging: nearby blocks are scanned for cost reductions and flickering, and
     * the charge visual is broadcast. A TAP is released on the first tick(caster, age) call; a
     * CHARGED cast waits for releaseMob.
     */
    public static boolean start(PowerCaster caster, MobCast cast) {
        if (!canStart(caster, cast)) return false;
        StarlightState state = mobState((class_1308) caster.entity());
        state.mobSession = true;
        state.mobCast = cast;
        state.mode = cast == MobCast.ABSORB ? StarlightMode.ABSORB : StarlightMode.ATTACK;
        state.active = true;
        state.activeTicks = 0;
        state.flashInputDown = false;
        state.flashChargeTicks = 0.0D;
        state.flashChargeSoundTicks = 0;
        state.flashChargeBoostVisualActive = false;
        // Only the attack casts charge; absorb runs through tickAbsorb instead.
        state.flashCharging = cast != MobCast.ABSORB;
        state.absorbTargets.clear();
        state.flashChargeTargets.clear();
        if (cast == MobCast.ABSORB) {
            boolean started = startAbsorb(caster.entity(), state);
            // Clearing both flags leaves the state idle, so a later canStart is not blocked by a
            // failed absorb.
            if (!started) { state.active = false; state.mobSession = false; }
            return started;
        }
        // These targets feed the redstone affinity cost reduction and the charge-time flicker loop
        // in tickFlashCharge.
        scanAbsorbTargets(caster.entity(), state.flashChargeTargets);
        StarlightNetworking.broadcastMobFlashCharge(caster.entity(), true);
        return true;
    }

    /**
     * Advances one mob session tick and returns whether the action should continue. Stored energy
     * is re-read, any explosion is stepped, and the tick is counted. Absorb sessions return
     * whatever tickAbsorb left in active, since it ends itself when the reserve is met. Attack
     * sessions run tickFlashCharge, write energy back, and return false once the session has
     * stopped.
     */
    public static boolean tick(PowerCaster caster, int actionAge) {
        if (caster == null || !(caster.entity() instanceof class_1308 mobEntity)) return false;
        StarlightState state = MOB_STATES.get(mobEntity.method_5667());
        if (state == null || !state.active || !caster.alive()) return false;
        state.energy = MobResourceAccess.get(mobEntity, ModPowers.STARLIGHT);
        // Explosions of active sessions are stepped here; tickMobExplosions handles the inactive
        // ones.
        tickChargedExplosion(caster.entity(), state);
        state.activeTicks++;
        if (state.mode == StarlightMode.ABSORB) {
            tickAbsorb(caster.entity(), state);
            return state.active;
        }
        tickFlashCharge(caster.entity(), state);
        // tickFlashCharge can raise energy to maximum for unlimited-energy holders without storing
        // it, so it is written back here.
        syncMobEnergy(caster.entity(), state);
        // tickFlashCharge stops the session itself when the charged flash is unaffordable.
        if (!state.active) return false;
        // On its first tick a TAP has flashChargeTicks of 1, below FLASH_TAP_MAX_TICKS, so
        // releaseFlash fires a tap flash; stopActive is then told not to release again.
        if (state.mobCast == MobCast.TAP) { releaseFlash(caster.entity(), state); stopActive(caster.entity(), state, false); return false; }
        return true;
    }

    /**
     * Only mob sessions are checked; player states live in STATES and are not seen here.
     */
    public static boolean isActive(PowerCaster caster) { return caster != null && MOB_STATES.containsKey(caster.uuid()) && MOB_STATES.get(caster.uuid()).active; }

    /**
     * True once a CHARGED session has charged for the full configured flashChargeTicks, meaning
     * releaseMob would fire at full strength.
     */
    public static boolean isMobChargeReady(PowerCaster caster) {
        if (caster == null || !(caster.entity() instanceof class_1308 mobEntity)) return false;
        StarlightState state = MOB_STATES.get(mobEntity.method_5667());
        return state != null && state.mobSession && state.active && state.mobCast == MobCast.CHARGED && state.flashCharging && flashCharge(state) >= 1.0F;
    }

    /**
     * Fires the pending flash and ends the session. Absorb sessions are refused. releaseFlash
     * chooses tap or charged from the elapsed charge ticks, and stopActive is told not to fire a
     * second time while it restores any flickered blocks.
     */
    public static boolean releaseMob(PowerCaster caster) {
        if (caster == null || !(caster.entity() instanceof class_1308 mobEntity)) return false;
        StarlightState state = MOB_STATES.get(mobEntity.method_5667());
        if (state == null || !state.mobSession || !state.active || state.mode != StarlightMode.ATTACK
            || (state.mobCast != MobCast.CHARGED && state.mobCast != MobCast.TAP)) return false;
        releaseFlash(caster.entity(), state);
        stopActive(caster.entity(), state, false);
        return true;
    }

    /**
     * Ends a mob session without firing. The entry is kept if an explosion is still expanding, so
     * tickMobExplosions can finish it.
     */
    public static void stop(PowerCaster caster) {
        if (caster == null || !(caster.entity() instanceof class_1308 mobEntity)) return;
        StarlightState state = MOB_STATES.get(mobEntity.method_5667());
        if (state != null) { stopActive(caster.entity(), state, false); if (state.chargedExplosion == null) MOB_STATES.remove(mobEntity.method_5667(), state); }
    }

    /**
     * Reads the stored resource rather than the cached StarlightState energy, so it works even
     * when no state exists.
     */
    public static double getEnergy(PowerCaster caster) { return caster == null || !(caster.entity() instanceof class_1308 mobEntity) ? 0.0D : MobResourceAccess.get(mobEntity, ModPowers.STARLIGHT); }
    /**
     * A mob may fly when it is not in recovery and has at least 10 energy, or when energy is
     * infinite; the phase check may also rewrite the stored phase.
     */
    public static boolean canMobStartFlight(PowerCaster caster) {
        if (caster == null || !(caster.entity() instanceof class_1308 mobEntity)) return false;
        double energy = MobResourceAccess.get(mobEntity, ModPowers.STARLIGHT);
        return updateMobCombatPhase(mobEntity, energy, StarlightConfig.current()) != MOB_PHASE_RECOVERY
            && (GeneralConfig.infiniteEnergy() || energy >= FLIGHT_MINIMUM_START_ENERGY);
    }
    /**
     * Runs the same phase update as canStart, so a mob that has reached the reserve is switched
     * back to basic by this query.
     */
    public static boolean isMobRecharging(class_1308 mobEntity) { if (mobEntity == null) return false; double energy = MobResourceAccess.get(mobEntity, ModPowers.STARLIGHT); return updateMobCombatPhase(mobEntity, energy, StarlightConfig.current()) == MOB_PHASE_RECOVERY; }
    public static boolean isMobAbsorbing(class_1308 mobEntity) { StarlightState state = mobEntity == null ? null : MOB_STATES.get(mobEntity.method_5667()); return state != null && state.active && state.mobSession && state.mobCast == MobCast.ABSORB; }
    public static double mobRecoveryEnergyPerSecond() { return MOB_RECOVERY_ENERGY_PER_SECOND; }
    public static double mobCombatReserveEnergy() { return MOB_RECOVERY_TARGET_ENERGY; }
    /**
     * Ends any session, then forces the phase back to basic so a later re-empowered mob starts
     * fresh.
     */
    public static void depowerMob(PowerCaster caster) { if (caster == null || !(caster.entity() instanceof class_1308 mobEntity)) return; stop(caster); MobResourceAccess.set(mobEntity, MOB_COMBAT_PHASE, MOB_PHASE_BASIC, 2.0D); }

    /**
     * Adapter that FlightManager calls back into for Starlight flight. Tuning values are read from
     * StarlightConfig on every call, so config changes apply immediately. Methods that cast
     * FlightState to StarlightState rely on FlightManager passing back the StarlightState objects
     * this class hands it.
     */
    private static final FlightProfile STARLIGHT_FLIGHT_PROFILE = new FlightProfile() {
        @Override public boolean usesControlledTierFlight() { return true; }
        @Override public double getHoverHeight() { return StarlightConfig.current().hoverHeight; }
        @Override public double getHoverDamping() { return StarlightConfig.current().hoverDamping; }
        @Override public double getMaximumFlightSpeed() { return StarlightConfig.current().maximumFlightSpeed; }
        @Override public double getFlightUpwardAcceleration() { return StarlightConfig.current().flightUpwardAcceleration; }
        // Unlimited-energy holders may start flying at any energy; others need
        // FLIGHT_MINIMUM_START_ENERGY.
        @Override public boolean canStartFlight(class_3222 player, FlightState state) {
            return EnergyModifiers.hasUnlimitedEnergy(player) || ((StarlightState) state).energy >= FLIGHT_MINIMUM_START_ENERGY;
        }
        @Override public boolean spendFlightEnergy(class_3222 player, FlightState state, FlightPhase phase) {
            StarlightConfig config = StarlightConfig.current();
            // Per-second rates become per-tick costs; for example a hoverEnergyPerSecond of 4
            // costs 0.2 per tick. Phases other than rising, hover and sprint cost nothing.
            // Spending goes through spendEnergy, so resource adjustment and unlimited energy
            // apply, and a failed spend returns false to FlightManager.
            double cost = switch (phase) {
                case RISING -> config.risingEnergyPerSecond / 20.0D;
                case HOVER -> config.hoverEnergyPerSecond / 20.0D;
                case SPRINT -> config.flightEnergyPerSecond / 20.0D;
                default -> 0.0D;
            };
            return spendEnergy(player, (StarlightState) state, cost);
        }
        @Override public void stopFlightForNoEnergy(class_3222 player, FlightState state, long worldTime) {
            FlightManager.stopFlightForNoEnergyGeneric(player, state, worldTime);
        }
        @Override public void playFlightWhoosh(class_3222 player) {
            SuperSpeedPower.playFlightWhoosh(player);
        }
        @Override public void emitFlightShockwave(class_3222 player, FlightState state, class_243 direction) {
            // The shockwave is centred at 55 percent of the player's height. When the movement
            // direction is near zero, the look vector is used as the normal instead, and the
            // radius is fixed at 6.8.
            class_243 center = player.method_19538().method_1031(0.0D, player.method_17682() * 0.55D, 0.0D);
            class_243 normal = direction.method_1027() < 1.0E-5D ? player.method_5828(1.0F).method_22882() : direction.method_22882();
            StarlightNetworking.broadcastFlightShockwave(player.method_51469(), center, normal, 6.8D);
        }

        @Override public void broadcastFlightMode(class_3222 player, FlightState state, FlightVisualMode visualMode, long worldTime) {
            // Client mode ids: 0 rising, 1 hover, 2 sprint, 4 sprint while sprint is held and
            // moving forward, 3 slam.
            int mode = switch (visualMode) {
                case HOVER -> 1;
                case SPRINT -> state.sprintHeld && state.forward ? 4 : 2;
                case SLAM -> 3;
                case RISING -> 0;
            };
            // A mode is sent when it changes, and otherwise resent every 4 ticks as a refresh.
            if (state.lastBroadcastFlightMode != mode || worldTime >= state.nextFlightBroadcastTick) {
                state.lastBroadcastFlightMode = mode;
                state.nextFlightBroadcastTick = worldTime + 4;
                StarlightNetworking.broadcastFlight(player, mode);
            }
        }

        @Override public void resetFlightBroadcast(class_3222 player, FlightState state) {
            // A -1 is only sent if a mode was broadcast before, so resets while idle send nothing.
            if (state.lastBroadcastFlightMode >= 0) {
                StarlightNetworking.broadcastFlight(player, -1);
            }
            state.lastBroadcastFlightMode = -1;
            state.nextFlightBroadcastTick = 0L;
        }

        // Landing slams scale landingSlamDamage by scale and may draw the ground ring;
        // entity-impact slams take their damage from the caller and do not draw the ring.
        @Override public boolean performLandingSlam(class_3222 player, class_243 center, float scale, boolean groundRingVisual, boolean spendSlamEnergy) {
            return performSlam(player, center, scale, (float) (StarlightConfig.current().landingSlamDamage * scale), groundRingVisual, spendSlamEnergy);
        }

        @Override public boolean performEntityImpactSlam(class_3222 player, class_243 center, float visualScale, float centerDamage, boolean spendSlamEnergy) {
            return performSlam(player, center, visualScale, centerDamage, false, spendSlamEnergy);
        }

        // Shared slam: returns false for a zero or negative scale, for a player without state, or
        // when slamEnergyCost is requested but cannot be paid. Living entities within
        // landingSlamRadius times scale, other than the player, take damage and knockback scaled
        // by 0.35 plus 0.65 times falloff, so 1.0 at the centre and 0.35 at the edge. For example,
        // radius 5 and distance 2.5 give falloff 0.5 and 0.675 of centerDamage.
        private boolean performSlam(class_3222 player, class_243 center, float scale, float centerDamage, boolean groundRingVisual, boolean spendSlamEnergy) {
            if (scale <= 0.0F) return false;
            class_3218 world = player.method_51469();
            StarlightState state = STATES.get(player.method_5667());
            StarlightConfig config = StarlightConfig.current();
            if (state == null || (spendSlamEnergy && !spendEnergy(player, state, config.slamEnergyCost))) return false;
            double radius = config.landingSlamRadius * scale;
            class_238 area = new class_238(center, center).method_1014(radius);
            for (class_1309 target : world.method_8390(class_1309.class, area, class_1309::method_5805)) {
                if (target == player) continue;
                class_243 offset = target.method_19538().method_1020(center);
                double distance = offset.method_1033();
                if (distance > radius) continue;
                double falloff = 1.0D - Math.min(1.0D, distance / radius);
                class_243 horizontal = new class_243(offset.field_1352, 0.0D, offset.field_1350);
                // The push is horizontal and points away from the centre; a target directly above
                // or below it is pushed along +Z.
                class_243 push = horizontal.method_1027() < 1.0E-5D ? new class_243(0.0D, 0.0D, 1.0D) : horizontal.method_1029();
                if (centerDamage > 0.0F) {
                    target.field_6008 = 0;
                    target.method_5643(ModDamageTypes.source(world, ModDamageTypes.STARLIGHT_FLIGHT_SLAM, player), (float) (centerDamage * (0.35D + falloff * 0.65D)));
                }
                double impulseFalloff = 0.35D + falloff * 0.65D;
                // Horizontal knockback scales with landingSlamKnockback, scale and the same 0.35
                // to 1 factor; the vertical lift runs from 0.25 at the edge to 0.5 at the centre.
                target.method_5762(push.field_1352 * config.landingSlamKnockback * scale * impulseFalloff, 0.25D + falloff * 0.25D, push.field_1350 * config.landingSlamKnockback * scale * impulseFalloff);
                target.field_6037 = true;
                if (target instanceof class_3222 targetPlayer) {
                }
            }
            // Shake, sound and spatial audio play even if nothing was hit; sound volume grows with
            // scale.
            ScreenShakeNetworking.broadcast(world, center, 32.0D, 1.4F, 10, null);
            world.method_43128(null, center.field_1352, center.field_1351, center.field_1350, class_3417.field_15152, class_3419.field_15248, 0.42F * scale, 1.75F);
            SpatialAbilityAudio.explosion(world, center, 0.50F * scale, radius);
            if (groundRingVisual) StarlightNetworking.broadcastSlam(world, center, radius);
            return true;
        }

        @Override public double getLandingSlamRadius(float scale) {
            return StarlightConfig.current().landingSlamRadius * scale;
        }

        @Override public void broadcastFlightShockwave(class_3222 player, class_243 center, class_243 normal, double radius) {
            StarlightNetworking.broadcastFlightShockwave(player.method_51469(), center, normal, radius);
        }

        @Override public void broadcastLandingSlam(class_3222 player, class_243 center, double radius) {
            StarlightNetworking.broadcastSlam(player.method_51469(), center, radius);
        }

        @Override public void sendScreenShake(class_3222 player, float intensity, int ticks) { ScreenShakeNetworking.send(player, intensity, ticks); }

        @Override public void onFlightImpact(class_3222 player, class_3222 targetPlayer) {}

        // Hover keeps 18 percent of any upward velocity and drops downward velocity to zero.
        @Override public double getHoverVertical(double velocityY) {
            return Math.max(0.0D, velocityY) * 0.18D;
        }

        // Rising speed is at least flightUpwardAcceleration, otherwise current upward velocity
        // plus that acceleration, capped at 65 percent of maximumFlightSpeed. For example,
        // acceleration 0.1 and maximum speed 1.0 give 0.4 from vy 0.3 but the 0.65 cap from vy
        // 0.7.
        @Override public double getRisingVertical(double velocityY) {
            return Math.min(StarlightConfig.current().maximumFlightSpeed * 0.65D,
                Math.max(StarlightConfig.current().flightUpwardAcceleration, Math.max(0.0D, velocityY) + StarlightConfig.current().flightUpwardAcceleration));
        }
    };

    /**
     * Stores the latest flight input for FlightManager. Without the power or the flight passive,
     * input on an existing state is cleared and no state is created. A jump is detected as pressed
     * when it turns on after being off; only then is jumpStartedOnGround recorded, and it is kept
     * until the jump is released.
     */
    public static void setFlightInput(class_3222 player, boolean jump, boolean sneak, boolean sprint, boolean sprintHeld, boolean forward, boolean jumpStartedOnGround) {
        if (!PowerAbilityAccess.has(player, ModPowers.STARLIGHT)
            || !PassiveAccess.hasForPower(player, PassiveRegistry.FLIGHT, ModPowers.STARLIGHT)) {
            StarlightState existing = STATES.get(player.method_5667());
            if (existing != null) clearFlightInput(existing);
            return;
        }
        StarlightState state = state(player);
        boolean jumpPressed = jump && !state.jump;
        if (jumpPressed) state.currentJumpStartedOnGround = jumpStartedOnGround;
        else if (!jump) state.currentJumpStartedOnGround = false;
        state.jump = jump; state.sneak = sneak; state.sprint = sprint;
        state.sprintHeld = sprintHeld; state.forward = forward;
    }

    /**
     * Package-visible so other Starlight classes can also zero the flight inputs.
     */
    static void clearFlightInput(FlightState state) {
        state.jump = false; state.currentJumpStartedOnGround = false; state.sneak = false;
        state.sprint = false; state.sprintHeld = false; state.forward = false;
    }

    /**
     * Does nothing for a player who never had Starlight state.
     */
    public static void recoverFlightAfterTeleport(class_3222 player) {
        StarlightState state = STATES.get(player.method_5667());
        if (state != null) FlightManager.recoverAfterTeleport(player, state, STARLIGHT_FLIGHT_PROFILE, true);
    }
    /**
     * Plain activation maps to the attack input.
     */
    public static void setActive(class_3222 player, boolean active) {
        setAttackActive(player, active);
    }

    /**
     * Handles the attack key. A press may first be consumed by the grab manager (slot 1).
     * flashInputDown makes repeated press events while the key is held do nothing. A release in
     * attack mode stops the session with releaseFlash set, which fires a tap or charged flash
     * depending on how long it charged. A release while in absorb mode is ignored, since absorb
     * has its own key.
     */
    public static void setAttackActive(class_3222 player, boolean active) {
        if (active && StarlightGrabManager.consumeExistingAbilityPress(player, 1)) return;
        if (!PowerAbilityAccess.has(player, ModPowers.STARLIGHT)) return;
        StarlightState state = state(player);
        if (!active) {
            state.flashInputDown = false;
            if (state.mode != StarlightMode.ABSORB) {
                stopActive(player, state, true);
            }
            return;
        }
        if (state.flashInputDown) return;
        state.flashInputDown = true;
        // flashInputDown is already set, so a press that fails here (silenced, dead, already
        // active) is not retried until the key is released.
        if (!canUse(player) || state.active) return;
        state.mode = StarlightMode.ATTACK;
        state.active = true;
        state.activeTicks = 0;
        state.flashCharging = true;
        state.flashChargeTicks = 0.0D;
        state.flashChargeSoundTicks = 0;
        // Rescanned on every press; the count of contributing blocks feeds the redstone affinity
        // cost reduction.
        state.flashChargeTargets.clear();
        scanAbsorbTargets(player, state.flashChargeTargets);
    }

    /**
     * Handles the hold-to-absorb key; a release only ends an absorb session. On a press,
     * stopActive first cleans up any leftover charge targets, then absorb starts. If no power
     * source is found, mode stays ABSORB but active stays false.
     */
    public static void setAbsorbActive(class_3222 player, boolean active) {
        if (active && StarlightGrabManager.consumeExistingAbilityPress(player, 2)) return;
        if (!PowerAbilityAccess.has(player, ModPowers.STARLIGHT)) return;
        StarlightState state = state(player);
        if (!active) {
            if (state.mode == StarlightMode.ABSORB) {
                stopActive(player, state, false);
            }
            return;
        }
        if (!canUse(player) || state.active) return;
        stopActive(player, state, false);
        state.mode = StarlightMode.ABSORB;
        if (startAbsorb(player, state)) {
            state.active = true;
            state.activeTicks = 0;
        }
    }

    /**
     * Toggles the stored mode between attack and absorb and tells the player the new mode; it is
     * refused while absorbing. stopActive runs first so no charge or flicker carries over into the
     * new mode.
     */
    public static void switchMode(class_3222 player) {
        if (!canUse(player)) return;
        StarlightState state = state(player);
        if (state.mode == StarlightMode.ABSORB && state.active) {
            player.method_7353(class_2561.method_43471("message.compoundv.starlight.absorb_active"), true);
            return;
        }
        stopActive(player, state, false);
        state.mode = state.mode == StarlightMode.ABSORB ? StarlightMode.ATTACK : StarlightMode.ABSORB;
        player.method_7353(class_2561.method_43469("message.compoundv.starlight.mode", class_2561.method_43471(state.mode == StarlightMode.ABSORB ? "mode.compoundv.absorb" : "mode.compoundv.attack")), true);
    }

    /**
     * Per-player server tick. The charged explosion is stepped first so it keeps expanding even if
     * the player has just been silenced or lost the power. Flight and the active ability run
     * before tickEnergy, so a spend during this tick blocks this tick's passive recharge. Energy
     * is then persisted and sent, and the ground flag is recorded for the next tick.
     */
    public static void tick(class_3222 player) {
        StarlightState state = state(player);
        tickChargedExplosion(player, state);
        if (!canUse(player)) { stop(player, false); return; }
        tickFlight(player, state);
        tickActive(player, state);
        tickEnergy(player, state);
        sendEnergy(player, state);
        state.wasOnGround = player.method_24828();
    }

    /**
     * Ends everything for a player without firing a flash: the two entity flags are cleared even
     * when no state exists, then the active ability and held inputs are reset and managed flight
     * is shut down, with grantGrace passed on to FlightManager.
     */
    public static void stop(class_3222 player, boolean grantGrace) {
        StarlightState state = STATES.get(player.method_5667());
        player.method_5796(false);
        player.method_5875(false);
        if (state == null) return;
        stopActive(player, state, false);
        state.jump = false; state.currentJumpStartedOnGround = false; state.sneak = false; state.sprint = false;
        FlightManager.resetManagedVanillaFlight(player, state, STARLIGHT_FLIGHT_PROFILE, grantGrace);
    }

    /**
     * Ends only flight; an active attack or absorb session is left running.
     */
    public static void interruptFlight(class_3222 player) {
        StarlightState state = STATES.get(player.method_5667());
        if (state == null) return;
        clearFlightInput(state);
        FlightManager.resetManagedVanillaFlight(player, state, STARLIGHT_FLIGHT_PROFILE, true);
    }

    /**
     * Scans a fixed 15-block radius into a fresh map, storing it under the player's UUID, and
     * turns on the pulse glow broadcast.
     */
    public static void startUncontrolledPulse(class_3222 player) {
        if (!player.method_5805() || !PowerAbilityAccess.has(player, ModPowers.STARLIGHT)) return;
        Map<class_2338, AbsorbTarget> targets = new HashMap<>();
        scanAbsorbTargets(player, targets, 15.0D);
        UNCONTROLLED_PULSE_TARGETS.put(player.method_5667(), targets);
        StarlightNetworking.broadcastPulseGlow(player, true);
    }

    /**
     * Flickers the pulse blocks as absorb does, but with no energy gain. When block changes are
     * not allowed, blocks are restored and nothing flickers. A block that stopped being a target
     * since the scan is left alone but still rescheduled.
     */
    public static void tickUncontrolledPulse(class_3222 player) {
        Map<class_2338, AbsorbTarget> targets = UNCONTROLLED_PULSE_TARGETS.get(player.method_5667());
        if (targets == null || targets.isEmpty()) return;
        class_3218 world = player.method_51469();
        StarlightConfig config = StarlightConfig.current();
        long worldTime = world.method_8510();
        if (!SafeModeManager.canModifyBlocks(player)) { restoreAbsorbTargets(world, targets); return; }
        for (Map.Entry<class_2338, AbsorbTarget> entry : targets.entrySet()) {
            class_2338 pos = entry.getKey();
            AbsorbTarget target = entry.getValue();
            if (!target.canDisturb || worldTime < target.nextFlickerTick) continue;
            class_2680 current = world.method_8320(pos);
            if (isAbsorbTarget(current)) {
                class_2680 flickerState = disturbedAbsorbState(current, target, world);
                world.method_8652(pos, flickerState, 18);
                // The flag toggles on every flicker, and restore only acts on targets that have
                // been disturbed.
                target.flickered = !target.flickered; target.disturbed = true;
            }
            target.nextFlickerTick = worldTime + randomFlickerDelay(world, config);
        }
    }

    /**
     * Restores whatever was flickered and turns the glow off, even if no pulse was running.
     */
    public static void stopUncontrolledPulse(class_3222 player) {
        Map<class_2338, AbsorbTarget> targets = UNCONTROLLED_PULSE_TARGETS.remove(player.method_5667());
        if (targets != null) restoreAbsorbTargets(player.method_51469(), targets);
        StarlightNetworking.broadcastPulseGlow(player, false);
    }

    /**
     * Full cleanup for a leaving player: ability, flight, pulse blocks, and finally the state
     * entry.
     */
    public static void remove(class_3222 player) { stop(player, false); stopUncontrolledPulse(player); STATES.remove(player.method_5667()); }
    /**
     * Immune while FlightManager reports a flight state, or until the world time passes
     * fallDamageImmuneUntil.
     */
    public static boolean isFallDamageImmune(class_1657 player) {
        StarlightState state = STATES.get(player.method_5667());
        return state != null && PowerAbilityAccess.has(player, ModPowers.STARLIGHT)
            && (FlightManager.isInFlightState(state) || player.method_37908().method_8510() <= state.fallDamageImmuneUntil);
    }
    public static boolean usesStarlightFlightHitbox(class_1657 player) {
        StarlightState state = STATES.get(player.method_5667());
        return state != null && state.flightHitboxFlattened && PowerAbilityAccess.has(player, ModPowers.STARLIGHT);
    }
    /**
     * Losing the flight passive mid-flight clears inputs and resets managed flight with grace;
     * otherwise FlightManager runs the flight tick against this profile.
     */
    private static void tickFlight(class_3222 player, StarlightState state) {
        if (!PassiveAccess.hasForPower(player, PassiveRegistry.FLIGHT, ModPowers.STARLIGHT)) {
            clearFlightInput(state);
            FlightManager.resetManagedVanillaFlight(player, state, STARLIGHT_FLIGHT_PROFILE, true);
            return;
        }
        FlightManager.tickVanillaFlight(player, state, STARLIGHT_FLIGHT_PROFILE);
    }
    /**
     * An attack session that has already stopped charging does nothing further here.
     */
    private static void tickActive(class_3222 player, StarlightState state) {
        if (!state.active) return;
        state.activeTicks++;
        if (state.mode == StarlightMode.ABSORB) tickAbsorb(player, state);
        else if (state.flashCharging) tickFlashCharge(player, state);
    }

    /**
     * Scans for sources and fails when none contribute energy, telling players why. On success,
     * every scanned position, contributing or not, is broadcast as a source, and a start sound
     * plays.
     */
    private static boolean startAbsorb(class_1309 player, StarlightState state) {
        state.absorbTargets.clear();
        class_3218 world = serverWorld(player);
        scanAbsorbTargets(player, state.absorbTargets);
        int detectedSources = contributingTargetCount(state.absorbTargets);
        if (detectedSources <= 0) {
            if (player instanceof class_3222 serverPlayer) {
                serverPlayer.method_7353(class_2561.method_43471("message.compoundv.starlight.no_power_source"), true);
            }
            state.absorbTargets.clear();
            return false;
        }
        broadcastAbsorb(player, true, state.absorbTargets.keySet(), true);
        world.method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(), class_3417.field_15045, class_3419.field_15248, 0.35F, 1.28F);
        return true;
    }

    private static void scanAbsorbTargets(class_1309 player, Map<class_2338, AbsorbTarget> targets) { scanAbsorbTargets(player, targets, StarlightConfig.current().absorbRadius); }
    /**
     * Fills targets with every qualifying block within absorbRadius of the entity's block
     * position. A cube of side 2r+1 is walked and corners outside the sphere are dropped by
     * squared distance; for example, radius 4.5 gives r 5, 1331 positions, kept when the squared
     * distance is at most 20.25. The position is stored as the copy named immutable, so map keys
     * do not share the loop variable. Each first flicker gets a random delay so blocks do not
     * flicker in unison.
     */
    private static void scanAbsorbTargets(class_1309 player, Map<class_2338, AbsorbTarget> targets, double absorbRadius) {
        targets.clear();
        class_3218 world = serverWorld(player);
        StarlightConfig config = StarlightConfig.current();
        int radius = (int) Math.ceil(absorbRadius);
        class_2338 center = player.method_24515();
        for (class_2338 pos : class_2338.method_10097(center.method_10069(-radius, -radius, -radius), center.method_10069(radius, radius, radius))) {
            if (pos.method_10262(center) > absorbRadius * absorbRadius) continue;
            class_2680 stateAtPos = world.method_8320(pos);
            if (!isAbsorbTarget(stateAtPos)) continue;
            class_2338 immutable = pos.method_10062();
            targets.put(immutable, new AbsorbTarget(immutable, stateAtPos, shouldDisturbAbsorbTarget(stateAtPos), world.method_8510() + randomFlickerDelay(world, config)));
        }
    }

    /**
     * Counts targets fixed as energy contributors at scan time; the blocks' current state is not
     * re-read.
     */
    private static int contributingTargetCount(Map<class_2338, AbsorbTarget> targets) {
        int count = 0;
        for (AbsorbTarget target : targets.values()) if (target.contributesEnergy) count++;
        return count;
    }
    /**
     * Advances one absorb tick. The status effect is reapplied for 10 ticks on every tick, so it
     * lasts only while absorbing. The gain is the smaller of the configured maximum and
     * contributing blocks times the per-block rate, divided by 20; for example 6 blocks at 2 with
     * a maximum of 10 give 10 per second, 0.5 per tick. A recovering mob instead gains a flat 10
     * per second and stops at the reserve.
     */
    private static void tickAbsorb(class_1309 player, StarlightState state) {
        class_3218 world = serverWorld(player); StarlightConfig config = StarlightConfig.current(); long worldTime = world.method_8510();
        player.method_6092(new class_1293(class_1294.field_5909, 10, 0, false, false, true));
        int contributingBlocks = contributingTargetCount(state.absorbTargets);
        boolean mobRecovery = player instanceof class_1308 mobEntity && isMobRecharging(mobEntity);
        double energyPerSecond = mobRecovery ? MOB_RECOVERY_ENERGY_PER_SECOND : Math.min(config.absorbMaximumEnergyPerSecond, contributingBlocks * config.absorbEnergyPerBlockPerSecond);
        if (energyPerSecond > 0.0D) {
            double cap = mobRecovery ? Math.min(config.maximumEnergy, MOB_RECOVERY_TARGET_ENERGY) : config.maximumEnergy;
            state.energy = Math.min(cap, state.energy + energyPerSecond / 20.0D);
            syncMobEnergy(player, state);
        }
        // Reaching the reserve ends recovery: the phase goes back to basic and the absorb session
        // closes with its blocks restored.
        if (mobRecovery && state.energy + 0.0001D >= Math.min(config.maximumEnergy, MOB_RECOVERY_TARGET_ENERGY)) { MobResourceAccess.set((class_1308) player, MOB_COMBAT_PHASE, MOB_PHASE_BASIC, 2.0D); stopActive(player, state, false); return; }
        playAbsorbSound(player, state);
        // With block changes disallowed, energy is still gained, but blocks are restored and
        // nothing flickers.
        if (!SafeModeManager.canModifyBlocks(player)) { restoreAbsorbTargets(world, state.absorbTargets); return; }
        for (Map.Entry<class_2338, AbsorbTarget> entry : state.absorbTargets.entrySet()) {
            class_2338 pos = entry.getKey(); AbsorbTarget target = entry.getValue();
            if (worldTime < target.nextFlickerTick) continue;
            class_2680 current = world.method_8320(pos);
            // Blocks that must not be changed only get a new delay.
            if (!target.canDisturb) {
                target.nextFlickerTick = worldTime + randomFlickerDelay(world, config);
                continue;
            }
            if (current.method_27852(class_2246.field_10171)) {
                world.method_14199(class_2398.field_11207, pos.method_10263() + 0.5D, pos.method_10264() + 0.5D, pos.method_10260() + 0.5D, 3, 0.28D, 0.28D, 0.28D, 0.02D);
            } else if (isAbsorbTarget(current)) {
                class_2680 flickerState = disturbedAbsorbState(current, target, world);
                world.method_8652(pos, flickerState, 18);
                // The flag is read by disturbedAbsorbState on the next flicker, so the block
                // alternates between two states.
                target.flickered = !target.flickered; target.disturbed = true;
            }
            target.nextFlickerTick = worldTime + randomFlickerDelay(world, config);
        }
    }
    private static class_3218 serverWorld(class_1309 entity) { return (class_3218) entity.method_37908(); }
    /**
     * Mobs and players go through their own resource-cost modifiers; other entities pay the plain
     * amount.
     */
    private static double adjustResourceCost(class_1309 entity, double amount) {
        if (entity instanceof class_1308 mobEntity) return MobVSystemManager.adjustResourceCost(mobEntity, amount);
        if (entity instanceof class_3222 player) return VSystemManager.adjustResourceCost(player, amount);
        return amount;
    }
    /**
     * Only mobs store energy through MobResourceAccess; players persist through sendEnergy.
     */
    private static void syncMobEnergy(class_1309 entity, StarlightState state) {
        if (entity instanceof class_1308 mobEntity) MobResourceAccess.set(mobEntity, ModPowers.STARLIGHT, state.energy);
    }

    /**
     * Players and mobs use different network messages, and this helper picks the right one.
     */
    private static void broadcastAbsorb(class_1309 caster, boolean active, Collection<class_2338> sources, boolean absorbPose) {
        if (caster instanceof class_3222 player) {
            StarlightNetworking.broadcastAbsorb(player, active, sources, absorbPose);
            return;
        }
        StarlightNetworking.broadcastMobAbsorb(caster, active, sources, absorbPose);
    }

    private static void broadcastFlashCharge(class_1309 caster, boolean active) {
        if (caster instanceof class_3222 player) {
            StarlightNetworking.broadcastFlashCharge(player, active);
            return;
        }
        StarlightNetworking.broadcastMobFlashCharge(caster, active);
    }
    /**
     * Advances one charge tick, capped at config.flashChargeTicks. When the charge first reaches
     * FLASH_TAP_MAX_TICKS, a charged flash must be affordable: without the base cost, the session
     * stops without firing anything; with it, the charged visuals and sound start. From then on,
     * if the charge reaches the largest affordable fraction below 1, the flash is released at that
     * fraction. Boost blocks flicker only after the visuals start.
     */
    private static void tickFlashCharge(class_1309 player, StarlightState state) {
        class_3218 world = serverWorld(player);
        StarlightConfig config = StarlightConfig.current();
        long worldTime = world.method_8510();
        boolean canDisturbBlocks = SafeModeManager.canModifyBlocks(player);
        if (EnergyModifiers.hasUnlimitedEnergy(player)) {
            state.energy = config.maximumEnergy;
        }
        state.flashChargeTicks = Math.min(config.flashChargeTicks, state.flashChargeTicks + 1.0D);
        // flashChargeBoostVisualActive ensures this threshold check runs only once per charge.
        if (!state.flashChargeBoostVisualActive && state.flashChargeTicks >= FLASH_TAP_MAX_TICKS) {
            if (state.energy + 0.0001D < adjustResourceCost(player, config.flashChargedBaseEnergyCost)) {
                if (player instanceof class_3222 serverPlayer) {
                    serverPlayer.method_7353(class_2561.method_43469("message.compoundv.energy_required_charged", (int) Math.ceil(adjustResourceCost(player, config.flashChargedBaseEnergyCost))), true);
                }
                playEnergyFailSound(player, state);
                stopActive(player, state, false);
                return;
            }
            float affordableCharge = maximumAffordableChargedFlash(player, state, config);
            // Zero is possible when energy exactly equals the reduced base cost; the flash then
            // still fires at minimum strength.
            if (affordableCharge <= 0.0F) {
                if (player instanceof class_3222 serverPlayer) {
                    serverPlayer.method_7353(class_2561.method_43471("message.compoundv.not_enough_energy"), true);
                }
                playEnergyFailSound(player, state);
                releaseChargedFlash(player, state, 0.0F);
                stopActive(player, state, false);
                return;
            }
            state.flashChargeBoostVisualActive = true;
            broadcastFlashCharge(player, true);
            broadcastAbsorb(player, true, state.flashChargeTargets.keySet(), false);
            world.method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(), class_3417.field_14703, class_3419.field_15248, 0.28F, 1.55F);
        }
        if (state.flashChargeBoostVisualActive) {
            float affordableCharge = maximumAffordableChargedFlash(player, state, config);
            // For example, with 40 charge ticks, base cost 30, maximum 90 and 60 energy, the
            // affordable fraction is 0.5, so at 20 ticks the flash is released at half strength
            // for 60 energy.
            if (flashCharge(state) >= affordableCharge && affordableCharge < 1.0F) {
                state.flashChargeTicks = affordableCharge * config.flashChargeTicks;
                if (player instanceof class_3222 serverPlayer) {
                    serverPlayer.method_7353(class_2561.method_43471("message.compoundv.not_enough_energy"), true);
                }
                playEnergyFailSound(player, state);
                releaseChargedFlash(player, state, affordableCharge);
                stopActive(player, state, false);
                return;
            }
        }
        if (state.flashChargeBoostVisualActive) {
            playFlashChargeSound(player, state);
        }
        // Restored on every tick while block changes are disallowed; the loop below then skips all
        // blocks.
        if (!canDisturbBlocks) {
            restoreAbsorbTargets(world, state.flashChargeTargets);
        }
        for (Map.Entry<class_2338, AbsorbTarget> entry : state.flashChargeTargets.entrySet()) {
            class_2338 pos = entry.getKey();
            AbsorbTarget target = entry.getValue();
            if (!canDisturbBlocks || !state.flashChargeBoostVisualActive || !target.canDisturb || worldTime < target.nextFlickerTick) continue;
            class_2680 current = world.method_8320(pos);
            if (current.method_27852(class_2246.field_10171)) {
                world.method_14199(class_2398.field_11207, pos.method_10263() + 0.5D, pos.method_10264() + 0.5D, pos.method_10260() + 0.5D, 2, 0.22D, 0.22D, 0.22D, 0.015D);
            } else if (isAbsorbTarget(current)) {
                class_2680 flickerState = disturbedAbsorbState(current, target, world);
                world.method_8652(pos, flickerState, 18);
                target.flickered = !target.flickered; target.disturbed = true;
            }
            target.nextFlickerTick = worldTime + randomFlickerDelay(world, config);
        }
    }
    /**
     * Ends the current session and restores blocks. It returns early when nothing is active,
     * charging or held. A charging attack either fires (releaseFlash) or just ends the charge
     * broadcast, then restores its boost blocks and hides the source visual if it was shown. An
     * absorb session restores its targets and ends its broadcast. All session fields and mob
     * markers are then cleared; chargedExplosion is left alone, so a released blast keeps
     * expanding.
     */
    private static void stopActive(class_1309 player, StarlightState state, boolean releaseFlash) {
        if (!state.active && !state.flashCharging && state.absorbTargets.isEmpty()) return;
        if (state.mode == StarlightMode.ATTACK && state.flashCharging) {
            if (releaseFlash) {
                releaseFlash(player, state);
            } else {
                broadcastFlashCharge(player, false);
            }
            restoreAbsorbTargets(serverWorld(player), state.flashChargeTargets);
            if (state.flashChargeBoostVisualActive) {
                broadcastAbsorb(player, false, List.of(), true);
            }
        }
        if (state.mode == StarlightMode.ABSORB) restoreAbsorbTargets(serverWorld(player), state);
        if (state.mode == StarlightMode.ABSORB) broadcastAbsorb(player, false, List.of(), true);
        state.active = false; state.activeTicks = 0; state.flashCharging = false;
        state.flashChargeTicks = 0.0D; state.flashChargeBoostVisualActive = false; state.absorbTargets.clear(); state.flashChargeTargets.clear();
        state.mobSession = false; state.mobCast = null;
    }

    /**
     * Returns true only if there was a session or held targets to cancel; no flash is fired.
     */
    public static boolean cancelForOtherAbility(class_3222 player) {
        StarlightState state = STATES.get(player.method_5667());
        if (state == null || (!state.active && !state.flashCharging && state.absorbTargets.isEmpty())) {
            return false;
        }
        stopActive(player, state, false);
        return true;
    }
    /**
     * Restores the absorb-session targets, as opposed to the charge-time targets.
     */
    private static void restoreAbsorbTargets(class_3218 world, StarlightState state) { restoreAbsorbTargets(world, state.absorbTargets); }
    /**
     * Only targets that have been disturbed are put back, and only if the same block is still there.
     * Neighbours are notified explicitly after the write.
     */
    private static void restoreAbsorbTargets(class_3218 world, Map<class_2338, AbsorbTarget> targets) { for (Map.Entry<class_2338, AbsorbTarget> entry : targets.entrySet()) { class_2338 pos = entry.getKey(); AbsorbTarget target = entry.getValue(); if (!target.disturbed) continue; class_2680 current = world.method_8320(pos); if (current.method_27852(target.originalState.method_26204())) { world.method_8652(pos, target.originalState, 3); updateBlockAndNeighbors(world, pos, target.originalState.method_26204()); target.flickered = false; target.disturbed = false; } } }
    /**
     * Ends the charge broadcast, then fires a tap below FLASH_TAP_MAX_TICKS, or otherwise a
     * charged flash at the current charge fraction.
     */
    private static void releaseFlash(class_1309 player, StarlightState state) { broadcastFlashCharge(player, false); if (state.flashChargeTicks < FLASH_TAP_MAX_TICKS) { performTapFlash(player, state); return; } releaseChargedFlash(player, state, flashCharge(state)); }
    /**
     * Pays for and launches a charged blast. The cost runs linearly from the base cost to the
     * maximum cost with the charge, less the affinity reduction; for example base 30, maximum 90,
     * charge 0.5 and 3 blocks give 60 times 0.7, which is 42 before resource adjustment. If it
     * cannot be paid, a mob drops into recovery and nothing fires. A successful mob release resets
     * the tap count and enters recovery, or basic when energy is infinite.
     */
    private static void releaseChargedFlash(class_1309 player, StarlightState state, float charge) {
        StarlightConfig config = StarlightConfig.current(); class_3218 world = serverWorld(player); charge = Math.max(0.0F, Math.min(1.0F, charge));
        int boostBlocks = contributingTargetCount(state.flashChargeTargets);
        double reduction = PassiveAccess.hasForPower(player, PassiveRegistry.REDSTONE_AFFINITY, ModPowers.STARLIGHT)
            ? Math.min(CHARGED_FLASH_MAXIMUM_REDUCTION, boostBlocks * 0.10D) : 0.0D;
        double cost = lerp(config.flashChargedBaseEnergyCost, config.flashChargedMaximumEnergyCost, charge) * (1.0D - reduction);
        if (!spendEnergy(player, state, cost)) {
            if (player instanceof class_1308 mobEntity) MobResourceAccess.set(mobEntity, MOB_COMBAT_PHASE, MOB_PHASE_RECOVERY, 2.0D);
            playEnergyFailSound(player, state);
            return;
        }
        if (player instanceof class_1308 mobEntity) {
            MobResourceAccess.set(mobEntity, MOB_BASIC_CAST_COUNT, 0.0D, MOB_INFINITE_TAPS_BEFORE_CHARGED);
            MobResourceAccess.set(mobEntity, MOB_COMBAT_PHASE,
                GeneralConfig.infiniteEnergy() ? MOB_PHASE_BASIC : MOB_PHASE_RECOVERY, 2.0D);
        }
        // Strength is at least 0.12, so even a zero charge makes a small blast. Radius and damage
        // scale with strength, and expansion takes at least 2 ticks; for example radius 10, 10
        // expansion ticks and charge 0.05 give radius 1.2 and 2 ticks.
        float strength = Math.max(0.12F, charge); class_243 center = player.method_19538().method_1031(0.0D, player.method_17682() * 0.52D, 0.0D);
        double radius = config.chargedExplosionRadius * strength; float centerDamage = (float) (config.chargedExplosionCenterDamage * strength);
        int expansionTicks = Math.max(2, Math.round(config.chargedExplosionExpansionTicks * strength));
        // Replaces any blast that was still expanding for this state.
        state.chargedExplosion = new ChargedExplosion(center, radius, centerDamage, expansionTicks);
        world.method_43128(null, center.field_1352, center.field_1351, center.field_1350, class_3417.field_19344, class_3419.field_15248, 1.25F, 0.72F);
        SpatialAbilityAudio.explosion(world, center, 1.15F + (float) Math.min(1.5D, radius / 12.0D), radius);
        if (player instanceof class_3222) StarlightNetworking.broadcastChargedExplosion(world, center, radius, expansionTicks);
        else StarlightNetworking.broadcastMobChargedExplosion(player, center, radius, expansionTicks);
        // Every player in the world within radius plus 16 blocks gets a shake of 1 minus distance
        // over that range; for example radius 10 at distance 13 gives 0.5, sent as intensity
        // 0.775. Values of 0.02 or less are skipped.
        for (class_3222 observer : world.method_18456()) {
            double distance = observer.method_19538().method_1022(center);
            float shake = (float) Math.max(0.0D, 1.0D - distance / (radius + 16.0D));
            if (shake > 0.02F) ScreenShakeNetworking.send(observer, 0.35F + shake * 0.85F, 10);
        }
    }
    /**
     * Grows the blast wavefront linearly to its full radius over expansionTicks; for example
     * radius 10 over 5 ticks reaches 2, 4, 6, 8 and 10. Each entity is hit at most once, through
     * hitEntities. Damage, effect length (120 ticks times falloff, at least 20) and knockback
     * (0.45 to 2.3) all fall off with distance from the centre. The blast clears itself after its
     * last tick.
     */
    private static void tickChargedExplosion(class_1309 owner, StarlightState state) {
        ChargedExplosion explosion = state.chargedExplosion;
        if (explosion == null) return;
        explosion.ageTicks++;
        double progress = Math.min(1.0D, explosion.ageTicks / (double) explosion.expansionTicks);
        double currentRadius = explosion.radius * progress;
        class_3218 world = serverWorld(owner);
        // The query box is padded by 2 blocks; the exact test below allows half the target's width
        // past the wavefront but never past the full radius.
        class_238 area = new class_238(explosion.center, explosion.center).method_1014(currentRadius + 2.0D);
        for (class_1309 target : world.method_8390(class_1309.class, area, class_1309::method_5805)) {
            if (target == owner || target.method_7325() || explosion.hitEntities.contains(target.method_5667())) continue;
            class_243 targetCenter = target.method_19538().method_1031(0.0D, target.method_17682() * 0.5D, 0.0D);
            double distance = targetCenter.method_1022(explosion.center);
            if (distance > currentRadius + target.method_17681() * 0.5D || distance > explosion.radius) continue;
            // The entity is recorded before the damage check, so one at the edge with zero damage
            // is not tested again.
            explosion.hitEntities.add(target.method_5667());
            double falloff = Math.max(0.0D, 1.0D - distance / explosion.radius);
            float damage = (float) (explosion.centerDamage * falloff);
            if (damage <= 0.0F) continue;
            target.field_6008 = 0;
            target.method_5643(ModDamageTypes.source(world, ModDamageTypes.STARLIGHT_CHARGED_FLASH, owner), damage);
            target.method_6092(new class_1293(class_1294.field_5919,
                Math.max(20, (int) Math.round(120.0D * falloff)), 0, false, true, true));
            class_243 push = targetCenter.method_1020(explosion.center);
            // A target exactly at the centre is pushed straight up; vertical knockback is at least
            // 0.28.
            if (push.method_1027() < 1.0E-5D) push = new class_243(0.0D, 1.0D, 0.0D);
            else push = push.method_1029();
            double knockback = 0.45D + falloff * 1.85D;
            target.method_5762(push.field_1352 * knockback, Math.max(0.28D, push.field_1351 * knockback + 0.30D), push.field_1350 * knockback);
            target.field_6037 = true;
        }
        if (explosion.ageTicks >= explosion.expansionTicks) state.chargedExplosion = null;
    }
    /**
     * Returns the largest charge fraction, from 0 to 1, whose cost current energy can pay. The
     * affinity reduction and resource adjustment are applied the same way as in
     * releaseChargedFlash. If the adjusted maximum cost is not above the base cost, the result is
     * all or nothing.
     */
    private static float maximumAffordableChargedFlash(class_1309 player, StarlightState state, StarlightConfig config) {
        if (EnergyModifiers.hasUnlimitedEnergy(player)) return 1.0F;
        double reduction = PassiveAccess.hasForPower(player, PassiveRegistry.REDSTONE_AFFINITY, ModPowers.STARLIGHT)
            ? Math.min(CHARGED_FLASH_MAXIMUM_REDUCTION, contributingTargetCount(state.flashChargeTargets) * 0.10D) : 0.0D;
        double baseCost = config.flashChargedBaseEnergyCost * (1.0D - reduction);
        double maximumCost = config.flashChargedMaximumEnergyCost * (1.0D - reduction);
        baseCost = adjustResourceCost(player, baseCost);
        maximumCost = adjustResourceCost(player, maximumCost);
        if (maximumCost <= baseCost + 0.0001D) return state.energy + 0.0001D >= baseCost ? 1.0F : 0.0F;
        return (float) Math.max(0.0D, Math.min(1.0D, (state.energy - baseCost) / (maximumCost - baseCost)));
    }
    /**
     * Fires a tap flash if the tap cooldown has passed and the cost, less any affinity reduction,
     * can be paid. The flash is a cone from starlightAttackOrigin: a target counts when its centre
     * projects between 0 and range along the look direction and sits within a radius that widens
     * from at least 0.75 to endRadius at full range. For example, range 12, endRadius 3 and
     * forward 6 allow 1.5 plus half the target's width.
     */
    private static void performTapFlash(class_1309 player, StarlightState state) {
        StarlightConfig config = StarlightConfig.current();
        long worldTime = player.method_37908().method_8510();
        if (worldTime < state.nextTapFlashTick) return;
        double reduction = PassiveAccess.hasForPower(player, PassiveRegistry.REDSTONE_AFFINITY, ModPowers.STARLIGHT)
            ? Math.min(TAP_FLASH_MAXIMUM_REDUCTION, contributingTargetCount(state.flashChargeTargets) * TAP_FLASH_REDUCTION_PER_BLOCK) : 0.0D;
        double cost = config.flashTapEnergyCost * (1.0D - reduction);
        if (!spendEnergy(player, state, cost)) { playEnergyFailSound(player, state); return; }
        // The cooldown is set only after a successful spend, so failed taps can be retried at
        // once.
        state.nextTapFlashTick = worldTime + config.flashTapCooldownTicks;
        class_3218 world = serverWorld(player);
        if (player instanceof class_3222 serverPlayer) serverPlayer.method_23667(class_1268.field_5808, true);
        // Mob phase bookkeeping: with infinite energy the tap count climbs to 4 and then triggers
        // the charged phase; otherwise low remaining energy triggers it.
        if (player instanceof class_1308 mobEntity) {
            if (GeneralConfig.infiniteEnergy()) {
                int casts = Math.min(MOB_INFINITE_TAPS_BEFORE_CHARGED,
                    (int) Math.rint(MobResourceAccess.get(mobEntity, MOB_BASIC_CAST_COUNT)) + 1);
                MobResourceAccess.set(mobEntity, MOB_BASIC_CAST_COUNT, casts, MOB_INFINITE_TAPS_BEFORE_CHARGED);
                if (casts >= MOB_INFINITE_TAPS_BEFORE_CHARGED) {
                    MobResourceAccess.set(mobEntity, MOB_COMBAT_PHASE, MOB_PHASE_CHARGED, 2.0D);
                }
            } else if (state.energy <= MOB_CHARGED_FINISHER_ENERGY + 0.0001D) {
                MobResourceAccess.set(mobEntity, MOB_COMBAT_PHASE, MOB_PHASE_CHARGED, 2.0D);
            }
        }
        class_243 direction = player.method_5828(1.0F).method_1029(); class_243 start = starlightAttackOrigin(player, direction);
        // Range and end radius use the charged multipliers on the base flash values, with floors
        // of 2 and 0.8.
        double range = Math.max(2.0D, config.flashRange * config.flashChargedRangeMultiplier);
        double endRadius = Math.max(0.8D, config.flashEndRadius * config.flashChargedSizeMultiplier);
        int blindnessTicks = config.flashMaximumBlindnessTicks; double knockback = config.flashMaximumKnockback;
        class_238 area = new class_238(start, start).method_18804(direction.method_1021(range)).method_1014(endRadius + 1.0D);
        for (class_1309 target : world.method_8390(class_1309.class, area, class_1309::method_5805)) {
            if (target == player || target.method_7325()) continue;
            class_243 targetCenter = target.method_19538().method_1031(0.0D, target.method_17682() * 0.5D, 0.0D); class_243 offset = targetCenter.method_1020(start);
            double forward = offset.method_1026(direction);
            if (forward < 0.0D || forward > range) continue;
            class_243 projected = start.method_1019(direction.method_1021(forward)); double allowedRadius = Math.max(0.75D, endRadius * (forward / range));
            if (targetCenter.method_1022(projected) > allowedRadius + target.method_17681() * 0.5D) continue;
            target.field_6008 = 0;
            target.method_5643(ModDamageTypes.source(world, ModDamageTypes.STARLIGHT_LIGHT_BURST, player), (float) config.flashTapDamage);
            target.method_6092(new class_1293(class_1294.field_5919, blindnessTicks, 0, false, true, true));
            target.method_5762(direction.field_1352 * knockback, 0.36D, direction.field_1350 * knockback);
            target.field_6037 = true;
        }
        world.method_43128(null, start.field_1352, start.field_1351, start.field_1350, class_3417.field_19344, class_3419.field_15248, 0.75F, 1.85F);
        if (player instanceof class_3222) {
            StarlightNetworking.broadcastFlash(world, start, direction, range, endRadius, 1.0F);
            StarlightNetworking.broadcastLightBurst(world, start.method_1019(direction.method_1021(1.6D)), direction, endRadius * 2.0D, 2.0F);
        } else {
            StarlightNetworking.broadcastMobFlash(player, start, direction, range, endRadius, 1.0F);
            StarlightNetworking.broadcastMobLightBurst(player, start.method_1019(direction.method_1021(1.6D)), direction, endRadius * 2.0D, 2.0F);
        }
    }
    /**
     * The origin sits 0.35 blocks ahead along the look direction. In the flattened flight hitbox,
     * it starts 0.30 above the feet and extends along the velocity by eye height minus 0.30 (1.32
     * for players) before stepping forward; a non-finite or near-zero velocity falls back to the
     * look direction.
     */
    private static class_243 starlightAttackOrigin(class_1309 entity, class_243 direction) {
        // Attacks start slightly ahead of the caster's eye height along the look direction.
        double standingEyeHeight = entity instanceof class_1657 ? UPRIGHT_PLAYER_VISUAL_EYE_HEIGHT : entity.method_5751();
        if (entity instanceof class_3222 player && usesStarlightFlightHitbox(player)) {
            double visualCenterHeight = 0.30D;
            // While flying with the flattened hitbox, the body lies along the
            // movement direction, so the origin is placed on that axis.
            class_243 torsoAxis = entity.method_18798();
            if (!finiteDirection(torsoAxis)) torsoAxis = direction;
            else torsoAxis = torsoAxis.method_1029();
            return entity.method_19538().method_1031(0.0D, visualCenterHeight, 0.0D)
                .method_1019(torsoAxis.method_1021(Math.max(0.0D, standingEyeHeight - visualCenterHeight)))
                .method_1019(direction.method_1021(0.35D));
        }
        return entity.method_19538().method_1031(0.0D, standingEyeHeight, 0.0D).method_1019(direction.method_1021(0.35D));
    }
    /**
     * Rejects null, NaN or infinite components, and vectors too short to normalise.
     */
    private static boolean finiteDirection(class_243 direction) {
        return direction != null && Double.isFinite(direction.field_1352) && Double.isFinite(direction.field_1351)
            && Double.isFinite(direction.field_1350) && direction.method_1027() > 1.0E-8D;
    }
    /**
     * Pitch rises 0.1 every interval: 0.1 at tick 6, 0.2 at tick 12, reaching 2.0 at tick 120 and
     * staying there.
     */
    private static void playAbsorbSound(class_1309 player, StarlightState state) { if (state.activeTicks <= 0 || state.activeTicks % ABSORB_SOUND_INTERVAL_TICKS != 0) return; int step = Math.min(19, state.activeTicks / ABSORB_SOUND_INTERVAL_TICKS - 1); float pitch = 0.10F + step * 0.10F; serverWorld(player).method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(), class_3417.field_23116, class_3419.field_15248, 0.55F, pitch); }
    /**
     * The sound interval shrinks from 20 ticks at no charge to 2 at full charge, and pitch rises
     * from 0.65 to 1.85; for example charge 0.5 gives an 11-tick interval.
     */
    private static void playFlashChargeSound(class_1309 player, StarlightState state) { float charge = flashCharge(state); int interval = Math.max(2, Math.round(20.0F - charge * 18.0F)); if (state.flashChargeSoundTicks > 0) { state.flashChargeSoundTicks--; return; } state.flashChargeSoundTicks = interval; serverWorld(player).method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(), class_3417.field_15224, class_3419.field_15248, 0.36F, 0.65F + charge * 1.20F); }
    /**
     * Skipped while the cooldown runs; playing restarts the cooldown.
     */
    private static void playEnergyFailSound(class_1309 player, StarlightState state) { if (state.energyFailSoundCooldownTicks > 0) return; state.energyFailSoundCooldownTicks = ENERGY_FAIL_SOUND_COOLDOWN_TICKS; serverWorld(player).method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(), class_3417.field_23117.comp_349(), class_3419.field_15248, 0.7F, 1.0F); }
    /**
     * Qualifying blocks are a fixed list of block types plus any block whose registry path ends in
     * "_button" or "_pressure_plate".
     */
    private static boolean isAbsorbTarget(class_2680 state) { return state.method_27852(class_2246.field_10171) || state.method_27852(class_2246.field_10524) || state.method_27852(class_2246.field_10091) || state.method_27852(class_2246.field_10523) || state.method_27852(class_2246.field_10301) || state.method_27852(class_2246.field_10450) || state.method_27852(class_2246.field_10377) || state.method_27852(class_2246.field_10363) || state.method_27852(class_2246.field_10425) || state.method_27852(class_2246.field_10179) || state.method_27852(class_2246.field_10002) || class_7923.field_41175.method_10221(state.method_26204()).method_12832().endsWith("_button") || class_7923.field_41175.method_10221(state.method_26204()).method_12832().endsWith("_pressure_plate"); }
    /**
     * Two listed types are never changed. Other blocks can be disturbed when the boolean property
     * field_12484 or field_12548 is true, when the integer property field_12511 is above 0, or
     * when they are one of two listed types.
     */
    private static boolean shouldDisturbAbsorbTarget(class_2680 state) { if (state.method_27852(class_2246.field_10171) || state.method_27852(class_2246.field_10002)) return false; if (state.method_28498(class_2741.field_12484) && Boolean.TRUE.equals(state.method_11654(class_2741.field_12484))) return true; if (state.method_28498(class_2741.field_12548) && Boolean.TRUE.equals(state.method_11654(class_2741.field_12548))) return true; if (state.method_28498(class_2741.field_12511) && state.method_11654(class_2741.field_12511) > 0) return true; return state.method_27852(class_2246.field_10523) || state.method_27852(class_2246.field_10301); }
    /**
     * Picks the next flicker state by block. One type is left as it is; field_10450 gets a random
     * field_12494 value from 1 to 4; field_10377 swaps between two field_12534 values; field_10179
     * gets a random field_12524 below 25 and plays a sound. Other blocks alternate on
     * target.flickered: field_12511 between 15 and 0, field_12484 between powered and false,
     * field_12548 flips, and anything else between depowered and original.
     */
    private static class_2680 disturbedAbsorbState(class_2680 state, AbsorbTarget target, class_3218 world) { if (state.method_27852(class_2246.field_10002)) return state; if (state.method_27852(class_2246.field_10450) && state.method_28498(class_2741.field_12494)) return state.method_11657(class_2741.field_12494, 1 + world.field_9229.method_43048(4)); if (state.method_27852(class_2246.field_10377) && state.method_28498(class_2741.field_12534)) { class_2747 mode = state.method_11654(class_2741.field_12534) == class_2747.field_12576 ? class_2747.field_12578 : class_2747.field_12576; return state.method_11657(class_2741.field_12534, mode); } if (state.method_27852(class_2246.field_10179) && state.method_28498(class_2741.field_12524)) { world.method_43128(null, target.position.method_10263() + 0.5D, target.position.method_10264() + 0.5D, target.position.method_10260() + 0.5D, class_3417.field_15114.comp_349(), class_3419.field_15245, 0.55F, 0.55F + world.field_9229.method_43057() * 1.55F); return state.method_11657(class_2741.field_12524, world.field_9229.method_43048(25)); } if (state.method_27852(class_2246.field_10091) && state.method_28498(class_2741.field_12511)) return state.method_11657(class_2741.field_12511, target.flickered ? 0 : 15); if (state.method_28498(class_2741.field_12484)) { boolean powered = state.method_27852(class_2246.field_10425) || world.field_9229.method_43056(); return state.method_11657(class_2741.field_12484, target.flickered ? false : powered); } if (state.method_28498(class_2741.field_12548)) return state.method_11657(class_2741.field_12548, !state.method_11654(class_2741.field_12548)); if (state.method_28498(class_2741.field_12511)) return state.method_11657(class_2741.field_12511, target.flickered ? 0 : 15); return target.flickered ? target.originalState : depoweredState(state); }
    /**
     * Clears each of the three power-like properties the block has, leaving other properties as
     * they are.
     */
    private static class_2680 depoweredState(class_2680 state) { class_2680 result = state; if (result.method_28498(class_2741.field_12484)) result = result.method_11657(class_2741.field_12484, false); if (result.method_28498(class_2741.field_12548)) result = result.method_11657(class_2741.field_12548, false); if (result.method_28498(class_2741.field_12511)) result = result.method_11657(class_2741.field_12511, 0); return result; }
    /**
     * Adds a random offset to absorbFlickerMinTicks, with a bound of max minus min plus 1; for
     * example min 4 and max 10 pass a bound of 7.
     */
    private static int randomFlickerDelay(class_3218 world, StarlightConfig config) { return config.absorbFlickerMinTicks + world.field_9229.method_43048(config.absorbFlickerMaxTicks - config.absorbFlickerMinTicks + 1); }
    /**
     * Notifies the restored position and its six neighbours.
     */
    private static void updateBlockAndNeighbors(class_3218 world, class_2338 pos, class_2248 block) { world.method_8408(pos, block); world.method_8408(pos.method_10084(), block); world.method_8408(pos.method_10074(), block); world.method_8408(pos.method_10095(), block); world.method_8408(pos.method_10072(), block); world.method_8408(pos.method_10078(), block); world.method_8408(pos.method_10067(), block); }
    /**
     * Charge fraction from 0 to 1; for example 20 of 40 configured ticks gives 0.5.
     */
    private static float flashCharge(StarlightState state) { return (float) Math.max(0.0D, Math.min(1.0D, state.flashChargeTicks / StarlightConfig.current().flashChargeTicks)); }
    /**
     * Progress is clamped, so results stay between minimum and maximum.
     */
    private static double lerp(double minimum, double maximum, double progress) { return minimum + (maximum - minimum) * Math.max(0.0D, Math.min(1.0D, progress)); }
    /**
     * Per-player energy step. The stored value is normalised, the fail-sound cooldown counts down,
     * and unlimited holders are refilled to maximum. Sunlight recharge, from an empowered
     * modifier, applies when world check method_8530 passes and method_8311 passes for the block
     * above the player, and can fill up to maximumEnergy. Passive recharge only fills up to
     * passiveEnergyCap and only 40 ticks after the last spend; a rate of 5 per second adds 0.25
     * per tick.
     */
    private static void tickEnergy(class_3222 player, StarlightState state) {
        StarlightConfig config = StarlightConfig.current();
        normalizeEnergy(state, config);
        if (state.energyFailSoundCooldownTicks > 0) {
            state.energyFailSoundCooldownTicks--;
        }
        if (EnergyModifiers.hasUnlimitedEnergy(player)) {
            state.energy = config.maximumEnergy;
            state.spentEnergyThisTick = false;
            return;
        }
        double sunlightRecharge = EmpoweredPowerModifiers.effective(player, EmpoweredPowerModifiers.Numeric.STARLIGHT_SUNLIGHT_ENERGY_PER_SECOND, 0.0D);
        if (sunlightRecharge > 0.0D && player.method_51469().method_8530()
            && player.method_51469().method_8311(player.method_24515().method_10084())) {
            state.energy = Math.min(config.maximumEnergy, state.energy + EnergyModifiers.modifyRecharge(player, sunlightRecharge / 20.0D));
        }
        if (state.energy < config.passiveEnergyCap && !state.spentEnergyThisTick && player.method_37908().method_8510() - state.lastEnergyUseTick >= ENERGY_RECHARGE_DELAY_TICKS) {
            state.energy = Math.min(config.passiveEnergyCap, state.energy + EnergyModifiers.modifyRecharge(player, config.passiveRechargePerSecond / 20.0D));
        }
        // Reset here, after the recharge check, so only spends made during this tick block it.
        state.spentEnergyThisTick = false;
    }
    /**
     * Pays an adjusted cost. Zero or negative costs and unlimited holders succeed at once; a
     * shortfall leaves energy as it was and returns false. A success deducts the cost, writes mob
     * energy back, and records the tick for the recharge delay.
     */
    private static boolean spendEnergy(class_1309 player, StarlightState state, double amount) {
        StarlightConfig config = StarlightConfig.current(); normalizeEnergy(state, config);
        amount = adjustResourceCost(player, amount);
        if (amount <= 0.0D || EnergyModifiers.hasUnlimitedEnergy(player)) {
            if (EnergyModifiers.hasUnlimitedEnergy(player)) state.energy = config.maximumEnergy;
            return true;
        }
        if (state.energy + 0.0001D < amount) { state.energy = Math.max(0.0D, state.energy); return false; }
        state.energy = Math.max(0.0D, state.energy - amount);
        syncMobEnergy(player, state);
        state.spentEnergyThisTick = true; state.lastEnergyUseTick = player.method_37908().method_8510(); return true;
    }
    /**
     * NaN or infinite energy resets to passiveEnergyCap; infinite energy in the general config
     * pins it at maximum; otherwise it is clamped to 0 through maximumEnergy.
     */
    private static void normalizeEnergy(StarlightState state, StarlightConfig config) { if (!Double.isFinite(state.energy)) state.energy = config.passiveEnergyCap; if (GeneralConfig.infiniteEnergy()) { state.energy = config.maximumEnergy; return; } state.energy = Math.max(0.0D, Math.min(config.maximumEnergy, state.energy)); }
    /**
     * Persists energy in the player's PowerManager data, then sends current, maximum, passive cap
     * and an empty flag.
     */
    private static void sendEnergy(class_3222 player, StarlightState state) { StarlightConfig config = StarlightConfig.current(); normalizeEnergy(state, config); PowerManager.getData(player).setStarlightEnergy(state.energy); StarlightNetworking.sendEnergy(player, (float) state.energy, (float) config.maximumEnergy, (float) config.passiveEnergyCap, state.energy <= 0.0D); }
    /**
     * Use needs a living player holding the power who is neither silenced nor input-locked.
     */
    private static boolean canUse(class_3222 player) { return player.method_5805() && PowerAbilityAccess.has(player, ModPowers.STARLIGHT) && !PowerSilenceManager.isSilenced(player) && !UncontrolledActivationManager.isInputLocked(player); }
    /**
     * A new state starts with the saved energy, or passiveEnergyCap when the saved data supplies
     * that default.
     */
    private static StarlightState state(class_3222 player) { return STATES.computeIfAbsent(player.method_5667(), ignored -> new StarlightState(PowerManager.getData(player).getStarlightEnergy(StarlightConfig.current().passiveEnergyCap))); }
    public static double passiveEnergy(class_3222 player) { return state(player).energy; }
    /**
     * Out-of-range values are clamped rather than rejected.
     */
    public static void setPassiveEnergy(class_3222 player, double value) { StarlightConfig config = StarlightConfig.current(); state(player).energy = Math.max(0.0D, Math.min(config.maximumEnergy, value)); }
    public static double passiveMaximumEnergy() { return StarlightConfig.current().maximumEnergy; }
    /**
     * Initialises the mob's stored resource before reading it, so a new state starts from the
     * stored energy.
     */
    private static StarlightState mobState(class_1308 mob) {
        MobResourceAccess.initialize(mob, ModPowers.STARLIGHT);
        return MOB_STATES.computeIfAbsent(mob.method_5667(), ignored -> new StarlightState(MobResourceAccess.get(mob, ModPowers.STARLIGHT)));
    }
    /**
     * Reads, corrects and writes back the mob's combat phase, then returns it. Infinite energy
     * turns recovery back into basic. Otherwise recovery ends once energy reaches the reserve, and
     * the charged phase falls into recovery when the charged base cost is unaffordable. Basic does
     * not change here; taps move it on in performTapFlash.
     */
    private static double updateMobCombatPhase(class_1308 mob, double energy, StarlightConfig config) {
        double phase = Math.rint(MobResourceAccess.get(mob, MOB_COMBAT_PHASE));
        if (phase < MOB_PHASE_BASIC || phase > MOB_PHASE_RECOVERY) {
            phase = MOB_PHASE_BASIC;
        }
        if (GeneralConfig.infiniteEnergy()) {
            if (phase == MOB_PHASE_RECOVERY) phase = MOB_PHASE_BASIC;
            MobResourceAccess.set(mob, MOB_COMBAT_PHASE, phase, 2.0D);
            return phase;
        }
        if (phase == MOB_PHASE_RECOVERY) {
            if (energy + 0.0001D >= Math.min(config.maximumEnergy, MOB_RECOVERY_TARGET_ENERGY)) {
                phase = MOB_PHASE_BASIC;
            }
        } else if (phase == MOB_PHASE_CHARGED
            && energy + 0.0001D < adjustResourceCost(mob, config.flashChargedBaseEnergyCost)) {
            phase = MOB_PHASE_RECOVERY;
        }
        MobResourceAccess.set(mob, MOB_COMBAT_PHASE, phase, 2.0D);
        return phase;
    }
    /**
     * Scans into a throwaway map so no session state changes.
     */
    private static boolean hasAbsorbSource(class_1309 owner) { Map<class_2338, AbsorbTarget> targets = new HashMap<>(); scanAbsorbTargets(owner, targets); return contributingTargetCount(targets) > 0; }
    /**
     * Returns the first living match across all server worlds, or null.
     */
    private static class_1309 findLivingEntity(MinecraftServer server, UUID uuid) { for (class_3218 world : server.method_3738()) { if (world.method_14190(uuid) instanceof class_1309 living && living.method_5805()) { return living; } } return null; }
    /**
     * Charged blast in flight. Radius is at least 0.1, damage at least 0, and expansion at least 1
     * tick, which keeps the division in tickChargedExplosion away from zero.
     */
    private static final class ChargedExplosion { private final class_243 center; private final double radius; private final float centerDamage; private final int expansionTicks; private final Set<UUID> hitEntities = new HashSet<>(); private int ageTicks; private ChargedExplosion(class_243 center, double radius, float centerDamage, int expansionTicks) { this.center = center; this.radius = Math.max(0.1D, radius); this.centerDamage = Math.max(0.0F, centerDamage); this.expansionTicks = Math.max(1, expansionTicks); } }
    /**
     * Extends FlightState so the same object serves FlightManager and the ability.
     * lastEnergyUseTick starts at Long.MIN_VALUE / 2, so world time minus it stays within long
     * range and the recharge delay reads as already passed; starting at Long.MIN_VALUE would
     * overflow.
     */
    private static final class StarlightState extends FlightState { private StarlightMode mode = StarlightMode.ATTACK; private boolean mobSession; private MobCast mobCast; private boolean active; private int activeTicks; private boolean flashCharging; private double flashChargeTicks; private int flashChargeSoundTicks; private boolean flashChargeBoostVisualActive; private long nextTapFlashTick; private boolean flashInputDown; private ChargedExplosion chargedExplosion; private final Map<class_2338, AbsorbTarget> absorbTargets = new HashMap<>(); private final Map<class_2338, AbsorbTarget> flashChargeTargets = new HashMap<>(); private double energy; private boolean spentEnergyThisTick; private long lastEnergyUseTick = Long.MIN_VALUE / 2L; private int energyFailSoundCooldownTicks; private StarlightState(double energy) { this.energy = energy; } }
    /**
     * A block found by a scan. canDisturb and contributesEnergy are fixed from the block state at
     * scan time; the two types that are never disturbed still contribute energy. flickered drives
     * alternation, and disturbed marks what restoreAbsorbTargets must put back.
     */
    private static final class AbsorbTarget { private final class_2338 position; private final class_2680 originalState; private final boolean canDisturb; private final boolean contributesEnergy; private long nextFlickerTick; private boolean flickered; private boolean disturbed; private AbsorbTarget(class_2338 position, class_2680 originalState, boolean canDisturb, long nextFlickerTick) { this.position = position; this.originalState = originalState; this.canDisturb = canDisturb; this.contributesEnergy = canDisturb || originalState.method_27852(class_2246.field_10171) || originalState.method_27852(class_2246.field_10002); this.nextFlickerTick = nextFlickerTick; } }
    /**
     * ATTACK is the initial mode, set when a StarlightState is created.
     */
    private enum StarlightMode { ABSORB, ATTACK }
}
