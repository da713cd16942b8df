/*
 * Runs laser-eye beams for players and mobs on the server, together with the energy pool and
 * powered flight that come with the same power. At the end of each server tick, every active beam
 * is prepared first: its eye origins are computed, and its damage, size and cost are derived from
 * its intensity level. Clash participants are then gathered from these beams and from the granite,
 * Soldier Boy and blood-piercing managers, and EnergyBeamClashManager computes the clash points.
 * Each beam is then ticked against its own clash result. Four static maps keyed by entity UUID
 * hold the shared state: beam sessions, movement and energy, chosen intensity, and forced
 * uncontrolled intensity. Mob beams follow start, then tick(caster, age) on each AI step, then
 * stop.
 */
package lorvalin.compoundv.laser;

import lorvalin.compoundv.blood.BloodPiercingManager;
import lorvalin.compoundv.butcher.ButcherTentacleEntity;
import lorvalin.compoundv.butcher.ButcherTentacleHitboxEntity;
import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.effect.ScreenShakeNetworking;
import lorvalin.compoundv.flight.FlightManager;
import lorvalin.compoundv.flight.FlightPhase;
import lorvalin.compoundv.flight.FlightProfile;
import lorvalin.compoundv.flight.FlightState;
import lorvalin.compoundv.flight.FlightVisualMode;
import lorvalin.compoundv.flight.PassiveFlightManager;
import lorvalin.compoundv.granite.GraniteBlastManager;
import lorvalin.compoundv.heatvision.HeatVisionAccess;
import lorvalin.compoundv.homelander.HomelanderAbilityManager;
import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.passive.energy.EnergyModifiers;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.GrabOwnershipManager;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.SafeModeManager;
import lorvalin.compoundv.power.UncontrolledActivationManager;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.caster.PowerCaster;
import lorvalin.compoundv.power.mob.MobAbilitySpec;
import lorvalin.compoundv.power.mob.MobAimController;
import lorvalin.compoundv.power.mob.MobFlightController;
import lorvalin.compoundv.power.mob.MobFlightProfile;
import lorvalin.compoundv.power.mob.MobFlightRuntime;
import lorvalin.compoundv.power.mob.MobPowerManager;
import lorvalin.compoundv.power.mob.MobResourceAccess;
import lorvalin.compoundv.power.mob.MobVSystemManager;
import lorvalin.compoundv.power.type.SuperSpeedPower;
import lorvalin.compoundv.soldierboy.SoldierBoyManager;
import lorvalin.compoundv.sound.SpatialAbilityAudio;
import lorvalin.compoundv.speed.SandevistanManager;
import lorvalin.compoundv.strength.GrabbedBlockEntity;
import lorvalin.compoundv.strength.GrabbedBlockManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_4770;
import net.minecraft.server.MinecraftServer;

public final class LaserVisionManager {
    /**
     * Selectable beam levels run from 0 to this cap. Level 0 is a glow-only beam with no reach and
     * no cost, and higher levels scale damage, size and drain. Empowered players may exceed the
     * cap through maximumIntensityLevel.
     */
    private static final int MAX_INTENSITY_LEVEL = 10;
    /**
     * Mob beam timings, all in ticks. A mob waits the precharge time with a glow-only beam, then
     * has up to the setup limit, counted from action start, to line up its aim. After that it
     * fires for a length picked in start from the normal or mobile range.
     */
    private static final int MOB_PRECHARGE_TICKS = 20;
    private static final int MOB_MINIMUM_FIRE_TICKS = 96;
    private static final int MOB_MAXIMUM_FIRE_TICKS = 132;
    private static final int MOB_MOBILE_MINIMUM_FIRE_TICKS = 40;
    private static final int MOB_MOBILE_MAXIMUM_FIRE_TICKS = 80;
    private static final int MOB_MAXIMUM_SETUP_TICKS = 60;
    /**
     * Aim cones in degrees. A mob may begin a session when its current aim lies within 32 degrees
     * of the target, but it only starts firing once the tracked beam direction lies within 10.
     */
    private static final double MOB_FIRE_AIM_DEGREES = 10.0;
    private static final double MOB_START_AIM_DEGREES = 32.0;
    /**
     * A mob without unlimited energy needs at least this share of its maximum resource to start a
     * beam. For example, with a maximum of 80 it needs 20.
     */
    private static final double MOB_MINIMUM_BEAM_START_FRACTION = 0.25;
    private static final float BLOCK_BREAKING_SPEED_MULTIPLIER = 1.5F;
    /**
     * Base mixed into every breaking-overlay id that breakerId builds.
     */
    private static final int BREAKER_ID_BASE = -1000000;
    /**
     * Chance, from 0 to 1, that a block broken by the beam drops its items.
     */
    private static final float LASER_BLOCK_DROP_CHANCE = 0.15F;
    /**
     * Final multiplier on the damage interpolated from the config, applied in prepare.
     */
    private static final float DAMAGE_SCALE = 0.75F;
    /**
     * Fixed eye height used for every player entity, whatever its pose, when placing the beam
     * origins.
     */
    private static final double UPRIGHT_PLAYER_VISUAL_EYE_HEIGHT = 1.62;
    /**
     * Energy only regenerates once this many ticks have passed since the last spend.
     */
    private static final int ENERGY_RECHARGE_DELAY_TICKS = 40;
    /**
     * During mob attack runs and dives, a flight shockwave is broadcast every tenth world tick.
     */
    private static final int FLIGHT_SHOCKWAVE_INTERVAL_TICKS = 10;
    private static final double FLIGHT_SHOCKWAVE_RADIUS = 6.8;
    /**
     * Energy a caster must hold to take off, unless its energy is unlimited.
     */
    private static final double FLIGHT_MINIMUM_START_ENERGY = 10.0;
    /**
     * The same player flight visual mode is re-sent no more often than this, as a heartbeat.
     */
    private static final int FLIGHT_BROADCAST_HEARTBEAT_TICKS = 4;
    private static final int ENERGY_FAIL_SOUND_COOLDOWN_TICKS = 10;
    /**
     * The sustain sound loop is refreshed every fifth beam tick.
     */
    private static final int BEAM_SOUND_INTERVAL_TICKS = 5;
    /**
     * Active beam sessions by owner UUID. A player and a mob session share this map, and a mob
     * session is marked by the mobSession flag.
     */
    private static final Map<UUID, LaserState> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Per-player flight input and energy state. It is created lazily by movementState and removed
     * on disconnect, death or respawn.
     */
    private static final Map<UUID, LaserMovementState> MOVEMENT_STATES = new ConcurrentHashMap<>();
    /**
     * The intensity level each player picked through setIntensity. A missing entry reads as 0,
     * which is glow only.
     */
    private static final Map<UUID, Integer> INTENSITY_LEVELS = new ConcurrentHashMap<>();
    /**
     * A forced level that, while present, overrides the player's chosen level and exempts the beam
     * from energy drain.
     */
    private static final Map<UUID, Integer> UNCONTROLLED_INTENSITY_LEVELS = new ConcurrentHashMap<>();
    /**
     * Set by register. Most paths dereference it without a null check, so register must run before
     * any beam or flight code.
     */
    private static LaserConfig config;

    private LaserVisionManager() {
    }

