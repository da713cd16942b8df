/*
 * Drives server-side player flight each tick and keeps one FlightState per player in step with the
 * game's own flying. tickFlight runs a custom state machine (hover, rising, dive, superflight)
 * that writes velocity directly. tickVanillaFlight puts the same super-jump ascent and superflight
 * on top of the game's ability-based flying. Both check an active ascent first, then ground
 * contact, lockouts and jump presses, and store the jump input as previousJump before every return
 * so the next tick can spot a new press. Superflight sweeps ahead for blocks and then living
 * entities, and turns contact into slams, shockwaves, grabs or recoil that end flight.
 */
package lorvalin.compoundv.flight;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.blacknoir.BlackNoirGrabManager;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.effect.ScreenShakeNetworking;
import lorvalin.compoundv.goldenboy.GoldenBoyGrabManager;
import lorvalin.compoundv.homelander.HomelanderAbilityManager;
import lorvalin.compoundv.jetstreak.JetstreakGrabManager;
import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.passive.PassiveStatEffects;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.GrabOwnershipManager;
import lorvalin.compoundv.soldierboy.SoldierBoyAbilityManager;
import lorvalin.compoundv.sound.ModSounds;
import lorvalin.compoundv.sound.ShockwaveSound;
import lorvalin.compoundv.sound.SpatialAbilityAudio;
import lorvalin.compoundv.speed.ATrainAbilityManager;
import lorvalin.compoundv.starlight.StarlightGrabManager;
import lorvalin.compoundv.stormfront.StormfrontGrabManager;
import lorvalin.compoundv.strength.CopiedStrengthAbilityMechanics;
import lorvalin.compoundv.strength.QueenMaeveAbilityManager;
import lorvalin.compoundv.superjump.SuperJumpManager;
import lorvalin.compoundv.superjump.SuperJumpTakeoffEffects;

import java.util.Locale;

import net.minecraft.class_1309;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4048;

/**
 * Tick-based flight implementation.
 */
public class FlightManager {

    /**
     * Length, in world ticks, of the fall-damage immunity window written into
     * fallDamageImmuneUntil whenever flight lands, ends or is refreshed.
     */
    public static final int FALL_DAMAGE_GRACE_TICKS = 30;
    public static final double FLIGHT_IMPACT_RECOIL_SPEED = 2.15;
    /**
     * Width and height of the square hitbox returned by flightDimensions.
     */
    public static final double FLIGHT_HITBOX_WIDTH = 0.60;
    public static final double FLIGHT_HITBOX_HEIGHT = 0.60;
    public static final float FLIGHT_EYE_HEIGHT = 0.36f;
    /**
     * Edge length of the cube centred on the player that findFlightImpact sweeps along the path,
     * whatever the player's real size.
     */
    public static final double FLIGHT_ENTITY_IMPACT_BOX_SIZE = 3.00;
    /**
     * Extra blocks searched along the facing direction beyond one tick of velocity, so a target
     * just past this tick's travel is still found.
     */
    public static final double FLIGHT_ENTITY_LOOKAHEAD_BLOCKS = 1.50;
    /**
     * Padding added on every side of the swept entity box before entities are queried.
     */
    public static final double FLIGHT_ENTITY_PATH_PADDING = 0.75;
    /**
     * Smallest drop or superflight distance that turns a landing into a slam; shorter contacts
     * land without one.
     */
    public static final double MINIMUM_SLAM_DROP_DISTANCE = 6.00;
    /**
     * slamScaleForDistance grows quadratically up to 1.0 at this distance, then linearly to 2.0 at
     * the maximum below; longer distances stay at 2.0.
     */
    public static final double SLAM_BASE_DISTANCE = 10.00;
    public static final double SLAM_MAX_DISTANCE = 30.00;
    /**
     * Fallback for the entity-collision grace window when no LaserConfig is loaded.
     */
    public static final int DEFAULT_SUPERFLIGHT_ENTITY_COLLISION_GRACE_TICKS = 4;
    public static final int ENTITY_IMPACT_SUPERFLIGHT_LOCKOUT_TICKS = 60;
    /**
     * Minimum ticks between two landing slams; performLandingSlamWithReentry drops a second slam
     * inside this window, so an impact detected by several paths within a few ticks slams once.
     */
    static final int BLOCK_SLAM_DEDUPLICATION_TICKS = 5;
    /**
     * Values of FlightState.verticalAscentPhase: zero means no ascent, BOOSTING means a super-jump
     * ascent is running.
     */
    static final int VERTICAL_ASCENT_NONE = 0;
    static final int VERTICAL_ASCENT_BOOSTING = 2;
    /**
     * Height above the takeoff Y that a super-jump ascent climbs to.
     */
    static final double VERTICAL_ASCENT_HEIGHT = 80.00;
    /**
     * Largest climb per tick; 80 blocks at 4 per tick take 20 ticks when nothing blocks the way.
     */
    static final double VERTICAL_ASCENT_SPEED = 4.00;
    /**
     * Damage dealt by crashVerticalAscent when the climb hits something.
     */
    static final float VERTICAL_ASCENT_CRASH_DAMAGE = 6.00f;
    /**
     * Custom hover targets: horizontal speed at full input, then vertical speed at full input,
     * then the fraction of the gap to the target closed each tick.
     */
    static final double CUSTOM_HOVER_HORIZONTAL_SPEED = 0.60;
    static final double CUSTOM_HOVER_VERTICAL_SPEED = 0.45;
    static final double CUSTOM_HOVER_ACCELERATION = 0.35;

    /**
     * Reads the grace window from the current LaserConfig, clamping negatives to zero; with no
     * config loaded it returns the default of 4.
     */
    private static int superflightEntityCollisionGraceTicks() {
        LaserConfig config = LaserConfig.current();
        if (config == null) {
            return DEFAULT_SUPERFLIGHT_ENTITY_COLLISION_GRACE_TICKS;
        }
        return Math.max(0, config.superflightEntityCollisionGraceTicks);
    }

