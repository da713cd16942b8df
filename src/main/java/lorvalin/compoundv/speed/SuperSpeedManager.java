/*
 * Runs a movement-speed power on the server for players and mob casters. It raises the movement
 * attribute, drains a stored energy pool, knocks nearby entities with periodic shockwaves, smashes
 * blocks in a sprinting player's path, and resolves high-speed body collisions before movement is
 * applied. Players go through serverTick once per tick, which takes one of several branches (power
 * lost, Sandevistan active, post-impact rebound, not moving, low tier, full supersprint) and
 * clears or fills the shared per-UUID maps to match. Mobs go through start, tick and release,
 * where tickMobPursuit steers a fixed forward velocity toward the locked target and commits to
 * brief pass-through runs. resolvePreMovementCollision reads sprintDistances,
 * collisionReboundUntil and ALWAYS_ON_MOB_SUPERSPRINTS as the tick code writes them.
 */
package lorvalin.compoundv.speed;

import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.effect.ScreenShakeNetworking;
import lorvalin.compoundv.flight.FlightAerodynamicsManager;
import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.passive.energy.EnergyModifiers;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.SafeModeManager;
import lorvalin.compoundv.power.UncontrolledActivationManager;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.caster.PowerCaster;
import lorvalin.compoundv.power.mob.MobAimController;
import lorvalin.compoundv.power.mob.MobVSystemManager;
import lorvalin.compoundv.sound.ModSounds;
import lorvalin.compoundv.sound.ShockwaveSound;
import lorvalin.compoundv.sound.SpatialAbilityAudio;
import lorvalin.compoundv.strength.SuperStrengthNetworking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3610;
import net.minecraft.class_3611;
import net.minecraft.class_4174;
import net.minecraft.class_5134;
import net.minecraft.class_6862;
import net.minecraft.class_7923;

/**
 * Every member is static, so the maps and sets below are shared by all entities on the server and
 * are keyed by entity UUIDs.
 */
public class SuperSpeedManager {

    /** Stable UUID for Super Speed's movement attribute modifier. */
    public static final UUID MOVEMENT_SPEED_MODIFIER_ID = UUID.fromString("12806d4c-29e6-486e-94c9-98e96ca15153");

    /** Internal attribute modifier key. */
    public static final String MOVEMENT_SPEED_MODIFIER_NAME = "Compound V super speed";

    /**
     * Step height restored whenever a sprint ends; release, rebound, revoke and suppression paths
     * all reset to this value. canStepThroughSample also uses it as a floor.
     */
    public static final float DEFAULT_STEP_HEIGHT = 0.6F;
    /**
     * The stop slide lasts 6 ticks and covers 1.5 blocks in total, so applyStopSlide sets
     * horizontal speed to 1.5 / 6 = 0.25 blocks per tick along the last sprint direction.
     */
    public static final int STOP_SLIDE_TICKS = 6;
    public static final double STOP_SLIDE_DISTANCE = 1.5D;

    /**
     * The shockwave hit radius is shockwaveSize times 1.6. With a size of 3, entities up to 4.8
     * blocks from the center are checked, and falloff reaches zero at that edge.
     */
    public static final double SHOCKWAVE_HIT_RADIUS_MULTIPLIER = 1.6D;

    /** Ticks between underwater sprint sounds. */
    public static final int UNDERWATER_SOUND_INTERVAL_TICKS = 40;

    /** Ticks between flight whoosh sounds. */
    public static final int FLIGHT_WHOOSH_INTERVAL_TICKS = 20;

    /** Chance that a block broken by a sprint drops its items. */
    public static final float SPEED_BLOCK_DROP_CHANCE = 0.1F;

    /**
     * Food level that tickEnergy holds while energy remains. It is also the level above which
     * eaten food counts as overflow in addCaloriesFromFood.
     */
    public static final int FULL_FOOD_LEVEL = 20;
    /**
     * Saturation is raised to at least this value while energy remains; a higher saturation is
     * kept as it is.
     */
    public static final float PROTECTED_SATURATION_LEVEL = 6.0F;

    /** Level 4 is the first Supersprint-only tier. */
    public static final int SUPERSPRINT_MIN_SPEED_LEVEL = 4;

    /** A-Train's sonic wind attaches at level 5 so level 4 stays comparatively silent. */
    public static final int A_TRAIN_WIND_MIN_SPEED_LEVEL = 5;

    /** Ticks between refreshes of the spatial wind loop. */
    public static final int A_TRAIN_WIND_UPDATE_INTERVAL_TICKS = 10;

    /** Short lockout after an impact so the runner visibly avoids immediately reaccelerating. */
    public static final int COLLISION_REBOUND_TICKS = 8;

    /** Minimum speed fraction for the Empowered A-Train re-entry slam explosion. */
    public static final float A_TRAIN_REENTRY_SPEED_FRACTION = 1.5F;

    /** Minimum share of full-speed collision damage the impact must deal for the re-entry explosion. */
    public static final double A_TRAIN_REENTRY_MIN_DAMAGE_FRACTION = 0.8D;

    /** Internal spatial-audio channel. */
    private static final String A_TRAIN_WIND_CHANNEL = "a_train_supersprint";
    /**
     * For each runner and target pair, the game time until which that pair cannot collide again.
     * resolvePreMovementCollision writes it, and onRevoked removes a player's entries.
     */
    public static final Map<CollisionKey, Long> collisionCooldowns = new HashMap<>();
    /**
     * Position at the end of the previous tick; this tick's movement is the current position minus
     * it. A missing entry skips motion handling for one tick.
     */
    public static final Map<UUID, class_243> previousPositions = new HashMap<>();
    /**
     * Horizontal distance covered since the sprint began or since the last surviving collision
     * reset it to zero. It feeds the run-up damage multiplier.
     */
    public static final Map<UUID, Double> sprintDistances = new HashMap<>();
    /**
     * Pitch escalation state per runner, created the first time the runner hits something.
     */
    public static final Map<UUID, ImpactSoundState> impactSoundStates = new HashMap<>();
    /**
     * Last normalized horizontal sprint direction, paired with the speed in lastSprintSpeeds.
     * Airborne retention and the stop slide read both, and startStopSlide clears them when it
     * takes them over.
     */
    public static final Map<UUID, class_243> lastSprintDirections = new HashMap<>();
    /**
     * Horizontal speed in blocks per tick recorded with the direction above.
     */
    public static final Map<UUID, Double> lastSprintSpeeds = new HashMap<>();
    /**
     * Earliest game time of the next passive shockwave, spaced by config.shockwaveFrequency.
     */
    public static final Map<UUID, Long> nextShockwaveTicks = new HashMap<>();
    /**
     * Next game time an underwater sprint sound may play, spaced by
     * UNDERWATER_SOUND_INTERVAL_TICKS.
     */
    public static final Map<UUID, Long> nextWindSoundTicks = new HashMap<>();
    /**
     * Throttles refreshes of the spatial wind loop to one per A_TRAIN_WIND_UPDATE_INTERVAL_TICKS.
     */
    public static final Map<UUID, Long> nextWindLoopUpdateTicks = new HashMap<>();
    /**
     * Entities whose wind loop has been started. stopSprintWindLoop sends a stop only when it
     * removes an entry here.
     */
    public static final Set<UUID> activeWindLoops = new HashSet<>();
    /**
     * Game time until which a runner is held after a surviving collision; both tick paths and the
     * collision code check it.
     */
    public static final Map<UUID, Long> collisionReboundUntil = new HashMap<>();

    public static final Map<UUID, Long> NEXT_FLIGHT_WHOOSH_TICKS = new HashMap<>();

    /** Game time until which each entity counts as actively supersprinting. */
    public static final Map<UUID, Long> ACTIVE_SUPERSPRINT_TICKS = new HashMap<>();

    /**
     * Game time until which a player runs at level 10 or higher without needing the sprint input.
     * isForcedSupersprint still treats the tick equal to this value as forced.
     */
    public static final Map<UUID, Long> FORCED_SUPERSPRINT_UNTIL = new HashMap<>();
    /**
     * Remaining slide ticks and direction per player after a full sprint ends.
     */
    public static final Map<UUID, StopSlideState> stopSlides = new HashMap<>();
    /**
     * Entities whose speed visuals have been broadcast. stopVisuals sends the stop message only
     * when it removes an entry, so repeated stops do not resend.
     */
    public static final Set<UUID> visualActivePlayers = new HashSet<>();
    public static final Set<UUID> sprintingPlayers = new HashSet<>(); // players currently in Supersprint
    /**
     * Game times of recent collision hits per runner. applySpeed drops entries older than 6 ticks
     * and scales the added speed by 0.9 for each hit left.
     */
    public static final Map<UUID, List<Long>> recentMobHits = new HashMap<>();

    /**
     * Mob Super Speed keeps a server-authoritative forward velocity while it is sprinting. The manager
     * steers that velocity toward the locked target each tick and stops vanilla navigation.
     */
    private static final Set<UUID> ALWAYS_ON_MOB_SUPERSPRINTS = new HashSet<>();
    /**
     * Steering memory per mob. It is created when the locked target changes and removed on release
     * or on a Sandevistan clear.
     */
    private static final Map<UUID, MobPursuitSession> MOB_PURSUITS = new HashMap<>();

    /** Game time until which a drained mob waits before sprinting again. */
    private static final Map<UUID, Long> MOB_STA_RECOVERY_UNTIL = new HashMap<>();

    /**
     * A mob's heading turns at most 4 degrees per tick, so a 90-degree correction takes 23 ticks.
     */
    private static final double MOB_STEER_DEGREES_PER_TICK = 4.0D;
    /**
     * Within 9 horizontal blocks and well aligned, a mob commits to a straight run past the
     * target. The run is sized to overshoot by 7 blocks and clamped to 6 to 12 ticks, then the
     * heading is held 6 more ticks.
     */
    private static final double MOB_PASS_TRIGGER_DISTANCE = 9.0D;
    private static final double MOB_PASS_OVERSHOOT_DISTANCE = 7.0D;
    private static final int MOB_PASS_MIN_TICKS = 6;
    private static final int MOB_PASS_MAX_TICKS = 12;
    private static final int MOB_PASS_RECOVERY_TICKS = 6;

    /** Five seconds of recovery after a mob's sprint reserve runs low. */
    private static final int MOB_STA_RECOVERY_TICKS = 100;
    /**
     * A mob needs more than 10% of its maximum Super Speed resource to start or keep sprinting.
     * With a maximum of 200, that is anything above 20.
     */
    private static final double MOB_STA_RECOVERY_THRESHOLD_FRACTION = 0.10D;

    /** State needed to apply a brief slide after a run ends. */
    public record StopSlideState(class_243 direction, int remainingTicks) {}


    /** Clears all Super Speed state when the player loses the power. */
    public static void onRevoked(class_3222 player) {
        // serverTick calls this every tick while the power is missing or interrupted, so it runs
        // repeatedly; the map removals and stopVisuals tolerate absent entries.
        FlightAerodynamicsManager.submit(player, false, player.method_18798(), 1.0D, true, false);
        stopSprintWindLoop(player);
        removeSpeed(player);
        player.method_49477(DEFAULT_STEP_HEIGHT);

        // Cooldowns are keyed by runner and target pair, so this removes every pair where this
        // player was the runner. Pairs where the player was the target are kept.
        collisionCooldowns.keySet().removeIf(key -> key.playerUuid().equals(player.method_5667()));
        previousPositions.remove(player.method_5667());
        sprintDistances.remove(player.method_5667());
        impactSoundStates.remove(player.method_5667());
        lastSprintDirections.remove(player.method_5667());
        lastSprintSpeeds.remove(player.method_5667());
        nextShockwaveTicks.remove(player.method_5667());
        nextWindSoundTicks.remove(player.method_5667());
        collisionReboundUntil.remove(player.method_5667());
        NEXT_FLIGHT_WHOOSH_TICKS.remove(player.method_5667());
        ACTIVE_SUPERSPRINT_TICKS.remove(player.method_5667());
        FORCED_SUPERSPRINT_UNTIL.remove(player.method_5667());
        stopSlides.remove(player.method_5667());
        sprintingPlayers.remove(player.method_5667());
        recentMobHits.remove(player.method_5667());
        stopVisuals(player);
    }