    /**
     * Installs the tick handler and the player lifecycle hooks. The tick handler runs in three
     * phases: prepare every beam, resolve all clashes at once, then apply each beam. Doing it in
     * this order means every clash is computed from the same tick's positions for all beam types.
     */
    public static void register(LaserConfig laserConfig) {
        config = laserConfig;
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            List<PreparedLaser> preparedLasers = new ArrayList<>();
            List<EnergyBeamClashManager.Participant> clashParticipants = new ArrayList<>();
            Set<UUID> preparedOwners = new HashSet<>();
            for (class_3222 player : server.method_3760().method_14571()) {
                // Players for whom SandevistanManager.shouldAdvance is false get neither movement,
                // energy nor beam updates this tick.
                if (!SandevistanManager.shouldAdvance(player)) continue;
                tickMovement(player);
                LaserState state = ACTIVE.get(player.method_5667());
                if (state == null) continue;
                PreparedLaser prepared = prepare(player, state);
                if (prepared == null) continue;
                preparedLasers.add(prepared);
                clashParticipants.add(new LaserClashParticipant(prepared));
                // Owners prepared in the player loop are remembered so that the mob loop below
                // does not prepare the same session twice.
                preparedOwners.add(player.method_5667());
            }
            // Mob sessions have no player list to walk, so their owners are looked up by UUID
            // across all worlds. A session whose owner is not found alive simply skips this tick.
            for (Map.Entry<UUID, LaserState> entry : ACTIVE.entrySet()) {
                if (preparedOwners.contains(entry.getKey()) || !entry.getValue().mobSession) continue;
                class_1309 owner = findLivingEntity(server, entry.getKey());
                if (owner == null || !(owner.method_37908() instanceof class_3218)) continue;
                PreparedLaser prepared = prepare(owner, entry.getValue());
                if (prepared == null) continue;
                preparedLasers.add(prepared);
                clashParticipants.add(new LaserClashParticipant(prepared));
            }
            // Released granite beams are still ticked below, but they do not take part in clash
            // calculation.
            List<GraniteBlastManager.PreparedGraniteBeam> graniteBeams = GraniteBlastManager.prepare(server);
            graniteBeams.stream()
                .filter(beam -> beam.kind() != GraniteBlastManager.BeamKind.RELEASED)
                .forEach(beam -> clashParticipants.add(beam.clashParticipant()));
            List<SoldierBoyManager.PreparedSoldierBeam> soldierBoyBeams = SoldierBoyManager.prepare(server);
            soldierBoyBeams.forEach(beam -> clashParticipants.add(beam.clashParticipant()));
            List<BloodPiercingManager.PreparedBeam> bloodPiercingBeams = BloodPiercingManager.prepare(server);
            bloodPiercingBeams.forEach(beam -> clashParticipants.add(beam.clashParticipant()));
            // Clash results come back keyed by participant id. For lasers that id is laserClashId,
            // so the lookup below uses the same key.
            Map<String, EnergyBeamClashManager.ClashResult> clashPoints = EnergyBeamClashManager.calculate(clashParticipants, GeneralConfig.current());
            for (PreparedLaser laser : preparedLasers) {
                // Computing clashes can stop a laser through stopForClash, and earlier ticks in
                // this loop can also replace a session. Only a laser whose prepared state is still
                // the live entry gets ticked.
                if (ACTIVE.get(laser.player().method_5667()) != laser.state()) continue;
                // A missing map entry gives a null clash, which tick treats as no clash this tick.
                tick(laser, clashPoints.get(laserClashId(laser.player())));
            }
            // The other beam managers are ticked after the lasers, using the same clash map.
            GraniteBlastManager.tickPrepared(graniteBeams, clashPoints);
            SoldierBoyManager.tickPrepared(soldierBoyBeams, clashPoints);
            BloodPiercingManager.tickPrepared(bloodPiercingBeams, clashPoints);
        });
        // On disconnect, every trace of the player is dropped: the beam, the flight, the stored
        // levels, the movement state and any clash ownership lock.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            stop(handler.field_14140);
            stopMovement(handler.field_14140, false);
            INTENSITY_LEVELS.remove(handler.field_14140.method_5667());
            UNCONTROLLED_INTENSITY_LEVELS.remove(handler.field_14140.method_5667());
            MOVEMENT_STATES.remove(handler.field_14140.method_5667());
            EnergyBeamClashManager.clearOwner(handler.field_14140.method_5667());
        });
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
            // The alive flag is false when the copy follows a death, so only a real death clears
            // the old player's state. A copy for any other reason keeps it.
            if (!alive) stopAll(oldPlayer);
        });
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            if (!alive) resetAfterRespawn(newPlayer);
        });
    }

    /**
     * Records the client's movement keys for flight. It is ignored for players without native
     * tier-two flight. A grabbed player instead has flight cancelled and loses all input.
     */
    public static void setFlightInput(class_3222 player, boolean jump, boolean sneak, boolean sprint, boolean sprintHeld, boolean forward, boolean jumpStartedOnGround) {
        if (!hasNativeTierTwoFlight(player)) return;
        if (GrabOwnershipManager.isGrabbed(player)) {
            cancelFlightForGrab(player);
            return;
        }
        LaserMovementState state = movementState(player);
        // A jump press is detected on the edge: it counts only when jump is down now and was up on
        // the previous call. The ground flag is latched at that press and cleared once jump is
        // released.
        boolean jumpPressed = jump && !state.jump;
        if (jumpPressed) {
            state.currentJumpStartedOnGround = jumpStartedOnGround;
        } else if (!jump) {
            state.currentJumpStartedOnGround = false;
        }
        state.jump = jump;
        state.sneak = sneak;
        state.sprint = sprint;
        state.sprintHeld = sprintHeld;
        state.forward = forward;
    }

    /**
     * Only players that already have movement state are passed on to FlightManager's teleport
     * recovery.
     */
    public static void recoverFlightAfterTeleport(class_3222 player) {
        LaserMovementState state = MOVEMENT_STATES.get(player.method_5667());
        if (state != null) FlightManager.recoverAfterTeleport(player, state, LASER_FLIGHT_PROFILE, true);
    }

    /**
     * Silenced players and players without laser vision cannot change level. For example, a
     * request of 7 stores 7, and a request of -3 stores 0. A request of 15 stores 10 when the
     * maximum is 10, or 14 when the maximum is 14. The action-bar message shows the stored level
     * times ten as a percentage.
     */
    public static void setIntensity(class_3222 player, int level) {
        if (PowerSilenceManager.isSilenced(player) || !HeatVisionAccess.hasLaserVision(player)) return;
        int clampedLevel = normalizeSelectableLevel(level, maximumIntensityLevel(player));
        INTENSITY_LEVELS.put(player.method_5667(), clampedLevel);
        player.method_7353(class_2561.method_43469("message.compoundv.laser_strength", clampedLevel * 10), true);
    }

    /**
     * Press and release handler for the beam key. A press may be swallowed by Homelander's key
     * handling, by a clash lock, by death, by loss of the power, or by an empty pool when a
     * damaging level is selected. Otherwise it opens or reuses the session.
     */
    public static void setActive(class_3222 player, boolean active) {
        if (PowerSilenceManager.isSilenced(player)) {
            stop(player);
            return;
        }
        if (active) {
            if (HomelanderAbilityManager.consumeAbilityOnePress(player)) return;
            long worldTime = player.method_51469().method_8510();
            if (EnergyBeamClashManager.isOwnerLocked(player, worldTime)) return;
            if (!player.method_5805() || !HeatVisionAccess.hasLaserVision(player)) return;
            // The empty-energy check only applies when the selected level is above 0. A glow-only
            // beam can therefore still be toggled at zero energy, because it costs nothing.
            if (INTENSITY_LEVELS.getOrDefault(player.method_5667(), 0) > 0 && movementState(player).energy <= 0.0 && !EnergyModifiers.hasUnlimitedEnergy(player)) {
                playEnergyFailSound(player, movementState(player));
                return;
            }
            // Pressing again while a session exists keeps that session and its beam lengths
            // instead of resetting them.
            LaserState state = ACTIVE.computeIfAbsent(player.method_5667(), ignored -> new LaserState());
            // The start sound plays once per audible stretch. prepare applies the same check every
            // tick in case the level changes while the beam is held.
            if (INTENSITY_LEVELS.getOrDefault(player.method_5667(), 0) > 0 && !state.soundActive) {
                state.soundActive = true;
                state.soundTicks = 0;
                playBeamStartSound(player);
            }
            // A fresh press cancels any release that was still waiting for a clash to end.
            state.stopAfterClash = false;
        } else {
            HomelanderAbilityManager.releaseKey(player, 1);
            LaserState state = ACTIVE.get(player.method_5667());
            // Releasing during a clash this beam owns only marks the session. tick stops it on the
            // first tick that no longer finds a clash point, so the clash is not broken off
            // mid-exchange.
            if (state != null && state.clashOwned) {
                state.stopAfterClash = true;
            } else {
                stop(player);
            }
        }
    }

    public static boolean isActive(class_3222 player) {
        return ACTIVE.containsKey(player.method_5667());
    }

    /**
     * The result is never below 10. EmpoweredPowerModifiers can raise it, and it is used as the
     * top level a player can select.
     */
    public static int maximumIntensityLevel(class_3222 player) {
        return Math.max(
            MAX_INTENSITY_LEVEL,
            EmpoweredPowerModifiers.effectiveLevel(
                player,
                EmpoweredPowerModifiers.Numeric.LASER_MAXIMUM_INTENSITY_LEVEL,
                MAX_INTENSITY_LEVEL
            )
        );
    }

    /**
     * Requests up to 10 are only floored at 0. Anything above 10 jumps straight to the full
     * maximum rather than being capped. For example, with a maximum of 14, a request of 11 gives
     * 14, and with a maximum of 10 it gives 10.
     */
    private static int normalizeSelectableLevel(int level, int maximumLevel) {
        if (level <= MAX_INTENSITY_LEVEL) return Math.max(0, level);
        return maximumLevel > MAX_INTENSITY_LEVEL ? maximumLevel : MAX_INTENSITY_LEVEL;
    }

    public static boolean isActive(PowerCaster caster) {
        return caster != null && ACTIVE.containsKey(caster.uuid());
    }

    /**
     * True only for a mob session that start marked as a mobile burst, meaning the mob could use a
     * mobile laser burst toward its target.
     */
    public static boolean usesMobileMobBurst(PowerCaster caster) {
        LaserState state = caster == null ? null : ACTIVE.get(caster.uuid());
        return state != null && state.mobSession && state.mobMobileBurst;
    }

    public static int mobPrechargeTicks() {
        return MOB_PRECHARGE_TICKS;
    }

    public static MobFlightProfile mobFlightProfile() {
        return MOB_FLIGHT_PROFILE;
    }

    /**
     * A mob may open a beam only under all of these conditions. It is a living mob with a locked
     * target that is alive and in the same world. The mob passes its method_6057 check against
     * that target. It is not recovering its flight resource. It holds enough energy, unless that
     * energy is unlimited. Its current aim lies within the 32-degree start cone toward the
     * target's head point.
     */
    public static boolean canStartMobBeam(PowerCaster caster) {
        if (caster == null || !(caster.entity() instanceof class_1308 mob) || !caster.alive()) return false;
        class_1309 target = caster.lockedTarget();
        if (target == null || !target.method_5805() || target.method_37908() != mob.method_37908() || !mob.method_6057(target)) return false;
        if (MobFlightController.isRecoveringFlightResource(mob)) return false;
        if (!EnergyModifiers.hasUnlimitedEnergy(mob)) {
            double maximum = MobResourceAccess.maximum(HeatVisionAccess.resourcePower(caster));
            // A maximum of zero or less also blocks the start, so a caster without a resource pool
            // cannot begin.
            if (maximum <= 0.0 || getEnergy(caster) < maximum * MOB_MINIMUM_BEAM_START_FRACTION) return false;
        }
        class_243 targetDirection = directionToTarget(mob, target);
        return directionWithin(MobAimController.currentDirection(mob), targetDirection, MOB_START_AIM_DEGREES);
    }

    /**
     * Opens a mob session with level 0 and the caster's aim direction, with straight ahead along
     * +Z as the fallback. It also records the target for the wider hitbox and fixes how long the
     * beam will fire. It returns false when a session already exists, so a mob cannot stack beams.
     */
    public static boolean start(PowerCaster caster) {
        if (caster == null || !caster.alive() || !HeatVisionAccess.hasLaserVision(caster.entity()) || ACTIVE.containsKey(caster.uuid())) return false;
        if (!canStartMobBeam(caster)) return false;
        LaserState state = new LaserState();
        state.mobSession = true;
        state.mobIntensityLevel = 0;
        state.direction = normalizedDirection(caster.aimDirection(), new class_243(0.0, 0.0, 1.0));
        class_1309 target = caster.lockedTarget();
        state.mobTargetUuid = target == null ? null : target.method_5667();
        state.mobMobileBurst = caster.entity() instanceof class_1308 mob && MobFlightController.canUseMobileLaserBurst(mob, target);
        // Burst length varies per caster and start time within the allowed range.
        long identity = caster.uuid().getMostSignificantBits() ^ caster.uuid().getLeastSignificantBits() ^ caster.world().method_8510() * -7046029254386353131L;
        int minimumFireTicks = state.mobMobileBurst ? MOB_MOBILE_MINIMUM_FIRE_TICKS : MOB_MINIMUM_FIRE_TICKS;
        int maximumFireTicks = state.mobMobileBurst ? MOB_MOBILE_MAXIMUM_FIRE_TICKS : MOB_MAXIMUM_FIRE_TICKS;
        // floorMod keeps the offset non-negative even when identity is negative. For a normal
        // burst the range holds 132 - 96 + 1 = 37 values, giving 96 to 132 ticks. A mobile burst
        // gives 40 to 80 ticks.
        int fireTicks = minimumFireTicks + (int)Math.floorMod(identity, maximumFireTicks - minimumFireTicks + 1L);
        state.mobMaximumFireTicks = fireTicks;
        ACTIVE.put(caster.uuid(), state);
        return true;
    }

    /**
     * Steps a mob session once per AI tick, with actionAge counting ticks since the action began.
     * It returns true while the session should continue and false once it has ended or was never
     * running, and the caller uses that to end the action.
     */
    public static boolean tick(PowerCaster caster, int actionAge) {
        if (caster == null) return false;
        LaserState state = ACTIVE.get(caster.uuid());
        if (state == null || !state.mobSession || !caster.alive()) return false;
        // The beam direction turns toward the target before the aim check, so aimReady is judged
        // against this tick's tracked direction.
        commitMobDirection(caster, state);
        class_1309 target = caster.lockedTarget();
        if (target != null) state.mobTargetUuid = target.method_5667();
        boolean aimReady = target != null && target.method_5805() && target.method_37908() == caster.entity().method_37908() && caster.entity() instanceof class_1308 mob &&
            mob.method_6057(target) &&
            directionWithin(state.direction, directionToTarget(mob, target), MOB_FIRE_AIM_DEGREES);
        // Before firing starts, the beam stays glow only. For the first 20 ticks it always waits.
        // After that it waits for aim, and it gives up at 60 ticks unless a clash has claimed the
        // beam.
        if (!state.mobFiringStarted) {
            state.mobIntensityLevel = 0;
            if (actionAge < MOB_PRECHARGE_TICKS) return true;
            if (!aimReady) {
                if (!state.clashOwned && actionAge >= MOB_MAXIMUM_SETUP_TICKS) {
                    stop(caster);
                    return false;
                }
                return true;
            }
            state.mobFiringStarted = true;
        }
        state.mobFireTicks++;
        // Intensity ramps up with firing time, one level every six ticks, and is capped at 10. For
        // example, tick 5 gives 0, tick 6 gives 1, tick 33 gives 5, and tick 60 or later gives 10.
        state.mobIntensityLevel = Math.max(0, Math.min(MAX_INTENSITY_LEVEL, state.mobFireTicks / 6));
        // A beam that owns a clash keeps firing past its planned length, so the mob does not drop
        // out of an active clash.
        if (!state.clashOwned && state.mobFireTicks >= state.mobMaximumFireTicks) {
            stop(caster);
            return false;
        }
        return true;
    }

    private static class_243 directionToTarget(class_1308 mob, class_1309 target) {
        // The vector runs from the point the mob's method_33571 returns to the target's aim point.
        // If that vector cannot serve as a direction, mob.method_5720() is used instead.
        class_243 delta = mobLaserTargetPoint(target).method_1020(mob.method_33571());
        return normalizedDirection(delta, mob.method_5720());
    }

    /**
     * The aim point is at the target's horizontal position. Its height is the larger of
     * method_23320 and the base Y plus 90% of method_17682, which places the beam near the top of
     * tall hitboxes.
     */
    private static class_243 mobLaserTargetPoint(class_1309 target) {
        double headY = Math.max(
            target.method_23320(),
            target.method_23318() + target.method_17682() * 0.90
        );
        return new class_243(target.method_23317(), headY, target.method_23321());
    }

    /**
     * Compares the dot product of the two normalized directions with the cosine of the cone angle.
     * For 10 degrees the dot must be at least about 0.985. Negative angles count as 0, which
     * requires exact alignment.
     */
    private static boolean directionWithin(class_243 direction, class_243 targetDirection, double degrees) {
        class_243 first = normalizedDirection(direction, class_243.field_1353);
        class_243 second = normalizedDirection(targetDirection, class_243.field_1353);
        if (first.method_1027() < 1.0E-8 || second.method_1027() < 1.0E-8) return false;
        return first.method_1026(second) >= Math.cos(Math.toRadians(Math.max(0.0, degrees)));
    }

    /**
     * Flight tuning for laser-eyed mobs, used by the shared mob flight controller. It holds fixed
     * combat geometry and timing, config-driven speeds and hover height, energy costs per phase,
     * and the hooks for beam-linked shockwaves, contact hits and landing slams.
     */
    private static final MobFlightProfile MOB_FLIGHT_PROFILE = new MobFlightProfile() {
        @Override
        public boolean canStartFlight(MobPowerCaster caster, MobAbilitySpec spec) {
            // Flight needs both the laser-eyes power and the flight passive granted for that
            // power. It also needs at least 10 energy, unless energy is unlimited.
            return caster != null &&
                caster.has(ModPowers.LASER_EYES) &&
                PassiveAccess.hasForPower(
                    caster.entity(),
                    PassiveRegistry.FLIGHT,
                    ModPowers.LASER_EYES
                ) &&
                (EnergyModifiers.hasUnlimitedEnergy(caster.entity()) ||
                    LaserVisionManager.getEnergy(caster) >= FLIGHT_MINIMUM_START_ENERGY);
        }

        @Override
        public double hoverHeight(MobPowerCaster caster, MobFlightRuntime runtime) {
            return config.hoverHeight;
        }

        @Override
        public double maximumFlightSpeed(MobPowerCaster caster, MobFlightRuntime runtime) {
            return config.maximumFlightSpeed;
        }

        @Override
        public double takeoffUpwardAcceleration(MobPowerCaster caster, MobFlightRuntime runtime) {
            return config.flightUpwardAcceleration;
        }

        // Fixed mob combat values. The mob aims for a range of 16, prefers an altitude of 9 within
        // 6 to 12, ends a sortie after 260 ticks, and uses set orbit, strafe and contact-pass
        // distances. These are not read from the config.
        @Override
        public double preferredCombatRange(MobPowerCaster caster, MobFlightRuntime runtime) {
            return 16.0;
        }

        @Override
        public double preferredCombatAltitude(MobPowerCaster caster, MobFlightRuntime runtime) {
            return 9.0;
        }

        @Override
        public double minimumCombatAltitude(MobPowerCaster caster, MobFlightRuntime runtime) {
            return 6.0;
        }

        @Override
        public double maximumCombatAltitude(MobPowerCaster caster, MobFlightRuntime runtime) {
            return 12.0;
        }

        @Override
        public int maximumSortieTicks(MobPowerCaster caster, MobFlightRuntime runtime) {
            return 260;
        }

        @Override
        public double orbitSpeedRatio(MobPowerCaster caster, MobFlightRuntime runtime) {
            return 0.52;
        }

        @Override
        public double strafeSpeedRatio(MobPowerCaster caster, MobFlightRuntime runtime) {
            return 0.76;
        }

        @Override
        public double contactPassStagingDistance(MobPowerCaster caster, MobFlightRuntime runtime) {
            return 10.0;
        }

        @Override
        public double contactPassOvershootDistance(MobPowerCaster caster, MobFlightRuntime runtime) {
            return 8.0;
        }

        // Charges one tick's share of the per-second config cost, after MobVSystemManager adjusts
        // it. For example, a hover cost of 20 per second charges 1.0 per call. Phases not listed
        // cost 0, but they still go through tryConsume.
        @Override
        public boolean spendFlightEnergy(MobPowerCaster caster, MobFlightRuntime runtime, FlightPhase phase) {
            if (caster == null || !(caster.entity() instanceof class_1308 mob)) return false;
            double amount = switch (phase) {
                case TAKEOFF -> config.risingEnergyPerSecond / 20.0;
                case PREP_HOVER, ATTACK_HOVER, IDLE_HOVER -> config.hoverEnergyPerSecond / 20.0;
                case ATTACK_RUN, DIVE, REBOUND -> config.flightEnergyPerSecond / 20.0;
                default -> 0.0;
            };
            return MobResourceAccess.tryConsume(
                mob,
                ModPowers.LASER_EYES,
                MobVSystemManager.adjustResourceCost(mob, Math.max(0.0, amount))
            );
        }

        @Override
        public boolean shouldDive(MobPowerCaster caster, MobFlightRuntime runtime, class_1309 target) {
            return false;
        }

        @Override
        public boolean shouldUseAttackRun(MobPowerCaster caster, MobFlightRuntime runtime, class_1309 target) {
            if (caster == null || runtime == null || target == null || !target.method_5805()) return false;
            // Attack runs happen while not firing, when close, or on every third homing cycle.
            return !LaserVisionManager.isActive(caster) ||
                caster.entity().method_5739(target) <= 7.0 ||
                Math.floorMod(runtime.homingCycles(), 3) == 2;
        }

        @Override
        public boolean onFlightContact(MobPowerCaster caster, MobFlightRuntime runtime, class_1309 target, FlightPhase phase) {
            // Only attack-run and dive contacts deliver an impact. Any other phase reports that no
            // impact took place.
            if (phase != FlightPhase.ATTACK_RUN && phase != FlightPhase.DIVE) return false;
            return performMobFlightImpact(caster, target);
        }

        @Override
        public void onFlightTick(MobPowerCaster caster, MobFlightRuntime runtime) {
            if (caster == null || runtime == null || !runtime.isAirborne()) return;
            if (runtime.phase() != FlightPhase.ATTACK_RUN && runtime.phase() != FlightPhase.DIVE) return;
            // The direction is committed here as well, so the shockwave normal below follows the
            // direction tracked this tick.
            commitMobDirection(caster, ACTIVE.get(caster.uuid()));
            if (caster.world().method_8510() % FLIGHT_SHOCKWAVE_INTERVAL_TICKS != 0L) return;
            // The shockwave ring is centred at 55% of the mob's height and faces along the
            // reversed beam direction.
            class_243 center = caster.entity().method_19538().method_1031(0.0, caster.entity().method_17682() * 0.55, 0.0);
            class_243 normal = authoritativeDirection(caster).method_22882();
            LaserVisionNetworking.broadcastFlightShockwave(caster.world(), center, normal, FLIGHT_SHOCKWAVE_RADIUS);
        }

        @Override
        public void onPhaseChanged(MobPowerCaster caster, MobFlightRuntime runtime, FlightPhase previous, FlightPhase next) {
            if (next != FlightPhase.GROUND_LOCKOUT || caster == null || runtime == null) return;
            // The drop is measured from the highest point of the flight. Landing 6 or more blocks
            // below that peak triggers a slam scaled by FlightManager. For example, a peak of 80
            // and a landing at 72 gives a drop of 8.
            double drop = Math.max(0.0, runtime.peakY() - caster.entity().method_23318());
            if (drop >= 6.0) {
                performFlightLandingSlam(caster.mob(), caster.entity().method_19538(), FlightManager.slamScaleForDistance(drop), true, true);
            }
        }

        @Override
        public void broadcastFlightVisual(MobPowerCaster caster, FlightPhase phase) {
            if (caster == null) return;
            // Client visual codes: 0 for rising, 1 for hovering, 2 for a fast run, 3 for a dive,
            // and -1 for none. The player profile also sends 4 for a held forward sprint.
            int mode = switch (phase) {
                case TAKEOFF, REBOUND, RISING -> 0;
                case PREP_HOVER, ATTACK_HOVER, IDLE_HOVER, LANDING, HOVER -> 1;
                case ATTACK_RUN, SPRINT -> 2;
                case DIVE -> 3;
                default -> -1;
            };
            LaserVisionNetworking.broadcastFlight(caster.entity(), mode);
        }

        @Override
        public void clearFlightVisual(MobPowerCaster caster) {
            if (caster != null) LaserVisionNetworking.broadcastFlight(caster.entity(), -1);
        }
    };

    /**
     * A mob's attack-run or dive contact becomes a slam at scale 1 centred on the target's
     * bounding-box center. It costs slam energy and draws no ground ring. The shockwave is
     * broadcast only when the slam actually happened, for example not when energy ran short.
     */
    public static boolean performMobFlightImpact(MobPowerCaster caster, class_1309 target) {
        if (caster == null || target == null || !target.method_5805() || target == caster.entity()) return false;
        commitMobDirection(caster, ACTIVE.get(caster.uuid()));
        // This falls back to the current LaserConfig, so the impact still works if register has
        // not set the config.
        LaserConfig activeConfig = config == null ? LaserConfig.current() : config;
        float scale = 1.0F;
        class_243 impactCenter = target.method_5829().method_1005();
        if (!performFlightLandingSlam(caster.mob(), impactCenter, scale, false, true)) return false;
        LaserVisionNetworking.broadcastFlightShockwave(
            caster.world(),
            impactCenter,
            authoritativeDirection(caster).method_22882(),
            activeConfig.landingSlamRadius * scale
        );
        return true;
    }

    public static void stop(PowerCaster caster) {
        if (caster != null) stop(caster.entity());
    }

    /**
     * Calling this creates movement state for the player if none exists. The energy is clamped
     * before it is returned, so the result always lies between 0 and the configured maximum.
     */
    public static double getEnergy(class_3222 player) {
        LaserMovementState state = movementState(player);
        normalizeEnergy(state);
        return state.energy;
    }

    /**
     * Players read the laser pool, and mobs read their resource for the caster's heat-vision
     * power. Any other entity reports 0.
     */
    public static double getEnergy(PowerCaster caster) {
        if (caster == null) return 0.0;
        if (caster.entity() instanceof class_3222 player) return getEnergy(player);
        if (caster.entity() instanceof class_1308 mob) {
            return MobResourceAccess.get(mob, HeatVisionAccess.resourcePower(caster));
        }
        return 0.0;
    }

    /**
     * All-or-nothing spend for other abilities. It rejects NaN, infinite and negative requests. A
     * tolerance of 1e-6 lets a pool of 4.9999995 pay a cost of 5. The cost is adjusted by the
     * V-system before the check, so the check and the deduction use the same amount.
     */
    public static boolean tryConsumeAbilityEnergy(PowerCaster caster, double requested) {
        if (caster == null || !Double.isFinite(requested) || requested < 0.0) return false;
        if (caster.entity() instanceof class_3222 player) {
            double adjusted = VSystemManager.adjustResourceCost(player, requested);
            if (!EnergyModifiers.hasUnlimitedEnergy(player) &&
                getEnergy(player) + 0.000001 < adjusted) {
                return false;
            }
            consumeAbilityEnergyClamped(player, adjusted);
            return true;
        }
        if (caster.entity() instanceof class_1308 mob) {
            double adjusted = MobVSystemManager.adjustResourceCost(mob, requested);
            return MobResourceAccess.tryConsume(
                mob,
                HeatVisionAccess.resourcePower(caster),
                adjusted
            );
        }
        return false;
    }

    /**
     * Partial spend: the player pays whatever is available, up to the request, and the amount
     * actually taken is returned. For example, 3 energy with a request of 5 returns 3 and leaves
     * 0. Unlimited energy refills the pool and returns the full request. Any real spend blocks
     * recharge for the delay period.
     */
    public static double consumeAbilityEnergyClamped(class_3222 player, double requested) {
        LaserMovementState state = movementState(player);
        normalizeEnergy(state);
        // Even a zero or negative request re-sends the energy display, but it spends nothing.
        if (requested <= 0.0) {
            sendEnergy(player, state);
            return 0.0;
        }
        if (EnergyModifiers.hasUnlimitedEnergy(player)) {
            state.energy = config.maximumEnergy;
            sendEnergy(player, state);
            return requested;
        }
        double consumed = Math.min(state.energy, requested);
        state.energy = Math.max(0.0, state.energy - consumed);
        if (consumed > 0.0) {
            state.spentEnergyThisTick = true;
            state.lastEnergyUseTick = player.method_37908().method_8510();
        }
        sendEnergy(player, state);
        return consumed;
    }

    /**
     * Forces a player beam on at a level clamped to 0 to 10. Unlike the chosen level, this one is
     * not raised to any empowered maximum. It also clears a pending release, so the beam runs
     * until stopUncontrolledLaser is called or the power is lost.
     */
    public static void setUncontrolledLaser(class_3222 player, int level) {
        if (!player.method_5805() || !HeatVisionAccess.hasLaserVision(player)) {
            stopUncontrolledLaser(player);
            return;
        }
        UNCONTROLLED_INTENSITY_LEVELS.put(player.method_5667(), Math.max(0, Math.min(MAX_INTENSITY_LEVEL, level)));
        LaserState state = ACTIVE.computeIfAbsent(player.method_5667(), ignored -> new LaserState());
        state.stopAfterClash = false;
    }

    public static void stopUncontrolledLaser(class_3222 player) {
        UNCONTROLLED_INTENSITY_LEVELS.remove(player.method_5667());
        stop(player);
    }

    /**
     * Prepares one tick's beam geometry and stats for a player or a mob. It returns null, after
     * stopping the session, when the owner is dead, is a silenced player, or has lost laser
     * vision.
     */
    private static PreparedLaser prepare(class_1309 player, LaserState state) {
        if (!player.method_5805() || player instanceof class_3222 serverPlayer && PowerSilenceManager.isSilenced(serverPlayer) || !HeatVisionAccess.hasLaserVision(player)) {
            stop(player);
            return null;
        }
        // A player beam follows the look vector from method_5828. A mob beam keeps its tracked
        // direction and falls back to the look vector only when the stored direction cannot be
        // used.
        class_243 authoritativeDirection = state.mobSession
            ? normalizedDirection(state.direction, player.method_5828(1.0F).method_1029())
            : player.method_5828(1.0F).method_1029();
        state.direction = authoritativeDirection;
        // The level is taken from the first source that applies: the mob ramp, then the forced
        // uncontrolled level, then the player's chosen level.
        int intensityLevel = state.mobSession ? state.mobIntensityLevel : UNCONTROLLED_INTENSITY_LEVELS.containsKey(player.method_5667())
            ? UNCONTROLLED_INTENSITY_LEVELS.getOrDefault(player.method_5667(), 0)
            : INTENSITY_LEVELS.getOrDefault(player.method_5667(), 0);
        // A stored chosen level is normalized again every tick. If the player's maximum has
        // changed since the level was set, the stored entry is rewritten to match.
        if (!state.mobSession && !UNCONTROLLED_INTENSITY_LEVELS.containsKey(player.method_5667()) && player instanceof class_3222 serverPlayer) {
            int normalized = normalizeSelectableLevel(intensityLevel, maximumIntensityLevel(serverPlayer));
            if (normalized != intensityLevel) {
                intensityLevel = normalized;
                INTENSITY_LEVELS.put(player.method_5667(), normalized);
            }
        }
        // Records whether the previous tick was glow only, before the state is overwritten. This
        // lets the beam lengths reset on the tick a real beam begins.
        boolean wasGlowOnly = state.intensityLevel == 0;
        state.intensityLevel = intensityLevel;
        // Level 1 or lower maps to a fraction of 0, and each level above adds 1/9. Level 5 gives
        // about 0.444 and level 10 gives 1.0. Levels above 10 give fractions above 1, which push
        // every interpolated stat past its configured maximum.
        state.intensityFraction = intensityLevel <= 1 ? 0.0F : (intensityLevel - 1) / 9.0F;
        // Damage, mining speed, beam size, collision radius and particle budget all come from one
        // shared fraction. The collision radius is the base radius times the size multiplier.
        state.damagePerTick = lerp(config.baseDamagePerTick, config.maximumDamagePerTick, state.intensityFraction) * DAMAGE_SCALE;
        state.blockBreakingSpeed = applyBlockBreakingSpeedBuff(lerp(config.baseBlockBreakingSpeed, config.maximumBlockBreakingSpeed, state.intensityFraction));
        state.sizeMultiplier = lerp(config.baseBeamSize, config.maximumBeamSize, state.intensityFraction);
        state.collisionRadius = (float)(config.baseBeamCollisionRadius * state.sizeMultiplier);
        state.blockImpactParticleBudget = lerp(config.minimumBlockImpactParticles, config.maximumBlockImpactParticles, state.intensityFraction);
        // The age counts prepared ticks and paces both the damage interval and the ignition
        // interval.
        state.age++;

        // The start and stop sounds follow the change between glow only and a real beam, so
        // changing level while the key is held is audible.
        if (state.intensityLevel > 0 && !state.soundActive) {
            state.soundActive = true;
            state.soundTicks = 0;
            playBeamStartSound(player);
        } else if (state.intensityLevel == 0 && state.soundActive) {
            state.soundActive = false;
            state.soundTicks = 0;
            playBeamStopSound(player);
        }

        // The right and face-up axes are built from the aim direction and world up. When the aim
        // is nearly vertical, that product degenerates and fixed axes are used instead, so the eye
        // offsets stay finite.
        class_243 right = authoritativeDirection.method_1036(new class_243(0.0, 1.0, 0.0));
        if (right.method_1027() < 1.0E-6) {
            right = new class_243(1.0, 0.0, 0.0);
        } else {
            right = right.method_1029();
        }
        class_243 faceUp = right.method_1036(authoritativeDirection);
        if (faceUp.method_1027() < 1.0E-6) {
            faceUp = new class_243(0.0, 1.0, 0.0);
        } else {
            faceUp = faceUp.method_1029();
        }
        // Both beams start from one eye center. It sits 0.12 in front of the eye position, along
        // the aim, and is shifted along face-up by the per-entity vertical offset. The two origins
        // then sit half the eye separation to either side.
        class_243 eyeCenter = laserEyePos(player, authoritativeDirection)
            .method_1019(authoritativeDirection.method_1021(0.12))
            .method_1019(faceUp.method_1021(eyeVerticalOffset(player)));
        double separation = eyeSeparation(player);
        class_243 leftStart = eyeCenter.method_1020(right.method_1021(separation / 2.0));
        class_243 rightStart = eyeCenter.method_1019(right.method_1021(separation / 2.0));

        // When a real beam starts after glow only, both lengths go back to zero so the beam grows
        // out from the eyes instead of appearing at full length.
        if (intensityLevel > 0 && wasGlowOnly) {
            state.left.distance = 0.0;
            state.right.distance = 0.0;
        }

        return new PreparedLaser(player, state, authoritativeDirection, eyeCenter, leftStart, rightStart);
    }

    /**
     * Applies one prepared beam. It settles clash ownership and pending releases, charges energy,
     * extends both beams, applies mining and ignition, damages the entities hit, and broadcasts a
     * snapshot.
     */
    private static void tick(PreparedLaser laser, EnergyBeamClashManager.ClashResult clash) {
        class_1309 player = laser.player();
        LaserState state = laser.state();
        class_3218 world = (class_3218)player.method_37908();
        class_243 clashPoint = clash == null ? null : clash.point();
        // With no clash point this tick the beam no longer owns a clash. A release that was
        // waiting on the clash takes effect now.
        if (clashPoint == null) {
            state.clashOwned = false;
            if (state.stopAfterClash) {
                stop(player);
                return;
            }
        }

        // A glow-only beam clears any mining, resets both lengths, and broadcasts zero-length
        // beams flagged as glow. The energy charge and collision steps below are skipped.
        if (state.intensityLevel == 0) {
            resetBeam(world, state.left, 0, player.method_5628());
            resetBeam(world, state.right, 1, player.method_5628());
            LaserVisionNetworking.broadcastState(player, new LaserSnapshot(
                laser.leftStart(), laser.leftStart(), LaserImpactType.NONE,
                laser.rightStart(), laser.rightStart(), LaserImpactType.NONE,
                laserColor(player), BeamCoreProfile.fromName(config.beamCoreProfile), 0.0F, state.sizeMultiplier, state.blockImpactParticleBudget, true
            ));
            return;
        }

        // Only a player beam running at the chosen level pays energy. Forced uncontrolled beams
        // and beams locked in a clash do not. When the charge fails, the fail sound plays, the
        // session stops, and the display is refreshed.
        if (!state.mobSession && !UNCONTROLLED_INTENSITY_LEVELS.containsKey(player.method_5667()) && clashPoint == null) {
            class_3222 serverPlayer = (class_3222)player;
            LaserMovementState movementState = movementState(serverPlayer);
            // For example, with config costs of 10 to 100 per second, level 4 has a fraction of
            // 3/9 and costs 40 per second, which is 2 per tick before the heat-vision drain
            // multiplier.
            double cost = beamEnergyCostPerTick(state.intensityLevel) * HeatVisionAccess.beamDrainMultiplier(serverPlayer);
            if (!spendEnergy(serverPlayer, movementState, cost)) {
                playEnergyFailSound(serverPlayer, movementState);
                stop(player);
                sendEnergy(serverPlayer, movementState);
                return;
            }
        } else if (state.mobSession && clashPoint == null) {
            class_1308 mob = (class_1308)player;
            double cost = MobVSystemManager.adjustResourceCost(mob, beamEnergyCostPerTick(state.intensityLevel) * HeatVisionAccess.beamDrainMultiplier(mob));
            if (!MobResourceAccess.tryConsume(mob, HeatVisionAccess.resourcePower(mob), cost)) {
                stop(player);
                return;
            }
        }

        // Both beams add to one ordered set, so an entity hit by both beams takes damage once per
        // damage tick.
        Set<class_1309> entityTargets = new LinkedHashSet<>();
        class_243 aimDirection = laser.direction();
        BeamCollision leftCollision = advanceBeam(player, state.left, laser.leftStart(), aimDirection, clashPoint, state.collisionRadius, entityTargets, state.mobSession ? state.mobTargetUuid : null);
        BeamCollision rightCollision = advanceBeam(player, state.right, laser.rightStart(), aimDirection, clashPoint, state.collisionRadius, entityTargets, state.mobSession ? state.mobTargetUuid : null);
        emitSurfaceHeatMarks(player, leftCollision, state.sizeMultiplier);
        emitSurfaceHeatMarks(player, rightCollision, state.sizeMultiplier);
        // The sustain sound runs along the segment between the midpoint of the two origins and the
        // midpoint of the two beam ends. It adds the impact loop when either beam hits something.
        playBeamSustainSound(player, state, laser.leftStart().method_1019(laser.rightStart()).method_1021(0.5), leftCollision.end().method_1019(rightCollision.end()).method_1021(0.5), leftCollision.impactType() != LaserImpactType.NONE || rightCollision.impactType() != LaserImpactType.NONE);

        updateMining(player, state.left, leftCollision.impactedBlocks(), 0, state.blockBreakingSpeed);
        // Blocks the left beam already mines are removed from the right beam's set, so a shared
        // block advances once per tick and carries a single overlay.
        Set<class_2338> rightBlocks = new HashSet<>(rightCollision.impactedBlocks());
        rightBlocks.removeAll(leftCollision.impactedBlocks());
        updateMining(player, state.right, rightBlocks, 1, state.blockBreakingSpeed);

        // Damage is dealt only on ticks where the beam age is a multiple of the configured
        // interval. For example, an interval of 4 hits on ages 4, 8, 12 and so on.
        if (config.damageEntities && state.age % config.damageIntervalTicks == 0) {
            for (class_1309 target : entityTargets) {
                // The target's velocity is saved before the hit and written back after a
                // successful one. As a result, beam damage leaves the target's motion as it was.
                class_243 velocityBeforeDamage = target.method_18798();
                target.field_6008 = 0;
                boolean damageApplied = target.method_5643(
                    ModDamageTypes.source(
                        (class_3218)player.method_37908(),
                        state.intensityLevel <= 1 ? ModDamageTypes.LASER_POINTER : ModDamageTypes.LASER_EYES,
                        player
                    ),
                    state.damagePerTick
                );
                if (damageApplied) {
                    target.method_18799(velocityBeforeDamage);
                    target.field_6037 = true;
                }
            }
        }

        LaserVisionNetworking.broadcastState(player, new LaserSnapshot(
            laser.leftStart(), leftCollision.end(), leftCollision.impactType(),
            laser.rightStart(), rightCollision.end(), rightCollision.impactType(),
            laserColor(player), BeamCoreProfile.fromName(config.beamCoreProfile), state.intensityFraction, state.sizeMultiplier, state.blockImpactParticleBudget, false
        ));
    }

    /**
     * Heat marks are sent only for block and flammable-block impacts. Two marks, indexed 0 and 1,
     * go at the hit position, facing along the hit side. Their size has a floor of 0.08: a size
     * multiplier of 0.5 gives 0.065, which is raised to 0.08.
     */
    private static void emitSurfaceHeatMarks(class_1309 source, BeamCollision collision, float sizeMultiplier) {
        class_3965 hit = collision.blockHit();
        if (hit == null || collision.impactType() != LaserImpactType.BLOCK && collision.impactType() != LaserImpactType.FLAMMABLE_BLOCK) return;
        class_243 normal = class_243.method_24954(hit.method_17780().method_10163());
        float size = Math.max(0.08F, 0.13F * sizeMultiplier);
        LaserVisionNetworking.broadcastHeatMark(source, hit.method_17784(), normal, size, 1.0F, 0);
        LaserVisionNetworking.broadcastHeatMark(source, hit.method_17784(), normal, size, 1.0F, 1);
    }

    /**
     * The reach given to the clash calculator is the longer beam's length plus one more travel
     * step, capped at maximum range. It is where the beam could reach by the end of this tick.
     */
    private static double predictedReach(LaserState state) {
        return Math.min(config.maximumRange, Math.max(state.left.distance, state.right.distance) + config.beamTravelSpeed);
    }

    /**
     * Grows one beam by beamTravelSpeed per tick, up to maximumRange. For example, a speed of 4
     * and a range of 64 reach full length after 16 ticks. The nearer of a block hit and an entity
     * hit ends the beam. With neither, it stops at its new length, or at the clash point.
     */
    private static BeamCollision advanceBeam(class_1309 player, BeamState beam, class_243 start, class_243 direction, class_243 clashPoint, float collisionRadius, Set<class_1309> entityTargets, UUID preferredTargetUuid) {
        class_3218 world = (class_3218)player.method_37908();
        double naturalDistance = Math.min(config.maximumRange, beam.distance + config.beamTravelSpeed);
        double clashDistance = clashPoint == null ? Double.POSITIVE_INFINITY : start.method_1022(clashPoint);
        // The eye-separation margin lets both beams reach a shared clash point on the same tick,
        // even though their origins sit at slightly different distances from it.
        boolean reachesClash = clashDistance <= naturalDistance + eyeSeparation(player);
        double desiredDistance = reachesClash ? clashDistance : naturalDistance;
        class_243 desiredEnd = reachesClash ? clashPoint : start.method_1019(direction.method_1021(desiredDistance));

        ThickBlockHit thickBlockHit = raycastBlocks(player, start, desiredEnd, collisionRadius);
        class_3965 blockHit = thickBlockHit == null ? null : thickBlockHit.hit();
        double blockDistance = thickBlockHit == null ? Double.POSITIVE_INFINITY : thickBlockHit.distance();
        class_3966 entityHit = raycastEntities(player, start, desiredEnd, collisionRadius, preferredTargetUuid);
        double entityDistance = entityHit == null ? Double.POSITIVE_INFINITY : start.method_1022(entityHit.method_17784());

        // An entity strictly nearer than any block wins and ends the beam there, and the block
        // mining under this beam is abandoned. A tie goes to the block.
        if (entityDistance < blockDistance) {
            beam.distance = entityDistance;
            clearMining(world, beam, beam.index, player.method_5628());
            // Grabbed blocks take a fixed 2.0 beam damage directly and are not added to the damage
            // targets. Tentacle hitboxes send the damage to their living parent tentacle.
            if (entityHit.method_17782() instanceof GrabbedBlockEntity grabbedBlock) {
                GrabbedBlockManager.applyBeamDamage(grabbedBlock, player, 2.0F);
            } else if (entityHit.method_17782() instanceof class_1309 livingEntity) {
                entityTargets.add(livingEntity);
            } else if (entityHit.method_17782() instanceof ButcherTentacleHitboxEntity proxy) {
                ButcherTentacleEntity parent = proxy.parentTentacle();
                if (parent != null && parent.method_5805()) entityTargets.add(parent);
            }
            return new BeamCollision(entityHit.method_17784(), null, Set.of(), LaserImpactType.ENTITY);
        }

        // A block hit sets the beam length to the distance along the central line. It may start a
        // fire, and it collects the whole patch of blocks the thick beam is touching for mining.
        if (blockDistance != Double.POSITIVE_INFINITY) {
            beam.distance = blockDistance;
            boolean flammable = stateCanIgnite(world.method_8320(blockHit.method_17777()));
            if (flammable) tryIgnite(world, blockHit, player);
            Set<class_2338> impactedBlocks = collectImpactedBlocks(
                world, thickBlockHit.centerEnd(), desiredEnd.method_1020(start).method_1029(),
                collisionRadius, blockHit.method_17777()
            );
            return new BeamCollision(thickBlockHit.centerEnd(), blockHit, impactedBlocks, flammable
                ? LaserImpactType.FLAMMABLE_BLOCK : LaserImpactType.BLOCK);
        }

        // No hit: the beam takes its desired length. The impact is reported as a clash only when
        // that length came from the clash point.
        beam.distance = desiredDistance;
        clearMining(world, beam, beam.index, player.method_5628());
        return new BeamCollision(desiredEnd, null, Set.of(), reachesClash
            ? LaserImpactType.CLASH : LaserImpactType.NONE);
    }

    /**
     * Finds the solid blocks inside a disc-shaped slab across the beam at the impact point. A
     * block must lie within 0.8 of the impact plane along the beam, and within radius + 0.72 of
     * the beam axis. The primary block is always included. A radius under 0.5 returns only the
     * primary block.
     */
    private static Set<class_2338> collectImpactedBlocks(
        class_3218 world,
        class_243 impactCenter,
        class_243 direction,
        double radius,
        class_2338 primary
    ) {
        Set<class_2338> result = new HashSet<>();
        result.add(primary.method_10062());
        if (radius < 0.5) return result;

        // The search covers a cube around the impact. For example, a radius of 0.6 gives
        // searchRadius 2 and a 5 by 5 by 5 cube of 125 candidates, with an allowed radius of 1.32.
        int searchRadius = (int)Math.ceil(radius + 1.0);
        class_2338 center = class_2338.method_49638(impactCenter);
        for (class_2338 candidate : class_2338.method_10097(
            center.method_10069(-searchRadius, -searchRadius, -searchRadius),
            center.method_10069(searchRadius, searchRadius, searchRadius)
        )) {
            class_2680 state = world.method_8320(candidate);
            if (state.method_26215()) continue;
            // The offset is measured from method_24953 of the candidate. Its projection on the
            // beam gives the depth, and the squared offset minus the depth squared gives the
            // squared distance from the axis.
            class_243 offset = class_243.method_24953(candidate).method_1020(impactCenter);
            double depth = offset.method_1026(direction);
            if (Math.abs(depth) > 0.8) continue;
            double radialSquared = Math.max(0.0, offset.method_1027() - depth * depth);
            double allowedRadius = radius + 0.72;
            if (radialSquared <= allowedRadius * allowedRadius) result.add(candidate.method_10062());
        }
        return result;
    }

    /**
     * Approximates a thick beam with nine parallel rays: one on the axis, four at the radius along
     * the side and up axes, and four on the diagonals. The nearest valid hit among them wins. It
     * returns null when start and end coincide.
     */
    private static ThickBlockHit raycastBlocks(class_1309 player, class_243 start, class_243 end, double radius) {
        class_243 direction = end.method_1020(start);
        if (direction.method_1027() < 1.0E-6) return null;
        direction = direction.method_1029();
        class_243 side = direction.method_1036(new class_243(0.0, 1.0, 0.0));
        if (side.method_1027() < 1.0E-6) {
            side = new class_243(1.0, 0.0, 0.0);
        } else {
            side = side.method_1029();
        }
        class_243 up = side.method_1036(direction).method_1029();
        class_243[] offsets = new class_243[]{
            class_243.field_1353,
            side.method_1021(radius),
            side.method_1021(-radius),
            up.method_1021(radius),
            up.method_1021(-radius),
            side.method_1019(up).method_1029().method_1021(radius),
            side.method_1020(up).method_1029().method_1021(radius),
            side.method_1021(-1.0).method_1019(up).method_1029().method_1021(radius),
            side.method_1021(-1.0).method_1020(up).method_1029().method_1021(radius)
        };
        ThickBlockHit closest = null;
        double pathLength = start.method_1022(end);
        // Each sample ray starts 0.35 blocks ahead, or half the path if the path is shorter. Hits
        // that land inside the caster's box, grown by the beam radius plus 0.10 with a floor of
        // 0.15, are skipped, so the caster's own surroundings do not block the beam.
        class_243 safeStart = start.method_1019(direction.method_1021(Math.min(0.35, pathLength * 0.5)));
        class_238 casterEnvelope = player.method_5829().method_1014(Math.max(0.15, radius + 0.10));
        for (class_243 offset : offsets) {
            class_243 sampleStart = safeStart.method_1019(offset);
            class_3965 hit = ((class_3218)player.method_37908()).method_17742(new class_3959(
                sampleStart,
                end.method_1019(offset),
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                player
            ));
            if (hit.method_17783() == class_239.class_240.field_1333 || casterEnvelope.method_1006(hit.method_17784())) continue;
            // The distance is the hit's projection onto the beam axis, measured from the true
            // start rather than the shifted sample start. A hit by an outer ray is therefore
            // ranked by how far along the beam it lies, and centerEnd is placed back on the axis.
            double distance = hit.method_17784().method_1020(start).method_1026(direction);
            if (distance >= 0.0 && (closest == null || distance < closest.distance())) {
                closest = new ThickBlockHit(hit, distance, start.method_1019(direction.method_1021(distance)));
            }
        }
        return closest;
    }

    /**
     * Finds the entity whose hitbox, grown by the beam radius, the segment enters first. Starting
     * with the full segment length squared excludes anything beyond the end. A hitbox that already
     * contains the start counts as a hit at distance 0.
     */
    private static class_3966 raycastEntities(class_1309 player, class_243 start, class_243 end, double radius, UUID preferredTargetUuid) {
        class_1297 closestEntity = null;
        class_243 closestPosition = null;
        double closestDistanceSquared = start.method_1025(end);
        // The search box around the segment is padded by the radius plus 0.8, so grown hitboxes
        // near the ends are not missed.
        class_238 searchArea = new class_238(start, end).method_1014(radius + 0.8);
        for (class_1297 entity : ((class_3218)player.method_37908()).method_8333(player, searchArea, LaserVisionManager::canHit)) {
            if (entity instanceof ButcherTentacleEntity tentacle && tentacle.isOwnedBy(player)) {
                // The owner's own tentacles are not hit by the owner's laser.
                continue;
            }
            if (entity instanceof ButcherTentacleHitboxEntity proxy && proxy.isOwnedBy(player)) continue;
            // The locked target gets a slightly wider hitbox.
            double targetTolerance = preferredTargetUuid != null && preferredTargetUuid.equals(entity.method_5667()) ? 0.30 : 0.0;
            class_238 hitBox = entity.method_5829().method_1014(radius + targetTolerance);
            Optional<class_243> intersection = hitBox.method_992(start, end);
            class_243 position;
            if (hitBox.method_1006(start)) {
                position = start;
            } else if (intersection.isPresent()) {
                position = intersection.get();
            } else {
                continue;
            }
            double distanceSquared = start.method_1025(position);
            if (distanceSquared < closestDistanceSquared) {
                closestEntity = entity;
                closestPosition = position;
                closestDistanceSquared = distanceSquared;
            }
        }
        return closestEntity == null ? null : new class_3966(closestEntity, closestPosition);
    }

    /**
     * Beams can hit grabbed blocks, tentacle hitbox proxies, and any living entity that is alive
     * and for which method_7325 is false.
     */
    private static boolean canHit(class_1297 entity) {
        return entity instanceof GrabbedBlockEntity
            || entity instanceof ButcherTentacleHitboxEntity
            || entity instanceof class_1309 livingEntity && livingEntity.method_5805() && !livingEntity.method_7325();
    }

    /**
     * Advances mining on the blocks this beam touches. Each tick adds speed / hardness / 30 of
     * progress. For example, a speed of 3 on a hardness of 1.5 adds about 0.067 per tick and
     * breaks the block after 15 ticks. A hardness of 0 breaks at once, and negative hardness is
     * never mined.
     */
    private static void updateMining(class_1309 player, BeamState beam, Set<class_2338> hitBlocks, int beamIndex, float blockBreakingSpeed) {
        class_3218 world = (class_3218)player.method_37908();
        // When breaking is disabled, safe mode forbids block changes, or nothing is hit, all
        // progress and overlays for this beam are cleared.
        if (!config.breakBlocks || !SafeModeManager.canModifyBlocks(player) || hitBlocks.isEmpty()) {
            clearMining(world, beam, beamIndex, player.method_5628());
            return;
        }
        // Blocks the beam has moved off lose their progress and overlay, so mining has to start
        // over if the beam comes back.
        for (class_2338 oldPosition : new HashSet<>(beam.miningProgress.keySet())) {
            if (!hitBlocks.contains(oldPosition)) {
                world.method_8517(breakerId(player.method_5628(), beamIndex, oldPosition), oldPosition, -1);
                beam.miningProgress.remove(oldPosition);
            }
        }
        for (class_2338 blockPos : hitBlocks) {
            // Positions rejected by the world's method_8621 check are skipped.
            if (!world.method_8621().method_11952(blockPos)) continue;
            class_2680 blockState = world.method_8320(blockPos);
            float hardness = blockState.method_26214(world, blockPos);
            if (hardness < 0.0F || blockState.method_26215()) continue;
            float progress = beam.miningProgress.getOrDefault(blockPos, 0.0F);
            progress += hardness == 0.0F ? 1.0F : blockBreakingSpeed / hardness / 30.0F;
            int breakingId = breakerId(player.method_5628(), beamIndex, blockPos);
            // A finished block has its overlay removed and is broken with a 15% chance of drops.
            // Otherwise the overlay stage is progress times ten, capped at 9. For example, a
            // progress of 0.47 shows stage 4.
            if (progress >= 1.0F) {
                world.method_8517(breakingId, blockPos, -1);
                world.method_8651(blockPos, world.field_9229.method_43057() < LASER_BLOCK_DROP_CHANCE, player);
                beam.miningProgress.remove(blockPos);
            } else {
                beam.miningProgress.put(blockPos.method_10062(), progress);
                int stage = Math.min(9, (int)(progress * 10.0F));
                world.method_8517(breakingId, blockPos, stage);
            }
        }
    }

    private static boolean isWoodenToolEffective(class_2680 state) {
        return state.method_26164(class_3481.field_33715)
            || state.method_26164(class_3481.field_33713)
            || state.method_26164(class_3481.field_33716)
            || state.method_26164(class_3481.field_33714);
    }

    private static boolean requiresBetterThanWood(class_2680 state) {
        return state.method_26164(class_3481.field_33719)
            || state.method_26164(class_3481.field_33718)
            || state.method_26164(class_3481.field_33717);
    }

    /**
     * Lights fire only when block changes are allowed, ignition is on in the config, and the beam
     * age is a multiple of the ignition interval. The fire goes on the block face that was hit, or
     * on top of the block if that spot is occupied. It is placed only into air where the chosen
     * fire state can stand.
     */
    private static void tryIgnite(class_3218 world, class_3965 hit, class_1309 player) {
        LaserState state = ACTIVE.get(player.method_5667());
        if (!SafeModeManager.canModifyBlocks(player) || !config.igniteBlocks || state == null || state.age % config.ignitionIntervalTicks != 0) return;
        class_2338 firePos = hit.method_17777().method_10093(hit.method_17780());
        if (!world.method_8320(firePos).method_26215()) firePos = hit.method_17777().method_10084();
        if (world.method_8320(firePos).method_26215()) {
            class_2680 fire = class_4770.method_24416(world, firePos);
            if (fire.method_26184(world, firePos)) world.method_8501(firePos, fire);
        }
    }

    /**
     * A block counts as flammable if its own method_50011 test passes, or if it is one of three
     * specific blocks.
     */
    private static boolean stateCanIgnite(class_2680 state) {
        return state.method_50011() || state.method_27852(class_2246.field_10219) || state.method_27852(class_2246.field_10479) || state.method_27852(class_2246.field_10214);
    }

    private static class_243 steer(class_243 current, class_243 target) {
        if (current == null) return target;
        return current.method_1021(1.0 - config.steeringFactor)
            .method_1019(target.method_1021(config.steeringFactor))
            .method_1029();
    }

    /**
     * The fraction is not clamped, so values above 1 extrapolate past the end value.
     */
    private static float lerp(double start, double end, float fraction) {
        return (float)(start + (end - start) * fraction);
    }

    /**
     * Mining speed is raised by half again. For example, an interpolated speed of 2.0 becomes 3.0.
     */
    static float applyBlockBreakingSpeedBuff(float scaledSpeed) {
        return scaledSpeed * BLOCK_BREAKING_SPEED_MULTIPLIER;
    }

    /**
     * Where the eyes are for beam origins. Upright entities use their feet position plus eye
     * height. In the rotated flight pose, the eyes sit ahead of a low body center along the travel
     * direction. For a player that is 0.3 up, then 1.32 forward.
     */
    private static class_243 laserEyePos(class_1309 entity, class_243 direction) {
        double standingEyeHeight = entity instanceof class_1657
            ? UPRIGHT_PLAYER_VISUAL_EYE_HEIGHT
            : entity.method_5751();
        if (!usesRotatedLaserFlightPose(entity)) {
            return entity.method_19538().method_1031(0.0, standingEyeHeight, 0.0);
        }

        // In the rotated flight pose the eyes sit ahead of the body center along the travel direction.
        double visualCenterHeight = entity instanceof class_3222 ? 0.3 : Math.max(0.05, entity.method_17682() * 0.5);
        // The forward direction comes from the first usable source among current velocity, beam
        // aim and look vector. A hovering player with no velocity therefore places the eyes along
        // the aim.
        class_243 forward = finiteDirection(entity.method_18798(), direction, entity.method_5828(1.0F));
        return entity.method_19538()
            .method_1031(0.0, visualCenterHeight, 0.0)
            .method_1019(forward.method_1021(Math.max(0.0, standingEyeHeight - visualCenterHeight)));
    }

    /**
     * Only server players use the rotated pose: either the laser flight hitbox is flattened, or
     * the player holds SIXSEVEN and the passive flight manager reports its flight hitbox.
     */
    private static boolean usesRotatedLaserFlightPose(class_1309 entity) {
        return entity instanceof class_3222 player &&
            (usesLaserFlightHitbox(player) ||
                PowerAbilityAccess.has(player, ModPowers.SIXSEVEN) &&
                    PassiveFlightManager.usesFlightHitbox(player));
    }

    /**
     * Returns the normalized first candidate that is non-null, finite and above the 1.0E-8
     * threshold. If none qualifies, it returns +Z.
     */
    private static class_243 finiteDirection(class_243... candidates) {
        for (class_243 candidate : candidates) {
            if (candidate != null &&
                Double.isFinite(candidate.field_1352) &&
                Double.isFinite(candidate.field_1351) &&
                Double.isFinite(candidate.field_1350) &&
                candidate.method_1027() >= 1.0E-8) {
                return candidate.method_1029();
            }
        }
        return new class_243(0.0, 0.0, 1.0);
    }

    /**
     * Runs once per tick for each advancing player, before any beam work. It stops flight for
     * players who lost both laser vision and Bombsight flight, or who are silenced. A player with
     * no movement state yet is left alone, since the state appears only through input, energy
     * reads or setIntensity-related calls.
     */
    private static void tickMovement(class_3222 player) {
        LaserMovementState state = MOVEMENT_STATES.get(player.method_5667());
        if (!HeatVisionAccess.hasLaserVision(player) && !isBombsightFlightOwner(player) || PowerSilenceManager.isSilenced(player)) {
            stopMovement(player, false);
            return;
        }
        if (state == null) return;
        // SIXSEVEN holders only get the energy pool updated here. Laser flight is never ticked for
        // them.
        if (PowerAbilityAccess.has(player, ModPowers.SIXSEVEN)) {
            tickEnergy(player, state);
            sendEnergy(player, state);
            state.wasOnGround = player.method_24828();
            return;
        }
        // When flight is currently not allowed, it is reset without grace every tick until it is
        // allowed again.
        if (canUseMovement(player)) {
            tickFlight(player, state);
        } else {
            stopMovement(player, false);
        }
        tickEnergy(player, state);
        sendEnergy(player, state);
        // The ground flag is recorded after flight and energy have run, so next tick's flight
        // logic sees this tick's ground contact.
        state.wasOnGround = player.method_24828();
    }

    /**
     * Convenience overloads. The first derives centre damage from landingSlamDamage times scale.
     * Both require native flight state for players.
     */
    private static boolean performFlightLandingSlam(class_1309 source, class_243 center, float scale, boolean groundRingVisual, boolean spendSlamEnergy) {
        LaserConfig activeConfig = config == null ? LaserConfig.current() : config;
        return performFlightLandingSlam(source, center, scale, (float)(activeConfig.landingSlamDamage * scale), groundRingVisual, spendSlamEnergy, true);
    }

    private static boolean performFlightLandingSlam(class_1309 source, class_243 center, float scale, float centerDamage, boolean groundRingVisual, boolean spendSlamEnergy) {
        return performFlightLandingSlam(source, center, scale, centerDamage, groundRingVisual, spendSlamEnergy, true);
    }

    /**
     * A slam granted by another ability. It costs no energy and does not need laser movement
     * state, so a player without laser flight can still trigger it.
     */
    public static boolean performGrantedFlightLandingSlam(
        class_3222 player,
        class_243 center,
        float scale,
        float centerDamage,
        boolean groundRingVisual
    ) {
        return performFlightLandingSlam(
            player, center, scale, centerDamage, groundRingVisual, false, false
        );
    }

    /**
     * Applies a radial slam around the centre. Players must have movement state when it is
     * required and pay the slam cost when spending is asked. Mobs pay from their laser-eyes
     * resource. Any other source type, a scale of zero or less, or a world that is not a server
     * world does nothing and returns false.
     */
    private static boolean performFlightLandingSlam(
        class_1309 source,
        class_243 center,
        float scale,
        float centerDamage,
        boolean groundRingVisual,
        boolean spendSlamEnergy,
        boolean requireNativeFlightState
    ) {
        if (source == null || center == null || scale <= 0.0F || !(source.method_37908() instanceof class_3218 world)) {
            return false;
        }
        LaserConfig activeConfig = config == null ? LaserConfig.current() : config;
        if (source instanceof class_3222 player) {
            if (requireNativeFlightState) {
                LaserMovementState state = MOVEMENT_STATES.get(player.method_5667());
                if (state == null || spendSlamEnergy && !spendNativeFlightEnergy(player, state, activeConfig.slamEnergyCost)) {
                    return false;
                }
            }
        } else if (source instanceof class_1308 mob) {
            if (spendSlamEnergy && !MobResourceAccess.tryConsume(
                mob,
                ModPowers.LASER_EYES,
                MobVSystemManager.adjustResourceCost(mob, activeConfig.slamEnergyCost)
            )) {
                return false;
            }
        } else {
            return false;
        }

        double radius = activeConfig.landingSlamRadius * scale;
        class_238 area = new class_238(center, center).method_1014(radius);
        // Every living target within the radius takes falloff-scaled damage and a horizontal push
        // away from the centre, with a small upward lift. The source itself is skipped.
        for (class_1309 target : world.method_8390(class_1309.class, area, class_1309::method_5805)) {
            if (target == source) continue;
            class_243 offset = target.method_19538().method_1020(center);
            double distance = offset.method_1033();
            if (distance > radius) continue;
            // The falloff goes from 1 at the centre to 0 at the edge. Damage and push are scaled
            // by 0.35 + 0.65 × falloff. For example, a target at half the radius takes 0.675 of
            // centerDamage, and one at the edge still takes 0.35.
            double falloff = 1.0 - Math.min(1.0, distance / radius);
            class_243 horizontal = new class_243(offset.field_1352, 0.0, offset.field_1350);
            // A target right above or below the centre has no horizontal offset and is pushed
            // along +Z.
            class_243 push = horizontal.method_1027() < 1.0E-5 ? new class_243(0.0, 0.0, 1.0) : horizontal.method_1029();
            boolean damageApplied = false;
            if (centerDamage > 0.0F) {
                target.field_6008 = 0;
                damageApplied = target.method_5643(
                    ModDamageTypes.source(world, ModDamageTypes.HOMELANDER_FLIGHT_SLAM, source),
                    (float) (centerDamage * (0.35 + falloff * 0.65))
                );
            }
            double impulseFalloff = 0.35 + falloff * 0.65;
            target.method_5762(
                push.field_1352 * activeConfig.landingSlamKnockback * scale * impulseFalloff,
                0.25 + falloff * 0.25,
                push.field_1350 * activeConfig.landingSlamKnockback * scale * impulseFalloff
            );
            target.field_6037 = true;
            // Only players who actually took damage get screen shake, and it is stronger the
            // closer they were.
            if (damageApplied && target instanceof class_3222 targetPlayer) {
                ScreenShakeNetworking.send(targetPlayer, (float)(0.7 + falloff * 0.7), 10);
            }
        }

        world.method_43128(null, center.field_1352, center.field_1351, center.field_1350, class_3417.field_15152, class_3419.field_15248, 0.42F * scale, 1.75F);
        SpatialAbilityAudio.explosion(world, center, 0.55F * scale, radius);
        if (source instanceof class_3222 player) ScreenShakeNetworking.send(player, 0.9F * scale, 12);
        // The shake is broadcast to everyone within max(32, 3 × radius), passing the source player
        // when there is one. The ring visual is sent only when asked for.
        ScreenShakeNetworking.broadcast(
            world,
            center,
            Math.max(32.0, radius * 3.0),
            1.25F * scale,
            10,
            source instanceof class_3222 player ? player : null
        );
        if (groundRingVisual) LaserVisionNetworking.broadcastSlam(world, center, radius);
        return true;
    }

    /**
     * Updates the mob beam direction at most once per server tick. tick, onFlightTick and
     * performMobFlightImpact can all call this in the same tick, and each later call must not turn
     * the aim again.
     */
    private static void commitMobDirection(PowerCaster caster, LaserState state) {
        if (caster == null || state == null || !state.mobSession || !(caster.entity() instanceof class_1308)) return;
        long serverTick = caster.world().method_8510();
        if (state.directionTick == serverTick) return;  // already resolved this tick
        state.direction = trackMobDirection(caster, state.direction);
        state.directionTick = serverTick;
    }

    /**
     * Turns the current direction toward the target's point at 0.90 of its height, using
     * MobAimController with a limit of 3.25, and pushes the result back onto the mob. Without a
     * valid target in the same world, the direction is kept unchanged.
     */
    private static class_243 trackMobDirection(PowerCaster caster, class_243 currentDirection) {
        class_243 current = normalizedDirection(currentDirection, caster.aimDirection());
        if (!(caster.entity() instanceof class_1308 mob)) return current;
        class_1309 target = caster.lockedTarget();
        if (target == null || !target.method_5805() || target.method_37908() != mob.method_37908()) return current;
        class_243 next = MobAimController.trackDirectionAtHeight(mob, current, target, 0.90, 3.25);
        MobAimController.applyDirection(mob, next);
        return next;
    }

    /**
     * Uses the session's tracked direction when a beam is active. Otherwise it uses the caster's
     * aim, then +Z.
     */
    private static class_243 authoritativeDirection(PowerCaster caster) {
        LaserState state = caster == null ? null : ACTIVE.get(caster.uuid());
        return state == null ? normalizedDirection(caster == null ? null : caster.aimDirection(), new class_243(0.0, 0.0, 1.0)) : normalizedDirection(state.direction, caster.aimDirection());
    }

    /**
     * Two-level fallback: the primary direction, then the fallback, each accepted only if
     * non-null, finite and above the 1.0E-8 threshold. If neither qualifies, +Z is returned. The
     * result is therefore always usable as a direction.
     */
    private static class_243 normalizedDirection(class_243 direction, class_243 fallback) {
        class_243 candidate = direction;
        if (candidate == null ||
            !Double.isFinite(candidate.field_1352) ||
            !Double.isFinite(candidate.field_1351) ||
            !Double.isFinite(candidate.field_1350) ||
            candidate.method_1027() < 1.0E-8) {
            candidate = fallback;
        }
        if (candidate == null ||
            !Double.isFinite(candidate.field_1352) ||
            !Double.isFinite(candidate.field_1351) ||
            !Double.isFinite(candidate.field_1350) ||
            candidate.method_1027() < 1.0E-8) {
            return new class_243(0.0, 0.0, 1.0);
        }
        return candidate.method_1029();
    }

    /**
     * Player flight behaviour passed to FlightManager. Bombsight flight owners get superflight
     * from hover, sustained without input and locked until impact, and they pay from the Soldier
     * Boy energy pool instead of the laser pool.
     */
    private static final FlightProfile LASER_FLIGHT_PROFILE = new FlightProfile() {
        @Override public boolean usesControlledTierFlight() { return true; }
        @Override
        public boolean startsSuperflightFromHover(class_3222 player, FlightState state) {
            return isBombsightFlightOwner(player);
        }
        @Override
        public boolean maintainsSuperflightWithoutInput(class_3222 player, FlightState state) {
            return isBombsightFlightOwner(player);
        }
        @Override
        public boolean locksSuperflightUntilImpact(class_3222 player, FlightState state) {
            return isBombsightFlightOwner(player);
        }
        @Override public double getHoverHeight() { return config.hoverHeight; }
        @Override public double getHoverDamping() { return config.hoverDamping; }
        @Override public double getMaximumFlightSpeed() { return config.maximumFlightSpeed; }
        @Override public double getFlightUpwardAcceleration() { return config.flightUpwardAcceleration; }
        @Override
        public boolean canStartFlight(class_3222 player, FlightState state) {
            // The start check reads the pool the player actually flies on: Soldier Boy energy for
            // Bombsight owners, laser energy otherwise.
            return EnergyModifiers.hasUnlimitedEnergy(player) || nativeFlightEnergy(player, (LaserMovementState)state) >= FLIGHT_MINIMUM_START_ENERGY;
        }
        @Override
        public boolean spendFlightEnergy(class_3222 player, FlightState state, FlightPhase phase) {
            // Per-tick flight costs are the per-second config values divided by 20. Phases not
            // listed fly for free.
            double amount = switch (phase) {
                case RISING -> config.risingEnergyPerSecond / 20.0;
                case SPRINT -> config.flightEnergyPerSecond / 20.0;
                case HOVER -> config.hoverEnergyPerSecond / 20.0;
                default -> 0.0;
            };
            return spendNativeFlightEnergy(player, (LaserMovementState)state, amount);
        }
        @Override public void stopFlightForNoEnergy(class_3222 player, FlightState state, long worldTime) {
            FlightManager.stopFlightForNoEnergyGeneric(player, state, worldTime);
        }
        @Override public void playFlightWhoosh(class_3222 player) {
            SuperSpeedPower.playFlightWhoosh(player);
        }
        @Override public void emitFlightShockwave(class_3222 player, FlightState state, class_243 direction) {
            class_243 center = player.method_19538().method_1031(0.0, player.method_17682() * 0.55, 0.0);
            class_243 normal = direction.method_1027() < 1.0E-5 ? player.method_5828(1.0F).method_22882() : direction.method_22882();
            LaserVisionNetworking.broadcastFlightShockwave(player.method_51469(), center, normal, FLIGHT_SHOCKWAVE_RADIUS);
        }
        @Override
        public void broadcastFlightMode(class_3222 player, FlightState state, FlightVisualMode visualMode, long worldTime) {
            int mode = switch (visualMode) {
                case RISING -> 0;
                case HOVER -> 1;
                // A sprint shows mode 4 only while sprint is held and forward is pressed.
                // Otherwise it shows mode 2.
                case SPRINT -> state.sprintHeld && state.forward ? 4 : 2;
                case SLAM -> 3;
            };
            // An unchanged mode is re-sent only once the heartbeat tick is reached. A changed mode
            // is sent at once and restarts the 4-tick heartbeat.
            if (state.lastBroadcastFlightMode == mode && worldTime < state.nextFlightBroadcastTick) return;
            state.lastBroadcastFlightMode = mode;
            state.nextFlightBroadcastTick = worldTime + FLIGHT_BROADCAST_HEARTBEAT_TICKS;
            LaserVisionNetworking.broadcastFlight(player, mode);
        }
        @Override
        public void resetFlightBroadcast(class_3222 player, FlightState state) {
            // A clear is sent only if a mode was broadcast earlier. The reset values make the next
            // mode go out immediately.
            if (state.lastBroadcastFlightMode >= 0) LaserVisionNetworking.broadcastFlight(player, -1);
            state.lastBroadcastFlightMode = -1;
            state.nextFlightBroadcastTick = 0L;
        }
        @Override
        public boolean performLandingSlam(class_3222 player, class_243 center, float scale, boolean groundRingVisual, boolean spendSlamEnergy) {
            // A Bombsight owner's landing slam is also followed by an explosion, and only when the
            // slam itself succeeded.
            boolean performed = performFlightLandingSlam(player, center, scale, groundRingVisual, spendSlamEnergy);
            if (performed) createBombsightLandingExplosion(player, center);
            return performed;
        }
        @Override
        public boolean performEntityImpactSlam(class_3222 player, class_243 center, float visualScale, float centerDamage, boolean spendSlamEnergy) {
            // Entity-impact slams never draw the ground ring and never add the Bombsight
            // explosion.
            return performFlightLandingSlam(player, center, visualScale, centerDamage, false, spendSlamEnergy);
        }
        @Override public double getLandingSlamRadius(float scale) { return config.landingSlamRadius * scale; }
        @Override public void broadcastFlightShockwave(class_3222 player, class_243 center, class_243 normal, double radius) {
            LaserVisionNetworking.broadcastFlightShockwave(player.method_51469(), center, normal, radius);
        }
        @Override public void broadcastLandingSlam(class_3222 player, class_243 center, double radius) {
            LaserVisionNetworking.broadcastSlam(player.method_51469(), center, radius);
        }
        @Override
        public void sendScreenShake(class_3222 player, float intensity, int ticks) {
            ScreenShakeNetworking.send(player, intensity, ticks);
        }
        @Override public void onFlightImpact(class_3222 player, class_3222 targetPlayer) { }
        // While hovering, only 18% of the current vertical speed is kept each tick.
        @Override public double getHoverVertical(double velocityY) { return velocityY * 0.18; }
        @Override
        public double getRisingVertical(double velocityY) {
            // Rising adds the upward acceleration to any upward speed, ignoring downward speed,
            // and is capped at 65% of maximum flight speed. For example, a speed of 0.2, an
            // acceleration of 0.1 and a maximum of 1.0 give 0.3.
            return Math.min(config.maximumFlightSpeed * 0.65, Math.max(0.0, velocityY) + config.flightUpwardAcceleration);
        }
    };

    private static void createBombsightLandingExplosion(class_3222 player, class_243 center) {
        if (!isBombsightFlightOwner(player)) return;
        // The power is read from LaserConfig.current, not from the registered config. A power of 0
        // or less means no explosion.
        float power = (float) LaserConfig.current().bombsightFlightLandingExplosionPower;
        if (power <= 0.0F) return;
        // The explosion sits 0.15 above the centre and is created without fire. Its interaction
        // mode depends on whether safe mode lets the player change blocks.
        player.method_51469().method_8537(
            player,
            center.field_1352,
            center.field_1351 + 0.15,
            center.field_1350,
            power,
            false,
            SafeModeManager.canModifyBlocks(player)
                ? class_1937.class_7867.field_40891
                : class_1937.class_7867.field_40888
        );
    }

    private static void tickFlight(class_3222 player, LaserMovementState state) {
        FlightManager.tickVanillaFlight(player, state, LASER_FLIGHT_PROFILE);
    }

    /**
     * Costs per tick rise linearly with level. Level 1 costs the configured minimum per second and
     * level 10 the maximum, divided by 20. Level 0 is free, and levels above 10 cost more than the
     * maximum.
     */
    private static double beamEnergyCostPerTick(int intensityLevel) {
        if (intensityLevel <= 0) return 0.0;
        double fraction = Math.max(0.0, (intensityLevel - 1) / 9.0);
        double costPerSecond = config.minimumBeamEnergyPerSecond
            + (config.maximumBeamEnergyPerSecond - config.minimumBeamEnergyPerSecond) * fraction;
        return costPerSecond / 20.0;
    }

    /**
     * Recharges at the idle rate per tick, modified by EnergyModifiers. This happens only when
     * nothing was spent since the last energy tick and at least 40 ticks have passed since the
     * last spend. The flag is cleared afterwards, so a beam spend later in the server tick still
     * blocks the next recharge.
     */
    private static void tickEnergy(class_3222 player, LaserMovementState state) {
        normalizeEnergy(state);
        // This countdown limits how often playEnergyFailSound can play.
        if (state.energyFailSoundCooldownTicks > 0) state.energyFailSoundCooldownTicks--;
        if (EnergyModifiers.hasUnlimitedEnergy(player)) {
            state.energy = config.maximumEnergy;
            state.spentEnergyThisTick = false;
            return;
        }
        if (state.energy < config.maximumEnergy
            && !state.spentEnergyThisTick
            && player.method_37908().method_8510() - state.lastEnergyUseTick >= ENERGY_RECHARGE_DELAY_TICKS) {
            state.energy = Math.min(
                config.maximumEnergy,
                state.energy + EnergyModifiers.modifyRecharge(player, config.idleRechargePerSecond / 20.0)
            );
        }
        state.spentEnergyThisTick = false;
    }

    private static double nativeFlightEnergy(class_3222 player, LaserMovementState state) {
        // Bombsight owners fly on Soldier Boy energy. Everyone else uses the laser pool.
        return isBombsightFlightOwner(player) ? SoldierBoyManager.passiveEnergy(player) : state.energy;
    }

    private static boolean spendNativeFlightEnergy(class_3222 player, LaserMovementState state, double amount) {
        return isBombsightFlightOwner(player)
            ? SoldierBoyManager.spendContinuousEnergy(player, amount)
            : spendEnergy(player, state, amount);
    }

    /**
     * All-or-nothing spend from the laser pool after V-system adjustment. A tolerance of 0.0001
     * accepts near-exact balances. A failed spend leaves the energy unchanged, apart from flooring
     * it at 0. A real spend marks the pool as used this tick and restarts the recharge delay.
     */
    private static boolean spendEnergy(class_3222 player, LaserMovementState state, double amount) {
        normalizeEnergy(state);
        amount = VSystemManager.adjustResourceCost(player, amount);
        // A cost of zero or less, or unlimited energy, always succeeds. Unlimited energy also
        // refills the pool.
        if (amount <= 0.0 || EnergyModifiers.hasUnlimitedEnergy(player)) {
            if (EnergyModifiers.hasUnlimitedEnergy(player)) state.energy = config.maximumEnergy;
            return true;
        }
        if (state.energy + 0.0001 < amount) {
            state.energy = Math.max(0.0, state.energy);
            return false;
        }
        state.energy = Math.max(0.0, state.energy - amount);
        state.spentEnergyThisTick = true;
        state.lastEnergyUseTick = player.method_37908().method_8510();
        return true;
    }

    /**
     * A non-finite value is reset to full. The global infinite-energy setting keeps the pool full.
     * Otherwise energy is clamped between 0 and the configured maximum.
     */
    private static void normalizeEnergy(LaserMovementState state) {
        if (!Double.isFinite(state.energy)) state.energy = config.maximumEnergy;
        if (GeneralConfig.infiniteEnergy()) {
            state.energy = config.maximumEnergy;
            return;
        }
        state.energy = Math.max(0.0, Math.min(config.maximumEnergy, state.energy));
    }

    /**
     * Sends the pool as a percentage of the configured maximum, plus a flag that is set exactly
     * when the pool is empty.
     */
    private static void sendEnergy(class_3222 player, LaserMovementState state) {
        normalizeEnergy(state);
        float percent = (float)(state.energy * 100.0 / config.maximumEnergy);
        LaserVisionNetworking.sendEnergy(player, percent, state.energy <= 0.0);
    }

    /**
     * The fail sound plays at most once per 10-tick cooldown. tickEnergy counts that cooldown
     * down, so repeated failed presses stay quiet until it runs out.
     */
    private static void playEnergyFailSound(class_3222 player, LaserMovementState state) {
        if (state.energyFailSoundCooldownTicks > 0) return;
        state.energyFailSoundCooldownTicks = ENERGY_FAIL_SOUND_COOLDOWN_TICKS;
        player.method_51469().method_43128(
            null,
            player.method_23317(),
            player.method_23318(),
            player.method_23321(),
            class_3417.field_23117.comp_349(),
            class_3419.field_15248,
            0.7F,
            1.0F
        );
    }

    private static void playBeamStartSound(class_1309 player) {
        class_3218 world = (class_3218)player.method_37908();
        SpatialAbilityAudio.point(world, player.method_33571(), class_3417.field_38831, class_3419.field_15248, 0.72F, 1.65F, 56.0);
        SpatialAbilityAudio.point(world, player.method_33571(), class_3417.field_14891, class_3419.field_15248, 0.82F, 1.80F, 56.0);
    }

    /**
     * Stops both named sound loops, then plays two short stop sounds at the owner's method_33571
     * position.
     */
    private static void playBeamStopSound(class_1309 player) {
        class_3218 world = (class_3218)player.method_37908();
        SpatialAbilityAudio.stopLoop(player, "laser_beam", 7);
        SpatialAbilityAudio.stopLoop(player, "laser_impact", 5);
        SpatialAbilityAudio.point(world, player.method_33571(), class_3417.field_19198, class_3419.field_15248, 0.62F, 1.25F, 48.0);
        SpatialAbilityAudio.point(world, player.method_33571(), class_3417.field_19344, class_3419.field_15248, 0.58F, 1.55F, 48.0);
    }

    /**
     * Refreshes the looping beam sound every fifth call. Each loop lasts one tick longer than the
     * refresh period, so consecutive loops overlap without gaps. Loudness, pitch and range scale
     * with a strength of level / 10, clamped to 0.1 to 1.0. Level 1 gives 0.1 and level 10 gives
     * 1.0.
     */
    private static void playBeamSustainSound(class_1309 player, LaserState state, class_243 start, class_243 end, boolean impacting) {
        state.soundTicks++;
        if (state.soundTicks % BEAM_SOUND_INTERVAL_TICKS != 0) return;
        float strength = class_3532.method_15363(state.intensityLevel / 10.0F, 0.1F, 1.0F);
        SpatialAbilityAudio.segmentLoop(player, "laser_beam", start, end, class_3417.field_15045, class_3419.field_15248,
            0.48F + strength * 0.58F, 1.02F + strength * 0.38F, 40.0 + strength * 72.0, BEAM_SOUND_INTERVAL_TICKS + 1);
        if (impacting) {
            SpatialAbilityAudio.pointLoop(player, "laser_impact", end, class_3417.field_15021, class_3419.field_15248,
                0.32F + strength * 0.48F, 1.15F + strength * 0.45F, 32.0 + strength * 40.0, BEAM_SOUND_INTERVAL_TICKS);
            state.impactSoundActive = true;
        } else if (state.impactSoundActive) {
            SpatialAbilityAudio.stopLoop(player, "laser_impact", BEAM_SOUND_INTERVAL_TICKS - 1);
            state.impactSoundActive = false;
        }
    }

    /**
     * Native flight needs a living player with Laser Eyes or Bombsight flight who is not grabbed,
     * not silenced and not input-locked by an uncontrolled activation.
     */
    private static boolean canUseMovement(class_3222 player) {
        return player.method_5805()
            && hasNativeTierTwoFlight(player)
            && !GrabOwnershipManager.isGrabbed(player)
            && !PowerSilenceManager.isSilenced(player)
            && !UncontrolledActivationManager.isInputLocked(player);
    }

    /**
     * Clears all held flight inputs and lets FlightManager reset the managed flight. Passing
     * grantGrace passes grace to that reset. Players without movement state are left alone.
     */
    private static void stopMovement(class_3222 player, boolean grantGrace) {
        LaserMovementState state = MOVEMENT_STATES.get(player.method_5667());
        if (state == null) return;
        player.method_5796(false);
        player.method_5875(false);
        state.jump = false;
        state.currentJumpStartedOnGround = false;
        state.sneak = false;
        state.sprint = false;
        state.sprintHeld = false;
        state.forward = false;
        FlightManager.resetManagedVanillaFlight(player, state, LASER_FLIGHT_PROFILE, grantGrace);
    }

    /**
     * An external interruption resets flight with grace, unlike the internal stops, which pass
     * false.
     */
    public static void interruptFlight(class_3222 player) {
        stopMovement(player, true);
    }

    /**
     * Either both Laser Eyes and its flight passive, or Bombsight flight, grant native flight. The
     * AND binds before the OR.
     */
    private static boolean hasNativeTierTwoFlight(class_3222 player) {
        return PowerAbilityAccess.has(player, ModPowers.LASER_EYES)
            && PassiveAccess.hasForPower(player, PassiveRegistry.FLIGHT, ModPowers.LASER_EYES)
            || isBombsightFlightOwner(player);
    }

    private static boolean isBombsightFlightOwner(class_3222 player) {
        return PowerAbilityAccess.has(player, ModPowers.BOMBSIGHT)
            && PassiveAccess.hasForPower(player, PassiveRegistry.FLIGHT, ModPowers.BOMBSIGHT);
    }

    /**
     * Resets flight without grace when the player is grabbed, then applies extra resets to the
     * player entity itself.
     */
    public static void cancelFlightForGrab(class_3222 player) {
        stopMovement(player, false);
        player.method_23670();
        player.method_5796(false);
        player.method_5875(false);
        player.method_18382();
    }

    /**
     * Immunity applies only to players holding Laser Eyes or Bombsight who have movement state.
     * They are immune while in a flight state, and afterwards until the world time passes
     * fallDamageImmuneUntil.
     */
    public static boolean isFallDamageImmune(class_1657 player) {
        LaserMovementState state = MOVEMENT_STATES.get(player.method_5667());
        if (state == null) return false;
        if (PowerAbilityAccess.has(player, ModPowers.LASER_EYES)
            || PowerAbilityAccess.has(player, ModPowers.BOMBSIGHT)) {
            return FlightManager.isInFlightState(state)
                || player.method_37908().method_8510() <= state.fallDamageImmuneUntil;
        }
        return false;
    }

    /**
     * The flattened flight hitbox applies only when movement state flags it, the player is not
     * grabbed, and the player still holds one of the two flight powers.
     */
    public static boolean usesLaserFlightHitbox(class_1657 player) {
        LaserMovementState state = MOVEMENT_STATES.get(player.method_5667());
        return state != null
            && state.flightHitboxFlattened
            && !GrabOwnershipManager.isGrabbed(player)
            && (PowerAbilityAccess.has(player, ModPowers.LASER_EYES)
                || PowerAbilityAccess.has(player, ModPowers.BOMBSIGHT));
    }

    /**
     * Creates state on first use. New state starts with a full pool from the current config.
     */
    private static LaserMovementState movementState(class_3222 player) {
        return MOVEMENT_STATES.computeIfAbsent(player.method_5667(), ignored -> new LaserMovementState());
    }

    /**
     * Players use the color stored in their power data, with the default heat-vision color as the
     * fallback. Mobs use a named color from their mob power data when they have one. Every other
     * case uses the same fallback.
     */
    private static int laserColor(class_1309 player) {
        int fallback = HeatVisionAccess.defaultColorRgb(
            player,
            LaserColor.fromName(config.beamColor).rgb()
        );
        if (player instanceof class_3222 serverPlayer) {
            return PowerManager.getData(serverPlayer).getLaserColorRgb(fallback);
        }
        String color = player instanceof class_1308 mob && MobPowerManager.getData(mob) != null
            ? MobPowerManager.getData(mob).getLaserColor(null)
            : null;
        return color == null ? fallback : LaserColor.fromName(color).rgb();
    }

    /**
     * Players store their own eye offset and separation in power data. Other entities use -0.06
     * and the configured separation.
     */
    private static double eyeVerticalOffset(class_1309 entity) {
        return entity instanceof class_3222 player
            ? PowerManager.getData(player).getLaserEyeVerticalOffset()
            : -0.06;
    }

    private static double eyeSeparation(class_1309 entity) {
        return entity instanceof class_3222 player
            ? PowerManager.getData(player).getLaserEyeSeparation()
            : config.eyeSeparation;
    }

    /**
     * Sets the pool directly, clamped between 0 and the configured maximum, and creates movement
     * state if needed.
     */
    public static void setPassiveEnergy(class_3222 player, double value) {
        movementState(player).energy = Math.max(0.0, Math.min(config.maximumEnergy, value));
    }

    public static double passiveMaximumEnergy() { return config.maximumEnergy; }

    /**
     * Ends a beam session if one exists. It clears both beams' breaking overlays, plays the stop
     * sound if the beam was audible, and tells clients the beam stopped. Calling it with no active
     * session does nothing.
     */
    public static void stop(class_1309 player) {
        LaserState state = ACTIVE.remove(player.method_5667());
        if (state == null) return;
        clearMining((class_3218)player.method_37908(), state.left, 0, player.method_5628());
        clearMining((class_3218)player.method_37908(), state.right, 1, player.method_5628());
        if (state.soundActive) playBeamStopSound(player);
        LaserVisionNetworking.broadcastStopped(player);
    }

    /**
     * Full teardown: the beam, the flight, the movement and energy state, and both stored
     * intensity levels. The energy pool is rebuilt full the next time it is needed.
     */
    public static void stopAll(class_3222 player) {
        stop(player);
        stopMovement(player, false);
        MOVEMENT_STATES.remove(player.method_5667());
        INTENSITY_LEVELS.remove(player.method_5667());
        UNCONTROLLED_INTENSITY_LEVELS.remove(player.method_5667());
    }

    /**
     * After a death respawn, everything is cleared and both method_5875 and method_5796 are set to
     * false. Unless the method_31549 field_7477 check passes or the player is a spectator, two
     * ability flags are turned off and synced. Clients are told the flight visual has ended.
     */
    private static void resetAfterRespawn(class_3222 player) {
        stopAll(player);
        player.method_5875(false);
        player.method_5796(false);
        if (!player.method_31549().field_7477 && !player.method_7325()) {
            player.method_31549().field_7478 = false;
            player.method_31549().field_7479 = false;
            player.method_7355();
        }
        LaserVisionNetworking.broadcastFlight(player, -1);
    }

    /**
     * Sends -1 for each tracked block to remove its overlay, using the same id breakerId gave it,
     * then forgets all progress.
     */
    private static void clearMining(class_3218 world, BeamState beam, int beamIndex, int playerId) {
        for (class_2338 position : beam.miningProgress.keySet()) {
            world.method_8517(breakerId(playerId, beamIndex, position), position, -1);
        }
        beam.miningProgress.clear();
    }

    private static void resetBeam(class_3218 world, BeamState beam, int beamIndex, int playerId) {
        clearMining(world, beam, beamIndex, playerId);
        // The length goes back to zero so the next real beam grows out from the eyes.
        beam.distance = 0.0;
    }

    // Distinct breaking-overlay id per caster, beam and block.
    private static int breakerId(int playerId, int beamIndex, class_2338 position) {
        // The same caster, beam and block always give the same id. This lets later calls update or
        // remove the overlay that was set earlier.
        return BREAKER_ID_BASE ^ (playerId * 31) ^ (beamIndex * 17) ^ position.hashCode();
    }

    /**
     * Searches every loaded world for the UUID. It returns null when the entity is missing, not
     * living, or not alive.
     */
    private static class_1309 findLivingEntity(MinecraftServer server, UUID uuid) {
        for (class_3218 world : server.method_3738()) {
            class_1297 entity = world.method_14190(uuid);
            if (entity instanceof class_1309 living && living.method_5805()) return living;
        }
        return null;
    }

    private static String laserClashId(class_1309 player) {
        // The prefix keeps laser clash ids apart from other participants in the clash map.
        return "homelander:" + player.method_5667();
    }

    /**
     * Per-session beam state. Some fields are rewritten every tick by prepare, while age, sound,
     * clash and mob-ramp fields carry over from tick to tick.
     */
    private static final class LaserState {
        private class_243 direction = new class_243(0.0, 0.0, 1.0);
        /**
         * Starting at Long.MIN_VALUE means the first commitMobDirection call always updates the
         * direction.
         */
        private long directionTick = Long.MIN_VALUE;
        private float intensityFraction;
        private float damagePerTick;
        private float blockBreakingSpeed;
        private float sizeMultiplier = 1.0F;
        private float collisionRadius = 0.035F;
        private float blockImpactParticleBudget = 0.5F;
        private int intensityLevel;
        private int age;
        private int soundTicks;
        private boolean soundActive;
        private boolean impactSoundActive;
        private boolean clashOwned;
        private boolean stopAfterClash;
        private boolean mobSession;
        private int mobIntensityLevel;
        private UUID mobTargetUuid;
        private int mobMaximumFireTicks;
        private int mobFireTicks;
        private boolean mobFiringStarted;
        private boolean mobMobileBurst;
        /**
         * Index 0 is the left beam and 1 is the right beam. The index is also mixed into breaker
         * ids.
         */
        private final BeamState left = new BeamState(0);
        private final BeamState right = new BeamState(1);
    }

    /**
     * Per-player flight input, inherited from FlightState, plus the laser energy pool.
     */
    private static final class LaserMovementState extends FlightState {
        private double energy = LaserConfig.current().maximumEnergy;
        private boolean spentEnergyThisTick;
        /**
         * Starting at half of Long.MIN_VALUE lets the recharge-delay subtraction give a huge
         * positive gap without overflow, so a fresh pool may recharge at once.
         */
        private long lastEnergyUseTick = Long.MIN_VALUE / 2;
        private int energyFailSoundCooldownTicks;
    }

    /**
     * A beam's current length and its mining progress per block, from 0 up to just below 1.
     * Entries are removed once a block breaks or the beam leaves it.
     */
    private static final class BeamState {
        private final int index;
        private double distance;
        private final Map<class_2338, Float> miningProgress = new HashMap<>();
        private BeamState(int index) { this.index = index; }
    }

    /**
     * The result of advancing one beam: where it ends, the block hit if any, the blocks to mine
     * and the impact kind. Entity and free-air results carry an empty block set.
     */
    private record BeamCollision(
        class_243 end,
        class_3965 blockHit,
        Set<class_2338> impactedBlocks,
        LaserImpactType impactType
    ) {
    }

    /**
     * The nearest block hit among the thick-beam rays. It holds that hit, its distance along the
     * beam axis, and the matching point on the axis.
     */
    private record ThickBlockHit(class_3965 hit, double distance, class_243 centerEnd) {
    }

    /**
     * One tick's prepared geometry: the owner, the live session state, the aim, the eye center and
     * both beam origins.
     */
    private record PreparedLaser(
        class_1309 player,
        LaserState state,
        class_243 direction,
        class_243 eyeCenter,
        class_243 leftStart,
        class_243 rightStart
    ) {
    }

    /**
     * Lets the clash calculator see a laser: its origin is the eye center, its reach comes from
     * predictedReach, and its strength is the intensity fraction.
     */
    private record LaserClashParticipant(PreparedLaser laser) implements EnergyBeamClashManager.Participant {
        @Override public String id() { return laserClashId(laser.player()); }
        @Override public UUID ownerUuid() { return laser.player().method_5667(); }
        @Override public class_1309 entity() { return laser.player(); }
        @Override public class_243 origin() { return laser.eyeCenter(); }
        @Override public class_243 direction() { return laser.direction(); }
        @Override public double reach() { return predictedReach(laser.state()); }
        @Override public float intensityFraction() { return laser.state().intensityFraction; }
        @Override public float clashStrength() { return laser.state().intensityFraction; }
        @Override public int beamColorRgb() { return laserColor(laser.player()); }
        @Override public float clashVisualSizeMultiplier(EnergyBeamClashManager.Participant opponent) {
            return laser.state().sizeMultiplier;
        }
        @Override public EnergyBeamClashManager.ClashProfile clashProfile() { return EnergyBeamClashManager.ClashProfile.LASER; }
        @Override public float collisionRadius() { return laser.state().collisionRadius; }
        /**
         * A participant counts as active only while its prepared state is still the live session,
         * and only while it is either firing above glow or already holding a clash.
         */
        @Override public boolean active() {
            return ACTIVE.get(laser.player().method_5667()) == laser.state()
                && (laser.state().intensityLevel > 0 || laser.state().clashOwned);
        }
        @Override public void beginClash() { laser.state().clashOwned = true; }
        /**
         * The lock time passed in is not used here. The beam simply stops.
         */
        @Override public void stopForClash(long lockedUntil) { stop(laser.player()); }
    }

}