    /**
     * Ticks the flight state machine for a player.
     */
    public static void tickFlight(final class_3222 player, final FlightState state, final FlightProfile profile) {
        // Order each tick: presentation, active ascent, super-jump takeoff, ground landing,
        // lockout, jump-started hover, then dive, rise, superflight or hover, energy, and the
        // final velocity write. Every early return stores previousJump first.
        long now = player.method_37908().method_8510();

        // Keep the aerial presentation layer current before any early-return branch.
        boolean momentumControlled = profile.usesControlledTierFlight();
        // Submitted before any early return so the aerodynamics layer sees this tick's velocity
        // even while flight is off; the superflight branch submits again with sprint data.
        FlightAerodynamicsManager.submit(player, false, player.method_18798(),
                aerodynamicReferenceSpeed(maximumFlightSpeed(player, profile), player.method_18798()),
                momentumControlled, false);

        // The flight loop sound follows any active phase or the flying flag; superflight selects
        // the second loop level.
        boolean flightSoundActive = isInFlightState(state) || state.flying;
        boolean superflightSound = state.flightPhase == FlightPhase.SPRINT || state.sprintFlight;
        updateFlightSounds(player, state, flightSoundActive, superflightSound);

        // A running ascent owns the player: nothing else in this method runs until the ascent
        // completes or crashes.
        if (state.verticalAscentPhase != VERTICAL_ASCENT_NONE) {
            tickVerticalAscent(player, state, profile);
            state.previousJump = state.jump;
            return;
        }

        // A super jump takeoff starts the vertical ascent.
        if (profile.canStartFlight(player, state) && SuperJumpManager.consumeFlightTakeoff(player)) {
            beginSuperJumpAscent(player, state, profile, false);
            state.previousJump = state.jump;
            return;
        }

        // Ground contact ends custom flight; a landing from a dive or superflight can slam first.
        if (player.method_24828()) {
            boolean wasFlying = isInFlightState(state);
            // The slam check runs only on the tick of touchdown, when state.wasOnGround says the
            // previous tick was airborne.
            if (state.flying && !state.wasOnGround) {
                // Drop distance is the peak Y reached during flight minus the current Y; e.g. a
                // peak of 90 and a landing at 70 give 20, which slamScaleForDistance turns into
                // 1.5.
                double dropDistance = Math.max(0.00, state.maximumFlightY - player.method_23318());
                // Superflight uses the larger of the drop and the distance flown, so a long flat
                // run still slams.
                double impactDistance = Math.max(dropDistance, state.sprintFlightDistance);
                // A dive needs a 6-block drop; a superflight landing uses impactDistance, e.g. a
                // 2-block drop after 40 blocks flown gives 40, clamped to scale 2.0.
                boolean diveImpact = (state.flightPhase == FlightPhase.DIVE || state.slamDive)
                        && dropDistance >= MINIMUM_SLAM_DROP_DISTANCE;
                boolean sprintImpact = (state.flightPhase == FlightPhase.SPRINT || state.sprintFlight)
                        && impactDistance >= MINIMUM_SLAM_DROP_DISTANCE;
                if (diveImpact) {
                    performLandingSlamWithReentry(player, state, profile, player.method_19538(),
                            slamScaleForDistance(dropDistance), true, true);
                    // Motion stops after the slam, and field_6037 flags the velocity change so it
                    // takes effect this tick.
                    player.method_18799(class_243.field_1353);
                    player.field_6037 = true;
                } else if (sprintImpact) {
                    performLandingSlamWithReentry(player, state, profile, player.method_19538(),
                            slamScaleForDistance(impactDistance), true, true);
                    player.method_18799(class_243.field_1353);
                    player.field_6037 = true;
                }
            }
            // Clears every flight field so the next airborne tick starts at FlightPhase.NONE and
            // needs a fresh jump press to fly.
            state.flying = false;
            state.hoverUnlocked = false;
            state.sprintFlight = false;
            state.slamDive = false;
            state.flightPhase = FlightPhase.NONE;
            state.lastFallDistance = 0f;
            state.maximumFlightY = 0;
            state.sprintFlightDistance = 0f;
            state.sprintTicks = 0;
            state.jumpHeldTicks = 0;
            state.previousJump = state.jump;
            state.currentJumpStartedOnGround = false;
            clearCustomHover(player, state);
            // The immunity window is granted only when the player was in a flight phase, not after
            // an ordinary jump.
            if (wasFlying) {
                state.fallDamageImmuneUntil = now + FALL_DAMAGE_GRACE_TICKS;
            }
            profile.resetFlightBroadcast(player, state);
            // Restores the normal hitbox; updateFlightHitbox recalculates dimensions only when the
            // flattened flag actually changes.
            updateFlightHitbox(player, state, false);
            player.method_5796(false);
            player.method_5875(false);
            // Sneaking is set back to the raw sneak input because a dive forces it on.
            player.method_5660(state.sneak);
            return;
        }

        // Flight stays off while a lockout is running.
        if (now < state.flightLockoutUntil) {
            state.flying = false;
            state.hoverUnlocked = false;
            state.sprintFlight = false;
            state.slamDive = false;
            state.flightPhase = FlightPhase.NONE;
            state.sprintFlightDistance = 0f;
            state.sprintTicks = 0;
            // Jump hold time keeps counting during the lockout, but no flight phase can start
            // until it expires.
            state.jumpHeldTicks = state.jump ? state.jumpHeldTicks + 1 : 0;
            state.previousJump = state.jump;
            profile.resetFlightBroadcast(player, state);
            updateFlightHitbox(player, state, false);
            player.method_5796(false);
            player.method_5875(false);
            return;
        }

        // Jump starts hover.
        boolean jumpStarted = state.jump && !state.previousJump && !state.currentJumpStartedOnGround;
        state.jumpHeldTicks = state.jump ? state.jumpHeldTicks + 1 : 0;

        // Hover starts only from NONE, so pressing jump while already flying does not reset
        // maximumFlightY.
        if (state.flightPhase == FlightPhase.NONE && jumpStarted && profile.canStartFlight(player, state)) {
            state.flying = true;
            state.hoverUnlocked = true;
            state.flightPhase = FlightPhase.HOVER;
            state.maximumFlightY = player.method_23318();
        }

        // Still NONE here means the player is merely airborne: the normal hitbox and gravity are
        // restored and nothing else runs.
        if (state.flightPhase == FlightPhase.NONE) {
            state.flying = false;
            profile.resetFlightBroadcast(player, state);
            updateFlightHitbox(player, state, false);
            player.method_5796(false);
            player.method_5875(false);
            state.previousJump = state.jump;
            return;
        }

        // In any phase the immunity deadline moves forward each tick, so it runs out 30 ticks
        // after flight stops refreshing it.
        state.fallDamageImmuneUntil = player.method_37908().method_8510() + FALL_DAMAGE_GRACE_TICKS;
        state.maximumFlightY = Math.max(state.maximumFlightY, player.method_23318());

        // Gravity is switched off for every custom phase because the velocity below is set in
        // full.
        player.method_5875(true);

        // Ground height.
        double groundDistance = distanceToGround(player, profile.getHoverHeight() + 2.00);
        // Rising needs jump held for at least 4 ticks and ground within hover height less 0.15;
        // e.g. a hover height of 3 allows rising while the ground is under 2.85 blocks away.
        boolean canRise = state.jumpHeldTicks >= 4
                && groundDistance < profile.getHoverHeight() - 0.15
                && groundDistance <= profile.getHoverHeight();

        class_243 velocity = player.method_18798();
        FlightVisualMode visual = FlightVisualMode.HOVER;
        // Sneaking starts a dive once hover has unlocked, except during a super-jump custom hover.
        boolean wantDive = state.hoverUnlocked && state.sneak && !state.superJumpCustomHover;
        // An ongoing dive forces a fixed 2.85 per tick downward and returns before energy spending
        // and the speed cap; only ground contact or a lockout resets the phase.
        if (state.flightPhase == FlightPhase.DIVE) {
            updateFlightHitbox(player, state, false);
            player.method_5796(false);
            player.method_5660(true);
            class_243 velocity2 = new class_243(0.00, -2.85, 0.00);
            // The dive records its speed as both impact speed and maximum, giving a speed fraction
            // of 1 for groundPoundDamage.
            rememberImpactSpeed(state, velocity2.method_1033(), velocity2.method_1033());
            player.method_18799(velocity2);
            player.field_6037 = true;
            // Fall distance is zeroed each tick so the game's fall damage never builds up during
            // the dive.
            player.field_6017 = 0f;
            profile.broadcastFlightMode(player, state, FlightVisualMode.SLAM, now);
            state.previousJump = state.jump;
            state.sprintTicks = 0;
            return;
        }
        // Entering a dive repeats the branch above but also marks slamDive and cancels
        // superflight.
        if (wantDive) {
            state.slamDive = true;
            state.sprintFlight = false;
            state.flightPhase = FlightPhase.DIVE;
            updateFlightHitbox(player, state, false);
            player.method_5796(false);
            player.method_5660(true);
            class_243 velocity2 = new class_243(0.00, -2.85, 0.00);
            rememberImpactSpeed(state, velocity2.method_1033(), velocity2.method_1033());
            player.method_18799(velocity2);
            player.field_6037 = true;
            player.field_6017 = 0f;
            profile.broadcastFlightMode(player, state, FlightVisualMode.SLAM, now);
            state.previousJump = state.jump;
            state.sprintTicks = 0;
            return;
        }

        // Until superflightLockedUntil passes, sprinting keeps the player in hover instead of
        // superflight.
        boolean sprintAllowed = now >= state.superflightLockedUntil;
        // Leaving RISING once its conditions fail: sprint resumes superflight if allowed,
        // otherwise hover.
        if (state.flightPhase == FlightPhase.RISING && !canRise) {
            state.hoverUnlocked = true;
            state.sprintFlight = false;
            state.flightPhase = (state.sprint && sprintAllowed) ? FlightPhase.SPRINT : FlightPhase.HOVER;
            player.method_5796(false);
        }
        // Sprint wins over rising: holding sprint never enters RISING.
        if (canRise && !state.sprint) {
            state.flightPhase = FlightPhase.RISING;
        }
        if (state.flightPhase == FlightPhase.RISING && canRise) {
            player.method_5796(false);
            state.sprintFlight = false;
            state.sprintTicks = 0;
            // Upward speed comes from the profile given the current upward velocity; a falling
            // velocity is passed as zero.
            double rising = profile.getRisingVertical(Math.max(0.00, velocity.field_1351));
            // Horizontal drift keeps 95% of its speed per tick while rising.
            class_243 horizontal = new class_243(velocity.field_1352, 0.00, velocity.field_1350)
                    .method_35590(class_243.field_1353, 0.05);
            velocity = new class_243(horizontal.field_1352, rising, horizontal.field_1350);
            visual = FlightVisualMode.RISING;
        } else {
            // Otherwise hover, or superflight while sprinting and not locked out.
            state.hoverUnlocked = true;
            state.flightPhase = (state.sprint && sprintAllowed) ? FlightPhase.SPRINT : FlightPhase.HOVER;
        }

        // Superflight steers toward the look direction, ramping the target speed from 50% to 100%
        // of the maximum over 100 ticks.
        if (state.flightPhase == FlightPhase.SPRINT) {
            state.sprintTicks++;
            class_243 facing = player.method_5828(1.00f).method_1029();
            double maxSpeed = maximumFlightSpeed(player, profile);
            // A player with the instant-maximum trait skips the ramp on the first superflight tick
            // (sprintFlight still false) and goes straight to full speed.
            boolean instantSprintEntry = !state.sprintFlight && hasInstantMaximumFlightSpeed(player);
            // E.g. at sprintTicks 40 the target is 0.5 + 0.5 × 40 / 100 = 70% of maxSpeed; from
            // tick 100 onward it is 100%.
            double rampStart = 0.50 + (0.50 * Math.min(100, state.sprintTicks) / 100.00);
            class_243 target = facing.method_1021(maxSpeed * rampStart);
            if (instantSprintEntry) {
                velocity = facing.method_1021(maxSpeed);
            } else {
                // Horizontal velocity closes 15% of the gap to the target per tick and vertical
                // velocity 35%, so turns and climbs lag behind the look direction.
                class_243 horizontal = new class_243(velocity.field_1352, 0.00, velocity.field_1350)
                        .method_35590(new class_243(target.field_1352, 0.00, target.field_1350), 0.15);
                double vertical = velocity.field_1351 + ((target.field_1351 - velocity.field_1351) * 0.35);
                velocity = new class_243(horizontal.field_1352, vertical, horizontal.field_1350);
            }
            updateFlightHitbox(player, state, true);
            player.method_5796(false);
            long worldTime = player.method_37908().method_8510();
            // On every fifth world tick a screen shake is sent, growing from 0.225 on entry to
            // 0.45 after 100 sprint ticks.
            if (worldTime % 5 == 0) {
                float progress = Math.min(100, state.sprintTicks) / 100.00f;
                float intensity = 0.225f + 0.225f * progress;
                profile.sendScreenShake(player, intensity, 5);
            }
            // First superflight tick: distance resets, the entity grace ends now so entities can
            // be hit at once, and both shockwaves are rearmed.
            if (!state.sprintFlight) {
                state.sprintFlightDistance = 0f;
                state.flightEntityCollisionImmuneUntil = now;
                state.superflightStartShockwaveEmitted = false;
                state.superflightThresholdShockwaveEmitted = false;
            }
            // Speed is capped at maxSpeed with the direction kept.
            if (velocity.method_1033() > maxSpeed) {
                velocity = velocity.method_1029().method_1021(maxSpeed);
            }
            // Speed and cap are stored so a later ground pound can compare them.
            rememberImpactSpeed(state, velocity.method_1033(), maxSpeed);
            state.sprintFlight = true;
            // Adds the velocity length each tick, i.e. blocks travelled; on impact it feeds
            // slamScaleForDistance.
            state.sprintFlightDistance += velocity.method_1033();
            boolean breakthroughFlight = PassiveStatEffects.effectiveFlightTier(player) >= 2;
            // A sonic boom needs controlled-tier flight and flight tier 2, plus either the
            // instant-speed trait or FlightMomentum's readiness check.
            boolean sonicBoomReady = momentumControlled && breakthroughFlight && (hasInstantMaximumFlightSpeed(player)
                    || FlightMomentum.boomReady(velocity.method_1033(), maxSpeed, state.sprintTicks, true));
            FlightAerodynamicsManager.submit(player, true, velocity, momentumControlled
                    ? maxSpeed : aerodynamicReferenceSpeed(maxSpeed, facing), momentumControlled,
                    sonicBoomReady);
            visual = FlightVisualMode.SPRINT;
            // Breakthrough mode (sprint and forward held, tier 2) clears terrain along the path
            // first; tickFlightBlockContact then ignores a terrain hit that the tunnel cleared.
            FlightTerrainBreaker.TunnelResult tunnelResult = isBreakthroughMode(player, state)
                    ? FlightTerrainBreaker.clearPlayerSprintPath(player, velocity) : null;
            // A resolved collision has already set velocity and ended flight, so the rest of the
            // tick is skipped.
            if (tickFlightContact(player, state, velocity, facing, profile, tunnelResult)) {
                state.previousJump = state.jump;
                return;
            }
            profile.playFlightWhoosh(player);
        } else if (state.flightPhase == FlightPhase.HOVER) {
            updateFlightHitbox(player, state, false);
            player.method_5796(false);
            state.sprintFlight = false;
            state.sprintFlightDistance = 0f;
            state.sprintTicks = 0;
            // Super-jump hover is steered by the client-sent hover input instead of the profile's
            // hover curve.
            if (state.superJumpCustomHover) {
                velocity = customHoverVelocity(player, velocity, FlightAscentNetworking.customHoverInput(player));
            } else {
                double hover = profile.getHoverVertical(Math.max(0.00, velocity.field_1351));
                // Holding jump at or above hover height gives a slow 0.05 per tick sink instead of
                // a further climb.
                if (state.jump && !state.sprint && groundDistance >= profile.getHoverHeight()) {
                    hover = -0.05;
                }
                class_243 horizontal = new class_243(velocity.field_1352, 0.00, velocity.field_1350)
                        .method_35590(class_243.field_1353, 0.05);
                velocity = new class_243(horizontal.field_1352, hover, horizontal.field_1350);
            }
            visual = FlightVisualMode.HOVER;
        }

        // Energy is charged by phase; a failed spend stops flight unless the profile locks
        // superflight until impact, which keeps it flying anyway.
        if (shouldSpendFlightEnergy(player, state, state.flightPhase)
                && !profile.spendFlightEnergy(player, state, state.flightPhase)
                && !profile.locksSuperflightUntilImpact(player, state)) {
            profile.stopFlightForNoEnergy(player, state, now);
            state.previousJump = state.jump;
            return;
        }

        profile.onFlightTick(player, state, visual);

        // Final cap against the tier-limited maximum, which also covers hover and rising
        // velocities.
        double maxAllowedSpeed = maximumFlightSpeed(player, profile);
        if (velocity.method_1033() > maxAllowedSpeed) {
            velocity = velocity.method_1029().method_1021(maxAllowedSpeed);
        }
        player.method_18799(velocity);
        player.field_6037 = true;
        player.field_6017 = 0f;
        // Shockwaves run after the final velocity is applied, so the threshold check sees the
        // capped speed.
        if (state.flightPhase == FlightPhase.SPRINT) {
            class_243 facing = player.method_5828(1.0F);
            emitSuperflightShockwaves(player, state, profile, facing, velocity, maxAllowedSpeed);
        }

        profile.broadcastFlightMode(player, state, visual, now);
        state.previousJump = state.jump;
    }