    /** Runs the player's Super Speed logic each server tick. */
    public static void serverTick(class_3222 player) {
        // Sandevistan owner boosts are cleared before any branch, including the early returns
        // below.
        SandevistanManager.clearInactiveOwnerBoosts(player);
        // Losing the power or being temporarily interrupted tears down the player's speed state
        // and deactivates Sandevistan on each such tick.
        if (!PowerAbilityAccess.has(player, ModPowers.SUPER_SPEED)
                || UncontrolledActivationManager.isTemporarilyInterrupted(player)) {
            onRevoked(player);
            SandevistanManager.deactivate(player);
            return;
        }

        // While Sandevistan runs, speed stays suppressed but the position is still recorded. The
        // first tick afterward then measures only one tick of movement, not the whole displacement
        // during Sandevistan.
        if (SandevistanManager.isActive(player)) {
            FlightAerodynamicsManager.submit(player, false, player.method_18798(), 1.0D, true, false);
            stopSprintWindLoop(player);
            keepSandevistanSpeedSuppressed(player);
            previousPositions.put(player.method_5667(), player.method_19538());
            return;
        }

        class_243 currentPosition = player.method_19538();
        // put returns the prior entry, so previousPosition is last tick's position (null on the
        // first tick), while the map now holds the current one.
        class_243 previousPosition = previousPositions.put(player.method_5667(), currentPosition);
        SuperSpeedConfig config = SuperSpeedConfig.current();

        boolean forcedSupersprint = isForcedSupersprint(player);
        int configuredSpeedLevel = PowerManager.getData(player).getSuperSpeedLevel();
        int maximumSpeedLevel = SuperSpeedNetworking.maximumSpeedLevel(player);
        // A level above 10 is kept only when it equals the player's maximum; otherwise the stored
        // level is clamped to 10 and saved. A stored 12 with maximum 15 becomes 10, while 12 with
        // maximum 12 stays.
        if (configuredSpeedLevel > 10
                && configuredSpeedLevel != maximumSpeedLevel) {
            configuredSpeedLevel = 10;
            PowerManager.getData(player).setSuperSpeedLevel(configuredSpeedLevel);
        }
        // A forced run uses level 10 at least, so a stored 3 becomes 10 and a stored 12 stays 12.
        int speedLevel = forcedSupersprint
                ? Math.max(configuredSpeedLevel, 10)
                : configuredSpeedLevel;
        // Outside a forced run, speed is active when the player is alive, sprinting and at level 1
        // or above.
        boolean speedActive = forcedSupersprint || isSuperSpeedMovementActive(player, speedLevel);
        long worldTime = player.method_37908().method_8510();

        // During the post-impact rebound the player loses the modifier, raised step height and
        // visuals. This check comes before tickEnergy, so no sprint drain is charged while held.
        // The entry is removed on the first tick after it expires.
        Long reboundUntil = collisionReboundUntil.get(player.method_5667());
        if (reboundUntil != null) {
            if (worldTime < reboundUntil) {
                FlightAerodynamicsManager.submit(player, false, player.method_18798(), 1.0D, true, false);
                ACTIVE_SUPERSPRINT_TICKS.remove(player.method_5667());
                removeSpeed(player);
                player.method_49477(DEFAULT_STEP_HEIGHT);
                sprintDistances.remove(player.method_5667());
                stopSprintWindLoop(player);
                stopVisuals(player);
                return;
            }
            collisionReboundUntil.remove(player.method_5667());
        }

        // Forced runs set the sprint flag, so later checks that read it, such as
        // hasActiveSuperSpeed, agree with the forced state.
        if (forcedSupersprint) {
            player.method_5728(true);
        }

        // Energy is ticked even when speed is inactive, so status-effect drain and food holding
        // still apply while standing.
        tickEnergy(player, speedLevel, config, speedActive, forcedSupersprint);

        if (!speedActive) {
            FlightAerodynamicsManager.submit(player, false, player.method_18798(), 1.0D, true, false);
            stopSprintWindLoop(player);
            ACTIVE_SUPERSPRINT_TICKS.remove(player.method_5667());
            // A slide starts only on the first inactive tick after visuals were active, because
            // stopVisuals at the end of this branch removes the player from visualActivePlayers.
            if (player.method_5805() && visualActivePlayers.contains(player.method_5667())) {
                startStopSlide(player, config);
            }
            // Runs on every inactive tick and counts a stored slide down until it ends.
            if (player.method_5805()) applyStopSlide(player);
            removeSpeed(player);
            player.method_49477(DEFAULT_STEP_HEIGHT);
            sprintDistances.remove(player.method_5667());
            lastSprintDirections.remove(player.method_5667());
            lastSprintSpeeds.remove(player.method_5667());
            nextShockwaveTicks.remove(player.method_5667());
            nextWindSoundTicks.remove(player.method_5667());
            sprintingPlayers.remove(player.method_5667());
            recentMobHits.remove(player.method_5667());
            stopVisuals(player);
            return;
        }

        // Level 10 maps to 1.0. Higher levels give fractions above 1, such as 1.2 at level 12,
        // which scale added speed and collision damage past the base values.
        float speedFraction = speedLevel / 10.0F;
        boolean fullSupersprint = forcedSupersprint || speedLevel >= SUPERSPRINT_MIN_SPEED_LEVEL;
        // Levels 1 to 3 get the modifier and the higher step height, but no shockwaves, block
        // breaking, collisions, wind loop or motion tracking.
        if (!fullSupersprint) {
            FlightAerodynamicsManager.submit(player, false, player.method_18798(), 1.0D, true, false);
            stopSprintWindLoop(player);
            ACTIVE_SUPERSPRINT_TICKS.remove(player.method_5667());
            stopSlides.remove(player.method_5667());
            applySpeed(player, speedFraction, config);
            player.method_49477((float) config.sprintStepHeight);
            sprintDistances.remove(player.method_5667());
            lastSprintDirections.remove(player.method_5667());
            lastSprintSpeeds.remove(player.method_5667());
            nextShockwaveTicks.remove(player.method_5667());
            nextWindSoundTicks.remove(player.method_5667());
            sprintingPlayers.remove(player.method_5667());
            recentMobHits.remove(player.method_5667());
            visualActivePlayers.add(player.method_5667());
            SuperSpeedNetworking.broadcastState(player, speedLevel);
            return;
        }

        stopSlides.remove(player.method_5667());
        // A short grace period keeps the sprint counted as active for two more ticks.
        ACTIVE_SUPERSPRINT_TICKS.put(player.method_5667(), player.method_37908().method_8510() + 2L);
        applySpeed(player, speedFraction, config);
        player.method_49477((float) config.sprintStepHeight);
        // The start sound plays once per run, because playSuperSprintStartSound skips UUIDs
        // already in sprintingPlayers and the inactive branches clear that set.
        playSuperSprintStartSound(player, speedLevel);
        if (forcedSupersprint) {
            forceForwardVelocity(player, speedFraction, config);
        }

        // Retention runs before this tick's motion is tracked, so it uses the direction and speed
        // recorded on the previous tick.
        if (!player.method_24828()) {
            applyAirborneSpeedRetention(player, config);
        }

        // Motion effects need a previous position, so they are skipped on the first tracked tick.
        if (speedLevel > 0 && previousPosition != null) {
            class_243 movement = currentPosition.method_1020(previousPosition);
            // Re-entry aerodynamics need a level above 10, at least 0.08 blocks of horizontal
            // travel this tick, and the empowered trait.
            boolean empoweredReentry = speedLevel > 10
                    && movement.method_37267() >= 0.08D
                    && EmpoweredPowerModifiers.hasTrait(player, EmpoweredPowerModifiers.Trait.A_TRAIN_REENTRY);
            FlightAerodynamicsManager.submit(player, empoweredReentry, movement,
                    Math.max(0.01D, movement.method_1033()), true, empoweredReentry);
            trackSprintMotion(player, movement);
            handleWaterMovement(player, movement, speedFraction, config);
            playSprintWindSound(player, movement, speedLevel);
            // Only horizontal travel adds to the run-up distance; falling or climbing does not
            // build collision damage.
            sprintDistances.merge(player.method_5667(), movement.method_37267(), Double::sum);
            breakBlocksInPath(player, movement, speedLevel, config);
            // The shockwave takes its direction from this tick's movement and has its own level 7
            // gate inside.
            emitSpeedShockwave(player, movement, speedLevel, config);
        }

        if (speedLevel > 0) {
            visualActivePlayers.add(player.method_5667());
            SuperSpeedNetworking.broadcastState(player, speedLevel);
        } else {
            stopVisuals(player);
        }
    }

    /** Returns whether the mob can start Super Speed. */
    public static boolean canStart(PowerCaster caster) {
        // A mob can start only with a locked target and some Super Speed resource left, or with
        // infinite energy. Recovery and the reserve threshold are checked separately in
        // startAlwaysOnMob.
        if (caster == null || !(caster.entity() instanceof class_1308) || !caster.alive()
                || !caster.has(ModPowers.SUPER_SPEED) || SandevistanManager.isActive(caster.entity())) {
            return false;
        }
        return caster.lockedTarget() != null
                && (GeneralConfig.infiniteEnergy()
                || caster.resources().get(ModPowers.SUPER_SPEED.getId()) > 0.0D);
    }

    /** Begins an uninterrupted Super Speed activation for the mob. */
    public static boolean start(PowerCaster caster) {
        return startAlwaysOnMob(caster);
    }

    /** Ticks Super Speed for the mob. */
    public static boolean tick(PowerCaster caster) {
        return tickAlwaysOnMob(caster);
    }

    /** Starts persistent Super Speed for the mob. */
    public static boolean startAlwaysOnMob(PowerCaster caster) {
        // Starting needs the canStart conditions, no active recovery window, and more than 10% of
        // the resource; on failure nothing changes.
        if (!canStart(caster) || isMobStaRecovering(caster) || !hasMobSprintReserve(caster)) {
            return false;
        }
        // announce is true, so the start sound and state broadcast fire if the mob was not already
        // in the set.
        if (caster.entity() instanceof class_1308 mob) {
            beginAlwaysOnMob(caster, mob, true);
            return true;
        }
        return false;
    }

    /** Suspends Super Speed for the mob. */
    public static void pauseAlwaysOnMob(PowerCaster caster) {
        // Pausing releases the mob's state but leaves its recovery timer untouched.
        if (caster != null && caster.entity() instanceof class_1308
                && ALWAYS_ON_MOB_SUPERSPRINTS.contains(caster.uuid())) {
            release(caster);
        }
    }

    /** Restores Super Speed for the mob. */
    public static void resumeAlwaysOnMob(PowerCaster caster) {
        // Resuming re-enters with announce false, so no start sound or broadcast is sent from
        // here.
        if (caster == null || !(caster.entity() instanceof class_1308 mob)
                || !caster.alive() || !caster.has(ModPowers.SUPER_SPEED)
                || SandevistanManager.isActive(mob) || caster.lockedTarget() == null
                || isMobStaRecovering(caster)) {
            return;
        }
        // A mob at or below the reserve threshold starts a 100-tick recovery instead of resuming.
        if (!hasMobSprintReserve(caster)) {
            beginMobStaRecovery(caster);
            return;
        }
        beginAlwaysOnMob(caster, mob, false);
    }

    /** Ticks always-on Super Speed for the mob. */
    public static boolean tickAlwaysOnMob(PowerCaster caster) {
        // Checks run in this order: rebound hold, recovery, power and Sandevistan, target,
        // reserve, start if needed, then the per-tick cost and steering. Returns true while
        // rebounding or while the mob remains in the always-on set.
        if (caster == null || !(caster.entity() instanceof class_1308 mob)) return false;

        // While the post-collision rebound lasts, the mob holds still but still counts as sprinting.
        Long reboundUntil = collisionReboundUntil.get(caster.uuid());
        if (reboundUntil != null) {
            // The rebound entry is dropped once its time passes or the mob dies, and the tick then
            // continues normally in the same call.
            if (!caster.alive() || mob.method_37908().method_8510() >= reboundUntil) {
                collisionReboundUntil.remove(caster.uuid());
            } else {
                // Navigation is stopped and the modifier removed, but the position is still
                // recorded, so the first movement after the hold is measured from where the mob
                // stood.
                mob.method_5942().method_6340();
                removeSpeed(mob);
                mob.method_49477(DEFAULT_STEP_HEIGHT);
                previousPositions.put(caster.uuid(), mob.method_19538());
                stopSprintWindLoop(mob);
                stopVisuals(mob);
                return true;
            }
        }

        // Recovery overrides everything after the rebound check; a mob still in the set is
        // released so its speed ends at once.
        if (isMobStaRecovering(caster)) {
            if (ALWAYS_ON_MOB_SUPERSPRINTS.contains(caster.uuid())) {
                release(caster);
            }
            return false;
        }

        if (!caster.alive() || !caster.has(ModPowers.SUPER_SPEED)
                || SandevistanManager.isActive(mob)) {
            return false;
        }

        // Losing the target releases the mob but starts no recovery, so it can start again as soon
        // as a target is locked.
        if (caster.lockedTarget() == null) {
            if (ALWAYS_ON_MOB_SUPERSPRINTS.contains(caster.uuid())) {
                release(caster);
            }
            return false;
        }

        // Recovery is started before the release, so the next tick already sees the timer.
        if (!hasMobSprintReserve(caster)) {
            beginMobStaRecovery(caster);
            if (ALWAYS_ON_MOB_SUPERSPRINTS.contains(caster.uuid())) {
                release(caster);
            }
            return false;
        }

        if (!ALWAYS_ON_MOB_SUPERSPRINTS.contains(caster.uuid())) {
            if (!hasMobSprintEnergy(caster)) return false;
            beginAlwaysOnMob(caster, mob, true);
        }

        SuperSpeedConfig config = SuperSpeedConfig.current();
        // Each tick costs one twentieth of maximumSprintEnergyPerSecond, before the mob cost
        // adjustment; at 20 per second that is 1 per tick. Failing to pay starts recovery and
        // releases.
        if (!tryConsumeAbilityEnergy(caster, config.maximumSprintEnergyPerSecond / 20.0D)) {
            beginMobStaRecovery(caster);
            release(caster);
            return false;
        }
        // Steering runs with sandevistan false; on ticks where the target is valid it re-adds the
        // mob to the set and rebroadcasts its state.
        tickMobPursuit(caster, false);
        return ALWAYS_ON_MOB_SUPERSPRINTS.contains(caster.uuid());
    }