    /** Starts, maintains, and stops managed vanilla flight. */
    public static void tickVanillaFlight(final class_3222 player, final FlightState state, final FlightProfile profile) {
        // During a super-jump custom hover the custom state machine takes over and game flying is
        // switched off, so the two never drive the player at once.
        if (state.superJumpCustomHover) {
            disableActiveVanillaFlight(player);
            tickFlight(player, state, profile);
            return;
        }

        long now = player.method_37908().method_8510();
        boolean momentumControlled = profile.usesControlledTierFlight();
        FlightAerodynamicsManager.submit(player, false, player.method_18798(),
                aerodynamicReferenceSpeed(maximumFlightSpeed(player, profile), player.method_18798()),
                momentumControlled, false);

        boolean superFlightActive = state.flightPhase == FlightPhase.SPRINT || state.sprintFlight;
        boolean flightSoundActive = isInFlightState(state)
                || state.flying
                || player.method_31549().field_7479;
        updateFlightSounds(player, state, flightSoundActive,
                state.flightPhase == FlightPhase.SPRINT || state.sprintFlight);

        // allowed is the profile's permission to fly now; protectedFlight marks players whose
        // abilities setManagedVanillaFlight leaves alone.
        boolean allowed = profile.canStartFlight(player, state);
        boolean protectedFlight = shouldPreserveVanillaFlight(player);

        if (state.verticalAscentPhase != VERTICAL_ASCENT_NONE) {
            tickVerticalAscent(player, state, profile);
            state.previousJump = state.jump;
            return;
        }

        // A takeoff starts only outside superflight; with ability flag field_7477 set the ascent
        // ends in custom hover, otherwise in managed game flight.
        if (allowed && !superFlightActive && SuperJumpManager.consumeFlightTakeoff(player)) {
            state.superJumpCustomHover = player.method_31549().field_7477;
            if (state.superJumpCustomHover) {
                disableActiveVanillaFlight(player);
            }
            beginSuperJumpAscent(player, state, profile, !state.superJumpCustomHover);
            state.previousJump = state.jump;
            return;
        }

        // After an ascent the hover lock pins the player in place until it counts down.
        if (state.verticalAscentHoverLockTicks > 0) {
            tickVanillaAscentHoverLock(player, state, profile, now);
            state.previousJump = state.jump;
            return;
        }

        // Tunnel and ground contact run before the lockout check so a superflight touching ground
        // still slams; both handlers store previousJump themselves.
        if (handleTierTwoTunnelContact(player, state, profile, now)) {
            return;
        }

        if (handleVanillaSprintGroundContact(player, state, profile, now)) {
            return;
        }

        if (now < state.flightLockoutUntil) {
            resetCustomFlight(player, state, profile, false);
            setManagedVanillaFlight(player, false, false);
            state.previousJump = state.jump;
            return;
        }

        boolean jumpStarted = state.jump && !state.previousJump && !state.currentJumpStartedOnGround;
        // Unless protected, the allow-flying flag follows permission, current game flying or any
        // managed flight, and game flying is kept only while allowed.
        if (!protectedFlight) {
            setManagedVanillaFlight(player, allowed || player.method_31549().field_7479 || state.vanillaFlightActive
                    || superFlightActive, player.method_31549().field_7479);
        }

        // With no permission, no game flying and no superflight there is nothing to manage.
        if (!allowed && !player.method_31549().field_7479 && !superFlightActive) {
            resetCustomFlight(player, state, profile, false);
            setManagedVanillaFlight(player, false, false);
            state.previousJump = state.jump;
            return;
        }

        // Superflight continues; otherwise a flying player who sprints, or whom the profile lets
        // start from hover, enters superflight once the lockout has passed.
        if (superFlightActive) {
            tickVanillaSprintFlight(player, state, profile, now);
        } else if (player.method_31549().field_7479 && (state.sprint
                || profile.startsSuperflightFromHover(player, state))
                && allowed && now >= state.superflightLockedUntil) {
            // vanillaFlightActive is cleared so isInFlightState now rests on the SPRINT phase.
            state.vanillaFlightActive = false;
            state.flightPhase = FlightPhase.SPRINT;
            state.flying = true;
            state.sprintFlight = false;
            state.sprintTicks = 0;
            state.sprintFlightDistance = 0;
            state.maximumFlightY = player.method_23318();
            setManagedVanillaFlight(player, true, true);
            tickVanillaSprintFlight(player, state, profile, now);
        } else if (player.method_31549().field_7479) {
            // Vanilla hover spends flight energy and stops when it runs out.
            if (shouldSpendFlightEnergy(player, state, FlightPhase.HOVER)
                    && !profile.spendFlightEnergy(player, state, FlightPhase.HOVER)) {
                stopManagedVanillaFlight(player, state, now);
                state.previousJump = state.jump;
                return;
            }

            // started marks the first tick of game-driven hover; that tick passes 0 instead of now
            // to broadcastFlightMode.
            boolean started = !state.vanillaFlightActive;
            state.vanillaFlightActive = true;
            state.flying = true;
            state.hoverUnlocked = true;
            // Game-driven hover keeps phase NONE; vanillaFlightActive alone keeps isInFlightState
            // true.
            state.flightPhase = FlightPhase.NONE;
            state.maximumFlightY = Math.max(state.maximumFlightY, player.method_23318());
            state.fallDamageImmuneUntil = now + FALL_DAMAGE_GRACE_TICKS;
            updateFlightHitbox(player, state, false);
            // Gravity is left to the game's own flying here.
            player.method_5875(false);
            player.method_5796(false);
            profile.broadcastFlightMode(player, state, FlightVisualMode.HOVER,
                    started ? 0 : now);
        } else {
            // No game flying: leaving game-driven hover grants the grace window once, then all
            // flight state is cleared.
            if (state.vanillaFlightActive) {
                state.fallDamageImmuneUntil = now + FALL_DAMAGE_GRACE_TICKS;
            }
            state.vanillaFlightActive = false;
            state.flying = false;
            state.hoverUnlocked = false;
            state.sprintFlight = false;
            state.slamDive = false;
            state.flightPhase = FlightPhase.NONE;
            state.maximumFlightY = 0;
            state.sprintFlightDistance = 0f;
            state.sprintTicks = 0;
            updateFlightHitbox(player, state, false);
            player.method_5875(false);
            player.method_5796(false);
            profile.resetFlightBroadcast(player, state);
        }

        state.previousJump = state.jump;
    }

    /**
     * Handles a tier-2 breakthrough superflight that has just touched ground: it tunnels on if
     * terrain can be cleared, otherwise slams and grounds the player. Returns true only after a
     * slam, telling tickVanillaFlight to stop.
     */
    private static boolean handleTierTwoTunnelContact(final class_3222 player, final FlightState state,
            final FlightProfile profile, long now) {
        boolean sprintAirborne = state.flightPhase == FlightPhase.SPRINT || state.sprintFlight;
        if (!player.method_24828() || state.wasOnGround || !state.flying || !sprintAirborne
                || !isBreakthroughMode(player, state)
                || PassiveStatEffects.effectiveFlightTier(player) < 2) {
            return false;
        }

        // A near-zero look vector gives no direction to tunnel, so normal ground handling takes
        // over.
        class_243 facing = player.method_5828(1.00f);
        if (facing.method_1027() < 1.0E-8) {
            return false;
        }
        double maximumSpeed = maximumFlightSpeed(player, profile);
        // Same ramp as superflight but sprintTicks counts as at least 1, e.g. 0 still targets
        // 50.5% of the maximum.
        double speedStart = 0.50 + (0.50 * Math.min(100, Math.max(1, state.sprintTicks)) / 100.00);
        class_243 intendedVelocity = facing.method_1029().method_1021(maximumSpeed * speedStart);
        FlightTerrainBreaker.TunnelResult tunnel = FlightTerrainBreaker.clearPlayerSprintPath(player, intendedVelocity);

        // Terrain cleared: the player leaves the ground with gravity off at the intended velocity,
        // and the caller carries on with the tick (false).
        if (tunnel.clearedTerrain()) {
            player.method_24830(false);
            player.method_5875(true);
            player.field_6017 = 0f;
            player.method_18799(intendedVelocity);
            player.field_6037 = true;
            return false;
        }

        // Blocks were found but could not be cleared: slam scaled by the distance flown, then end
        // flight.
        if (tunnel.candidateCount() > 0 && tunnel.blocked()) {
            performLandingSlamWithReentry(player, state, profile, player.method_19538(),
                    slamScaleForDistance(state.sprintFlightDistance), true, true);
            player.method_18799(class_243.field_1353);
            player.field_6037 = true;
            groundPlayerAfterBlockImpact(player, state, profile);
            state.previousJump = state.jump;
            return true;
        }

        return false;
    }

    private static boolean handleVanillaSprintGroundContact(final class_3222 player, final FlightState state,
            final FlightProfile profile, long now) {
        // A superflight touching ground on its first grounded tick always ends here; it slams only
        // if the drop or distance flown reaches 6 blocks, e.g. 4 blocks flown lands with no slam.
        boolean sprintAirborne = state.flightPhase == FlightPhase.SPRINT || state.sprintFlight;
        if (!player.method_24828() || state.wasOnGround || !state.flying || !sprintAirborne) {
            return false;
        }

        double dropDistance = Math.max(0, state.maximumFlightY - player.method_23318());
        double sprintFlightDistance = state.sprintFlightDistance;
        double impactDistance = Math.max(dropDistance, sprintFlightDistance);
        if (impactDistance >= MINIMUM_SLAM_DROP_DISTANCE) {
            performLandingSlamWithReentry(player, state, profile, player.method_19538(),
                    slamScaleForDistance(impactDistance), true, true);
        }
        player.method_18799(class_243.field_1353);
        player.field_6037 = true;
        state.fallDamageImmuneUntil = now + FALL_DAMAGE_GRACE_TICKS;
        state.lastFallDistance = 0f;
        state.maximumFlightY = 0;
        state.previousJump = state.jump;
        resetCustomFlight(player, state, profile, false);
        // Game flying is switched off too, so the player cannot keep hovering after the landing.
        disableActiveVanillaFlight(player);
        return true;
    }

    /**
     * Starts a super-jump ascent: resets presentation, records the takeoff point as a fixed X/Z
     * anchor with a target 80 blocks higher, and clears every flight flag before setting flying
     * and hoverUnlocked again at the end.
     */
    private static void beginSuperJumpAscent(final class_3222 player, final FlightState state,
            final FlightProfile profile, boolean allowVanillaFlight) {
        FlightAerodynamicsManager.resetForTakeoff(player);
        FlightAscentNetworking.setCustomHover(player, false);
        profile.resetFlightBroadcast(player, state);
        state.verticalAscentPhase = VERTICAL_ASCENT_BOOSTING;
        state.verticalAscentTicks = 0;
        state.verticalAscentVanillaFlight = allowVanillaFlight;
        state.verticalAscentTargetY = player.method_23318() + VERTICAL_ASCENT_HEIGHT;
        state.verticalAscentLastY = player.method_23318();
        state.verticalAscentAnchorX = player.method_23317();
        state.verticalAscentAnchorY = player.method_23318();
        state.verticalAscentAnchorZ = player.method_23321();
        state.verticalAscentHoverLockTicks = 0;
        state.flying = false;
        state.hoverUnlocked = false;
        state.sprintFlight = false;
        state.slamDive = false;
        state.vanillaFlightActive = false;
        state.flightPhase = FlightPhase.NONE;
        state.sprintFlightDistance = 0;
        state.sprintTicks = 0;
        updateFlightHitbox(player, state, false);
        player.method_5796(false);
        state.fallDamageImmuneUntil = player.method_37908().method_8510() + FALL_DAMAGE_GRACE_TICKS;
        // Gravity off and onGround false; velocity is zeroed because tickVerticalAscent moves the
        // player by position, not by velocity.
        player.method_5875(true);
        player.method_24830(false);
        player.method_18799(class_243.field_1353);
        player.field_6037 = true;
        player.field_6017 = 0f;
        state.flying = true;
        state.hoverUnlocked = true;
        // Without game flight the player waits in custom HOVER; with it the phase stays NONE and
        // game flying is enabled.
        if (!allowVanillaFlight) {
            state.flightPhase = FlightPhase.HOVER;
        }
        if (allowVanillaFlight) {
            setManagedVanillaFlight(player, true, false);
        }
        SuperJumpTakeoffEffects.emit(player, profile);
        FlightAscentNetworking.broadcast(player, true, false);
    }

    private static void tickVerticalAscent(final class_3222 player, final FlightState state,
            final FlightProfile profile) {
        // A dead player leaves the ascent: hover input and ascent data are cleared and gravity is
        // restored.
        if (!player.method_5805()) {
            clearVerticalAscent(player, state);
            return;
        }

        updateFlightHitbox(player, state, false);
        player.method_5796(false);
        player.method_5875(true);
        player.method_24830(false);
        player.field_6017 = 0f;

        double remaining = state.verticalAscentTargetY - player.method_23318();
        // Within 0.12 blocks of the target the ascent completes without another step.
        if (remaining <= 0.12) {
            completeVerticalAscent(player, state, profile);
            return;
        }

        state.verticalAscentTicks++;
        // The step is at most 4 blocks and never passes the target, e.g. 2.5 remaining gives a
        // last step of 2.5.
        double dy = Math.min(VERTICAL_ASCENT_SPEED, remaining);
        class_243 movement = new class_243(0.00, dy, 0.00);
        // Tier 2 first tries to clear blocks above; a path that cannot be cleared crashes the
        // ascent.
        boolean tier2Flight = PassiveStatEffects.effectiveFlightTier(player) >= 2;
        if (tier2Flight) {
            FlightTerrainBreaker.TunnelResult tunnel = FlightTerrainBreaker.clearPlayerSprintPath(player, movement);
            if (tunnel.blocked()) {
                crashVerticalAscent(player, state, profile);
                return;
            }
        }

        // The bounding box raised by the step plus 0.02 must have no collisions, otherwise the
        // player crashes.
        if (!player.method_51469().method_8587(player, player.method_5829().method_989(0.00, dy + 0.02, 0.00))) {
            crashVerticalAscent(player, state, profile);
            return;
        }

        state.verticalAscentLastY = player.method_23318();
        double newY = Math.min(state.verticalAscentTargetY, player.method_23318() + dy);
        // The player is moved to the anchor X/Z each tick, so horizontal drift is cancelled and
        // the climb stays vertical.
        player.method_5859(state.verticalAscentAnchorX, newY, state.verticalAscentAnchorZ);
        player.method_18799(class_243.field_1353);
        player.field_6037 = true;
        // The 0.0001 tolerance absorbs rounding so reaching the target completes on this same
        // tick.
        if (newY >= state.verticalAscentTargetY - 0.0001) {
            completeVerticalAscent(player, state, profile);
        }
    }

    private static void completeVerticalAscent(final class_3222 player, final FlightState state,
            final FlightProfile profile) {
        // Read before clearVerticalAscentAnimation resets verticalAscentVanillaFlight to false.
        boolean preserveVanillaFlight = state.verticalAscentVanillaFlight;
        clearVerticalAscentAnimation(player, state);
        state.flying = true;
        state.hoverUnlocked = true;
        state.sprintFlight = false;
        state.slamDive = false;
        state.maximumFlightY = Math.max(state.maximumFlightY, player.method_23318());
        state.fallDamageImmuneUntil = player.method_37908().method_8510() + FALL_DAMAGE_GRACE_TICKS;
        player.method_18799(class_243.field_1353);
        player.field_6037 = true;
        player.field_6017 = 0f;
        // If the profile starts superflight from hover, the ascent hands over directly to SPRINT
        // with gravity off.
        boolean superflightReady = profile.canStartFlight(player, state)
                && profile.startsSuperflightFromHover(player, state);
        if (superflightReady) {
            clearCustomHover(player, state);
            state.vanillaFlightActive = false;
            state.flightPhase = FlightPhase.SPRINT;
            state.verticalAscentHoverLockTicks = 0;
            player.method_5875(true);
            if (preserveVanillaFlight) {
                setManagedVanillaFlight(player, true, true);
            }
            profile.broadcastFlightMode(player, state, FlightVisualMode.SPRINT, 0);
            return;
        }
        // Otherwise the ascent ends in game-driven hover, or in custom HOVER with the custom hover
        // channel reopened for super-jump hover.
        if (preserveVanillaFlight) {
            state.vanillaFlightActive = true;
            state.flightPhase = FlightPhase.NONE;
            state.verticalAscentHoverLockTicks = 0;
            player.method_5875(false);
            setManagedVanillaFlight(player, true, true);
            FlightAscentNetworking.enableVanillaHover(player);
        } else {
            state.vanillaFlightActive = false;
            state.flightPhase = FlightPhase.HOVER;
            player.method_5875(true);
            if (state.superJumpCustomHover) {
                FlightAscentNetworking.setCustomHover(player, true);
            }
        }
        profile.broadcastFlightMode(player, state, FlightVisualMode.HOVER, 0);
    }

    private static void tickVanillaAscentHoverLock(final class_3222 player, final FlightState state,
            final FlightProfile profile, long now) {
        // The lock counts down only on ticks without jump input, so holding jump keeps the player
        // pinned.
        if (!state.jump) {
            state.verticalAscentHoverLockTicks--;
        }
        state.vanillaFlightActive = true;
        state.flying = true;
        state.hoverUnlocked = true;
        state.sprintFlight = false;
        state.slamDive = false;
        state.flightPhase = FlightPhase.NONE;
        // Each tick pins the player: immunity refreshed, gravity off, velocity zero, game flying
        // on.
        state.fallDamageImmuneUntil = now + FALL_DAMAGE_GRACE_TICKS;
        player.method_5875(true);
        player.method_5796(false);
        player.method_18799(class_243.field_1353);
        player.field_6037 = true;
        player.field_6017 = 0f;
        setManagedVanillaFlight(player, true, true);
        profile.broadcastFlightMode(player, state, FlightVisualMode.HOVER, now);
    }

    /**
     * Aborts the ascent into a 20-tick flight lockout, pushes the player down at 0.45 per tick and
     * applies the crash damage.
     */
    private static void crashVerticalAscent(final class_3222 player, final FlightState state,
            final FlightProfile profile) {
        clearCustomHover(player, state);
        clearVerticalAscentAnimation(player, state);
        state.flying = false;
        state.hoverUnlocked = false;
        state.sprintFlight = false;
        state.slamDive = false;
        state.vanillaFlightActive = false;
        state.flightPhase = FlightPhase.NONE;
        state.sprintFlightDistance = 0;
        state.sprintTicks = 0;
        state.maximumFlightY = 0;
        state.verticalAscentHoverLockTicks = 0;
        state.flightLockoutUntil = player.method_37908().method_8510() + 20;
        profile.resetFlightBroadcast(player, state);
        updateFlightHitbox(player, state, false);
        setManagedVanillaFlight(player, false, false);
        player.method_5875(false);
        player.method_5796(false);
        player.method_18800(0.00, -0.45, 0.00);
        player.field_6037 = true;
        player.field_6017 = 0f;
        // field_6008 is zeroed just before the damage call so a running hurt cooldown cannot
        // swallow the crash damage.
        player.field_6008 = 0;
        player.method_5643(ModDamageTypes.source(player.method_51469(), ModDamageTypes.FLIGHT_ASCENT_CONCUSSION),
                VERTICAL_ASCENT_CRASH_DAMAGE);
    }

    private static void clearVerticalAscent(final class_3222 player, final FlightState state) {
        clearCustomHover(player, state);
        clearVerticalAscentAnimation(player, state);
        player.method_5875(false);
        player.method_5796(false);
    }

    private static void clearVerticalAscentAnimation(final class_3222 player, final FlightState state) {
        // The client stop is sent only when an ascent was running, so repeated calls send nothing
        // extra.
        if (state.verticalAscentPhase != VERTICAL_ASCENT_NONE) {
            FlightAscentNetworking.broadcast(player, false, false);
        }
        state.verticalAscentPhase = VERTICAL_ASCENT_NONE;
        state.verticalAscentTicks = 0;
        state.verticalAscentVanillaFlight = false;
        state.verticalAscentTargetY = 0;
        state.verticalAscentLastY = 0;
        state.verticalAscentAnchorX = 0;
        state.verticalAscentAnchorY = 0;
        state.verticalAscentAnchorZ = 0;
    }

    public static boolean isInFlightState(final FlightState state) {
        // Game-driven hover keeps phase NONE, so the phase check alone would miss it.
        return state.flightPhase != FlightPhase.NONE || state.vanillaFlightActive;
    }

    public static boolean isBreakthroughMode(final class_3222 player, final FlightState state) {
        return isContactGrabMode(state)
                && PassiveStatEffects.effectiveFlightTier(player) >= 2;
    }

    private static boolean isContactGrabMode(final FlightState state) {
        // A null state counts as not grabbing.
        return state != null && state.sprintHeld && state.forward;
    }

    /**
     * Deduplicates slams inside 5 ticks, then asks the profile for the shockwave; on a hit it adds
     * ground-pound tracking, the ring broadcast, sound and a reentry explosion. Returns whether
     * the profile reported a hit.
     */
    private static boolean performLandingSlamWithReentry(final class_3222 player, final FlightState state,
            final FlightProfile profile, final class_243 center, float scale, boolean spawnRing,
            boolean consumeSlamEnergy) {
        long now = player.method_51469().method_8510();
        if (now < state.blockSlamCooldownUntil) {
            return false;
        }
        // The cooldown is set even when the slam misses, so retries within the next few ticks are
        // dropped.
        state.blockSlamCooldownUntil = now + BLOCK_SLAM_DEDUPLICATION_TICKS;
        // Heat is sampled before the slam call and used for the explosion afterwards.
        float reentryHeat = FlightAerodynamicsManager.intensity(player);
        // spawnRing doubles as impactingGround: only ground impacts can deal ground-pound damage.
        float damage = groundPoundDamage(player, state, spawnRing);
        boolean hit = profile.performLandingShockwave(player, center, scale, damage, consumeSlamEnergy);
        if (hit) {
            // Ground-pound tracking starts only when groundPoundDamage produced damage.
            if (damage > 0) {
                FlightGroundPoundManager.start(player, center);
            }
            if (spawnRing) {
                profile.broadcastLandingSlam(player, center, profile.getLandingSlamRadius(scale));
            }
            ShockwaveSound.play(player.method_51469(), center);
            FlightAerodynamicsManager.createReentrySlamExplosion(player, center, reentryHeat);
        }
        return hit;
    }

    private static void rememberImpactSpeed(final FlightState state, double speed, double maximumSpeed) {
        // Non-finite values become 0 and negatives clamp to 0, so groundPoundDamage can divide
        // safely.
        state.lastFlightImpactSpeed = Double.isFinite(speed) ? Math.max(0.00, speed) : 0;
        state.lastFlightMaximumSpeed = Double.isFinite(maximumSpeed) ? Math.max(0.00, maximumSpeed) : 0;
    }

    private static float groundPoundDamage(final class_3222 player, final FlightState state,
            boolean impactingGround) {
        // Tier-2 ground impacts deal the configured damage only when the recorded speed reaches
        // the configured fraction of the maximum; e.g. speed 3 of maximum 4 is 0.75, which deals
        // damage for any threshold up to 0.75.
        if (!impactingGround || PassiveStatEffects.effectiveFlightTier(player) < 2) {
            return 0;
        }
        FlightConfig config = FlightConfig.current();
        double maximumSpeed = state.lastFlightMaximumSpeed;
        // A zero maximum, as before any speed is recorded, gives no damage instead of dividing by
        // zero.
        if (maximumSpeed <= 0.000001) {
            return 0;
        }
        double speedFraction = state.lastFlightImpactSpeed / maximumSpeed;
        return speedFraction >= config.tier2GroundPoundMinimumSpeedFraction
                ? (float) config.tier2GroundPoundDamage : 0;
    }