    /**
     * Shared by start, resume and tick. It adds the mob to the set, extends the active window to 2
     * ticks ahead, seeds position and distance, sets sprinting and step height, and applies the
     * level-10 modifier.
     */
    private static void beginAlwaysOnMob(
            PowerCaster caster,
            class_1308 mob,
            boolean announce
    ) {
        UUID id = caster.uuid();
        boolean wasActive = ALWAYS_ON_MOB_SUPERSPRINTS.contains(id);
        ALWAYS_ON_MOB_SUPERSPRINTS.add(id);
        ACTIVE_SUPERSPRINT_TICKS.put(id, mob.method_37908().method_8510() + 2L);
        // putIfAbsent keeps entries written earlier, such as the position recorded during a
        // rebound hold, instead of overwriting them.
        previousPositions.putIfAbsent(id, mob.method_19538());
        sprintDistances.putIfAbsent(id, 0.0D);
        mob.method_5728(true);
        mob.method_49477((float) SuperSpeedConfig.current().sprintStepHeight);
        applySpeed(mob, 1.0F, SuperSpeedConfig.current());
        // Announcements fire only on the transition into the set and only when announce is true.
        if (announce && !wasActive) {
            playSuperSprintStartSound(mob, 10);
            SuperSpeedNetworking.broadcastState(mob, 10);
        }
    }

    private static boolean hasMobSprintEnergy(PowerCaster caster) {
        return GeneralConfig.infiniteEnergy()
                || caster.resources().get(ModPowers.SUPER_SPEED.getId()) > 0.0D;
    }

    /**
     * With infinite energy the reserve always passes. The maximum is floored at 1, so a zero
     * maximum still gives a positive threshold of 0.1.
     */
    private static boolean hasMobSprintReserve(PowerCaster caster) {
        if (GeneralConfig.infiniteEnergy()) return true;

        double maximum = Math.max(1.0D, caster.resources().maximum(ModPowers.SUPER_SPEED.getId()));
        return caster.resources().get(ModPowers.SUPER_SPEED.getId())
                > maximum * MOB_STA_RECOVERY_THRESHOLD_FRACTION;
    }

    /**
     * Recovery ends 100 ticks from now and overwrites any earlier end time.
     */
    private static void beginMobStaRecovery(PowerCaster caster) {
        if (caster == null || !(caster.entity() instanceof class_1308 mob)) return;

        MOB_STA_RECOVERY_UNTIL.put(
                caster.uuid(),
                mob.method_37908().method_8510() + MOB_STA_RECOVERY_TICKS
        );
    }

    public static boolean isMobStaRecovering(PowerCaster caster) {
        if (caster == null || !(caster.entity() instanceof class_1308 mob)) return false;

        // An absent entry reads as 0, which is never in the future. Expired entries are removed
        // here, so this query also cleans up the map.
        long until = MOB_STA_RECOVERY_UNTIL.getOrDefault(caster.uuid(), 0L);
        if (until <= mob.method_37908().method_8510()) {
            MOB_STA_RECOVERY_UNTIL.remove(caster.uuid());
            return false;
        }
        return true;
    }

    /**
     * Turns the session heading toward the target, then overwrites the mob's horizontal velocity
     * with that heading at sprintSpeed and keeps vertical velocity. This replaces the mob's own
     * movement on each call.
     */
    private static void tickMobPursuit(PowerCaster caster, boolean sandevistan) {
        if (!(caster.entity() instanceof class_1308 mob)) return;
        class_1309 target = caster.lockedTarget();
        // An invalid target (dead, missing or in another world) cuts horizontal velocity to 35%
        // without releasing; the next tick's checks decide what happens after that.
        if (target == null || !target.method_5805() || target.method_37908() != mob.method_37908()) {
            stopMobVelocity(mob);
            return;
        }

        // The aim vector joins the two bounding-box centers and is flattened. If the mob is
        // directly above or below the target, the current aim direction is used, and failing that
        // +Z.
        class_243 toTarget = target.method_5829().method_1005().method_1020(mob.method_5829().method_1005());
        class_243 radial = new class_243(toTarget.field_1352, 0.0D, toTarget.field_1350);
        if (radial.method_1027() < 1.0E-6D) {
            radial = horizontalUnit(MobAimController.currentDirection(mob));
        }
        if (radial.method_1027() < 1.0E-6D) {
            radial = new class_243(0.0D, 0.0D, 1.0D);
        } else {
            radial = radial.method_1029();
        }

        MobPursuitSession session = MOB_PURSUITS.get(caster.uuid());
        // A new session starts whenever the target UUID changes. It is seeded from the mob's
        // current aim, so the mob turns from where it faces rather than snapping.
        if (session == null || !session.targetUuid.equals(target.method_5667())) {
            class_243 initial = horizontalUnit(MobAimController.currentDirection(mob));
            if (initial.method_1027() < 1.0E-6D) initial = radial;
            session = new MobPursuitSession(target.method_5667(), initial);
            MOB_PURSUITS.put(caster.uuid(), session);
        }

        double distance = radial.method_1027() < 1.0E-6D
                ? Double.POSITIVE_INFINITY
                : Math.sqrt(new class_243(toTarget.field_1352, 0.0D, toTarget.field_1350).method_1027());
        SuperSpeedConfig config = SuperSpeedConfig.current();
        // sprintSpeed is in blocks per tick and never below 1.8. With maximumAddedMovementSpeed at
        // 2.0 it becomes 3.0.
        double sprintSpeed = Math.max(1.8D, config.maximumAddedMovementSpeed * 1.5D);

        // During committedTicks the mob runs straight along passDirection, then holds that heading
        // for 6 recovery ticks, and only afterward turns toward the target again. This carries it
        // through and past the target instead of circling.
        if (session.committedTicks > 0) {
            session.movementDirection = session.passDirection;
            session.committedTicks--;
            if (session.committedTicks == 0) {
                session.recoveryTicks = MOB_PASS_RECOVERY_TICKS;
            }
        } else if (session.recoveryTicks > 0) {
            session.movementDirection = session.passDirection;
            session.recoveryTicks--;
        } else {
            session.movementDirection = boundedHorizontalTurn(
                    session.movementDirection,
                    radial,
                    MOB_STEER_DEGREES_PER_TICK
            );
            // Both vectors are unit length, so alignment is the cosine of the angle between them;
            // 0.78 requires the heading to be within about 39 degrees of the target direction.
            double alignment = session.movementDirection.method_1026(radial);
            if (distance <= MOB_PASS_TRIGGER_DISTANCE && alignment >= 0.78D) {
                // The lead is the target's horizontal velocity times the travel time, capped at
                // 2.5 ticks. At distance 9 and speed 1.8 the time is 5, so the cap applies.
                class_243 targetVelocity = target.method_18798();
                class_243 lead = new class_243(targetVelocity.field_1352, 0.0D, targetVelocity.field_1350)
                        .method_1021(Math.min(2.5D, distance / Math.max(0.1D, sprintSpeed)));
                // Aim at the target's predicted position and commit to running through it.
                class_243 committed = horizontalUnit(toTarget.method_1019(lead));
                if (committed.method_1027() > 1.0E-6D) {
                    session.passDirection = committed;
                    session.movementDirection = committed;
                    // The commit covers the distance plus 7 blocks of overshoot. At distance 9 and
                    // speed 1.8, ceil(16 / 1.8) = 9 ticks, inside the 6 to 12 clamp.
                    int ticks = (int) Math.ceil((distance + MOB_PASS_OVERSHOOT_DISTANCE) / sprintSpeed);
                    session.committedTicks = Math.max(MOB_PASS_MIN_TICKS, Math.min(MOB_PASS_MAX_TICKS, ticks));
                }
            }
        }

        class_243 velocity = mob.method_18798();
        mob.method_18800(session.movementDirection.field_1352 * sprintSpeed, velocity.field_1351, session.movementDirection.field_1350 * sprintSpeed);
        // Marks the velocity as changed so the server sends the new motion to clients.
        mob.field_6037 = true;
        mob.method_49477((float) config.sprintStepHeight);
        applySpeed(mob, 1.0F, config);
        mob.method_5942().method_6340();

        // Movement is measured from positions across ticks, not from the velocity just set, so it
        // reflects how far the mob actually got.
        class_243 current = mob.method_19538();
        class_243 previous = previousPositions.put(caster.uuid(), current);
        if (previous != null) {
            class_243 movement = current.method_1020(previous);
            sprintDistances.merge(caster.uuid(), movement.method_37267(), Double::sum);
            trackSprintMotion(mob, movement);
            // Mob shockwaves use level 10 and need this tick's horizontal movement to reach
            // minimumCollisionSpeed, which emitSpeedShockwave checks again.
            if (movement.method_37267() >= config.minimumCollisionSpeed) {
                emitSpeedShockwave(mob, movement, 10, config);
            }
            playSprintWindSound(mob, movement, 10);
        }

        // When sandevistan is true, the set, the 2-tick window and the visuals are left as they
        // are.
        if (!sandevistan) {
            ALWAYS_ON_MOB_SUPERSPRINTS.add(caster.uuid());
            ACTIVE_SUPERSPRINT_TICKS.put(caster.uuid(), mob.method_37908().method_8510() + 2L);
            visualActivePlayers.add(caster.uuid());
            SuperSpeedNetworking.broadcastState(mob, 10);
        }
    }

    /**
     * Rotates current toward desired in the horizontal plane by at most degreesPerTick and returns
     * a unit vector. A flat-zero desired keeps current; a zero current takes desired outright. For
     * example, current +X and desired +Z differ by 90 degrees, so one 4-degree call gives a
     * heading 4 degrees off +X.
     */
    private static class_243 boundedHorizontalTurn(class_243 current, class_243 desired, double degreesPerTick) {
        class_243 from = horizontalUnit(current);
        class_243 to = horizontalUnit(desired);
        if (to.method_1027() < 1.0E-6D) return from;
        if (from.method_1027() < 1.0E-6D) return to;

        double fromAngle = Math.atan2(from.field_1350, from.field_1352);
        double desiredAngle = Math.atan2(to.field_1350, to.field_1352);
        double delta = Math.toRadians(MobAimController.wrapDegrees(Math.toDegrees(desiredAngle - fromAngle)));
        double step = Math.copySign(Math.min(Math.abs(delta), Math.toRadians(degreesPerTick)), delta);
        return new class_243(Math.cos(fromAngle + step), 0.0D, Math.sin(fromAngle + step)).method_1029();
    }

    /**
     * Returns the zero vector for null input or a vector with almost no horizontal part; callers
     * detect that case by its squared length.
     */
    private static class_243 horizontalUnit(class_243 vector) {
        if (vector == null) return class_243.field_1353;
        class_243 horizontal = new class_243(vector.field_1352, 0.0D, vector.field_1350);
        return horizontal.method_1027() < 1.0E-6D ? class_243.field_1353 : horizontal.method_1029();
    }

    /**
     * Keeps 35% of horizontal velocity per call, so repeated calls decay motion quickly: after
     * three calls about 4% is left.
     */
    private static void stopMobVelocity(class_1308 mob) {
        class_243 velocity = mob.method_18798();
        mob.method_18800(velocity.field_1352 * 0.35D, velocity.field_1351, velocity.field_1350 * 0.35D);
        mob.field_6037 = true;
        mob.method_5942().method_6340();
    }

    /** Stops Super Speed for the entity. */
    public static void release(PowerCaster caster) {
        // Works for players and mobs. It clears speed tracking, pursuit, rebound and hit history,
        // turns sprinting off, resets step height, cuts horizontal velocity to 35% and removes the
        // modifier. The recovery timer and shockwave cooldown are not cleared here.
        if (caster == null) return;
        class_1309 entity = caster.entity();
        UUID id = caster.uuid();

        stopSprintWindLoop(entity);
        ACTIVE_SUPERSPRINT_TICKS.remove(id);
        previousPositions.remove(id);
        sprintDistances.remove(id);
        lastSprintDirections.remove(id);
        lastSprintSpeeds.remove(id);
        sprintingPlayers.remove(id);
        ALWAYS_ON_MOB_SUPERSPRINTS.remove(id);
        MOB_PURSUITS.remove(id);
        collisionReboundUntil.remove(id);
        recentMobHits.remove(id);

        entity.method_5728(false);
        entity.method_49477(DEFAULT_STEP_HEIGHT);
        class_243 velocity = entity.method_18798();
        entity.method_18800(velocity.field_1352 * 0.35D, velocity.field_1351, velocity.field_1350 * 0.35D);
        entity.field_6037 = true;
        removeSpeed(entity);
        stopVisuals(entity);
    }

    /** Stops Super Speed for the entity. */
    public static void stop(PowerCaster caster, boolean aborted) {
        release(caster);
    }

    /** Releases Super Speed and clears the mob's recovery timer. */
    public static void depower(PowerCaster caster) {
        // Unlike release, this also clears the recovery timer, so a re-powered mob can start at
        // once.
        release(caster);
        if (caster != null) {
            MOB_STA_RECOVERY_UNTIL.remove(caster.uuid());
        }
    }