    /**
     * Restores the flight state after a teleport, if the player was flying
     * beforehand.
     */
    public static void recoverAfterTeleport(final class_3222 player, final FlightState state,
            final FlightProfile profile, boolean canVanillaFlight) {
        // Players not flying in any way are left untouched.
        if (!state.flying && !isInFlightState(state) && !state.sprintFlight) {
            return;
        }

        long now = player.method_51469().method_8510();
        // The player counts as airborne and the peak height restarts at the new Y, so the height
        // difference of the teleport never counts as slam distance.
        state.wasOnGround = false;
        state.flying = true;
        state.hoverUnlocked = true;
        state.fallDamageImmuneUntil = now + FALL_DAMAGE_GRACE_TICKS;
        state.maximumFlightY = player.method_23318();
        player.field_6017 = 0f;
        player.method_5796(false);
        profile.resetFlightBroadcast(player, state);

        FlightVisualMode visual;
        // Superflight resumes as superflight with a fresh entity-collision grace window, so
        // entities at the destination are not hit for the configured ticks.
        if (state.flightPhase == FlightPhase.SPRINT || state.sprintFlight) {
            state.flightPhase = FlightPhase.SPRINT;
            state.sprintFlight = true;
            state.vanillaFlightActive = false;
            state.flightEntityCollisionImmuneUntil = now + superflightEntityCollisionGraceTicks();
            player.method_5875(true);
            updateFlightHitbox(player, state, true);
            if (canVanillaFlight) {
                setManagedVanillaFlight(player, true, true);
            }
            visual = FlightVisualMode.SPRINT;
        } else {
            // Otherwise game flight resumes as game-driven hover when possible; without it the
            // custom phase is kept and shown.
            if (canVanillaFlight) {
                state.flightPhase = FlightPhase.NONE;
                state.sprintFlight = false;
                state.slamDive = false;
                state.vanillaFlightActive = true;
                player.method_5875(false);
                updateFlightHitbox(player, state, false);
                setManagedVanillaFlight(player, true, true);
                visual = FlightVisualMode.HOVER;
            } else {
                player.method_5875(true);
                updateFlightHitbox(player, state, state.flightPhase == FlightPhase.SPRINT);
                visual = switch (state.flightPhase) {
                    case RISING -> FlightVisualMode.RISING;
                    case DIVE -> FlightVisualMode.SLAM;
                    case SPRINT -> FlightVisualMode.SPRINT;
                    default -> FlightVisualMode.HOVER;
                };
                // NONE becomes HOVER so the custom loop keeps flying instead of treating the
                // player as grounded.
                if (state.flightPhase == FlightPhase.NONE) {
                    state.flightPhase = FlightPhase.HOVER;
                }
            }
        }

        class_243 velocity = player.method_18798();
        if (visual == FlightVisualMode.HOVER && velocity.field_1351 < 0.00) {
            // Drop downward carry-over so hover resumes level.
            player.method_18800(velocity.field_1352, 0.00, velocity.field_1350);
            player.field_6037 = true;
        }
        // Abilities are resent so the client matches the server after the teleport.
        if (canVanillaFlight) {
            player.method_7355();
        }
        profile.broadcastFlightMode(player, state, visual, 0);
    }

    /** Superflight during managed vanilla flight; releasing sprint falls back to vanilla hover. */
    private static void tickVanillaSprintFlight(final class_3222 player, final FlightState state,
            final FlightProfile profile, long now) {
        // Releasing sprint drops to game-driven hover with 75% of the velocity, unless the profile
        // keeps superflight without input or locks it until impact.
        if (!state.sprint && !profile.maintainsSuperflightWithoutInput(player, state)
                && !profile.locksSuperflightUntilImpact(player, state)) {
            exitSprintToVanillaFlight(player, state, profile, now);
            state.previousJump = state.jump;
            return;
        }
        if (profile.locksSuperflightUntilImpact(player, state)) {
            // Vanilla flight stays on until the impact.
            enforceActiveVanillaFlight(player);
        }

        state.fallDamageImmuneUntil = now + FALL_DAMAGE_GRACE_TICKS;
        state.flying = true;
        state.hoverUnlocked = true;
        state.flightPhase = FlightPhase.SPRINT;
        state.maximumFlightY = Math.max(state.maximumFlightY, player.method_23318());
        player.method_5875(true);
        state.sprintTicks++;

        class_243 velocity = player.method_18798();
        class_243 facing = player.method_5828(1.00f).method_1029();
        double maxSpeed = maximumFlightSpeed(player, profile);
        // Same instant entry and 50% to 100% ramp as the custom superflight branch in tickFlight.
        boolean instantSprintEntry = !state.sprintFlight && hasInstantMaximumFlightSpeed(player);
        double rampStart = 0.50 + (0.50 * Math.min(100, state.sprintTicks) / 100.00);
        class_243 target = facing.method_1021(maxSpeed * rampStart);
        if (instantSprintEntry) {
            velocity = facing.method_1021(maxSpeed);
        } else {
            class_243 horizontal = new class_243(velocity.field_1352, 0.00, velocity.field_1350)
                    .method_35590(new class_243(target.field_1352, 0.00, target.field_1350), 0.15);
            double vertical = velocity.field_1351 + ((target.field_1351 - velocity.field_1351) * 0.35);
            velocity = new class_243(horizontal.field_1352, vertical, horizontal.field_1350);
        }
        boolean momentumControlled = profile.usesControlledTierFlight();
        // Controlled tier flight takes its velocity from FlightMomentum.step instead of the lerp,
        // starting from last tick's stored momentum once superflight is running and a momentum
        // tick exists; on entry it starts from the current velocity.
        if (momentumControlled && !instantSprintEntry) {
            // Controlled tier flight carries its momentum from tick to tick.
            class_243 previous = state.sprintFlight && state.controlledMomentumTick != Long.MIN_VALUE
                    ? state.controlledMomentum : player.method_18798();
            velocity = FlightMomentum.step(previous, facing, maxSpeed,
                    player.method_5799() || player.method_5771());
        }
        updateFlightHitbox(player, state, true);
        player.method_5796(false);
        long worldTime = player.method_37908().method_8510();
        // On every fourth world tick a shake is sent: controlled flight uses up to 0.025 by speed
        // plus 0.12 to 0.80 once heat is present, other profiles 0.225 to 0.45 by speed ratio.
        if (worldTime % 4 == 0) {
            float ratio = (float) Math.min(1.0,
                    velocity.method_1033() / Math.max(0.001, maxSpeed));
            if (momentumControlled) {
                float heat = FlightAerodynamicsManager.intensity(player);
                float intensity = 0.025f * ratio + (heat > 0.001f
                        ? 0.12f + (0.68f * heat) : 0f);
                ScreenShakeNetworking.send(player, intensity, 6);
            } else {
                float intensity = 0.225f + 0.225f * ratio;
                profile.sendScreenShake(player, intensity, 5);
            }
        }

        // First superflight tick: distance resets, entity grace ends now and both shockwaves are
        // rearmed.
        if (!state.sprintFlight) {
            state.sprintFlightDistance = 0f;
            state.flightEntityCollisionImmuneUntil = now;
            state.superflightStartShockwaveEmitted = false;
            state.superflightThresholdShockwaveEmitted = false;
        }
        if (velocity.method_1033() > maxSpeed) {
            velocity = velocity.method_1029().method_1021(maxSpeed);
        }
        rememberImpactSpeed(state, velocity.method_1033(), maxSpeed);
        state.sprintFlight = true;
        state.sprintFlightDistance += velocity.method_1033();
        boolean breakthroughFlight = PassiveStatEffects.effectiveFlightTier(player) >= 2;
        boolean sonicBoomReady = momentumControlled && breakthroughFlight && (hasInstantMaximumFlightSpeed(player)
                || FlightMomentum.boomReady(velocity.method_1033(), maxSpeed, state.sprintTicks, true));
        FlightAerodynamicsManager.submit(player, true, velocity, momentumControlled
                ? maxSpeed : aerodynamicReferenceSpeed(maxSpeed, facing), momentumControlled,
                sonicBoomReady);

        FlightTerrainBreaker.TunnelResult tunnelResult = isBreakthroughMode(player, state)
                ? FlightTerrainBreaker.clearPlayerSprintPath(player, velocity) : null;

        if (tickFlightContact(player, state, velocity, facing, profile, tunnelResult)) {
            state.previousJump = state.jump;
            return;
        }

        profile.playFlightWhoosh(player);
        // Energy is charged after contact checks, so a collision tick ends flight without
        // spending.
        if (shouldSpendFlightEnergy(player, state, FlightPhase.SPRINT)
                && !profile.spendFlightEnergy(player, state, FlightPhase.SPRINT)
                && !profile.locksSuperflightUntilImpact(player, state)) {
            profile.stopFlightForNoEnergy(player, state, now);
            // Running out of energy also switches off game flying.
            state.vanillaFlightActive = false;
            setManagedVanillaFlight(player, false, false);
            state.previousJump = state.jump;
            return;
        }

        profile.onFlightTick(player, state, FlightVisualMode.SPRINT);

        if (velocity.method_1033() > maxSpeed) {
            velocity = velocity.method_1029().method_1021(maxSpeed);
        }
        player.method_18799(velocity);
        player.field_6037 = true;
        player.field_6017 = 0f;
        emitSuperflightShockwaves(player, state, profile, facing, velocity, maxSpeed);
        // The stored momentum is the capped velocity actually applied, which the next tick's
        // momentum step starts from.
        if (momentumControlled) {
            // Publish the momentum once the final velocity has been applied.
            state.controlledMomentum = velocity;
            state.controlledMomentumTick = now;
            FlightAscentNetworking.sendControlledMotion(player, velocity);
        }
        profile.broadcastFlightMode(player, state, FlightVisualMode.SPRINT, now);
        state.previousJump = state.jump;
    }

    private static boolean shouldSpendFlightEnergy(final class_3222 player, final FlightState state,
            final FlightPhase phase) {
        // Every non-hover phase always costs energy; hover costs only while jump or sneak is held
        // or the squared speed exceeds 0.01 (speed above 0.1), so a still hover is free.
        if (phase != FlightPhase.HOVER) {
            return true;
        }
        if (state.jump || state.sneak) {
            return true;
        }

        return player.method_18798().method_1027() > 0.01;
    }

    static class_243 customHoverVelocity(final class_3222 player, final class_243 current,
            final FlightAscentNetworking.HoverInput input) {
        // A null player gives zero velocity; a null current velocity or input counts as zero.
        if (player == null) {
            return class_243.field_1353;
        }
        class_243 currentVelocity = current == null ? class_243.field_1353 : current;
        FlightAscentNetworking.HoverInput controls = input == null
                ? FlightAscentNetworking.HoverInput.ZERO : input;
        // Facing and side come from yaw alone, so looking up or down does not tilt movement; at
        // yaw 0 facing is +Z and side is +X.
        double yaw = Math.toRadians(player.method_36454());
        class_243 facing = new class_243(-Math.sin(yaw), 0.00, Math.cos(yaw));
        class_243 side = new class_243(Math.cos(yaw), 0.00, Math.sin(yaw));
        class_243 requestedHorizontal = facing.method_1021(controls.forward())
                .method_1019(side.method_1021(controls.sideways()));
        // Diagonal input is normalized, e.g. forward 1 and sideways 1 give length 1.414, scaled
        // back to 1.
        if (requestedHorizontal.method_1027() > 1.00) {
            requestedHorizontal = requestedHorizontal.method_1029();
        }
        // Target speed is 0.6 horizontally and 0.45 vertically at full input; the velocity moves
        // 35% of the way toward it each tick.
        class_243 targetVelocity = requestedHorizontal.method_1021(CUSTOM_HOVER_HORIZONTAL_SPEED)
                .method_1031(0.00, controls.vertical() * CUSTOM_HOVER_VERTICAL_SPEED, 0.00);
        return currentVelocity.method_35590(targetVelocity, CUSTOM_HOVER_ACCELERATION);
    }

    private static void clearCustomHover(final class_3222 player, final FlightState state) {
        // When custom hover is active the client channel switches it off; otherwise only the
        // stored hover input is cleared.
        if (state.superJumpCustomHover) {
            FlightAscentNetworking.setCustomHover(player, false);
        } else {
            FlightAscentNetworking.clearCustomHoverInput(player);
        }
        state.superJumpCustomHover = false;
    }

    static double maximumFlightSpeed(final class_3222 player, final FlightProfile profile) {
        // A null profile or negative configured speed counts as 0; at tier 1 the result is also
        // capped by the config's tier-1 maximum.
        double configured = Math.max(0.00, profile == null ? 0.00 : profile.getMaximumFlightSpeed());
        return maximumFlightSpeedForTier(configured, PassiveStatEffects.effectiveFlightTier(player),
                FlightConfig.current().tier1MaximumFlightSpeed);
    }

    private static boolean hasInstantMaximumFlightSpeed(final class_3222 player) {
        return EmpoweredPowerModifiers.hasTrait(
                player, EmpoweredPowerModifiers.Trait.INSTANT_MAXIMUM_FLIGHT_SPEED);
    }

    static double maximumFlightSpeedForTier(double configuredSpeed, int flightTier, double tier1Speed) {
        // Non-finite or negative inputs become 0; only tier 1 is capped, e.g. configured 5 and
        // tier-1 3 give 3 at tier 1 and 5 at any other tier.
        double configured = Double.isFinite(configuredSpeed) ? Math.max(0.00, configuredSpeed) : 0.00;
        double tier1 = Double.isFinite(tier1Speed) ? Math.max(0.00, tier1Speed) : 0.00;
        return flightTier == 1 ? Math.min(configured, tier1) : configured;
    }