    /** Returns whether the mob object is active. */
    public static boolean isActive(PowerCaster caster) {
        // A mob also counts as active while it has any entry in ACTIVE_SUPERSPRINT_TICKS, whether
        // or not that time has passed; release removes both markers.
        return caster != null && (ALWAYS_ON_MOB_SUPERSPRINTS.contains(caster.uuid())
                || ACTIVE_SUPERSPRINT_TICKS.containsKey(caster.uuid()));
    }

    /** Returns whether the mob turn is owned. */
    public static boolean ownsMobTurn(PowerCaster caster) {
        return caster != null && caster.entity() instanceof class_1308 mob && ownsMobMovement(mob);
    }

    /** Returns whether the mob movement is owned. */
    public static boolean ownsMobMovement(class_1308 mob) {
        // Movement is owned only while the mob is in the always-on set. After release, including
        // during a recovery window, this reports false.
        return mob != null && ALWAYS_ON_MOB_SUPERSPRINTS.contains(mob.method_5667());
    }

    /** Applies Super Speed's ability-specific resource cost. */
    public static boolean tryConsumeAbilityEnergy(PowerCaster caster, double amount) {
        // Non-mob casters get false. For mobs, the cost is adjusted by MobVSystemManager after the
        // free-cost check, and the resource pool does the deduction.
        if (caster == null || !(caster.entity() instanceof class_1308 mob)) return false;
        if (amount <= 0.0D || GeneralConfig.infiniteEnergy()) return true;
        amount = MobVSystemManager.adjustResourceCost(mob, amount);
        return caster.resources().tryConsume(ModPowers.SUPER_SPEED.getId(), amount);
    }

    /** Applies the server-side speed suspension for Sandevistan. */
    public static void suspendForSandevistan(class_3222 player) {
        // Clears everything through onRevoked, then re-seeds the position so tracking resumes from
        // here when Sandevistan ends.
        onRevoked(player);
        previousPositions.put(player.method_5667(), player.method_19538());
    }

    /**
     * Players take the full revoke path, mobs get a full state clear plus suppression, and other
     * living entities are ignored.
     */
    public static void suspendForSandevistan(class_1309 entity) {
        if (entity instanceof class_3222 player) {
            suspendForSandevistan(player);
            return;
        }
        if (entity instanceof class_1308 mob) {
            clearSandevistanMobState(mob);
            keepSandevistanSpeedSuppressed(mob);
            previousPositions.put(mob.method_5667(), mob.method_19538());
        }
    }

    /**
     * serverTick calls the player variant on every Sandevistan tick. It drops the forced run,
     * slide and active window, but leaves tracking maps such as sprint direction and distance.
     */
    public static void keepSandevistanSpeedSuppressed(class_3222 player) {
        stopSprintWindLoop(player);
        removeSpeed(player);
        player.method_49477(DEFAULT_STEP_HEIGHT);
        ACTIVE_SUPERSPRINT_TICKS.remove(player.method_5667());
        FORCED_SUPERSPRINT_UNTIL.remove(player.method_5667());
        stopSlides.remove(player.method_5667());
        sprintingPlayers.remove(player.method_5667());
        stopVisuals(player);
    }

    /**
     * The living-entity variant also removes the mob from the always-on set and turns sprinting
     * off, but keeps its pursuit session.
     */
    public static void keepSandevistanSpeedSuppressed(class_1309 entity) {
        if (entity == null) return;
        stopSprintWindLoop(entity);
        removeSpeed(entity);
        entity.method_5728(false);
        entity.method_49477(DEFAULT_STEP_HEIGHT);
        ACTIVE_SUPERSPRINT_TICKS.remove(entity.method_5667());
        ALWAYS_ON_MOB_SUPERSPRINTS.remove(entity.method_5667());
        FORCED_SUPERSPRINT_UNTIL.remove(entity.method_5667());
        sprintingPlayers.remove(entity.method_5667());
        stopVisuals(entity);
    }

    /**
     * A full mob reset; the recovery timer and collision cooldowns are not part of it.
     */
    public static void clearSandevistanMobState(class_1308 mob) {
        if (mob == null) return;
        UUID id = mob.method_5667();
        stopSprintWindLoop(mob);
        removeSpeed(mob);
        mob.method_5728(false);
        mob.method_49477(DEFAULT_STEP_HEIGHT);
        ALWAYS_ON_MOB_SUPERSPRINTS.remove(id);
        ACTIVE_SUPERSPRINT_TICKS.remove(id);
        MOB_PURSUITS.remove(id);
        previousPositions.remove(id);
        sprintDistances.remove(id);
        lastSprintDirections.remove(id);
        lastSprintSpeeds.remove(id);
        nextShockwaveTicks.remove(id);
        nextWindSoundTicks.remove(id);
        collisionReboundUntil.remove(id);
        recentMobHits.remove(id);
        stopVisuals(mob);
    }

    /** Hold momentum while airborne. */
    private static void applyAirborneSpeedRetention(class_3222 player, SuperSpeedConfig config) {
        // Skipped in water and while gliding. Otherwise horizontal speed is pulled halfway back
        // toward last tick's sprint speed along the last direction: a current 0.4 and last 1.0
        // give 0.4 + 0.6 * 0.5 = 0.7.
        if (player.method_5799() || player.method_5869() || player.method_6128()) {
            return;
        }

        class_243 velocity = player.method_18798();
        class_243 direction = lastSprintDirections.get(player.method_5667());
        Double lastSpeed = lastSprintSpeeds.get(player.method_5667());

        // A last speed at or below 0.08 blocks per tick counts as no run, so a nearly stopped
        // player is not pushed.
        if (direction == null || lastSpeed == null || lastSpeed <= 0.08D) {
            return;
        }

        double currentHorizontalSpeed = new class_243(velocity.field_1352, 0.0D, velocity.field_1350).method_1033();
        // Motion at or above the last speed is left alone; retention only slows decay and never
        // adds speed past the last value.
        if (currentHorizontalSpeed >= lastSpeed) {
            return;
        }

        double retentionBlend = 0.5D;
        double retainedSpeed = currentHorizontalSpeed + (lastSpeed - currentHorizontalSpeed) * retentionBlend;
        player.method_18800(
                direction.field_1352 * retainedSpeed,
                velocity.field_1351,
                direction.field_1350 * retainedSpeed
        );
        player.field_6037 = true;
    }

    /**
     * Sneaking disables the underwater boost.
     */
    private static void handleWaterMovement(class_3222 player, class_243 movement, float speedFraction, SuperSpeedConfig config) {
        if (player.method_5715()) return;

        if (player.method_5799()) {
            boostUnderwaterSprint(player, movement, speedFraction, config);
        }
    }

    /**
     * Active means alive, a positive level and the sprint flag set.
     */
    public static boolean isSuperSpeedMovementActive(class_3222 player, int speedLevel) {
        UUID playerId = player.method_5667();
        return player.method_5805()
                && speedLevel > 0
                && player.method_5624();
    }

    private static void boostUnderwaterSprint(class_3222 player, class_243 movement, float speedFraction, SuperSpeedConfig config) {
        // Swimming players are pushed along the full look vector, including up or down. Others are
        // pushed along horizontal movement, falling back to horizontal look.
        class_243 direction = player.method_5681()
                ? player.method_5828(1.0F).method_1029()
                : horizontalDirection(player, movement);
        if (direction.method_1027() < 1.0E-5D) return;

        class_243 velocity = player.method_18798();
        // The target forward speed grows with level, and each tick closes 28% of the gap. With
        // maximumAddedMovementSpeed 0.5 at level 10 the target is 0.28 + 0.825 = 1.105, so from
        // 0.2 forward the push adds about 0.25.
        double targetSpeed = 0.28D + config.maximumAddedMovementSpeed * speedFraction * 1.65D;
        double currentForwardSpeed = velocity.method_1026(direction);
        if (currentForwardSpeed < targetSpeed) {
            class_243 boosted = velocity.method_1019(direction.method_1021((targetSpeed - currentForwardSpeed) * 0.28D));
            player.method_18799(boosted);
            player.field_6037 = true;
        }
        // Fall distance is reset on every call, so fast vertical swimming builds no fall damage.
        player.field_6017 = 0.0F;
    }

    /** Records the most recent sprint motion vector. */
    public static void trackSprintMotion(class_3222 player, class_243 movement) {
        // The player variant falls back to the look direction when movement is flat but still
        // stores the movement's horizontal length, so a near-zero speed can be recorded.
        class_243 direction = horizontalDirection(player, movement);
        if (direction.method_1027() > 1.0E-5D) {
            lastSprintDirections.put(player.method_5667(), direction);
            lastSprintSpeeds.put(player.method_5667(), movement.method_37267());
        }
    }

    /**
     * The entity variant records only when there is real horizontal movement and stores its length
     * as the speed.
     */
    public static void trackSprintMotion(class_1309 entity, class_243 movement) {
        class_243 horizontal = new class_243(movement.field_1352, 0.0D, movement.field_1350);
        if (horizontal.method_1027() > 1.0E-5D) {
            lastSprintDirections.put(entity.method_5667(), horizontal.method_1029());
            lastSprintSpeeds.put(entity.method_5667(), horizontal.method_1033());
        }
    }

    /** Returns whether there is recent sprint motion. */
    public static boolean hasRecentSprintMotion(class_3222 player, SuperSpeedConfig config) {
        // The threshold is the larger of 0.08 and half of minimumCollisionSpeed; the same rule
        // gates startStopSlide.
        return lastSprintDirections.containsKey(player.method_5667())
                && lastSprintSpeeds.getOrDefault(player.method_5667(), 0.0D) >= Math.max(0.08D, config.minimumCollisionSpeed * 0.5D);
    }

    /** Starts the observable stopping phase. */
    public static void startStopSlide(class_3222 player, SuperSpeedConfig config) {
        // An ongoing slide is not restarted. The direction and speed entries are taken over, so
        // the same run cannot start a second slide.
        if (stopSlides.containsKey(player.method_5667())) return;

        class_243 direction = lastSprintDirections.get(player.method_5667());
        double speed = lastSprintSpeeds.getOrDefault(player.method_5667(), 0.0D);
        if (direction == null || speed < Math.max(0.08D, config.minimumCollisionSpeed * 0.5D)) return;

        stopSlides.put(player.method_5667(), new StopSlideState(direction, STOP_SLIDE_TICKS));
        lastSprintDirections.remove(player.method_5667());
        lastSprintSpeeds.remove(player.method_5667());
    }

    /** Lets momentum carry the player briefly after the run ends. */
    public static void applyStopSlide(class_3222 player) {
        // Death or sneaking cancels the slide. Each call sets horizontal velocity to 0.25 blocks
        // per tick and counts down; the entry is removed after the call that finds 1 remaining, so
        // a 6-tick slide is applied exactly 6 times.
        StopSlideState state = stopSlides.get(player.method_5667());
        if (state == null) return;

        if (!player.method_5805() || player.method_5715()) {
            stopSlides.remove(player.method_5667());
            return;
        }

        double speedPerTick = STOP_SLIDE_DISTANCE / STOP_SLIDE_TICKS;
        class_243 velocity = player.method_18798();
        player.method_18800(
                state.direction.field_1352 * speedPerTick,
                velocity.field_1351,
                state.direction.field_1350 * speedPerTick
        );
        player.field_6037 = true;

        if (state.remainingTicks <= 1) {
            stopSlides.remove(player.method_5667());
        } else {
            stopSlides.put(player.method_5667(), new StopSlideState(state.direction, state.remainingTicks - 1));
        }
    }

    /**
     * Needs level 7 or more, a positive size, and horizontal movement this tick of at least
     * minimumCollisionSpeed, then waits shockwaveFrequency ticks between waves. Only entities
     * beside or behind the runner are struck.
     */
    public static void emitSpeedShockwave(class_3222 player, class_243 movement, int speedLevel, SuperSpeedConfig config) {
        if (speedLevel < 7
                || config.shockwaveSize <= 0.0D
                || movement.method_37267() < config.minimumCollisionSpeed) return;

        long worldTime = player.method_51469().method_8510();
        Long nextShockwave = nextShockwaveTicks.get(player.method_5667());
        if (nextShockwave != null && worldTime < nextShockwave) return;

        nextShockwaveTicks.put(player.method_5667(), worldTime + config.shockwaveFrequency);

        class_3218 level = player.method_51469();
        // The center sits at 55% of the runner's height.
        class_243 center = player.method_19538().method_1031(0.0D, player.method_17682() * 0.55D, 0.0D);
        class_243 direction = horizontalDirection(player, movement);
        // normal points opposite the run direction, or opposite the look vector when the player
        // has no horizontal movement, and orients the broadcast ring.
        class_243 normal = direction.method_1027() < 1.0E-5D ? player.method_5828(1.0F).method_22882() : direction.method_22882();

        double hitRadius = config.shockwaveSize * SHOCKWAVE_HIT_RADIUS_MULTIPLIER;
        // The search box is a cube with half-size hitRadius; the distance check below trims it to
        // a sphere.
        class_238 area = new class_238(center, center).method_1014(hitRadius);

        for (class_1309 entity : level.method_8390(class_1309.class, area, class_1309::method_5805)) {
            if (entity == player || entity.method_5667().equals(player.method_5667())) continue;
            // Entities held in this player's grab are skipped.
            if (ATrainAbilityManager.isGrabbedBy(player, entity)) continue;

            class_243 offset = entity.method_19538().method_1031(0.0D, entity.method_17682() * 0.5D, 0.0D).method_1020(center);
            double distance = offset.method_1033();
            // Entities whose center lies in front of the runner (positive dot product with the run
            // direction) are skipped.
            if (distance > hitRadius || isAheadOfRunner(direction, offset)) continue;

            // The push is radial and horizontal. A target exactly above or below the center is
            // pushed along the run direction, or along +Z when there is none.
            class_243 push = new class_243(offset.field_1352, 0.0D, offset.field_1350);
            if (push.method_1027() < 1.0E-5D) {
                push = direction.method_1027() < 1.0E-5D ? new class_243(0.0D, 0.0D, 1.0D) : direction;
            } else {
                push = push.method_1029();
            }

            // Falloff is 1 at the center and 0 at hitRadius. At half radius the damage is midway
            // between minimum and maximum, and the horizontal knockback is 0.28 + 0.19 = 0.47 with
            // 0.12 upward.
            double falloff = 1.0D - Math.min(1.0D, distance / hitRadius);
            // Zeroing this timer lets the shockwave damage apply even if the entity was just hurt.
            entity.field_6008 = 0;
            entity.method_5643(
                    ModDamageTypes.source(player.method_51469(), ModDamageTypes.SPEED_SHOCKWAVE, player),
                    (float) (config.shockwaveMinimumDamage + falloff * (config.shockwaveMaximumDamage - config.shockwaveMinimumDamage))
            );
            entity.method_5762(push.field_1352 * (0.28D + falloff * 0.38D), 0.08D + falloff * 0.08D, push.field_1350 * (0.28D + falloff * 0.38D));
            entity.field_6037 = true;
            if (entity instanceof class_3222 targetPlayer) {
                // Struck players get a screen shake that grows toward the center, from 0.55 at the
                // edge to 1.2 at the center, for 8 ticks.
                ScreenShakeNetworking.send(targetPlayer, (float) (0.55D + falloff * 0.65D), 8);
            }
        }

        level.method_43128(null, center.field_1352, center.field_1351, center.field_1350, class_3417.field_14706, class_3419.field_15248, 0.55F, 0.65F);
        SuperStrengthNetworking.broadcastShockwave(level, center, normal, config.shockwaveSize);
    }

    /**
     * The mob variant uses the same gates and math, but has no grab exemption and sends one 0.75
     * screen shake over hitRadius instead of one per struck player.
     */
    public static void emitSpeedShockwave(class_1309 source, class_243 movement, int speedLevel, SuperSpeedConfig config) {
        if (source == null
                || !(source.method_37908() instanceof class_3218 level)
                || speedLevel < 7
                || config.shockwaveSize <= 0.0D
                || movement.method_37267() < config.minimumCollisionSpeed) {
            return;
        }

        long worldTime = level.method_8510();
        Long next = nextShockwaveTicks.get(source.method_5667());
        if (next != null && worldTime < next) return;
        nextShockwaveTicks.put(source.method_5667(), worldTime + config.shockwaveFrequency);

        class_243 center = source.method_19538().method_1031(0.0D, source.method_17682() * 0.55D, 0.0D);
        class_243 direction = horizontalDirection(source, movement);
        class_243 normal = direction.method_1027() < 1.0E-5D
                ? source.method_5828(1.0F).method_22882()
                : direction.method_22882();
        double hitRadius = config.shockwaveSize * SHOCKWAVE_HIT_RADIUS_MULTIPLIER;
        class_238 area = new class_238(center, center).method_1014(hitRadius);

        for (class_1309 entity : level.method_8390(class_1309.class, area, class_1309::method_5805)) {
            if (entity == source) continue;
            class_243 offset = entity.method_19538().method_1031(0.0D, entity.method_17682() * 0.5D, 0.0D).method_1020(center);
            double distance = offset.method_1033();
            if (distance > hitRadius || isAheadOfRunner(direction, offset)) continue;

            class_243 push = new class_243(offset.field_1352, 0.0D, offset.field_1350);
            if (push.method_1027() < 1.0E-5D) {
                push = direction.method_1027() < 1.0E-5D ? new class_243(0.0D, 0.0D, 1.0D) : direction;
            } else {
                push = push.method_1029();
            }
            double falloff = 1.0D - Math.min(1.0D, distance / hitRadius);
            entity.field_6008 = 0;
            entity.method_5643(
                    ModDamageTypes.source(level, ModDamageTypes.SPEED_SHOCKWAVE, source),
                    (float) (config.shockwaveMinimumDamage + falloff * (config.shockwaveMaximumDamage - config.shockwaveMinimumDamage))
            );
            entity.method_5762(push.field_1352 * (0.28D + falloff * 0.38D), 0.08D + falloff * 0.08D, push.field_1350 * (0.28D + falloff * 0.38D));
            entity.field_6037 = true;
        }

        level.method_43128(null, center.field_1352, center.field_1351, center.field_1350,
                class_3417.field_14706, class_3419.field_15248, 0.55F, 0.65F);
        SuperStrengthNetworking.broadcastShockwave(level, center, normal, config.shockwaveSize);
        ScreenShakeNetworking.broadcast(
                level,
                center,
                hitRadius,
                0.75F,
                8,
                null
        );
    }

    /**
     * True when the offset lies in the forward half-plane. A zero direction or an entity right on
     * the vertical axis counts as not ahead, so it can still be hit.
     */
    private static boolean isAheadOfRunner(class_243 movementDirection, class_243 targetOffset) {
        class_243 horizontalOffset = new class_243(targetOffset.field_1352, 0.0D, targetOffset.field_1350);
        if (movementDirection.method_1027() < 1.0E-5D || horizontalOffset.method_1027() < 1.0E-5D) {
            return false;
        }
        return movementDirection.method_1026(horizontalOffset.method_1029()) > 0.0D;
    }

    public static void playSprintWindSound(class_3222 player, class_243 movement, int speedLevel) {
        playSprintWindSound((class_1309) player, movement, speedLevel);
    }

    /**
     * Plays two sounds. A spatial wind loop runs above water at level 5 or more with at least 0.08
     * horizontal movement, refreshed every 10 ticks. A one-shot underwater sound plays at level 4
     * or more every 40 ticks. A tick that fails the loop conditions stops the loop.
     */
    public static void playSprintWindSound(class_1309 entity, class_243 movement, int speedLevel) {
        if (entity == null || movement == null
                || !(entity.method_37908() instanceof class_3218 level)) {
            return;
        }

        double horizontalSpeed = movement.method_37267();
        boolean underwater = entity.method_5799() || entity.method_5869();

        if (speedLevel >= A_TRAIN_WIND_MIN_SPEED_LEVEL && horizontalSpeed >= 0.08D && !underwater) {
            long now = level.method_8510();
            UUID id = entity.method_5667();
            Long nextUpdate = nextWindLoopUpdateTicks.get(id);
            // add returns true the first time, so a new loop starts at once; after that it is
            // refreshed on the interval to update volume and pitch.
            if (activeWindLoops.add(id) || nextUpdate == null || now >= nextUpdate) {
                // Volume and pitch rise linearly from level 5. Level 10 gives a scale of 0.5,
                // volume 0.67 and pitch 0.99; the scale caps at 1.0 from level 15.
                float speedScale = (float) Math.min(1.0D, Math.max(
                        0.0D,
                        (speedLevel - A_TRAIN_WIND_MIN_SPEED_LEVEL) / 10.0D
                ));
                float volume = 0.38F + speedScale * 0.58F;
                float pitch = 0.78F + speedScale * 0.42F;
                SpatialAbilityAudio.entityLoop(
                        entity,
                        A_TRAIN_WIND_CHANNEL,
                        ModSounds.FLIGHT_WIND,
                        class_3419.field_15248,
                        volume,
                        pitch,
                        72.0D,
                        6
                );
                nextWindLoopUpdateTicks.put(id, now + A_TRAIN_WIND_UPDATE_INTERVAL_TICKS);
            }
        } else {
            stopSprintWindLoop(entity);
        }

        // Underwater pitch is 0.85 plus 0.025 per level, which is 1.1 at level 10.
        if (horizontalSpeed < 0.08D || speedLevel < SUPERSPRINT_MIN_SPEED_LEVEL) return;
        if (!underwater) return;
        long now = level.method_8510();
        Long next = nextWindSoundTicks.get(entity.method_5667());
        if (next != null && now < next) return;
        nextWindSoundTicks.put(entity.method_5667(), now + UNDERWATER_SOUND_INTERVAL_TICKS);
        level.method_43128(
                null,
                entity.method_23317(),
                entity.method_23318(),
                entity.method_23321(),
                class_3417.field_14876,
                class_3419.field_15248,
                0.7F,
                0.85F + speedLevel * 0.025F
        );
    }

    private static void stopSprintWindLoop(class_1309 entity) {
        if (entity == null) return;
        UUID id = entity.method_5667();
        nextWindLoopUpdateTicks.remove(id);
        // The stop message is sent only when a loop was recorded, so calling this on idle ticks
        // sends nothing extra.
        if (activeWindLoops.remove(id)) {
            SpatialAbilityAudio.stopLoop(entity, A_TRAIN_WIND_CHANNEL, 6);
        }
    }

    public static void playFlightWhoosh(class_3222 player) {
    }

    /**
     * The duration is at least 1 tick, and a new call replaces the end time rather than adding to
     * it.
     */
    public static void startForcedSupersprint(class_3222 player, int ticks) {
        if (!player.method_5805() || !PowerAbilityAccess.has(player, ModPowers.SUPER_SPEED)) return;
        FORCED_SUPERSPRINT_UNTIL.put(player.method_5667(), player.method_37908().method_8510() + Math.max(1, ticks));
    }

    /**
     * Ending a forced run keeps 25% of horizontal velocity and all vertical velocity.
     */
    public static void stopForcedSupersprint(class_3222 player) {
        stopSprintWindLoop(player);
        FORCED_SUPERSPRINT_UNTIL.remove(player.method_5667());
        ACTIVE_SUPERSPRINT_TICKS.remove(player.method_5667());
        player.method_5728(false);
        player.method_49477(DEFAULT_STEP_HEIGHT);
        player.method_18799(player.method_18798().method_18805(0.25D, 1.0D, 0.25D));
        player.field_6037 = true;
    }

    /**
     * Expires lazily: the entry is dropped once time passes it, or when the player dies or loses
     * the power.
     */
    private static boolean isForcedSupersprint(class_3222 player) {
        Long until = FORCED_SUPERSPRINT_UNTIL.get(player.method_5667());
        if (until == null) return false;
        if (player.method_37908().method_8510() > until || !player.method_5805() || !PowerAbilityAccess.has(player, ModPowers.SUPER_SPEED)) {
            FORCED_SUPERSPRINT_UNTIL.remove(player.method_5667());
            return false;
        }
        return true;
    }

    /**
     * The set insert acts as the once-per-run guard. Pitch is 0.88 plus 0.025 per level, which is
     * 1.13 at level 10.
     */
    public static void playSuperSprintStartSound(class_3222 player, int speedLevel) {
        if (!sprintingPlayers.add(player.method_5667())) return; // already played, skip
        player.method_51469().method_43128(
                null,
                player.method_23317(),
                player.method_23318(),
                player.method_23321(),
                ModSounds.ATRAIN_IMPACT,
                class_3419.field_15248,
                0.85F,
                0.88F + speedLevel * 0.025F);
    }

    /**
     * The entity variant shares sprintingPlayers, so players and mobs use the same UUID-keyed
     * guard.
     */
    public static void playSuperSprintStartSound(class_1309 source, int speedLevel) {
        if (source == null || !sprintingPlayers.add(source.method_5667())) return;
        if (source.method_37908() instanceof class_3218 level) {
            level.method_43128(null, source.method_23317(), source.method_23318(), source.method_23321(),
                    ModSounds.ATRAIN_IMPACT,
                    class_3419.field_15248, 0.85F, 0.88F + speedLevel * 0.025F);
        }
    }

    /**
     * Pushes along horizontal look toward a target of at least minimumCollisionSpeed + 0.05,
     * closing 55% of the gap per tick; vertical velocity is untouched. With
     * maximumAddedMovementSpeed 0.5 at level 10 the target is 0.28 + 1.3 = 1.58. Looking straight
     * up or down gives no push.
     */
    private static void forceForwardVelocity(class_3222 player, float speedFraction, SuperSpeedConfig config) {
        class_243 look = player.method_5828(1.0F);
        class_243 forward = new class_243(look.field_1352, 0.0D, look.field_1350);
        if (forward.method_1027() < 1.0E-5D) return;
        forward = forward.method_1029();

        class_243 velocity = player.method_18798();
        double targetSpeed = Math.max(config.minimumCollisionSpeed + 0.05D, 0.28D + config.maximumAddedMovementSpeed * speedFraction * 2.6D);
        double currentForwardSpeed = new class_243(velocity.field_1352, 0.0D, velocity.field_1350).method_1026(forward);
        if (currentForwardSpeed < targetSpeed) {
            class_243 boosted = velocity.method_1019(forward.method_1021((targetSpeed - currentForwardSpeed) * 0.55D));
            player.method_18800(boosted.field_1352, velocity.field_1351, boosted.field_1350);
            player.field_6037 = true;
        }
    }