    /**
     * Reference speed for the aerodynamics: 0.665 of the configured maximum while
     * there is carried momentum, otherwise the configured maximum itself.
     */
    static double aerodynamicReferenceSpeed(double configuredMaximumSpeed, class_243 carriedMomentum) {
        double configured = Double.isFinite(configuredMaximumSpeed)
                ? Math.max(0.00, configuredMaximumSpeed) : 0.00;
        // E.g. a maximum of 4 with any non-trivial vector gives 2.66; a zero maximum, a null
        // vector or a squared length below 1e-8 return the clamped maximum itself.
        if (configured <= 0.00 || carriedMomentum == null || carriedMomentum.method_1027() < 1.0E-8) {
            return configured;
        }
        carriedMomentum.method_1029();
        return configured * 0.665;
    }

    private static void exitSprintToVanillaFlight(final class_3222 player, final FlightState state,
            final FlightProfile profile, long now) {
        // Keeps 75% of the current velocity on every axis as drift into game-driven hover.
        class_243 carriedVelocity = player.method_18798().method_18805(0.75, 0.75, 0.75);
        state.vanillaFlightActive = true;
        state.flying = true;
        state.hoverUnlocked = true;
        state.sprintFlight = false;
        state.slamDive = false;
        state.flightPhase = FlightPhase.NONE;
        state.sprintFlightDistance = 0;
        state.sprintTicks = 0;
        state.fallDamageImmuneUntil = now + FALL_DAMAGE_GRACE_TICKS;
        updateFlightHitbox(player, state, false);
        player.method_5796(false);
        player.method_5875(false);
        player.method_18799(carriedVelocity);
        player.field_6037 = true;
        setManagedVanillaFlight(player, true, true);
        profile.broadcastFlightMode(player, state, FlightVisualMode.HOVER, 0);
    }

    public static void updateFlightHitbox(final class_3222 player, final FlightState state, final boolean flattened) {
        // Only a change of the flag stores it and recalculates the player's dimensions; calls with
        // the same value do nothing.
        if (state.flightHitboxFlattened == flattened) {
            return;
        }
        state.flightHitboxFlattened = flattened;
        if (!flattened) {
            player.method_5796(false);
        }
        player.method_18382();
    }

    /**
     * Recalculates the player's dimensions when the cached width or height no
     * longer matches the dimensions expected for the current pose.
     */
    public static void repairCachedPlayerDimensions(final class_3222 player) {
        if (player == null) {
            return;
        }
        // Compares width and height with the dimensions expected for the current pose, using a
        // 0.0001 tolerance, and recalculates only on a mismatch.
        class_4048 expected = player.method_18377(player.method_18376());
        if (Math.abs(player.method_17681() - expected.field_18067) > 0.0001f
                || Math.abs(player.method_17682() - expected.field_18068) > 0.0001f) {
            player.method_18382();
        }
    }

    /**
     * Advances a flight contact sweep. Terrain is checked before entities.
     * Returns true when the collision has been resolved.
     */
    public static boolean tickFlightContact(
            final class_3222 player,
            final FlightState state,
            final class_243 velocity,
            final class_243 facing,
            final FlightProfile profile,
            final FlightTerrainBreaker.TunnelResult tunnelResult
    ) {
        class_3218 world = player.method_51469();

        // A block impact ends flight before any entity logic runs.
        if (tickFlightBlockContact(player, state, velocity, facing, profile, tunnelResult)) {
            return true;
        }

        // During the grace window entities are ignored and flight continues (false).
        if (world.method_8510() < state.flightEntityCollisionImmuneUntil) {
            return false;
        }

        FlightImpact impact = findFlightImpact(player, velocity, facing);

        if (impact == null) {
            return false;
        }

        // A grab in contact-grab mode takes the place of the impact: flight continues and a new
        // grace window stops the same contact ramming again at once.
        if (isContactGrabMode(state) && tryFlightContactGrab(player, impact.target())) {
            state.flightEntityCollisionImmuneUntil = world.method_8510() + superflightEntityCollisionGraceTicks();
            return false;
        }

        // Scale comes from the distance flown, e.g. 15 blocks gives 1 + 5 / 20 = 1.25.
        float slamScale = slamScaleForDistance(state.sprintFlightDistance);
        class_243 slamCenter = impact.target().method_19538();
        boolean tier2Flight = PassiveStatEffects.effectiveFlightTier(player) >= 2;
        // Impact damage uses the current speed, the reference speed and the distance flown.
        float impactDamage = (float) FlightAerodynamicsManager.entityImpactDamage(
                velocity.method_1033(), aerodynamicReferenceSpeed(maximumFlightSpeed(player, profile), facing),
                state.sprintFlightDistance);
        float shockwaveHeat = FlightAerodynamicsManager.intensity(player);
        // Tier 2 uses the damaging entity impact slam; lower tiers reuse the landing slam with its
        // fourth argument false.
        boolean slammed = tier2Flight
                ? profile.performEntityImpactSlam(player, slamCenter, slamScale, impactDamage,
                        true)
                : profile.performLandingSlam(player, slamCenter, slamScale, false, true);

        // If the profile reports no slam, the player is still moved to the stopping point before
        // the target, bounced back at 0.35 with a 0.08 downward push, and flight ends.
        if (!slammed) {
            // Recoil points opposite the facing direction, or opposite the look vector when facing
            // is nearly zero.
            class_243 safeRecoil = facing.method_1027() < 1.0E-5
                    ? player.method_5828(1.00f).method_1029().method_22882()
                    : facing.method_1029().method_22882();

            player.method_5859(
                    impact.playerPosition().field_1352,
                    impact.playerPosition().field_1351,
                    impact.playerPosition().field_1350
            );

            player.method_18799(
                    safeRecoil.method_1021(0.35)
                            .method_1031(0.00, -0.08, 0.00)
            );
            player.field_6037 = true;
            stopPlayerFlightAfterEntityImpact(player, state, profile);
            return true;
        }

        FlightAerodynamicsManager.createReentrySlamExplosion(player, slamCenter, shockwaveHeat);
        ShockwaveSound.play(world, slamCenter);
        double radius = profile.getLandingSlamRadius(slamScale);
        profile.broadcastFlightShockwave(player, slamCenter, facing.method_22882(), radius);
        // Marks the target as launched by superflight.
        CopiedStrengthAbilityMechanics.registerThrown(
                player,
                impact.target(),
                CopiedStrengthAbilityMechanics.LaunchSource.SUPERFLIGHT
        );

        class_243 safeRecoil = facing.method_1027() < 1.0E-5
                ? player.method_5828(1.00f).method_1029().method_22882()
                : facing.method_1029().method_22882();

        // Moves the player to the stopping point so the bodies do not overlap next tick.
        player.method_5859(
                impact.playerPosition().field_1352,
                impact.playerPosition().field_1351,
                impact.playerPosition().field_1350
        );

        player.method_18799(
                safeRecoil.method_1021(0.35)
                        .method_1031(0.00, -0.08, 0.00)
        );
        player.field_6037 = true;
        player.field_6017 = 0f;
        state.fallDamageImmuneUntil = world.method_8510() + FALL_DAMAGE_GRACE_TICKS;
        // Entity collisions pause for the grace window and the distance flown resets, so a later
        // slam scales from zero.
        state.flightEntityCollisionImmuneUntil = world.method_8510() + superflightEntityCollisionGraceTicks();
        state.sprintFlightDistance = 0f;

        // A struck player gets a stronger shake and the profile's impact hook.
        if (impact.target() instanceof class_3222 targetPlayer) {
            profile.sendScreenShake(targetPlayer, 1.00f, 10);
            profile.onFlightImpact(player, targetPlayer);
        }

        profile.sendScreenShake(player, 0.85f, 8);

        // stopPlayerFlightAfterEntityImpact reads the recoil velocity set above and writes it back
        // after the reset.
        stopPlayerFlightAfterEntityImpact(player, state, profile);

        return true;
    }

    private static void emitSuperflightShockwaves(final class_3222 player, final FlightState state,
            final FlightProfile profile, final class_243 facing, final class_243 velocity,
            double maximumFlightSpeed) {
        // The start shockwave fires once per superflight; both flags are rearmed when superflight
        // begins again.
        if (!state.superflightStartShockwaveEmitted) {
            state.superflightStartShockwaveEmitted = true;
            profile.emitFlightShockwave(player, state, facing);
        }
        double safeMaximum = Math.max(0.00, maximumFlightSpeed);
        boolean controlled = profile.usesControlledTierFlight();
        boolean breakthrough = PassiveStatEffects.effectiveFlightTier(player) >= 2;
        // The threshold shockwave fires once when any trigger holds: speed at 98% of the maximum
        // (e.g. 3.92 of 4), controlled momentum readiness, or 100 sprint ticks for non-controlled
        // profiles.
        boolean speedCapReached = safeMaximum > 1.0E-6
                && velocity.method_1033() >= safeMaximum * 0.98;
        boolean ramped = controlled && FlightMomentum.boomReady(
                velocity.method_1033(), safeMaximum, state.sprintTicks, breakthrough);
        boolean legacyReady = state.sprintTicks >= 100 && !controlled;
        if (!state.superflightThresholdShockwaveEmitted && (speedCapReached || ramped || legacyReady)) {
            state.superflightThresholdShockwaveEmitted = true;
            profile.emitFlightShockwave(player, state, facing);

            // Controlled tier-2 flight also logs the boom, plays the sonic boom sound at volume 4
            // and sends a screen shake.
            if (controlled && breakthrough) {
                TheBoysMod.LOGGER.info(
                        "Tier 2 sonic boom emitted for {} after {} sprint ticks (speed ratio {})",
                        player.method_5477().getString(),
                        state.sprintTicks,
                        String.format(Locale.ROOT, "%.3f",
                                velocity.method_1033() / Math.max(1.0E-6, safeMaximum))
                );

                // With null as the first argument no player is excluded from hearing the sound.
                player.method_51469().method_43128(
                        null,
                        player.method_23317(), player.method_23318(), player.method_23321(),
                        ModSounds.FLIGHT_SONIC_BOOM,
                        class_3419.field_15248,
                        4.00f,
                        1.00f
                );

                ScreenShakeNetworking.send(player, 0.55f, 10);
            }
        }
    }

    private static boolean tickFlightBlockContact(
            final class_3222 player,
            final FlightState state,
            final class_243 velocity,
            final class_243 facing,
            final FlightProfile profile,
            final FlightTerrainBreaker.TunnelResult tunnelResult
    ) {
        // Direction falls back to the look vector when facing is nearly zero; with no direction or
        // no velocity there is nothing to sweep.
        class_243 direction = facing.method_1027() < 1.0E-5
                ? player.method_5828(1.00f).method_1029()
                : facing.method_1029();

        if (direction.method_1027() < 1.0E-8 || velocity.method_1027() < 1.0E-8) {
            return false;
        }

        class_243 start = player.method_5829().method_1005();
        // The ray reaches one tick of velocity plus 0.65 blocks ahead from the hitbox centre,
        // using collision shapes and ignoring fluids.
        class_243 end = start.method_1019(velocity.method_1019(direction.method_1021(0.65)));

        class_3965 hit = player.method_51469().method_17742(new class_3959(
                start,
                end,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                player
        ));

        if (hit.method_17783() == class_239.class_240.field_1333) {
            return false;
        }

        // When breakthrough tunneling ran and was not blocked, the hit counts as cleared and
        // flight continues.
        if (tunnelResult != null && tunnelResult.attempted() && !tunnelResult.blocked()) {
            return false;
        }

        float slamScale = slamScaleForDistance(state.sprintFlightDistance);
        class_243 slamCenter = hit.method_17784();

        // Only hits on a block's top face count as ground impacts, which enables the ring and
        // ground-pound damage; walls and ceilings slam without them.
        boolean groundImpact = hit.method_17780() == class_2350.field_11036;
        boolean slammed = performLandingSlamWithReentry(player, state, profile, slamCenter, slamScale, groundImpact, true);

        // Motion stops and flight ends whether or not the slam passed the deduplication cooldown.
        player.method_18799(class_243.field_1353);
        player.field_6037 = true;
        player.field_6017 = 0f;

        state.fallDamageImmuneUntil = player.method_51469().method_8510() + FALL_DAMAGE_GRACE_TICKS;
        state.sprintFlightDistance = 0f;

        // The shockwave broadcast and shake follow only a slam that actually hit.
        if (slammed) {
            profile.broadcastFlightShockwave(player, slamCenter, direction.method_22882(),
                    profile.getLandingSlamRadius(slamScale));
            profile.sendScreenShake(player, 0.85f, 8);
        }

        groundPlayerAfterBlockImpact(player, state, profile);

        return true;
    }