    /**
     * True only for a player whose given fluid state is water with no water in the fluid above,
     * who is alive, sprinting, not sneaking and not submerged, and who passes hasActiveSuperSpeed.
     */
    public static boolean canSolidifyWaterFor(class_1297 entity, class_3610 fluidAbove, class_3610 waterState) {
        if (!(entity instanceof class_1657 player)) return false;
        if (!waterState.method_15767(class_3486.field_15517) || fluidAbove.method_15767(class_3486.field_15517)) return false;
        if (!player.method_5805() || !player.method_5624() || player.method_5715() || player.method_5869()) return false;

        return hasActiveSuperSpeed(player);
    }

    public static boolean canIgnoreSolidWaterFallDamage(class_1657 player) {
        if (!player.method_5805() || !player.method_5624() || player.method_5715()) return false;

        // Samples the block 0.08 below the bottom of the player's box; it must be water with no
        // water directly above it.
        class_2338 waterPos = class_2338.method_49637(player.method_23317(), player.method_5829().field_1322 - 0.08D, player.method_23321());
        if (!player.method_37908().method_8316(waterPos).method_15767(class_3486.field_15517)
                || player.method_37908().method_8316(waterPos.method_10084()).method_15767(class_3486.field_15517)) {
            return false;
        }

        return hasActiveSuperSpeed(player);
    }

    /**
     * Only the water tag qualifies. The same under-feet water test as above follows the movement
     * checks.
     */
    public static boolean canIgnoreWaterDrag(class_1657 player, class_6862<class_3611> fluidTag) {
        if (!fluidTag.equals(class_3486.field_15517)) return false;
        if (!player.method_5805() || !player.method_5624() || player.method_5715() || player.method_5869()) return false;

        class_2338 waterPos = class_2338.method_49637(player.method_23317(), player.method_5829().field_1322 - 0.08D, player.method_23321());
        if (!player.method_37908().method_8316(waterPos).method_15767(class_3486.field_15517)
                || player.method_37908().method_8316(waterPos.method_10084()).method_15767(class_3486.field_15517)) {
            return false;
        }

        return hasActiveSuperSpeed(player);
    }

    /**
     * Server side only. Needs level 7 or more and an unexpired active window, which runs 2 ticks
     * past the last full-supersprint tick.
     */
    public static boolean isMeleeInvulnerable(class_1657 player) {
        if (player.method_37908().method_8608()) return false;
        if (!PowerAbilityAccess.has(player, ModPowers.SUPER_SPEED)) return false;
        if (PowerManager.getData(player).getSuperSpeedLevel() < 7) return false;

        Long activeUntil = ACTIVE_SUPERSPRINT_TICKS.get(player.method_5667());
        return activeUntil != null
                && player.method_37908().method_8510() <= activeUntil;
    }

    private static boolean hasActiveSuperSpeed(class_1657 player) {
        // On the client the answer comes from networked state looked up by entity id; on the
        // server it needs the power, level 4 or more, and sprinting.
        if (player.method_37908().method_8608()) {
            return SuperSpeedNetworking.isClientActive(player.method_5628());
        }
        return PowerAbilityAccess.has(player, ModPowers.SUPER_SPEED)
                && PowerManager.getData(player).getSuperSpeedLevel() >= SUPERSPRINT_MIN_SPEED_LEVEL
                && player.method_5624();
    }

    /**
     * Only food beyond a full bar becomes energy. Eating a food value of 6 at level 18 gives 4
     * overflow; the energy is the saturation modifier times 4 times
     * foodNourishmentEnergyMultiplier, capped at maximumEnergy.
     */
    public static void addCaloriesFromFood(class_3222 player, class_4174 foodComponent) {
        if (foodComponent == null || !PassiveAccess.hasForPower(player, PassiveRegistry.FOOD_FUELED_ENERGY, ModPowers.SUPER_SPEED)) return;

        SuperSpeedConfig config = SuperSpeedConfig.current();
        int currentFood = player.method_7344().method_7586();
        int foodValue = Math.max(0, foodComponent.method_19230());
        int overflowFood = Math.max(0, currentFood + foodValue - FULL_FOOD_LEVEL);
        if (overflowFood <= 0) return;

        double nourishment = foodComponent.method_19231() * overflowFood;
        double energy = nourishment * config.foodNourishmentEnergyMultiplier;
        if (energy <= 0.0D) return;

        double current = PowerManager.getData(player).getSuperSpeedEnergy(0.0D);
        double updated = Math.min(config.maximumEnergy, current + energy);
        PowerManager.getData(player).setSuperSpeedEnergy(updated);
        SuperSpeedNetworking.sendEnergy(player, (float) updated, (float) config.maximumEnergy);
    }

    /**
     * The 0.05 margin treats a pool within 0.05 of maximum as full.
     */
    public static boolean canStoreMoreCalories(class_1657 player) {
        if (!PowerAbilityAccess.has(player, ModPowers.SUPER_SPEED)) return false;

        SuperSpeedConfig config = SuperSpeedConfig.current();
        double energy = PowerManager.getData(player).getSuperSpeedEnergy(0.0D);
        return energy < config.maximumEnergy - 0.05D;
    }

    public static void stopVisuals(class_3222 player) {
        if (visualActivePlayers.remove(player.method_5667())) {
            SuperSpeedNetworking.broadcastStopped(player);
        }
    }

    public static void stopVisuals(class_1309 source) {
        if (source != null && visualActivePlayers.remove(source.method_5667())) {
            SuperSpeedNetworking.broadcastStopped(source);
        }
    }

    /**
     * The modifier is replaced only when its amount changes by at least 1e-5, which avoids a
     * remove and add on every steady tick. Each collision hit in the last 6 ticks cuts added speed
     * by 10%, so two hits leave 0.81 of it.
     */
    private static void applySpeed(class_1309 entity, float speedFraction, SuperSpeedConfig config) {
        if (entity == null) return;

        class_1324 movementSpeed = entity.method_5996(class_5134.field_23719);
        if (movementSpeed == null) return;

        if (speedFraction > 0.0F) {
            double addedSpeed = config.maximumAddedMovementSpeed * speedFraction;
            long worldTime = entity.method_37908().method_8510();
            List<Long> hits = recentMobHits.get(entity.method_5667());
            if (hits != null) {
                hits.removeIf(time -> worldTime - time > 6L);
                if (hits.isEmpty()) {
                    recentMobHits.remove(entity.method_5667());
                } else {
                    addedSpeed *= Math.pow(0.9D, hits.size());
                }
            }

            class_1322 currentModifier = movementSpeed.method_6199(MOVEMENT_SPEED_MODIFIER_ID);
            if (currentModifier != null && Math.abs(currentModifier.method_6186() - addedSpeed) < 1.0E-5D) return;

            // The old modifier is removed first because the attribute does not accept a second
            // modifier with the same UUID.
            movementSpeed.method_6200(MOVEMENT_SPEED_MODIFIER_ID);
            movementSpeed.method_26835(new class_1322(
                    MOVEMENT_SPEED_MODIFIER_ID,
                    MOVEMENT_SPEED_MODIFIER_NAME,
                    addedSpeed,
                    class_1322.class_1323.field_6328
            ));
        } else {
            movementSpeed.method_6200(MOVEMENT_SPEED_MODIFIER_ID);
        }
    }

    private static void removeSpeed(class_1309 entity) {
        if (entity == null) return;

        class_1324 movementSpeed = entity.method_5996(class_5134.field_23719);
        if (movementSpeed != null) {
            movementSpeed.method_6200(MOVEMENT_SPEED_MODIFIER_ID);
        }
    }

    private static void tickEnergy(class_3222 player, int speedLevel, SuperSpeedConfig config, boolean speedActive) {
        tickEnergy(player, speedLevel, config, speedActive, false);
    }

    /**
     * Each call is one tick. Unlimited energy pins the pool at maximum, and with infinite energy
     * also fills the food bar. Otherwise a per-second drain is summed and one twentieth of it is
     * removed.
     */
    private static void tickEnergy(class_3222 player, int speedLevel, SuperSpeedConfig config, boolean speedActive, boolean forcedSupersprint) {
        double energy = normalizeEnergy(PowerManager.getData(player).getSuperSpeedEnergy(0.0D), config);

        if (EnergyModifiers.hasUnlimitedEnergy(player)) {
            energy = config.maximumEnergy;
            if (GeneralConfig.infiniteEnergy()) {
                player.method_7344().method_7580(FULL_FOOD_LEVEL);
                player.method_7344().method_7581(Math.max(player.method_7344().method_7589(), PROTECTED_SATURATION_LEVEL));
                player.method_7344().method_35218(0.0F);
            }
            PowerManager.getData(player).setSuperSpeedEnergy(energy);
            SuperSpeedNetworking.sendEnergy(player, (float) energy, (float) config.maximumEnergy);
            return;
        }

        double drainPerSecond = 0.0D;

        // Forced runs cost nothing. The drain interpolates from minimum at level 1 to maximum at
        // level 10: level 5 gives progress 4/9, so with 2 and 20 per second that is 2 + 18 * 0.444
        // = 10 per second, or 0.5 per tick. Levels above 10 go past the maximum.
        if (speedActive && speedLevel > 0 && !forcedSupersprint) {
            double speedProgress = speedLevel <= 1
                    ? 0.0D
                    : (speedLevel - 1) / 9.0D;
            drainPerSecond += config.minimumSprintEnergyPerSecond
                    + (config.maximumSprintEnergyPerSecond - config.minimumSprintEnergyPerSecond) * speedProgress;
        }

        // While the checked status effect is present, extra drain scales with its amplifier and is
        // clamped to 1 to 5 per second.
        if (player.method_6059(class_1294.field_5903)) {
            int amplifier = player.method_6112(class_1294.field_5903).method_5578();
            drainPerSecond += Math.max(
                    1.0D,
                    Math.min(5.0D, config.hungerEnergyLossPerSecond * (amplifier + 1)));
        }

        drainPerSecond = VSystemManager.adjustResourceCost(player, drainPerSecond);
        energy = Math.max(0.0D, energy - (drainPerSecond / 20.0D));

        // While any energy remains, food stays full, saturation at least 6 and exhaustion at zero,
        // so hunger is fed from this pool; at zero the normal food bar is left to fall.
        if (energy > 0.0D) {
            player.method_7344().method_7580(FULL_FOOD_LEVEL);
            player.method_7344().method_7581(Math.max(player.method_7344().method_7589(), PROTECTED_SATURATION_LEVEL));
            player.method_7344().method_35218(0.0F);
        }

        PowerManager.getData(player).setSuperSpeedEnergy(energy);
        SuperSpeedNetworking.sendEnergy(player, (float) energy, (float) config.maximumEnergy);
    }

    /**
     * Non-finite stored values become 0; others are clamped to the range 0 to maximumEnergy.
     */
    private static double normalizeEnergy(double energy, SuperSpeedConfig config) {
        if (!Double.isFinite(energy)) return 0.0D;
        return Math.max(0.0D, Math.min(config.maximumEnergy, energy));
    }

    /**
     * The cost is adjusted before the free-cost check, so an adjustment to zero or below makes the
     * action free. A 1e-4 tolerance lets a pool that is a hair short still pay, and the result is
     * floored at zero.
     */
    public static boolean tryConsumeAbilityEnergy(class_3222 player, double amount) {
        SuperSpeedConfig config = SuperSpeedConfig.current();
        amount = VSystemManager.adjustResourceCost(player, amount);
        if (amount <= 0.0D || EnergyModifiers.hasUnlimitedEnergy(player)) {
            if (EnergyModifiers.hasUnlimitedEnergy(player)) {
                PowerManager.getData(player).setSuperSpeedEnergy(config.maximumEnergy);
                SuperSpeedNetworking.sendEnergy(player, (float) config.maximumEnergy, (float) config.maximumEnergy);
            }
            return true;
        }

        double energy = normalizeEnergy(PowerManager.getData(player).getSuperSpeedEnergy(0.0D), config);
        if (energy + 1.0E-4D < amount) {
            SuperSpeedNetworking.sendEnergy(player, (float) energy, (float) config.maximumEnergy);
            return false;
        }
        energy = Math.max(0.0D, energy - amount);
        PowerManager.getData(player).setSuperSpeedEnergy(energy);
        SuperSpeedNetworking.sendEnergy(player, (float) energy, (float) config.maximumEnergy);
        return true;
    }

    /**
     * Scans five parallel lanes ahead of the player and collects up to eight times the per-tick
     * limit of candidate positions in lane order, then breaks them until the limit of successful
     * breaks is reached.
     */
    private static void breakBlocksInPath(class_3222 player, class_243 movement, int speedLevel, SuperSpeedConfig config) {
        if (!SafeModeManager.canModifyBlocks(player)
                || !config.breakBlocksWhileSprinting
                || speedLevel < config.minimumBlockBreakSpeedLevel
                || config.maximumBlocksBrokenPerTick <= 0) {
            return;
        }

        class_243 direction = horizontalDirection(player, movement);
        if (direction.method_1027() < 1.0E-5D) return;

        class_3218 level = player.method_51469();
        Set<class_2338> candidates = new LinkedHashSet<>();
        int maximumCandidates = Math.max(config.maximumBlocksBrokenPerTick * 8, config.maximumBlocksBrokenPerTick);
        // Reach grows with speed: blockBreakReach 1.0 and 1.2 blocks of horizontal movement this
        // tick give 1.0 + 2.1 = 3.1 blocks.
        double reach = Math.max(0.75D, config.blockBreakReach + movement.method_37267() * 1.75D);
        // Outer lanes sit 0.78 beyond half the player's width. For a width of 0.6 the offsets are
        // 1.08 and 0.54 on each side, plus the center lane.
        double laneOffset = player.method_17681() * 0.5D + 0.78D;
        // side is the direction rotated 90 degrees in the horizontal plane.
        class_243 side = new class_243(-direction.field_1350, 0.0D, direction.field_1352);

        double[] laneOffsets = {-laneOffset, -laneOffset * 0.5D, 0.0D, laneOffset * 0.5D, laneOffset};
        for (double laneOffsetValue : laneOffsets) {
            addBreakLane(player, level, direction, side.method_1021(laneOffsetValue), reach, candidates, maximumCandidates, config);
            if (candidates.size() >= maximumCandidates) break;
        }

        // Only successful breaks count toward the limit, so a failed attempt lets a later
        // candidate try.
        int broken = 0;
        for (class_2338 candidate : candidates) {
            if (tryBreakSpeedBlock(player, level, candidate)) broken++;
            if (broken >= config.maximumBlocksBrokenPerTick) return;
        }
    }

    private static class_243 horizontalDirection(class_3222 player, class_243 movement) {
        class_243 horizontalMovement = new class_243(movement.field_1352, 0.0D, movement.field_1350);
        if (horizontalMovement.method_1027() > 1.0E-5D) {
            return horizontalMovement.method_1029();
        }

        class_243 rotation = player.method_5828(1.0F);
        class_243 horizontalRotation = new class_243(rotation.field_1352, 0.0D, rotation.field_1350);
        return horizontalRotation.method_1027() > 1.0E-5D ? horizontalRotation.method_1029() : class_243.field_1353;
    }

    private static class_243 horizontalDirection(class_1309 entity, class_243 movement) {
        class_243 horizontalMovement = new class_243(movement.field_1352, 0.0D, movement.field_1350);
        if (horizontalMovement.method_1027() > 1.0E-5D) {
            return horizontalMovement.method_1029();
        }
        class_243 rotation = entity.method_5828(1.0F);
        class_243 horizontalRotation = new class_243(rotation.field_1352, 0.0D, rotation.field_1350);
        return horizontalRotation.method_1027() > 1.0E-5D ? horizontalRotation.method_1029() : class_243.field_1353;
    }

    private static void addBreakLane(
            class_3222 player,
            class_3218 level,
            class_243 direction,
            class_243 laneOffset,
            double reach,
            Set<class_2338> candidates,
            int maximumCandidates,
            SuperSpeedConfig config
    ) {
        // Samples every 0.25 blocks from 0.25 up to the reach.
        for (double forward = 0.25D; forward <= reach; forward += 0.25D) {
            if (candidates.size() >= maximumCandidates) return;

            class_243 sample = player.method_19538().method_1019(direction.method_1021(forward)).method_1019(laneOffset);
            class_2338 footBlock = class_2338.method_49637(sample.field_1352, player.method_23318() + 0.08D, sample.field_1350);
            class_2338 kneeBlock = class_2338.method_49637(sample.field_1352, player.method_23318() + 0.45D, sample.field_1350);
            class_2338 bodyBlock = class_2338.method_49637(sample.field_1352, player.method_23318() + 0.9D, sample.field_1350);
            class_2338 shoulderBlock = class_2338.method_49637(sample.field_1352, player.method_23318() + 1.35D, sample.field_1350);
            class_2338 eyeBlock = class_2338.method_49637(sample.field_1352, player.method_23320(), sample.field_1350);

            // A sample is cleared only if something breakable sits at knee height or above and the
            // player cannot step up at that spot. The foot block and the block above eye level are
            // then added as well, each still subject to the breakability check.
            if ((shouldBreakSpeedBlock(level, kneeBlock)
                    || shouldBreakSpeedBlock(level, bodyBlock)
                    || shouldBreakSpeedBlock(level, shoulderBlock)
                    || shouldBreakSpeedBlock(level, eyeBlock))
                    && !canStepThroughSample(player, level, sample, config)) {
                addBreakCandidate(level, footBlock, candidates, maximumCandidates);
                addBreakCandidate(level, kneeBlock, candidates, maximumCandidates);
                addBreakCandidate(level, bodyBlock, candidates, maximumCandidates);
                addBreakCandidate(level, shoulderBlock, candidates, maximumCandidates);
                addBreakCandidate(level, eyeBlock, candidates, maximumCandidates);
                addBreakCandidate(level, eyeBlock.method_10084(), candidates, maximumCandidates);
            }
        }
    }

    /**
     * Moves the player's box horizontally to the sample. If that box is already free at the
     * current height, the result is false. Otherwise the box is raised in 0.25 steps up to the
     * step height plus 0.05, and a free raised box means the obstacle can be stepped over. With a
     * step height of 0.6, raises of 0.25 and 0.5 are tried.
     */
    private static boolean canStepThroughSample(
            class_3222 player,
            class_3218 level,
            class_243 sample,
            SuperSpeedConfig config
    ) {
        double offsetX = sample.field_1352 - player.method_23317();
        double offsetZ = sample.field_1350 - player.method_23321();
        class_238 targetBox = player.method_5829().method_989(offsetX, 0.0D, offsetZ);
        if (level.method_8587(player, targetBox)) return false;

        double maximumStep = Math.max(DEFAULT_STEP_HEIGHT, config.sprintStepHeight) + 0.05D;
        for (double step = 0.25D; step <= maximumStep + 1.0E-5D; step += 0.25D) {
            if (level.method_8587(player, targetBox.method_989(0.0D, step, 0.0D))) return true;
        }
        return false;
    }

    private static void addBreakCandidate(
            class_3218 level,
            class_2338 pos,
            Set<class_2338> candidates,
            int maximumCandidates
    ) {
        // Positions are stored as immutable copies, and the LinkedHashSet drops duplicates from
        // overlapping lanes while keeping scan order.
        if (candidates.size() < maximumCandidates && shouldBreakSpeedBlock(level, pos)) {
            candidates.add(pos.method_10062());
        }
    }

    /**
     * Skips positions the player may not modify and any with a block entity. It shows crack stage
     * 9 under a per-player overlay id, breaks the block, then clears the overlay with -1.
     */
    private static boolean tryBreakSpeedBlock(class_3222 player, class_3218 level, class_2338 pos) {
        if (!level.method_8505(player, pos) || level.method_8321(pos) != null) return false;

        class_2680 state = level.method_8320(pos);
        if (!canSpeedBreak(state, level, pos)) return false;

        // The id mixes the player's entity id with the position hash, so different positions
        // normally get different overlay ids.
        int breakingId = speedBreakerId(player.method_5628(), pos);
        level.method_8517(breakingId, pos, 9);
        // Only a small share of blocks smashed by the sprint drop their items.
        boolean broken = level.method_8651(pos, level.field_9229.method_43057() < SPEED_BLOCK_DROP_CHANCE, player);
        level.method_8517(breakingId, pos, -1);
        return broken;
    }

    private static boolean shouldBreakSpeedBlock(class_3218 level, class_2338 pos) {
        return canSpeedBreak(level.method_8320(pos), level, pos);
    }

    /**
     * Air and unbreakable blocks (negative hardness) are never broken. Two specific blocks are
     * excluded and one is included before the general state test; blocks failing that test still
     * qualify if they carry the checked tag or are glass-like.
     */
    private static boolean canSpeedBreak(class_2680 state, class_3218 level, class_2338 pos) {
        if (state.method_26215() || state.method_26214(level, pos) < 0.0F) return false;

        class_2248 block = state.method_26204();
        if (block == class_2246.field_10566 || block == class_2246.field_10219) return false;
        if (block == class_2246.field_10445) return true;
        if (!state.method_29291()) return true;

        return state.method_26164(class_3481.field_15475) || isGlassLike(state);
    }

    /**
     * Matches any block whose registry path contains the substring glass, so pane and stained
     * variants match too.
     */
    private static boolean isGlassLike(class_2680 state) {
        class_2248 block = state.method_26204();
        return class_7923.field_41175.method_10221(block).method_12832().contains("glass");
    }

    private static int speedBreakerId(int playerId, class_2338 pos) {
        return 0x88CA6C00 ^ (playerId * 31) ^ pos.hashCode();
    }

    /** Resolves Super Speed collisions before movement is applied. */
    public static class_243 resolvePreMovementCollision(class_1297 movingEntity, class_243 movement, class_1313 movementType) {
        // Receives a movement about to be applied and returns it unchanged, or cut short at the
        // first hit target that survives. Only living entities in a server world are handled.
        if (!(movingEntity instanceof class_1309 source)
                || !(source.method_37908() instanceof class_3218 world)
                || movement == null) {
            return movement;
        }
        // Only the two movement types checked here are handled; other movement passes through
        // untouched.
        if (movementType != class_1313.field_6308 && movementType != class_1313.field_6305) {
            return movement;
        }

        SuperSpeedConfig config = SuperSpeedConfig.current();
        double horizontalDistance = movement.method_37267();
        if (horizontalDistance < config.minimumCollisionSpeed) return movement;

        // The fraction is 0 unless the source is in full supersprint, so levels 1 to 3 never
        // collide.
        float speedFraction = activeCollisionSpeedFraction(source);
        if (speedFraction <= 0.0F) return movement;

        // No collisions happen during the rebound window, so the bounce after a slam cannot hit
        // again at once.
        Long reboundUntil = collisionReboundUntil.get(source.method_5667());
        if (reboundUntil != null && world.method_8510() < reboundUntil) return movement;

        class_238 sourceBox = source.method_5829();
        // The search box spans the start and end of the move, padded by collisionPathPadding.
        // Candidates are then tested exactly with a swept-box test against targets padded by the
        // same amount.
        class_238 search = forwardSweptBox(sourceBox, movement).method_1014(config.collisionPathPadding);
        List<SweptCollision> collisions = new ArrayList<>();
        for (class_1297 entity : world.method_8333(source, search, SuperSpeedManager::canCollideWith)) {
            class_1309 target = (class_1309) entity;
            if (source instanceof class_3222 player && ATrainAbilityManager.isGrabbedBy(player, target)) {
                continue;
            }

            double hitTime = sweptAabbHitTime(sourceBox, movement, target.method_5829().method_1014(config.collisionPathPadding));
            if (Double.isFinite(hitTime)) {
                collisions.add(new SweptCollision(target, hitTime));
            }
        }
        // Sorted by hit time, so the nearest target along the path is resolved first.
        collisions.sort(Comparator.comparingDouble(SweptCollision::time));

        long worldTime = world.method_8510();
        double accumulatedDistance = sprintDistances.getOrDefault(source.method_5667(), 0.0D);
        for (SweptCollision collision : collisions) {
            class_1309 target = collision.target();
            if (!target.method_5805()) continue;

            CollisionKey key = new CollisionKey(source.method_5667(), target.method_5667());
            Long cooldownUntil = collisionCooldowns.get(key);
            if (cooldownUntil != null && worldTime < cooldownUntil) continue;

            // Run-up is measured up to the moment of impact. With fullDamageRunUpDistance 20, 8
            // blocks already run and a 4-block move hitting at 0.5, the distance is 10 and the
            // multiplier 0.5.
            double distanceAtImpact = accumulatedDistance + horizontalDistance * collision.time();
            double runUpMultiplier = config.fullDamageRunUpDistance <= 0.0D
                    ? 1.0D
                    : Math.min(1.0D, Math.max(0.0D, distanceAtImpact / config.fullDamageRunUpDistance));
            float damage = (float) (config.collisionDamageAtFullSpeed * speedFraction * runUpMultiplier);

            // Clearing the damage timer makes the collision damage apply even right after other
            // damage.
            target.field_6008 = 0;
            target.method_5643(ModDamageTypes.source(world, ModDamageTypes.SPEED_COLLISION, source), damage);
            playImpactSound(source, target, worldTime);
            collisionCooldowns.put(key, worldTime + config.collisionCooldownTicks);
            // Recorded hits slow the runner through applySpeed for the next 6 ticks.
            recentMobHits.computeIfAbsent(source.method_5667(), k -> new ArrayList<>()).add(worldTime);

            // A target killed by the hit does not stop the runner; the next collision is checked.
            if (!target.method_5805()) continue;

            performSurvivingCollisionSlam(source, target, movement, speedFraction, runUpMultiplier, damage, config);
            // A surviving target stops the move at the hit time, clamped to 0 to 1; a 4-block step
            // hitting at 0.5 moves only 2 blocks. Later targets are not processed this tick.
            return movement.method_1021(Math.max(0.0D, Math.min(1.0D, collision.time())));
        }
        return movement;
    }