    private static boolean tryFlightContactGrab(
            final class_3222 player,
            final class_1309 target
    ) {
        // Tries each ability manager's grab in order and stops at the first that succeeds.
        return HomelanderAbilityManager.tryFlightContactGrab(player, target)
                || JetstreakGrabManager.tryFlightContactGrab(player, target)
                || StarlightGrabManager.tryFlightContactGrab(player, target)
                || StormfrontGrabManager.tryFlightContactGrab(player, target)
                || GoldenBoyGrabManager.tryFlightContactGrab(player, target)
                || SoldierBoyAbilityManager.tryFlightContactGrab(player, target)
                || BlackNoirGrabManager.tryFlightContactGrab(player, target);
    }

    /**
     * Ends flight after a block impact: resets custom flight, switches off game flying, restores
     * gravity and stops all motion with fresh fall immunity.
     */
    private static void groundPlayerAfterBlockImpact(
            final class_3222 player,
            final FlightState state,
            final FlightProfile profile
    ) {
        long now = player.method_51469().method_8510();

        resetCustomFlight(player, state, profile, false);
        disableActiveVanillaFlight(player);

        state.fallDamageImmuneUntil = now + FALL_DAMAGE_GRACE_TICKS;
        player.method_5875(false);
        player.method_18799(class_243.field_1353);
        player.field_6037 = true;
        player.field_6017 = 0f;
    }

    private static void stopPlayerFlightAfterEntityImpact(
            final class_3222 player,
            final FlightState state,
            final FlightProfile profile
    ) {
        // Velocity is read before the reset and written back after it, so the recoil set by
        // tickFlightContact survives.
        class_243 recoil = player.method_18798();
        long now = player.method_51469().method_8510();

        resetCustomFlight(player, state, profile, false);
        disableActiveVanillaFlight(player);

        state.fallDamageImmuneUntil = now + FALL_DAMAGE_GRACE_TICKS;
        player.method_5875(false);
        player.method_18799(recoil);
        player.field_6037 = true;
        player.field_6017 = 0f;
    }

    private static void disableActiveVanillaFlight(final class_3222 player) {
        // Game flying always ends; allow-flying (field_7478) stays on only for protected players
        // who already had it, and abilities are resent only when something changed.
        boolean protectedFlight = shouldPreserveVanillaFlight(player);
        boolean allowFlying = protectedFlight && player.method_31549().field_7478;
        boolean flightChanged = player.method_31549().field_7479
                || player.method_31549().field_7478 != allowFlying;
        player.method_31549().field_7479 = false;
        player.method_31549().field_7478 = allowFlying;
        if (flightChanged) {
            player.method_7355();
        }
    }

    private static void enforceActiveVanillaFlight(final class_3222 player) {
        // Forces both allow-flying and flying on, resending abilities only when either was off.
        boolean changed = !player.method_31549().field_7478 || !player.method_31549().field_7479;
        player.method_31549().field_7478 = true;
        player.method_31549().field_7479 = true;
        if (changed) {
            player.method_7355();
        }
    }

    public static FlightImpact findFlightImpact(
            final class_3222 player,
            final class_243 velocity,
            final class_243 facing
    ) {
        // Direction falls back to the look vector when facing is nearly zero.
        class_243 direction = facing.method_1027() < 1.0E-5
                ? player.method_5828(1.00f).method_1029()
                : facing.method_1029();

        class_243 start = player.method_5829().method_1005();
        // The search reaches one tick of velocity plus 1.5 blocks along the direction, shortened
        // to the first terrain hit so entities behind walls are ignored.
        class_243 desiredEnd = start.method_1019(
                velocity.method_1019(direction.method_1021(FLIGHT_ENTITY_LOOKAHEAD_BLOCKS)));
        class_243 end = desiredEnd;

        class_3965 terrainHit = player.method_51469().method_17742(new class_3959(
                start,
                desiredEnd,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                player
        ));

        if (terrainHit.method_17783() != class_239.class_240.field_1333) {
            end = terrainHit.method_17784();
        }

        // Candidates come from the 3-block cube swept along the path and padded by 0.75 on every
        // side.
        class_238 sweepBox = sweptBox(entityImpactBox(player.method_5829()), end.method_1020(start))
                .method_1014(FLIGHT_ENTITY_PATH_PADDING);

        class_1309 closestTarget = null;
        double closestProjection = Double.MAX_VALUE;
        class_243 closestSegmentPoint = start;
        class_243 movement = end.method_1020(start);
        double movementLengthSquared = movement.method_1027();

        // A path of near-zero length, e.g. terrain right at the start, reports no impact.
        if (movementLengthSquared < 1.0E-6) {
            return null;
        }

        for (class_1309 target : player.method_51469().method_8390(
                class_1309.class,
                sweepBox,
                class_1309::method_5805
        )) {
            // The player and spectators are skipped; the query already keeps only living entities
            // that are alive.
            if (target == player || target.method_7325()) {
                continue;
            }

            // Targets this player recently threw or slammed, and targets held by any of this
            // player's grabs, are never rammed.
            if (GrabOwnershipManager.hasRecentThrowSlamImmunity(target, player)) {
                continue;
            }
            if (HomelanderAbilityManager.isGrabbedBy(player, target)
                    || BlackNoirGrabManager.isGrabbedBy(player, target)
                    || SoldierBoyAbilityManager.isGrabbedBy(player, target)
                    || QueenMaeveAbilityManager.isGrabbedBy(player, target)
                    || ATrainAbilityManager.isGrabbedBy(player, target)
                    || JetstreakGrabManager.isGrabbedBy(player, target)
                    || StarlightGrabManager.isGrabbedBy(player, target)
                    || StormfrontGrabManager.isGrabbedBy(player, target)
                    || GoldenBoyGrabManager.isGrabbedBy(player, target)) {
                continue;
            }

            class_243 targetCenter = target.method_5829().method_1005();
            // Projecting the target centre onto the path, clamped to 0..1, gives the nearest path
            // point; e.g. a target beside the midpoint gives 0.5.
            double projection = Math.max(
                    0.00,
                    Math.min(1.00, targetCenter.method_1020(start).method_1026(movement) / movementLengthSquared)
            );
            class_243 segmentPoint = start.method_1019(movement.method_1021(projection));
            // A target counts when within 1.5 blocks plus 35% of its larger dimension of that
            // point; e.g. a 0.6 by 1.8 target allows 1.5 + 0.63 = 2.13 blocks.
            double maxDistance = 1.50
                    + Math.max(target.method_17681(), target.method_17682()) * 0.35;

            // The target earliest along the path wins; ties keep the one found first.
            if (targetCenter.method_1025(segmentPoint) > maxDistance * maxDistance
                    || !(projection < closestProjection)) {
                continue;
            }

            closestTarget = target;
            closestProjection = projection;
            closestSegmentPoint = segmentPoint;
        }

        if (closestTarget == null) {
            return null;
        }

        // Keep a gap large enough that the player's body bounding box does not
        // occupy the target's bounding box on the following server tick.
        class_243 offsetFromPlayerCenter = closestSegmentPoint.method_1020(
                direction.method_1021(Math.max(0.55, player.method_17681() * 0.5))
        );
        // Subtracting half the player's height turns the body-centre point into a feet position
        // for the move.
        class_243 safePlayerPosition = new class_243(
                offsetFromPlayerCenter.field_1352,
                offsetFromPlayerCenter.field_1351 - (player.method_17682() * 0.5),
                offsetFromPlayerCenter.field_1350
        );

        return new FlightImpact(closestTarget, safePlayerPosition);
    }

    /**
     * Struck target and the feet position the player is moved to, short of the target.
     */
    public record FlightImpact(class_1309 target, class_243 playerPosition) {
    }

    public static class_238 sweptBox(final class_238 box, final class_243 movement) {
        // Union of the box and its moved copy, e.g. a 1-block cube moved 3 along X spans 4 blocks.
        return box.method_991(box.method_997(movement));
    }

    public static class_238 entityImpactBox(final class_238 box) {
        // Replaces the box with a 3-block cube around its centre, whatever the entity's real size.
        double centerX = (box.field_1323 + box.field_1320) * 0.5;
        double centerY = (box.field_1322 + box.field_1325) * 0.5;
        double centerZ = (box.field_1321 + box.field_1324) * 0.5;
        double radius = FLIGHT_ENTITY_IMPACT_BOX_SIZE * 0.5;

        return new class_238(
                centerX - radius,
                centerY - radius,
                centerZ - radius,
                centerX + radius,
                centerY + radius,
                centerZ + radius
        );
    }

    public static double distanceToGround(final class_3222 player, final double maxSearchDistance) {
        // Casts straight down from the feet; a miss returns the search limit, so the result never
        // exceeds it.
        class_243 start = player.method_19538();
        class_243 end = start.method_1031(0.00, -maxSearchDistance, 0.00);

        class_3965 hit = player.method_51469().method_17742(new class_3959(
                start,
                end,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                player
        ));

        if (hit.method_17783() == class_239.class_240.field_1333) {
            return maxSearchDistance;
        }

        return start.method_1022(hit.method_17784());
    }

    public static double distanceToGround(final class_1309 entity, double maxDistance) {
        // A null entity or a non-positive or non-finite limit returns 0.
        if (entity == null || maxDistance <= 0 || !Double.isFinite(maxDistance)) {
            return 0;
        }
        // Starts at the bounding box bottom at the entity's X/Z; the result is a vertical
        // difference floored at 0.
        class_243 start = new class_243(entity.method_23317(), entity.method_5829().field_1322, entity.method_23321());
        class_243 end = start.method_1031(0, -maxDistance, 0);
        class_3965 hit = entity.method_37908().method_17742(new class_3959(
                start,
                end,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                entity
        ));

        if (hit.method_17783() == class_239.class_240.field_1333) {
            return maxDistance;
        }
        return Math.max(0, start.field_1351 - hit.method_17784().field_1351);
    }

    /**
     * Measures solid obstruction above an entity's head. Fluids and
     * non-collision blocks are ignored.
     */
    public static double distanceToCeiling(final class_1309 entity, double maxDistance) {
        // A null entity or a non-positive or non-finite limit returns 0.
        if (entity == null || maxDistance <= 0 || !Double.isFinite(maxDistance)) {
            return 0;
        }
        // Starts at the top of the bounding box and casts upward; a miss returns the full limit.
        class_243 start = new class_243(entity.method_23317(), entity.method_5829().field_1325, entity.method_23321());
        class_243 end = start.method_1031(0, maxDistance, 0);
        class_3965 hit = entity.method_37908().method_17742(new class_3959(
                start,
                end,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                entity
        ));
        return hit.method_17783() == class_239.class_240.field_1333 ? maxDistance
                : Math.max(0, hit.method_17784().field_1351 - start.field_1351);
    }

    /**
     * Limits the preferred hover height to the free space above the entity's
     * head, less the requested clearance. If that space is below the minimum
     * rise height, the available space is returned as is.
     */
    public static double adaptiveHoverHeight(
            final class_1309 entity,
            double preferredHeight,
            double minimumRiseHeight,
            double probeDistance,
            double ceilingClearance
    ) {
        // Bad inputs fall back: preferred height and clearance to 0, probe to the preferred
        // height; the minimum never exceeds the preferred height and the probe never falls short
        // of it.
        double preferred = finiteAtLeast(preferredHeight, 0.00);
        double minimum = Math.min(preferred, finiteAtLeast(minimumRiseHeight, 0.00));
        double probe = Math.max(preferred, finiteAtLeast(probeDistance, preferred));
        double clearance = finiteAtLeast(ceilingClearance, 0.00);
        double ceiling = distanceToCeiling(entity, probe);
        double ascentAllowance = Math.max(0.00, ceiling - clearance);
        // E.g. preferred 4, minimum 1.5, clearance 0.5: a ceiling 3 above gives 2.5; a ceiling 1.8
        // above gives 1.3, below the minimum, returned as is; open sky with probe 4 gives 3.5.
        return ascentAllowance < minimum ? ascentAllowance : Math.min(preferred, ascentAllowance);
    }

    /**
     * Finds a free path around terrain that the desired movement would sweep
     * through. It first keeps the requested trajectory, then tries to rise over
     * the obstacle and offset around it. Returning the zero vector means no
     * candidate path is free.
     */
    public static class_243 sweptObstacleDetour(
            final class_1309 entity,
            final class_243 desiredMovement,
            double clearance
    ) {
        // A null entity or movement, non-finite components or a near-zero movement give the zero
        // vector.
        if (entity == null || desiredMovement == null || !isFinite(desiredMovement)
                || desiredMovement.method_1027() < 1.0E-8) {
            return class_243.field_1353;
        }
        double safeClearance = Math.max(0.00, finiteAtLeast(clearance, 0.00));
        if (isFlightSpaceEmpty(entity, desiredMovement, safeClearance)) {
            return desiredMovement;
        }
        // For a downward move the ground is probed over the descent plus clearance.
        if (desiredMovement.field_1351 < 0.00) {
            double heightAboveGround = distanceToGround(entity, (-desiredMovement.field_1351) + safeClearance);
            // Let a descent that reaches the ground complete.
            if (heightAboveGround <= (-desiredMovement.field_1351) + safeClearance
                    && isFlightSpaceEmpty(entity,
                    new class_243(desiredMovement.field_1352, 0.00, desiredMovement.field_1350), safeClearance)) {
                return desiredMovement;
            }
        }

        class_243 horizontal = new class_243(desiredMovement.field_1352, 0.00, desiredMovement.field_1350);
        // Side is the horizontal movement turned 90 degrees; purely vertical movement uses +X.
        class_243 side = horizontal.method_1027() < 1.0E-8
                ? new class_243(1.00, 0.00, 0.00)
                : new class_243(-horizontal.field_1350, 0.00, horizontal.field_1352).method_1029();
        // Offsets are at least 0.35 blocks, e.g. a horizontal speed of 0.2 still sidesteps 0.35
        // and the first candidate rises 0.2625.
        double offsetLength = Math.max(0.35, horizontal.method_1033());
        class_243[] candidates = {
                desiredMovement.method_1031(0.00, offsetLength * 0.75, 0.00),
                desiredMovement.method_1019(side.method_1021(offsetLength)),
                desiredMovement.method_1020(side.method_1021(offsetLength)),
                desiredMovement.method_1019(side.method_1021(offsetLength))
                        .method_1031(0.00, offsetLength * 0.50, 0.00),
                desiredMovement.method_1020(side.method_1021(offsetLength))
                        .method_1031(0.00, offsetLength * 0.50, 0.00)
        };
        class_243 best = class_243.field_1353;
        double bestProgress = -Double.MAX_VALUE;
        // Among free candidates the largest dot product with the desired movement wins; an earlier
        // candidate keeps ties, so rising straight over beats an equal sidestep.
        for (class_243 candidate : candidates) {
            if (!isFinite(candidate) || !isFlightSpaceEmpty(entity, candidate, safeClearance)) {
                continue;
            }
            double progress = candidate.method_1026(desiredMovement);
            if (progress > bestProgress) {
                bestProgress = progress;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Applies {@link #sweptObstacleDetour} to entity velocity.
     */
    public static <T extends class_1309> class_243 applyFlightMovement(
            final T entity,
            final class_243 desiredMovement,
            double clearance
    ) {
        // Writes the resolved movement as velocity, the zero vector when no path is free, and
        // clears fall distance.
        class_243 resolved = sweptObstacleDetour(entity, desiredMovement, clearance);
        entity.method_18799(resolved);
        entity.field_6037 = true;
        entity.field_6017 = 0f;
        return resolved;
    }

    private static boolean isFlightSpaceEmpty(
            final class_1309 entity,
            final class_243 movement,
            double clearance
    ) {
        // Pads the swept box by clearance sideways, and vertically only below a descent or above a
        // climb, so the floor under a level move is not counted.
        class_238 swept = sweptBox(entity.method_5829(), movement);
        double radius = Math.max(0.00, clearance);
        double lowerPadding = movement.field_1351 < 0.00 ? radius : 0.00;
        double upperPadding = movement.field_1351 > 0.00 ? radius : 0.00;
        class_238 checkedBox = new class_238(
                swept.field_1323 - radius,
                swept.field_1322 - lowerPadding,
                swept.field_1321 - radius,
                swept.field_1320 + radius,
                swept.field_1325 + upperPadding,
                swept.field_1324 + radius
        );
        return entity.method_37908().method_8587(entity, checkedBox);
    }

    private static boolean isFinite(final class_243 vector) {
        return Double.isFinite(vector.field_1352)
                && Double.isFinite(vector.field_1351)
                && Double.isFinite(vector.field_1350);
    }

    private static double finiteAtLeast(double value, double fallback) {
        // Returns the fallback for NaN, infinity or negative values; zero passes.
        return Double.isFinite(value) && value >= 0.00 ? value : fallback;
    }

    // ── generic-flight lifecycle helpers ───────────────────────

    public static boolean isGenericAirborne(final FlightPhase phase) {
        // Covers the generic-flight phases; DIVE is listed, while HOVER, RISING, SPRINT and NONE
        // are not.
        return phase == FlightPhase.TAKEOFF
                || phase == FlightPhase.PREP_HOVER
                || phase == FlightPhase.ATTACK_HOVER
                || phase == FlightPhase.ATTACK_RUN
                || phase == FlightPhase.DIVE
                || phase == FlightPhase.REBOUND
                || phase == FlightPhase.IDLE_HOVER;
    }

    public static float slamScaleForDistance(final double distance) {
        // Zero or negative distance gives 0; the 0.05 floor below applies only to positive
        // distances, e.g. 0.5 blocks gives 0.0025, raised to 0.05.
        if (distance <= 0.00) return 0.00f;

        double clamped = Math.min(distance, SLAM_MAX_DISTANCE);
        double scale;

        if (clamped < SLAM_BASE_DISTANCE) {
            double ratio = clamped / SLAM_BASE_DISTANCE;
            scale = ratio * ratio;
        } else {
            // E.g. 6 blocks give 0.36, 10 give 1.0, 20 give 1.5, and 30 or more give 2.0.
            scale = 1.00 + ((clamped - SLAM_BASE_DISTANCE) / (SLAM_MAX_DISTANCE - SLAM_BASE_DISTANCE));
        }

        return (float) Math.max(0.05, Math.min(2.00, scale));
    }

    public static void stopFlightForNoEnergyGeneric(
            final class_3222 player,
            final FlightState state,
            long now
    ) {
        // Ends flight with fresh fall immunity, restores gravity, and keeps 35% of horizontal
        // speed while zeroing vertical speed.
        state.flying = false;
        state.hoverUnlocked = false;
        state.sprintFlight = false;
        state.slamDive = false;
        state.flightPhase = FlightPhase.NONE;
        state.sprintFlightDistance = 0f;
        state.sprintTicks = 0;
        state.fallDamageImmuneUntil = now + FALL_DAMAGE_GRACE_TICKS;
        updateFlightHitbox(player, state, false);
        player.method_5796(false);
        player.method_5875(false);
        player.method_18799(player.method_18798().method_18805(0.35, 0.00, 0.35));
        player.field_6037 = true;
    }

    public static void resetManagedVanillaFlight(
            final class_3222 player,
            final FlightState state,
            final FlightProfile profile,
            boolean clearFallDamage
    ) {
        // The grace window is granted only when clearFallDamage is set and the player was in a
        // flight phase.
        if (clearFallDamage && isInFlightState(state)) {
            state.fallDamageImmuneUntil = player.method_37908().method_8510() + FALL_DAMAGE_GRACE_TICKS;
        }
        resetCustomFlight(player, state, profile, false);
        setManagedVanillaFlight(player, false, false);
    }

    private static void resetCustomFlight(
            final class_3222 player,
            final FlightState state,
            final FlightProfile profile,
            boolean preservesVanillaFlight
    ) {
        // Shared reset of hover input, any ascent, every phase flag and both shockwave flags;
        // preservesVanillaFlight keeps flying, hoverUnlocked and vanillaFlightActive set. Game
        // abilities are untouched, so every caller here pairs it with setManagedVanillaFlight or
        // disableActiveVanillaFlight.
        clearCustomHover(player, state);
        clearVerticalAscentAnimation(player, state);
        state.flying = preservesVanillaFlight;
        state.hoverUnlocked = preservesVanillaFlight;
        state.sprintFlight = false;
        state.slamDive = false;
        state.vanillaFlightActive = preservesVanillaFlight;
        state.flightPhase = FlightPhase.NONE;
        state.sprintFlightDistance = 0f;
        state.sprintTicks = 0;
        state.superflightStartShockwaveEmitted = false;
        state.superflightThresholdShockwaveEmitted = false;
        state.jumpHeldTicks = 0;
        state.currentJumpStartedOnGround = false;
        profile.resetFlightBroadcast(player, state);
        updateFlightHitbox(player, state, false);
        player.method_5796(false);
        player.method_5875(false);
        player.method_5660(state.sneak);
    }

    private static void stopManagedVanillaFlight(
            final class_3222 player,
            final FlightState state,
            long now
    ) {
        // Ends game-driven flight after an energy failure with fresh fall immunity and gravity
        // restored.
        state.fallDamageImmuneUntil = now + FALL_DAMAGE_GRACE_TICKS;
        state.vanillaFlightActive = false;
        state.flying = false;
        state.hoverUnlocked = false;
        state.sprintFlight = false;
        state.slamDive = false;
        state.flightPhase = FlightPhase.NONE;
        state.sprintFlightDistance = 0f;
        state.sprintTicks = 0;
        updateFlightHitbox(player, state, false);
        player.method_5875(false);
        player.method_5796(false);
        setManagedVanillaFlight(player, false, false);
    }

    private static void setManagedVanillaFlight(
            final class_3222 player,
            boolean allow,
            boolean fly
    ) {
        // Protected players keep their abilities; flying is set only when allowed, e.g. allow
        // false with fly true writes flying false, and abilities are resent only on a change.
        if (shouldPreserveVanillaFlight(player)) return;
        boolean effectiveFly = allow && fly;
        boolean changed = player.method_31549().field_7478 != allow
                || player.method_31549().field_7479 != effectiveFly;
        if (!changed) return;

        player.method_31549().field_7478 = allow;
        player.method_31549().field_7479 = effectiveFly;
        player.method_7355();
    }

    private static void updateFlightSounds(
            final class_3222 player,
            final FlightState state,
            boolean active,
            boolean superflight
    ) {
        long now = player.method_51469().method_8510();
        // On activation the loop is due at once; on deactivation the loop stops and a one-shot
        // sound plays at the player's centre.
        if (active && !state.flightSoundActive) {
            state.flightSoundActive = true;
            state.nextFlightLoopSoundTick = now;
        } else if (!active && state.flightSoundActive) {
            state.flightSoundActive = false;
            SpatialAbilityAudio.stopLoop(
                    player, "flight", 8);
            SpatialAbilityAudio.point(
                    player.method_51469(), player.method_5829().method_1005(),
                    class_3417.field_14869,
                    class_3419.field_15248, 0.42f, 0.72f, 40.0);
        }

        // The loop is refreshed every 5 ticks, at level 2 for superflight and 1 otherwise.
        if (!active || now < state.nextFlightLoopSoundTick) return;
        state.nextFlightLoopSoundTick = now + 5L;

        SpatialAbilityAudio.flightState(
                player, superflight ? 2 : 1, false);
    }

    private static boolean shouldPreserveVanillaFlight(
            final class_3222 player
    ) {
        // Players with ability flag field_7477 set or in spectator mode keep their own abilities
        // in setManagedVanillaFlight.
        return player.method_31549().field_7477 || player.method_7325();
    }

    public static class_4048 flightDimensions() {
        // Square 0.6 by 0.6 size built from the flight hitbox constants.
        return class_4048.method_18385((float) FLIGHT_HITBOX_WIDTH, (float) FLIGHT_HITBOX_HEIGHT);
    }

    public static float flightEyeHeight() {
        return FLIGHT_EYE_HEIGHT;
    }
}