    /**
     * For players this mirrors serverTick's level logic, including the clamp above 10 and the
     * forced minimum of 10, but does not save the clamped level. Mobs in the always-on set hit at
     * fraction 1.0.
     */
    private static float activeCollisionSpeedFraction(class_1309 source) {
        if (source instanceof class_3222 player) {
            if (!player.method_5805()
                    || !PowerAbilityAccess.has(player, ModPowers.SUPER_SPEED)
                    || SandevistanManager.isActive(player)
                    || UncontrolledActivationManager.isTemporarilyInterrupted(player)) {
                return 0.0F;
            }
            int configuredLevel = PowerManager.getData(player).getSuperSpeedLevel();
            int maximumLevel = SuperSpeedNetworking.maximumSpeedLevel(player);
            if (configuredLevel > 10
                    && configuredLevel != maximumLevel) {
                configuredLevel = 10;
            }
            boolean forced = isForcedSupersprint(player);
            int speedLevel = forced
                    ? Math.max(configuredLevel, 10)
                    : configuredLevel;
            return (forced || speedLevel >= SUPERSPRINT_MIN_SPEED_LEVEL && player.method_5624())
                    ? speedLevel / 10.0F
                    : 0.0F;
        }
        return source instanceof class_1308 mob
                && ALWAYS_ON_MOB_SUPERSPRINTS.contains(mob.method_5667())
                && !SandevistanManager.isActive(mob) ? 1.0F : 0.0F;
    }

    private record SweptCollision(class_1309 target, double time) {}

    /**
     * Runs after a hit target survives. It sends a radial shockwave from the target's center that
     * strikes everyone else in range, including entities ahead of the runner, then pushes the
     * direct target, may add a re-entry explosion, and bounces the source back into the rebound
     * lockout.
     */
    private static void performSurvivingCollisionSlam(
            class_1309 source,
            class_1309 directTarget,
            class_243 movement,
            float speedFraction,
            double runUpMultiplier,
            float directDamage,
            SuperSpeedConfig config
    ) {
        if (!(source.method_37908() instanceof class_3218 world)) return;

        class_243 center = directTarget.method_19538().method_1031(0.0D, directTarget.method_17682() * 0.5D, 0.0D);
        class_243 direction = horizontalDirection(source, movement);
        class_243 normal = direction.method_1027() < 1.0E-5D
                ? horizontalUnit(source.method_5828(1.0F)).method_22882()
                : direction.method_22882();
        if (normal.method_1027() < 1.0E-5D) normal = new class_243(0.0D, 0.0D, -1.0D);

        // The radius is at least 2.5 even when shockwaveSize is small or zero, giving a hit radius
        // of at least 2.5 * 1.6 = 4 blocks.
        double shockwaveRadius = Math.max(2.5D, config.shockwaveSize);
        double hitRadius = shockwaveRadius * SHOCKWAVE_HIT_RADIUS_MULTIPLIER;
        class_238 area = new class_238(center, center).method_1014(hitRadius);
        // Damage scale is the speed fraction clamped to 0.25 to 1.5, times the run-up multiplier;
        // level 10 with half run-up gives 0.5.
        double shockwaveScale = Math.max(0.25D, Math.min(1.5D, speedFraction)) * runUpMultiplier;

        for (class_1309 entity : world.method_8390(class_1309.class, area, class_1309::method_5805)) {
            if (entity == source || entity == directTarget) continue;
            class_243 entityCenter = entity.method_19538().method_1031(0.0D, entity.method_17682() * 0.5D, 0.0D);
            class_243 offset = entityCenter.method_1020(center);
            double distance = offset.method_1033();
            if (distance > hitRadius) continue;

            double falloff = 1.0D - Math.min(1.0D, distance / hitRadius);
            class_243 push = new class_243(offset.field_1352, 0.0D, offset.field_1350);
            if (push.method_1027() < 1.0E-5D) {
                push = direction.method_1027() < 1.0E-5D ? new class_243(0.0D, 0.0D, 1.0D) : direction;
            } else {
                push = push.method_1029();
            }
            float shockwaveDamage = (float) ((config.shockwaveMinimumDamage + falloff
                    * (config.shockwaveMaximumDamage - config.shockwaveMinimumDamage)) * shockwaveScale);
            entity.field_6008 = 0;
            entity.method_5643(ModDamageTypes.source(world, ModDamageTypes.SPEED_SHOCKWAVE, source), shockwaveDamage);
            entity.method_5762(
                    push.field_1352 * (0.28D + falloff * 0.38D),
                    0.08D + falloff * 0.08D,
                    push.field_1350 * (0.28D + falloff * 0.38D));
            entity.field_6037 = true;
        }

        // normal points backward, so negating it pushes the direct target forward along the run
        // direction, 0.45 horizontally and 0.25 up.
        class_243 targetPush = normal.method_22882();
        directTarget.method_5762(targetPush.field_1352 * 0.45D, 0.25D, targetPush.field_1350 * 0.45D);
        directTarget.field_6037 = true;

        ShockwaveSound.play(world, center);
        SuperStrengthNetworking.broadcastShockwave(world, center, normal, shockwaveRadius);
        ScreenShakeNetworking.broadcast(
                world,
                center,
                Math.max(20.0D, hitRadius),
                0.85F,
                8,
                null
        );

        // The direct damage was full damage times fraction times run-up, so this ratio equals the
        // run-up multiplier. The explosion therefore needs a fraction of 1.5 (level 15) and at
        // least 80% run-up.
        double fullDamageAtCurrentSpeed = config.collisionDamageAtFullSpeed * speedFraction;
        double impactDamageFraction = fullDamageAtCurrentSpeed <= 0.0D
                ? 0.0D
                : directDamage / fullDamageAtCurrentSpeed;
        if (speedFraction >= A_TRAIN_REENTRY_SPEED_FRACTION
                && impactDamageFraction >= A_TRAIN_REENTRY_MIN_DAMAGE_FRACTION
                && EmpoweredPowerModifiers.hasTrait(source, EmpoweredPowerModifiers.Trait.A_TRAIN_REENTRY)) {
            FlightAerodynamicsManager.createReentrySlamExplosion(
                    source,
                    center,
                    (float) Math.min(1.0D, runUpMultiplier)
            );
        }

        // The source bounces opposite its run at 65% of this move's horizontal length, clamped to
        // 0.35 to 0.9, plus 0.12 upward; a 1.0 block-per-tick run rebounds at 0.65.
        double reboundSpeed = Math.max(0.35D, Math.min(0.9D, movement.method_37267() * 0.65D));
        source.method_18799(normal.method_1029().method_1021(reboundSpeed).method_1031(0.0D, 0.12D, 0.0D));
        source.field_6037 = true;
        source.field_6017 = 0.0F;
        long worldTime = world.method_8510();
        // The lockout lasts the longer of 8 ticks and the collision cooldown; both tick paths hold
        // the runner still for that long.
        collisionReboundUntil.put(source.method_5667(), worldTime + Math.max(COLLISION_REBOUND_TICKS, config.collisionCooldownTicks));
        sprintDistances.put(source.method_5667(), 0.0D);
        // Run-up is reset, and the passive shockwave is pushed back a full interval so it does not
        // fire right after the slam.
        nextShockwaveTicks.put(source.method_5667(), worldTime + config.shockwaveFrequency);
        stopSprintWindLoop(source);
    }

    /**
     * Hits less than 40 ticks apart raise the pitch through six steps, 0.85 to 1.15 for the impact
     * sound and 0.72 to 0.92 for the layered sound, then wrap back to the first step.
     */
    public static void playImpactSound(class_3222 player, class_1309 target, long worldTime) {
        ImpactSoundState state = impactSoundStates.computeIfAbsent(player.method_5667(), ignored -> new ImpactSoundState());
        if (worldTime - state.lastHitTime > 40L) {
            state.pitchStep = 0;
        }

        float pitch = 0.85F + state.pitchStep * 0.06F;
        player.method_51469().method_43128(null, target.method_23317(), target.method_23318(), target.method_23321(),
                class_3417.field_14999, class_3419.field_15248, 1.15F, 0.72F + state.pitchStep * 0.04F);
        player.method_51469().method_43128(null, target.method_23317(), target.method_23318(), target.method_23321(),
                ModSounds.ATRAIN_IMPACT, class_3419.field_15248, 1.6F, pitch);
        state.pitchStep = (state.pitchStep + 1) % 6;
        state.lastHitTime = worldTime;
    }

    /**
     * The living-entity variant uses the same pitch stepping but plays only when the source is in
     * a server world.
     */
    public static void playImpactSound(class_1309 source, class_1309 target, long worldTime) {
        ImpactSoundState state = impactSoundStates.computeIfAbsent(source.method_5667(), ignored -> new ImpactSoundState());
        if (worldTime - state.lastHitTime > 40L) state.pitchStep = 0;
        float pitch = 0.85F + state.pitchStep * 0.06F;
        if (source.method_37908() instanceof class_3218 level) {
            level.method_43128(null, target.method_23317(), target.method_23318(), target.method_23321(),
                    class_3417.field_14999, class_3419.field_15248, 1.15F, 0.72F + state.pitchStep * 0.04F);
            level.method_43128(null, target.method_23317(), target.method_23318(), target.method_23321(),
                    ModSounds.ATRAIN_IMPACT, class_3419.field_15248, 1.6F, pitch);
        }
        state.pitchStep = (state.pitchStep + 1) % 6;
        state.lastHitTime = worldTime;
    }

    /** Calculates the forward swept box. */
    private static class_238 forwardSweptBox(class_238 start, class_243 movement) {
        // Builds the box covering both the start and end of the move. A box spanning x 0 to 1
        // moved by (3, 0, 0) becomes x 0 to 4.
        class_238 end = start.method_997(movement);
        return new class_238(
                Math.min(start.field_1323, end.field_1323),
                Math.min(start.field_1322, end.field_1322),
                Math.min(start.field_1321, end.field_1321),
                Math.max(start.field_1320, end.field_1320),
                Math.max(start.field_1325, end.field_1325),
                Math.max(start.field_1324, end.field_1324)
        );
    }

    /** Calculates the aabb hit time. */
    private static double sweptAabbHitTime(class_238 moving, class_243 movement, class_238 target) {
        // Slab-based swept test: each axis narrows an entry and exit interval measured as a
        // fraction of the movement. NaN means no hit in this move; otherwise the entry fraction is
        // returned, floored at 0 when the boxes already overlap. Moving x 0 to 1 toward a target
        // at 3 to 4 with movement 4 gives entry 0.5 and exit 1.0, so 0.5.
        double[] interval = {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
        if (!clipSweepAxis(moving.field_1323, moving.field_1320, target.field_1323, target.field_1320, movement.field_1352, interval)) return Double.NaN;
        if (!clipSweepAxis(moving.field_1322, moving.field_1325, target.field_1322, target.field_1325, movement.field_1351, interval)) return Double.NaN;
        if (!clipSweepAxis(moving.field_1321, moving.field_1324, target.field_1321, target.field_1324, movement.field_1350, interval)) return Double.NaN;
        // Rejects an empty interval, a hit wholly behind the start (exit below 0), or one
        // beginning after the full move (entry above 1).
        if (interval[0] > interval[1] || interval[1] < 0.0D || interval[0] > 1.0D) return Double.NaN;
        return Math.max(0.0D, interval[0]);
    }

    /** Calculates the clip sweep axis. */
    private static boolean clipSweepAxis(double movingMin, double movingMax, double targetMin, double targetMax, double velocity, double[] interval) {
        // An axis with no movement adds no bound but must already overlap, with touching edges
        // counting as overlap.
        if (Math.abs(velocity) < 1.0E-9D) {
            return movingMax >= targetMin && movingMin <= targetMax;
        }

        double entry;
        double exit;
        // For negative velocity the target edges swap, and dividing by the negative value still
        // gives positive fractions for targets lying in that direction.
        if (velocity > 0.0D) {
            entry = (targetMin - movingMax) / velocity;
            exit = (targetMax - movingMin) / velocity;
        } else {
            entry = (targetMax - movingMin) / velocity;
            exit = (targetMin - movingMax) / velocity;
        }
        interval[0] = Math.max(interval[0], entry);
        interval[1] = Math.min(interval[1], exit);
        return interval[0] <= interval[1];
    }

    /** Returns whether the entity object can collide with. */
    public static boolean canCollideWith(class_1297 entity) {
        // Only living entities that are alive qualify; the world query itself excludes the source.
        return entity instanceof class_1309 livingEntity && livingEntity.method_5805();
    }

    /** Identifies a runner and target pair for collision cooldowns. */
    public record CollisionKey(UUID playerUuid, UUID targetUuid) {
    }

    /**
     * Steering memory for one mob: movementDirection is the current unit heading, passDirection
     * the locked run-through heading, committedTicks the straight-run countdown, and recoveryTicks
     * the hold after a pass.
     */
    private static final class MobPursuitSession {
        private UUID targetUuid;
        private class_243 movementDirection;
        /**
         * Starts as the zero vector and is set only when a pass is committed.
         */
        private class_243 passDirection = class_243.field_1353;
        private int committedTicks;
        private int recoveryTicks;

        /**
         * The seed heading is flattened and normalized, or zero if it had no horizontal part.
         */
        private MobPursuitSession(UUID targetUuid, class_243 movementDirection) {
            this.targetUuid = targetUuid;
            this.movementDirection = horizontalUnit(movementDirection);
        }
    }

    /** Pitch escalation state for consecutive impact sounds. */
    public static final class ImpactSoundState {
        /**
         * pitchStep stays between 0 and 5 through the modulo in playImpactSound.
         */
        public long lastHitTime = Long.MIN_VALUE;
        public int pitchStep;
    }
}
