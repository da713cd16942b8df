/*
 * Runs the server side of the Granite Blast power: one GraniteState per entity UUID holds the
 * inputs for a held standard beam, tap or barrage bullets, a charge-and-release discharge and
 * homing shots, along with heat and overheat. Each server tick, prepare first advances heat,
 * charge, bullet fire and homing for every live state and returns a PreparedGraniteBeam snapshot
 * per beam. The caller resolves clashes between those snapshots, then tickPrepared traces blocks
 * and entities, deals damage and broadcasts visuals for each beam. Player input enters through
 * setActive, setAbilityActive, setHomingInput and switchMode, and AI casters reach the same paths
 * through start, tick, release and cancel. Charged beams also mine blocks and turn a ring of
 * nearby blocks into temporary magma, which a per-world tick hook restores later.
 */
package lorvalin.compoundv.granite;

import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.entity.ModEntities;
import lorvalin.compoundv.laser.BeamCoreProfile;
import lorvalin.compoundv.laser.BeamPenetrationTracer;
import lorvalin.compoundv.laser.EnergyBeamClashManager;
import lorvalin.compoundv.laser.LaserColor;
import lorvalin.compoundv.laser.LaserImpactType;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.ForgivingTargeting;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.SafeModeManager;
import lorvalin.compoundv.power.caster.PowerCaster;
import lorvalin.compoundv.power.mob.MobPowerManager;
import lorvalin.compoundv.power.mob.MobResourceAccess;
import lorvalin.compoundv.sound.VanillaAbilitySoundscape;
import lorvalin.compoundv.speed.SandevistanManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2404;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

/**
 * Static-only holder; all per-entity data lives in STATES and per-world magma timers live in
 * MAGMA_DECAYS, so the private constructor is never used.
 */
public final class GraniteBlastManager {
    /**
     * XORed with the entity id, the position hash and, for charged mining, the visual id to build
     * the ids used for block-breaking progress overlays.
     */
    private static final int BREAKER_ID_BASE = 0xa697d100;
    /**
     * Sampling step for traceBlocks, so a 40-block beam is checked at 161 points (0.0 through 40.0
     * inclusive).
     */
    private static final double STEP_DISTANCE = 0.25;
    /**
     * Fraction of maximumChargeTicks lost per second while a partial charge is not held; with a
     * 100-tick maximum this is 0.25 ticks per tick, so a full charge drains in 400 ticks.
     */
    private static final double IDLE_CHARGE_DECAY_PER_SECOND = 0.05;
    /**
     * A charged release fires only at half charge or more; a weaker release keeps the charge and
     * lets it decay.
     */
    private static final float MINIMUM_CHARGE_RELEASE_FRACTION = 0.5F;
    /**
     * Shared tap window: a bullet hold of this many ticks or fewer counts as a tap, and charge
     * progress is broadcast only once it passes this count.
     */
    private static final int TAP_CHARGE_TICKS = 6;
    /**
     * Ticks a new charged beam waits in prepareCharged before it starts tracing and plays its
     * release sounds.
     */
    private static final int CHARGED_RELEASE_DELAY_TICKS = 8;
    private static final int FOREHEAD_SMOKE_TICKS = 40;
    private static final int BEAM_SOUND_INTERVAL_TICKS = 5;
    private static final double BLOCK_HARDNESS_LIMIT = 5.0;
    private static final double BLOCK_COLLECTION_MARGIN = 0.72;
    /**
     * Unbreakable solid blocks in a row that a beam may pass; the third consecutive wall block
     * stops it.
     */
    private static final int MAXIMUM_WALL_BLOCKS_PIERCED = 2;
    private static final int BULLET_HOLD_THRESHOLD_TICKS = 6;
    /**
     * Bullet fire-rate levels 1 to 10 map linearly onto 0.2 to 0.5 shots per tick in
     * bulletShotsPerTick.
     */
    private static final int MIN_BULLET_FIRE_RATE_LEVEL = 1;
    private static final int MAX_BULLET_FIRE_RATE_LEVEL = 10;
    private static final double MIN_BULLET_SHOTS_PER_TICK = 0.2;
    private static final double MAX_BULLET_SHOTS_PER_TICK = 0.5;
    /**
     * Tap and barrage bullets share this length, speed and size scale, so the two bullet kinds
     * differ only in origin, heat cost and sound pitch.
     */
    private static final double TAP_BULLET_LENGTH_BLOCKS = 4.0;
    private static final double TAP_BULLET_TRAVEL_SPEED = 2.0;
    private static final double TAP_BULLET_SIZE_SCALE = 0.65;
    private static final double BULLET_SPAWN_PLANE_HALF_SIZE = 2.0;
    /**
     * These three factors and the charge-scaled fraction are multiplied into the charged beam
     * damage in fireReleasedBlast.
     */
    private static final float CHARGED_DAMAGE_MULTIPLIER = 0.325F;
    private static final float CHARGED_BEAM_DAMAGE_SCALE = 0.6F;
    private static final float MIN_CHARGED_DAMAGE_FRACTION = 0.45F;
    /**
     * Charged mining adds 4 / hardness / 30 progress per tick, so a hardness-1.5 block breaks
     * after 12 ticks; broken blocks drop items only 1% of the time.
     */
    private static final float CHARGED_BLOCK_BREAK_SPEED = 4.0F;
    private static final float CHARGED_BLOCK_DROP_CHANCE = 0.01F;
    /**
     * Caps heat marks and particles per traced tick for magma conversions, separate from the cap
     * on conversions themselves.
     */
    private static final int MAX_HEAT_HALO_FEEDBACK_PER_TICK = 8;
    private static final float HEAT_HALO_MARK_SIZE = 0.14F;
    private static final float HEAT_HALO_MARK_LIFETIME = 0.7F;
    /**
     * Heat runs from 0 to MAX_HEAT; every gain passes through scaledHeat and the empowerment
     * multiplier before it is applied.
     */
    private static final double MAX_HEAT = 100.0;
    private static final double STANDARD_HEAT_PER_TICK = 0.5;
    private static final double BULLET_TAP_HEAT = 2.5;
    private static final double BULLET_BARRAGE_HEAT = 1.0;
    private static final double MIN_CHARGED_SHOT_HEAT = 50.0;
    private static final double MAX_CHARGED_SHOT_HEAT = 100.0;
    private static final double HEAT_DISSIPATION_PER_TICK = 0.5;
    /**
     * Idle ticks that must pass after the last heat use before dissipation begins.
     */
    private static final int HEAT_DISSIPATION_DELAY_TICKS = 20;
    /**
     * Heat overflow past MAX_HEAT of at least 50 hurts the user when overflow damage is enabled,
     * one extra step for every further 10 points.
     */
    private static final double OVERHEAT_DAMAGE_THRESHOLD = 50.0;
    private static final double OVERHEAT_DAMAGE_STEP = 10.0;
    private static final int COOLING_SMOKE_INTERVAL_TICKS = 3;
    private static final int COOLING_STEAM_SOUND_INTERVAL_TICKS = 10;
    /**
     * Charged releases at two thirds charge or more push nearby living entities away within a
     * 4-block radius.
     */
    private static final float CHARGED_RELEASE_KNOCKBACK_THRESHOLD = 0.67F;
    private static final double CHARGED_RELEASE_KNOCKBACK_RADIUS = 4.0;
    private static final double CHARGED_RELEASE_KNOCKBACK_STRENGTH = 0.55;
    private static final double CHARGED_RELEASE_KNOCKBACK_LIFT = 0.18;
    /**
     * One state per entity UUID; entries are created lazily by state() and removed by stop() or on
     * disconnect, and each tick works on a copy of the values so stop() can run during iteration.
     */
    private static final Map<UUID, GraniteState> STATES = new ConcurrentHashMap<>();
    /**
     * Remembers what a block was before it became magma and how many advancing ticks remain until
     * it is restored.
     */
    private static final class MagmaDecayEntry {
        public final net.minecraft.class_2680 originalState;
        public long remainingTicks;
        public MagmaDecayEntry(net.minecraft.class_2680 originalState, long remainingTicks) {
            this.originalState = originalState;
            this.remainingTicks = remainingTicks;
        }
    }
    /**
     * Magma timers grouped by world key, then by block position; a position that melts again
     * replaces its earlier entry.
     */
    private static final Map<net.minecraft.class_5321<net.minecraft.class_1937>, Map<net.minecraft.class_2338, MagmaDecayEntry>> MAGMA_DECAYS = new ConcurrentHashMap<>();
    /**
     * Decremented for every released bullet and charged beam so each gets its own visual id and
     * clash id.
     */
    private static int nextReleasedVisualId = -2000000000;
    /**
     * Set by register and read by nearly every method, so register must run before any input or
     * tick reaches this class.
     */
    private static GraniteBlastConfig config;

    /**
     * Cast kinds an AI caster can request; start maps each one to a mode press or to homing input.
     */
    public enum Cast {
        STANDARD_BEAM,
        BULLET_TAP,
        BULLET_BARRAGE,
        CHARGED_SHOT,
        HOMING_BARRAGE
    }

    private GraniteBlastManager() {
    }

    /**
     * Hooks the per-world magma restoration tick and clears state and clash ownership when a
     * player disconnects; disconnect removal sends no stop packets.
     */
    public static void register(GraniteBlastConfig graniteConfig) {
        config = graniteConfig;
        ServerTickEvents.END_WORLD_TICK.register(world -> tickMagmaDecays(world));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            STATES.remove(handler.field_14140.method_5667());
            EnergyBeamClashManager.clearOwner(handler.field_14140.method_5667());
        });
    }

    /**
     * True while any charge is stored, including a partial charge that is decaying after release,
     * which is why mode switching refuses during idle decay.
     */
    public static boolean hasCharge(class_1309 player) {
        GraniteState state = STATES.get(player.method_5667());
        return state != null && state.chargeTicks > 0.0;
    }

    public static boolean hasCharge(class_3222 player) {
        return hasCharge((class_1309) player);
    }

    public static void setActive(class_3222 player, boolean active) {
        setActive((class_1309) player, active);
    }

    /**
     * Central press and release handler for the current mode; silenced users are fully stopped,
     * and a press during a clash lockout window is ignored.
     */
    public static void setActive(class_1309 player, boolean active) {
        if (isSilenced(player)) {
            stop(player);
            return;
        }
        if (!PowerAbilityAccess.has(player, ModPowers.GRANITE_BLAST)) {
            return;
        }
        long worldTime = serverWorld(player).method_8510();
        if (active && EnergyBeamClashManager.isOwnerLocked(player.method_5667(), worldTime)) {
            return;
        }
        GraniteState state = state(player);
        // The mode is resent on every call so the client indicator matches even when the press
        // itself is refused below.
        GraniteBlastNetworking.sendMode(player, state.mode);
        // The first three branches absorb only presses; a release always falls through to the mode
        // branches so held inputs can end cleanly.
        if (active && state.homingInput) {
            // Homing input keeps the key while it is held.
        } else if (active && isOverheated(player, state)) {
            // Overheating blocks every mode.
        } else if (active && hasActiveChargedBeam(state)) {
            // A charged discharge keeps running until it ends.
        } else if (state.mode == GraniteBlastMode.STANDARD) {
            state.charging = false;
            state.bulletsActive = false;
            if (active) {
                // A fresh press restarts the beam at zero length, so it grows outward from the
                // forehead again by beamTravelSpeed per tick.
                if (!state.standardActive) {
                    state.standardBeam.distance = 0.0;
                    state.standardBeam.playedDischargeSound = false;
                }
                state.standardBeam.stopAfterClash = false;
                state.standardActive = true;
            } else if (state.standardActive && state.standardBeam.clashOwned) {
                state.standardBeam.stopAfterClash = true;
            } else if (state.standardActive) {
                state.standardActive = false;
                state.standardBeam.distance = 0.0;
                state.standardBeam.playedDischargeSound = false;
                GraniteBlastNetworking.broadcastStopped(player);
            }
        } else if (state.mode == GraniteBlastMode.BULLETS) {
            state.standardActive = false;
            state.standardBeam.distance = 0.0;
            state.standardBeam.playedDischargeSound = false;
            state.charging = false;
            if (active && !state.bulletsActive) {
                state.bulletsActive = true;
                state.bulletUseTicks = 0;
                state.bulletFireProgress = 0.0;
            } else if (!active && state.bulletsActive) {
                if (state.bulletUseTicks <= TAP_CHARGE_TICKS) {
                    fireBullet(player, state, true);
                }
                state.bulletsActive = false;
                state.bulletUseTicks = 0;
                state.bulletFireProgress = 0.0;
            }
        } else {
            // Charged mode: a press resumes from any charge left over from idle decay, and the
            // ding milestones are cleared only when starting from empty so the same dings do not
            // replay.
            if (active) {
                state.standardActive = false;
                state.standardBeam.playedDischargeSound = false;
                if (!state.charging) {
                    state.charging = true;
                    if (state.chargeTicks <= 0.0) {
                        state.chargeDingMilestones = 0;
                    }
                }
            } else if (state.charging) {
                // With maximumChargeTicks 60, at least 30 charge ticks are needed to fire;
                // releasing at 20 leaves a 0.33 charge shown on the client while it decays.
                float chargeFraction = chargeFraction(state.chargeTicks);
                state.charging = false;
                if (chargeFraction >= MINIMUM_CHARGE_RELEASE_FRACTION) {
                    GraniteBlastNetworking.broadcastCharge(player, false, 0.0F, beamColor(player));
                    fireReleasedBlast(player, state);
                } else if (state.chargeTicks > 0.0) {
                    GraniteBlastNetworking.broadcastCharge(player, true, chargeFraction, beamColor(player));
                } else {
                    GraniteBlastNetworking.broadcastCharge(player, false, 0.0F, beamColor(player));
                }
            }
        }
    }

    /**
     * Switches to the requested mode before pressing; a mode change is refused while charge
     * remains, and the old mode's input is cancelled first so no beam or bullet stream carries
     * over.
     */
    public static void setAbilityActive(class_1309 player, GraniteBlastMode mode, boolean active) {
        if (isSilenced(player)) {
            stop(player);
            return;
        }
        if (!PowerAbilityAccess.has(player, ModPowers.GRANITE_BLAST)) return;
        GraniteState state = state(player);
        if (active && state.homingInput) return;
        if (state.mode != mode) {
            if (hasCharge(player)) return;
            cancelCurrentInput(player, state);
            state.mode = mode;
            GraniteBlastNetworking.sendMode(player, state.mode);
        }
        setActive(player, active);
    }

    public static void setAbilityActive(class_3222 player, GraniteBlastMode mode, boolean active) {
        setAbilityActive((class_1309) player, mode, active);
    }

    /**
     * A release with a hold shorter than homingHoldThresholdTicks is a tap and marks a target; a
     * longer hold has been firing shots from tickHomingInput. A release is handled even for
     * silenced users so the flags always clear.
     */
    public static void setHomingInput(class_1309 player, boolean active) {
        if (!active) {
            GraniteState state = STATES.get(player.method_5667());
            if (state == null) return;
            boolean tap = state.homingInput && !state.homingAwaitingRelease
                && state.homingUseTicks < config.homingHoldThresholdTicks;
            state.homingInput = false;
            state.homingAwaitingRelease = false;
            state.homingUseTicks = 0;
            state.homingMissingTargetWarned = false;
            if (tap) markHomingTarget(player, state);
            return;
        }
        if (isSilenced(player) || !PowerAbilityAccess.has(player, ModPowers.GRANITE_BLAST)) {
            stop(player);
            return;
        }
        GraniteState state = state(player);
        // Repeated press events while held, or a press still waiting for its release, are ignored.
        if (state.homingInput || state.homingAwaitingRelease) return;
        // Homing takes over from an active bullet input instead of being blocked by it.
        if (state.bulletsActive) cancelCurrentInput(player, state);
        // Any other activity or overheat makes this hold dead; homingAwaitingRelease also stops
        // its later release from counting as a tap.
        if (hasConflictingGraniteActivity(state) || isOverheated(player, state)) {
            // The key must be released before homing can engage.
            state.homingAwaitingRelease = true;
            return;
        }
        state.homingInput = true;
        state.homingUseTicks = 0;
        state.homingMissingTargetWarned = false;
    }

    public static void setHomingInput(class_3222 player, boolean active) {
        setHomingInput((class_1309) player, active);
    }

    /**
     * Cycles to the next mode and resets every input field; it is refused during overheat, a
     * running charged discharge or while charge is stored, and the bullet fire rate level is kept.
     */
    public static void switchMode(class_1309 player) {
        if (isSilenced(player) || !PowerAbilityAccess.has(player, ModPowers.GRANITE_BLAST)) {
            return;
        }
        GraniteState state = state(player);
        if (isOverheated(player, state)) return;
        if (hasActiveChargedBeam(state) || hasCharge(player)) {
            return;
        }
        state.mode = state.mode.next();
        state.standardActive = false;
        state.standardBeam.distance = 0.0;
        state.standardBeam.playedDischargeSound = false;
        state.charging = false;
        state.chargeTicks = 0.0;
        state.bulletsActive = false;
        state.bulletUseTicks = 0;
        state.bulletFireProgress = 0.0;
        GraniteBlastNetworking.broadcastCharge(player, false, 0.0F, beamColor(player));
        GraniteBlastNetworking.broadcastStopped(player);
        sendActionBar(player, class_2561.method_43469("message.compoundv.granite_mode", modeName(state.mode)));
        GraniteBlastNetworking.sendMode(player, state.mode);
    }

    public static void switchMode(class_3222 player) {
        switchMode((class_1309) player);
    }

    /**
     * An AI cast may begin only for a live caster with the power, no session already running, no
     * other Granite activity and no overheat; homing also needs a locked target.
     */
    public static boolean canStart(PowerCaster caster, Cast cast) {
        if (caster == null || cast == null || !caster.alive() || !caster.has(ModPowers.GRANITE_BLAST)) {
            return false;
        }
        GraniteState state = state(caster.entity());
        if (state.aiSessionActive || hasConflictingGraniteActivity(state)
            || isOverheated(caster.entity(), state)) {
            return false;
        }
        return cast != Cast.HOMING_BARRAGE || caster.lockedTarget() != null;
    }

    /**
     * Starts an AI-driven Granite cast; returns false when the cast could not begin.
     */
    public static boolean start(PowerCaster caster, Cast cast, class_1309 lockedTarget) {
        // The target is locked before canStart so the homing check sees it.
        if (caster == null) return false;
        caster.lockTarget(lockedTarget);
        if (!canStart(caster, cast)) return false;
        class_1309 owner = caster.entity();
        GraniteState state = state(owner);
        state.aiCast = cast;
        state.aiSessionActive = true;
        state.aiFinished = false;
        state.aiReleased = false;
        if (lockedTarget != null) {
            state.homingTargetUuid = lockedTarget.method_5667();
            state.homingTargetEntityId = lockedTarget.method_5628();
        }
        // Mob barrages always fire at the highest rate level.
        if (owner instanceof class_1308
            && cast == Cast.BULLET_BARRAGE) {
            state.bulletFireRateLevel = MAX_BULLET_FIRE_RATE_LEVEL;
        }
        switch (cast) {
            case STANDARD_BEAM -> setAbilityActive(owner, GraniteBlastMode.STANDARD, true);
            // Pressing and releasing in one call takes the tap path in setActive, since
            // bulletUseTicks is still 0, so the single bullet fires here and the session is
            // already finished.
            case BULLET_TAP -> {
                setAbilityActive(owner, GraniteBlastMode.BULLETS, true);
                setAbilityActive(owner, GraniteBlastMode.BULLETS, false);
                state.aiFinished = true;
            }
            case BULLET_BARRAGE -> setAbilityActive(owner, GraniteBlastMode.BULLETS, true);
            case CHARGED_SHOT -> setAbilityActive(owner, GraniteBlastMode.CHARGED, true);
            case HOMING_BARRAGE -> setHomingInput(owner, true);
        }
        // If the press was refused by a guard in setActive or setHomingInput, nothing started, so
        // the session is rolled back and the caller gets false.
        if (!state.aiFinished && !hasCastActivity(state, cast)) {
            state.aiSessionActive = false;
            state.aiCast = null;
            return false;
        }
        return true;
    }

    public static void primeMobHomingTarget(PowerCaster caster, class_1309 target) {
        if (caster == null || !(caster.entity() instanceof class_1308 mob)) return;
        if (target == null || !target.method_5805() || target.method_37908() != mob.method_37908()
            || target.method_7325() || !mob.method_6057(target) || !isHomingTargetVisible(target)) return;
        GraniteState state = state(mob);
        if (target.method_5667().equals(state.homingTargetUuid)) {
            state.homingTargetEntityId = target.method_5628();
            return;
        }
        state.homingTargetUuid = target.method_5667();
        state.homingTargetEntityId = target.method_5628();
    }

    /** Advances an AI cast session; returns whether it is still running. */
    public static boolean tick(PowerCaster caster) {
        if (caster == null) return false;
        GraniteState state = STATES.get(caster.uuid());
        if (state == null || !state.aiSessionActive) return false;
        if (!caster.alive() || !caster.has(ModPowers.GRANITE_BLAST)) {
            cancel(caster);
            return false;
        }
        GraniteBlastConfig currentConfig = GraniteBlastConfig.current();
        // The small tolerance lets a charge that reached maximumChargeTicks as a double count as
        // full.
        if (!state.aiFinished && state.aiCast == Cast.CHARGED_SHOT
                && !state.aiReleased && state.chargeTicks + 1.0E-6
                >= Math.max(1, currentConfig.maximumChargeTicks)) {
            release(caster);
        }
        if (!state.aiFinished && !hasCastActivity(state, state.aiCast)) {
            state.aiFinished = true;
        }
        return !state.aiFinished;
    }

    /**
     * Sends the release input matching the cast once per session; BULLET_TAP has no branch because
     * start already released it.
     */
    public static void release(PowerCaster caster) {
        if (caster == null) return;
        GraniteState state = STATES.get(caster.uuid());
        if (state == null || !state.aiSessionActive || state.aiReleased) return;
        state.aiReleased = true;
        class_1309 owner = caster.entity();
        if (state.aiCast == Cast.STANDARD_BEAM) {
            setAbilityActive(owner, GraniteBlastMode.STANDARD, false);
        } else if (state.aiCast == Cast.BULLET_BARRAGE) {
            setAbilityActive(owner, GraniteBlastMode.BULLETS, false);
        } else if (state.aiCast == Cast.CHARGED_SHOT) {
            setAbilityActive(owner, GraniteBlastMode.CHARGED, false);
        } else if (state.aiCast == Cast.HOMING_BARRAGE) {
            setHomingInput(owner, false);
        }
        if (!hasCastActivity(state, state.aiCast)) state.aiFinished = true;
    }

    /**
     * Releases the input and ends the session while leaving the state in STATES.
     */
    public static void finishSession(PowerCaster caster) {
        if (caster == null) return;
        GraniteState state = STATES.get(caster.uuid());
        if (state == null) return;
        release(caster);
        // Projectiles already in flight are left alone; only the cast session ends.
        state.aiSessionActive = false;
        state.aiFinished = true;
        state.aiCast = null;
    }

    /**
     * Stops input, homing, every in-flight bullet and charged beam, and clears charged mining
     * overlays; the state stays in STATES with its heat and mark.
     */
    public static void cancel(PowerCaster caster) {
        if (caster == null) return;
        class_1309 owner = caster.entity();
        GraniteState state = STATES.get(caster.uuid());
        if (state == null) return;
        cancelCurrentInput(owner, state);
        state.homingInput = false;
        state.homingAwaitingRelease = false;
        state.homingUseTicks = 0;
        state.homingMissingTargetWarned = false;
        // Each bullet's stop goes to its current owner, which differs from the caster for
        // redirected bullets.
        for (ReleasedBlast blast : new ArrayList<>(state.releasedBlasts)) {
            GraniteBlastNetworking.broadcastStopped(blast.owner(owner), blast.visualId);
        }
        state.releasedBlasts.clear();
        for (ChargedBeam beam : new ArrayList<>(state.chargedBeams)) {
            clearChargedMining(serverWorld(owner), owner.method_5628(), beam);
            GraniteBlastNetworking.broadcastStopped(owner, beam.visualId);
        }
        state.chargedBeams.clear();
        state.aiSessionActive = false;
        state.aiFinished = true;
        state.aiCast = null;
    }

    public static boolean isActive(PowerCaster caster) {
        if (caster == null) return false;
        GraniteState state = STATES.get(caster.uuid());
        return state != null && state.aiSessionActive && !state.aiFinished;
    }

    /** True only while the caster is concentrating the actual charged discharge. */
    public static boolean locksAim(PowerCaster caster) {
        if (caster == null) return false;
        GraniteState state = STATES.get(caster.uuid());
        return state != null && state.aiSessionActive && !state.aiFinished
            && state.aiCast == Cast.CHARGED_SHOT && state.aiReleased;
    }

    public static boolean isFinished(PowerCaster caster) {
        if (caster == null) return true;
        GraniteState state = STATES.get(caster.uuid());
        return state == null || state.aiFinished;
    }

    /**
     * Clears only the press-driven inputs; unlike cancelActiveUse it keeps homing, resets
     * chargeTicks only when charging, and broadcasts a stop only when the standard beam was on.
     */
    private static void cancelCurrentInput(class_1309 player, GraniteState state) {
        if (state.standardActive) {
            state.standardActive = false;
            state.standardBeam.distance = 0.0;
            state.standardBeam.playedDischargeSound = false;
            GraniteBlastNetworking.broadcastStopped(player);
        }
        if (state.charging) {
            state.charging = false;
            state.chargeTicks = 0.0;
            state.chargeDingMilestones = 0;
            GraniteBlastNetworking.broadcastCharge(player, false, 0.0F, beamColor(player));
        }
        if (state.bulletsActive) {
            state.bulletsActive = false;
            state.bulletUseTicks = 0;
            state.bulletFireProgress = 0.0;
        }
    }

    /**
     * After the hold threshold, a shot fires on the threshold tick and then every interval; with
     * threshold 10 and interval 4, shots fire at ticks 10, 14, 18 and so on. Both values are
     * floored at 1.
     */
    private static void tickHomingInput(class_1309 player, GraniteState state) {
        state.homingUseTicks++;
        int threshold = Math.max(1, config.homingHoldThresholdTicks);
        if (state.homingUseTicks < threshold) return;
        class_1309 target = resolveHomingMark(player, state);
        if (target == null) {
            // The missing-target warning is shown once per hold.
            if (!state.homingMissingTargetWarned) {
                sendActionBar(player, class_2561.method_43471("message.compoundv.granite_homing_no_target"));
                state.homingMissingTargetWarned = true;
            }
            return;
        }
        int interval = Math.max(1, config.homingShotIntervalTicks);
        if (state.homingUseTicks == threshold || (state.homingUseTicks - threshold) % interval == 0) {
            fireHomingShot(player, state, target);
        }
    }

    /**
     * A tap marks the looked-at target; a miss keeps any existing mark and warns only when there
     * was none.
     */
    private static void markHomingTarget(class_1309 player, GraniteState state) {
        class_1309 target = findHomingTarget(player);
        if (target == null) {
            if (state.homingTargetUuid == null) sendActionBar(player, class_2561.method_43471("message.compoundv.granite_homing_no_target"));
            return;
        }
        state.homingTargetUuid = target.method_5667();
        state.homingTargetEntityId = target.method_5628();
        VanillaAbilitySoundscape.homingMarkAcquire((class_3218) player.method_37908(), target.method_5829().method_1005());
        GraniteBlastNetworking.sendHomingMark(player, target.method_5628());
        sendActionBar(player, class_2561.method_43469("message.compoundv.granite_homing_marked", target.method_5476()));
    }

    private static class_1309 findHomingTarget(class_1309 player) {
        return ForgivingTargeting.findLookTarget(player, config.homingMarkRange, 0.45,
            entity -> canHit(entity) && isHomingTargetVisible(entity));
    }

    private static void validateHomingMark(class_1309 player, GraniteState state) {
        // Drops a mark whose entity died, left the world's lookup, became a spectator or turned
        // invisible.
        if (state.homingTargetUuid != null && resolveHomingMark(player, state) == null) {
            clearHomingMark(player, state, true);
        }
    }

    /**
     * Looks the target up by UUID each time and refreshes the stored entity id, so the client mark
     * follows the entity if its id changes.
     */
    private static class_1309 resolveHomingMark(class_1309 player, GraniteState state) {
        if (state.homingTargetUuid == null) return null;
        net.minecraft.class_1297 entity = serverWorld(player).method_14190(state.homingTargetUuid);
        if (entity instanceof class_1309 living && living.method_5805() && !living.method_7325() && isHomingTargetVisible(living)) {
            state.homingTargetEntityId = living.method_5628();
            return living;
        }
        return null;
    }

    private static void clearHomingMark(class_1309 player, GraniteState state, boolean notify) {
        // Nothing is marked, so no sound or packet is sent.
        if (state.homingTargetUuid == null && state.homingTargetEntityId < 0) {
            return;
        }
        net.minecraft.class_1297 marked = state.homingTargetUuid == null ? null : serverWorld(player).method_14190(state.homingTargetUuid);
        // The cancel sound plays at the marked entity if it can still be found, otherwise at the
        // caster's eyes.
        VanillaAbilitySoundscape.homingMarkCancel((class_3218) player.method_37908(),
            marked == null ? logicalEyePos(player) : marked.method_5829().method_1005());
        state.homingTargetUuid = null;
        state.homingTargetEntityId = -1;
        GraniteBlastNetworking.sendHomingMark(player, -1);
        if (notify) sendActionBar(player, class_2561.method_43471("message.compoundv.granite_homing_lost"));
    }

    /**
     * Adds heat before firing; if that heat causes overheat, cancelActiveUse has ended homingInput
     * and the shot is skipped.
     */
    private static void fireHomingShot(class_1309 player, GraniteState state, class_1309 target) {
        if (!target.method_5805() || target.method_37908() != player.method_37908() || !isHomingTargetVisible(target)) {
            clearHomingMark(player, state, true);
            return;
        }
        addHeat(player, state, config.homingShotHeat, false);
        if (state.overheatCooldownTicks > 0 || !state.homingInput) return;

        class_3218 world = serverWorld(player);
        // The seed drives both the spawn search here and the shot entity, which receives the same
        // seed.
        long seed = world.field_9229.method_43055();
        java.util.SplittableRandom seeded = new java.util.SplittableRandom(seed);
        class_243 forward = player.method_5828(1.0F).method_1029();
        class_243 right = forward.method_1036(new class_243(0.0, 1.0, 0.0));
        // Looking straight up or down makes the cross product vanish, so the world x axis stands
        // in as the right vector.
        right = right.method_1027() < 1.0E-6 ? new class_243(1.0, 0.0, 0.0) : right.method_1029();
        class_243 up = right.method_1036(forward).method_1029();
        double radius = config.homingFanRadius;

        // Search the forehead emission cloud for a non-solid origin instead of
        // moving the beam outside the radius and crossing a thin wall.
        double sideOffset = 0.0;
        // Fallback origin, used if all eight candidates land in blocked space.
        class_243 origin = forehead(player, forward).method_1019(forward.method_1021(0.45)).method_1019(up.method_1021(0.25));
        for (int attempt = 0; attempt < 8; attempt++) {
            // Candidates span ±radius sideways, -0.45 to 1.2 radius up and 0.30 to 0.30 plus
            // radius forward, and the lateral offset is then clamped to the radius.
            double candidateSide = (seeded.nextDouble() * 2.0 - 1.0) * radius;
            double upOffset = (seeded.nextDouble() * 1.65 - 0.45) * radius;
            double forwardOffset = 0.30 + seeded.nextDouble() * radius;
            class_243 fanOffset = right.method_1021(candidateSide).method_1019(up.method_1021(upOffset));
            if (fanOffset.method_1033() > radius && radius > 0.0) fanOffset = fanOffset.method_1029().method_1021(radius);
            class_243 candidate = forehead(player, forward).method_1019(fanOffset).method_1019(forward.method_1021(forwardOffset));
            if (isHomingSpawnClear(world, candidate)) {
                origin = candidate;
                sideOffset = candidateSide;
                break;
            }
        }

        // Launch outward and upward so the shots fan out before homing in.
        class_243 initialDirection = forward.method_1021(0.38 + seeded.nextDouble() * 0.18)
            .method_1031(0.0, 0.90 + seeded.nextDouble() * 0.18, 0.0)
            .method_1019(right.method_1021(sideOffset * 0.10));
        GraniteHomingShotEntity shot = new GraniteHomingShotEntity(ModEntities.GRANITE_HOMING_SHOT, world);
        shot.initialize(player, target, origin, initialDirection, seed, beamColor(player),
            BeamCoreProfile.fromName(config.beamCoreProfile));
        world.method_8649(shot);
        GraniteBlastNetworking.broadcastBulletGlow(player, origin, beamColor(player));
        world.method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350,
            class_3417.field_14703, class_3419.field_15248, 0.55F, 1.55F + seeded.nextFloat() * 0.25F);
    }

    /**
     * A spawn point is usable if its block is air, carries the block tag checked here, or has an
     * empty collision shape.
     */
    private static boolean isHomingSpawnClear(class_3218 world, class_243 position) {
        net.minecraft.class_2338 pos = net.minecraft.class_2338.method_49638(position);
        net.minecraft.class_2680 state = world.method_8320(pos);
        return state.method_26215()
            || state.method_26164(net.minecraft.class_3481.field_15503)
            || state.method_26220(world, pos).method_1110();
    }

    /**
     * Only works in bullet mode and not during overheat; the level is clamped to 1 to 10 and the
     * message shows level times ten, so a press at level 10 changes nothing and shows nothing.
     */
    public static void adjustBulletFireRate(class_1309 player, int delta) {
        if (isSilenced(player) || !PowerAbilityAccess.has(player, ModPowers.GRANITE_BLAST)) {
            return;
        }
        GraniteState state = state(player);
        if (isOverheated(player, state)) return;
        if (state.mode != GraniteBlastMode.BULLETS) {
            return;
        }
        int previous = state.bulletFireRateLevel;
        state.bulletFireRateLevel = Math.max(MIN_BULLET_FIRE_RATE_LEVEL, Math.min(MAX_BULLET_FIRE_RATE_LEVEL, state.bulletFireRateLevel + delta));
        if (state.bulletFireRateLevel != previous) {
            sendActionBar(player, class_2561.method_43469("message.compoundv.granite_fire_rate", state.bulletFireRateLevel * 10));
        }
    }

    public static void adjustBulletFireRate(class_3222 player, int delta) {
        adjustBulletFireRate((class_1309) player, delta);
    }

    /**
     * Redirects released bullets caught inside a wave cone, handing them over
     * to the new owner and bending them along the wave direction.
     */
    public static void redirectBullets(class_1309 newOwner, class_3218 world, class_243 start,
                                       class_243 waveDirection, double range, double waveSize,
                                       double knockbackBase, java.util.Set<Integer> affectedVisualIds) {
        // affectedVisualIds is shared with the caller and filled here so the same bullet is not
        // taken twice by one wave.
        if (newOwner == null || newOwner.method_37908() != world || range <= 0.0 || waveSize <= 0.0) return;
        for (GraniteState state : new ArrayList<>(STATES.values())) {
            class_1309 stateOwner = state.owner;
            if (stateOwner == null || stateOwner.method_37908() != world) continue;
            for (ReleasedBlast blast : new ArrayList<>(state.releasedBlasts)) {
                if (affectedVisualIds.contains(blast.visualId)) continue;
                // The bullet's head is tested against a cone that grows from 25% of waveSize at
                // the start to the full size at range; with range 10 and waveSize 2, a head 5
                // blocks out is caught within 1.25 plus its collision radius.
                class_243 head = blast.origin.method_1019(blast.direction.method_1021(blast.headDistance));
                class_243 fromStart = head.method_1020(start);
                double forwardDistance = fromStart.method_1026(waveDirection);
                if (forwardDistance < 0.0 || forwardDistance > range) continue;
                double waveRadius = waveSize * (0.25 + 0.75 * forwardDistance / range);
                class_243 closest = start.method_1019(waveDirection.method_1021(forwardDistance));
                if (head.method_1022(closest) > waveRadius + blast.collisionRadius) continue;

                affectedVisualIds.add(blast.visualId);
                class_1309 previousOwner = blast.owner(stateOwner);
                GraniteBlastNetworking.broadcastStopped(previousOwner, blast.visualId);
                // Near bullets bend hardest: at half range effectFraction is 0.5, so the wave
                // weight is knockbackBase times 0.675 against 0.2 of the old direction; the effect
                // never drops below 0.22.
                double distanceFraction = Math.min(1.0, forwardDistance / range);
                double effectFraction = Math.max(0.22, 1.0 - distanceFraction);
                double redirectStrength = knockbackBase * (0.35 + effectFraction * 0.65);
                class_243 redirected = blast.direction.method_1021(0.20)
                    .method_1019(waveDirection.method_1021(redirectStrength));
                if (redirected.method_1027() < 1.0E-8) redirected = waveDirection;
                // The bullet restarts from its current head so its tail does not jump along the
                // new direction, and the new owner then handles its damage and visuals.
                blast.origin = head;
                blast.direction = redirected.method_1029();
                blast.headDistance = 0.1;
                blast.tailDistance = 0.0;
                blast.age = 0;
                blast.redirectedOwnerUuid = newOwner.method_5667();
                // The bullet moves from the old owner's list to the new owner's state, which is
                // created if missing, so the new owner's tick advances it from now on.
                state.releasedBlasts.remove(blast);
                GraniteState redirectedState = state(newOwner);
                if (!redirectedState.releasedBlasts.contains(blast)) redirectedState.releasedBlasts.add(blast);
            }
        }
    }

    /**
     * Mob heat is saved to the mob's resources before the state is dropped, then the client is
     * sent empty charge, heat and mark, and every bullet and charged beam visual is stopped.
     */
    public static void stop(class_1309 player) {
        GraniteState state = STATES.get(player.method_5667());
        if (state != null) syncMobHeat(player, state);
        STATES.remove(player.method_5667());
        EnergyBeamClashManager.clearOwner(player.method_5667());
        GraniteBlastNetworking.broadcastCharge(player, false, 0.0F, beamColor(player));
        GraniteBlastNetworking.sendHeat(player, 0.0F, 0, false);
        GraniteBlastNetworking.sendHomingMark(player, -1);
        if (state != null) {
            for (ReleasedBlast blast : state.releasedBlasts) {
                GraniteBlastNetworking.broadcastStopped(blast.owner(player), blast.visualId);
            }
            for (ChargedBeam chargedBeam : state.chargedBeams) {
                clearChargedMining((class_3218) player.method_37908(), player.method_5628(), chargedBeam);
                GraniteBlastNetworking.broadcastStopped(player, chargedBeam.visualId);
            }
        }
        GraniteBlastNetworking.broadcastStopped(player);
    }

    public static void stop(class_3222 player) {
        stop((class_1309) player);
    }

    /**
     * First phase of the tick: advances inputs and heat and gathers beam snapshots for clash
     * resolution, but does no tracing or damage.
     */
    public static List<PreparedGraniteBeam> prepare(MinecraftServer server) {
        List<PreparedGraniteBeam> prepared = new ArrayList<>();
        for (GraniteState state : new ArrayList<>(STATES.values())) {
            class_1309 player = state.owner;
            if (player == null || player.method_37908().method_8608()) continue;
        boolean hasGranitePower = PowerAbilityAccess.has(player, ModPowers.GRANITE_BLAST);
        boolean hasRedirectedBullets = state.releasedBlasts.stream().anyMatch(blast -> blast.redirectedOwnerUuid != null);
        // A state without the power is kept only while it carries redirected bullets, so bullets
        // taken from someone else can finish their flight.
        if (!player.method_5805() || isSilenced(player) || (!hasGranitePower && !hasRedirectedBullets)) {
                stop(player);
                continue;
            }
            // Players frozen by the time-stop check skip the whole tick; other entities always
            // advance.
            if (!shouldAdvance(player)) continue;
            if (hasGranitePower) {
                // Heat runs first so a cooldown started here blocks every input tick below in the
                // same tick.
                tickHeat(player, state);
                validateHomingMark(player, state);
                if (state.overheatCooldownTicks <= 0) {
                    if (state.homingInput) tickHomingInput(player, state);
                    if (state.charging) tickCharge(player, state);
                    else if (state.chargeTicks > 0.0) tickIdleCharge(player, state);
                    if (state.bulletsActive) tickBulletFire(player, state);
                    if (state.standardActive) {
                        PreparedGraniteBeam standard = prepareStandard(player, state);
                        if (standard != null) prepared.add(standard);
                    }
                }
            }
            for (ReleasedBlast releasedBlast : new ArrayList<>(state.releasedBlasts)) {
                PreparedGraniteBeam released = prepareReleased(player, state, releasedBlast);
                if (released != null) prepared.add(released);
            }
            if (hasGranitePower) {
                for (ChargedBeam chargedBeam : new ArrayList<>(state.chargedBeams)) {
                    // Movement is pinned every tick while any charged beam exists, including
                    // during its release delay.
                    lockChargedDischargeMovement(player, chargedBeam.lockedPosition);
                    PreparedGraniteBeam charged = prepareCharged(player, state, chargedBeam);
                    if (charged != null) prepared.add(charged);
                }
                tickForeheadSmoke(player, state);
                syncMobHeat(player, state);
            }
        }
        return prepared;
    }

    /**
     * Second phase after clashes are resolved; each beam is checked again because a clash stop or
     * a stop() may have removed it since prepare.
     */
    public static void tickPrepared(List<PreparedGraniteBeam> prepared, Map<String, EnergyBeamClashManager.ClashResult> clashPoints) {
        for (PreparedGraniteBeam beam : prepared) {
            GraniteState current = STATES.get(beam.player().method_5667());
            boolean redirectedBullet = beam.kind() == BeamKind.RELEASED
                && beam.releasedBlast() != null
                && beam.releasedBlast().redirectedOwnerUuid != null;
            if (current == null
                || (!redirectedBullet && !PowerAbilityAccess.has(beam.player(), ModPowers.GRANITE_BLAST))) {
                continue;
            }
            if (beam.kind() == BeamKind.STANDARD && current.standardActive) {
                tickStandard(beam, clashPoints.get(beam.clashId()));
            } else if (beam.kind() == BeamKind.RELEASED && current.releasedBlasts.contains(beam.releasedBlast())) {
                tickReleased(beam, clashPoints.get(beam.clashId()));
            } else if (beam.kind() == BeamKind.CHARGED && current.chargedBeams.contains(beam.chargedBeam())) {
                tickCharged(beam, clashPoints.get(beam.clashId()));
            }
        }
    }

    /**
     * Creates the state on first use and refreshes the owner reference each call; a mob's saved
     * heat and cooldown are loaded once, with the total set to the remaining ticks so the heat
     * display starts from full.
     */
    private static GraniteState state(class_1309 player) {
        GraniteState state = STATES.computeIfAbsent(player.method_5667(), ignored -> new GraniteState());
        state.owner = player;
        if (!state.mobResourcesLoaded && player instanceof class_1308 mob) {
            state.heat = MobResourceAccess.get(mob, MobResourceAccess.GRANITE_HEAT);
            state.overheatCooldownTicks = (int) Math.round(
                MobResourceAccess.get(mob, MobResourceAccess.GRANITE_OVERHEAT_TICKS));
            state.overheatCooldownTotalTicks = state.overheatCooldownTicks;
            state.mobResourcesLoaded = true;
        }
        return state;
    }

    private static boolean hasActiveChargedBeam(GraniteState state) {
        return state.chargedBeams.stream().anyMatch(beam -> beam.remainingTicks > 0);
    }

    /**
     * Any stored charge or charged beam counts as activity, so homing and AI casts wait until a
     * discharge has completely finished.
     */
    private static boolean hasConflictingGraniteActivity(GraniteState state) {
        return state.standardActive
            || state.charging
            || state.chargeTicks > 0.0
            || state.bulletsActive
            || !state.chargedBeams.isEmpty();
    }

    private static boolean hasCastActivity(GraniteState state, Cast cast) {
        if (state == null || cast == null) return false;
        return switch (cast) {
            case STANDARD_BEAM -> state.standardActive;
            // A tap is finished as soon as start marks it, so it never counts as activity
            // afterwards.
            case BULLET_TAP -> !state.aiFinished;
            case BULLET_BARRAGE -> state.bulletsActive;
            case CHARGED_SHOT -> state.charging || !state.chargedBeams.isEmpty();
            case HOMING_BARRAGE -> state.homingInput;
        };
    }

    /**
     * Has side effects: turning heat off clears all heat, and an overheated check cancels active
     * use and shows the overheat message again.
     */
    private static boolean isOverheated(class_1309 player, GraniteState state) {
        if (!GeneralConfig.heatEnabled()) {
            clearHeat(player, state);
            return false;
        }
        if (state.overheatCooldownTicks <= 0) return false;
        cancelActiveUse(player, state);
        sendActionBar(player, class_2561.method_43471("message.compoundv.granite_overheat")
            .method_27695(class_124.field_1067, class_124.field_1065));
        return true;
    }

    private static void tickHeat(class_1309 player, GraniteState state) {
        if (!GeneralConfig.heatEnabled()) {
            clearHeat(player, state);
            return;
        }
        // During cooldown the heat display falls in proportion to the ticks left; with 100 total
        // and 40 left it shows 40, and the cooled message is sent when it reaches zero.
        if (state.overheatCooldownTicks > 0) {
            state.overheatCooldownTicks--;
            cancelActiveUse(player, state);
            tickCoolingSmoke(player, state);
            state.heat = state.overheatCooldownTotalTicks <= 0
                ? 0.0 : MAX_HEAT * state.overheatCooldownTicks / state.overheatCooldownTotalTicks;
            if (state.heat <= 0.0) {
                state.heatIdleTicks = 0;
                state.overheatCooldownTotalTicks = 0;
                sendActionBar(player, class_2561.method_43471("message.compoundv.granite_cooled"));
            }
            GraniteBlastNetworking.sendHeat(player, (float) state.heat, state.overheatCooldownTicks, state.heat > 0.0);
            return;
        }
        // Holding any input keeps resetting the idle counter, so no dissipation happens during
        // use.
        if (state.standardActive || state.charging || state.bulletsActive || state.homingInput) {
            markHeatUse(state);
            return;
        }
        // A charged beam that will overheat when it ends holds heat at the maximum until that
        // happens.
        if (hasPendingChargedOverheat(state)) {
            state.heat = MAX_HEAT;
            markHeatUse(state);
            GraniteBlastNetworking.sendHeat(player, (float) state.heat, state.overheatCooldownTicks, false);
            return;
        }
        if (state.heat <= 0.0) {
            state.heat = 0.0;
            state.heatIdleTicks = 0;
            return;
        }
        // Dissipation begins on the 21st idle tick; at 100% heating it removes 0.5 per tick, so a
        // full 100 drains in 200 ticks after that delay.
        state.heatIdleTicks++;
        boolean cooling = state.heatIdleTicks > HEAT_DISSIPATION_DELAY_TICKS;
        if (cooling) {
            state.heat = Math.max(0.0, state.heat - scaledHeat(HEAT_DISSIPATION_PER_TICK));
        }
        GraniteBlastNetworking.sendHeat(player, (float) state.heat, state.overheatCooldownTicks, cooling && state.heat > 0.0);
    }

    private static void addHeat(class_1309 player, GraniteState state, double heat, boolean damageOverflow) {
        addHeat(player, state, heat, damageOverflow, true);
    }

    /**
     * Heat is scaled by heatingPercentage and the empowerment multiplier before it is added;
     * overflow past MAX_HEAT can hurt the user, and triggerImmediately false leaves overheat for
     * the charged beam to trigger when it ends.
     */
    private static void addHeat(class_1309 player, GraniteState state, double heat,
                                boolean damageOverflow, boolean triggerImmediately) {
        if (!GeneralConfig.heatEnabled()) {
            clearHeat(player, state);
            return;
        }
        markHeatUse(state);
        double addedHeat = scaledHeat(heat) * EmpoweredPowerModifiers.effective(player,
            EmpoweredPowerModifiers.Numeric.GRANITE_OVERHEAT_GAIN_MULTIPLIER, 1.0);
        double attemptedHeat = state.heat + addedHeat;
        double overflow = Math.max(0.0, attemptedHeat - MAX_HEAT);
        state.heat = Math.min(MAX_HEAT, attemptedHeat);
        if (damageOverflow && overflow >= OVERHEAT_DAMAGE_THRESHOLD) {
            // Heat 90 plus 80 gives 170, an overflow of 70, so hearts is 1 + 2 = 3 and the damage
            // is 12 times overheatDamage.
            int hearts = 1 + (int) ((overflow - OVERHEAT_DAMAGE_THRESHOLD) / OVERHEAT_DAMAGE_STEP);
            player.method_5643(lorvalin.compoundv.damage.ModDamageTypes.source(
                (net.minecraft.class_3218) player.method_37908(),
                lorvalin.compoundv.damage.ModDamageTypes.GRANITE_OVERHEAT),
                (float) (hearts * 4.0F * config.overheatDamage));
        }
        if (triggerImmediately && state.heat >= MAX_HEAT) {
            triggerOverheat(player, state);
            return;
        }
        GraniteBlastNetworking.sendHeat(player, (float) state.heat, state.overheatCooldownTicks, false);
    }

    /**
     * The cooldown is overheatCooldown seconds at 20 ticks per second, at least one tick, so 5
     * seconds gives 100 ticks.
     */
    private static void triggerOverheat(class_1309 player, GraniteState state) {
        state.heat = MAX_HEAT;
        state.overheatCooldownTicks = Math.max(1, Math.round((float) config.overheatCooldown * 20.0F));
        state.overheatCooldownTotalTicks = state.overheatCooldownTicks;
        cancelActiveUse(player, state);
        spawnCoolingBurst(player, player.method_5828(1.0F).method_1029());
        playSteamSound(player, player.method_5828(1.0F).method_1029(), 0.65F, 1.1F);
        sendActionBar(player, class_2561.method_43471("message.compoundv.granite_overheat")
            .method_27695(class_124.field_1067, class_124.field_1065));
        GraniteBlastNetworking.sendHeat(player, (float) state.heat, state.overheatCooldownTicks, true);
    }

    /**
     * Ends every held input without touching bullets or charged beams already in flight; a held
     * homing key is set to wait for release so it cannot resume while still held.
     */
    private static void cancelActiveUse(class_1309 player, GraniteState state) {
        if (state.charging) GraniteBlastNetworking.broadcastCharge(player, false, 0.0F, beamColor(player));
        state.standardActive = false;
        state.standardBeam.distance = 0.0;
        state.standardBeam.playedDischargeSound = false;
        state.charging = false;
        state.chargeTicks = 0.0;
        state.chargeDingMilestones = 0;
        state.bulletsActive = false;
        state.bulletUseTicks = 0;
        state.bulletFireProgress = 0.0;
        if (state.homingInput) {
            state.homingInput = false;
            state.homingAwaitingRelease = true;
            state.homingUseTicks = 0;
        }
        GraniteBlastNetworking.broadcastStopped(player);
    }

    private static void markHeatUse(GraniteState state) {
        state.heatIdleTicks = 0;
    }

    private static boolean hasPendingChargedOverheat(GraniteState state) {
        return state.chargedBeams.stream().anyMatch(beam -> beam.overheatAfterBeam);
    }

    /**
     * Heat before scaling runs from 50 at no charge to 100 at full; a half charge costs 75.
     */
    private static double chargedShotHeat(float chargeFraction) {
        return MIN_CHARGED_SHOT_HEAT + (MAX_CHARGED_SHOT_HEAT - MIN_CHARGED_SHOT_HEAT) * chargeFraction;
    }

    /**
     * At a heatingPercentage of 50 a cost of 0.5 becomes 0.25; negative percentages count as 0,
     * which removes all heat gain.
     */
    private static double scaledHeat(double heat) {
        return heat * Math.max(0.0, config.heatingPercentage) / 100.0;
    }

    /**
     * A packet is sent only if something was actually cleared.
     */
    private static void clearHeat(class_1309 player, GraniteState state) {
        boolean hadHeat = state.heat > 0.0 || state.overheatCooldownTicks > 0
            || state.overheatCooldownTotalTicks > 0;
        state.heat = 0.0;
        state.heatIdleTicks = 0;
        state.overheatCooldownTicks = 0;
        state.overheatCooldownTotalTicks = 0;
        if (hadHeat) GraniteBlastNetworking.sendHeat(player, 0.0F, 0, false);
    }

    /**
     * The beam follows the look direction every tick, and its reach grows from the last traced
     * length by beamTravelSpeed, capped at maximumRange.
     */
    private static PreparedGraniteBeam prepareStandard(class_1309 player, GraniteState state) {
        class_243 targetDirection = player.method_5828(1.0F).method_1029();
        state.standardDirection = targetDirection;
        class_243 start = forehead(player, state.standardDirection);
        double reach = Math.min(config.maximumRange, state.standardBeam.distance + config.beamTravelSpeed);
        return new PreparedGraniteBeam(player, BeamKind.STANDARD, null, null, start, state.standardDirection, reach,
            1.0F, (float) config.standardCollisionRadius, graniteClashId(player, BeamKind.STANDARD));
    }

    /**
     * The snapshot covers only the visible segment from tail to head; an empty or out-of-range
     * bullet is removed and its visual stopped.
     */
    private static PreparedGraniteBeam prepareReleased(class_1309 player, GraniteState state, ReleasedBlast blast) {
        double visibleReach = Math.max(0.0, blast.headDistance - blast.tailDistance);
        if (visibleReach <= 0.0 || blast.tailDistance >= config.maximumRange) {
            state.releasedBlasts.remove(blast);
            GraniteBlastNetworking.broadcastStopped(blast.owner(player), blast.visualId);
            return null;
        }
        class_243 start = blast.origin.method_1019(blast.direction.method_1021(blast.tailDistance));
        return new PreparedGraniteBeam(player, BeamKind.RELEASED, blast, null, start, blast.direction, visibleReach,
            blast.intensityFraction, (float) blast.collisionRadius, graniteClashId(blast));
    }

    /**
     * An expired beam is cleaned up here, and its deferred overheat fires; otherwise players steer
     * toward their look while mobs keep the direction they released in.
     */
    private static PreparedGraniteBeam prepareCharged(class_1309 player, GraniteState state, ChargedBeam chargedBeam) {
        if (chargedBeam.remainingTicks <= 0) {
            clearChargedMining((class_3218) player.method_37908(), player.method_5628(), chargedBeam);
            state.chargedBeams.remove(chargedBeam);
            GraniteBlastNetworking.broadcastStopped(player, chargedBeam.visualId);
            if (chargedBeam.overheatAfterBeam) triggerOverheat(player, state);
            return null;
        }
        if (!(player instanceof class_1308)) {
            class_243 targetDirection = player.method_5828(1.0F).method_1029();
            chargedBeam.direction = steer(chargedBeam.direction, targetDirection);
        }
        // The delay returns no snapshot for seven prepare calls; on the eighth it reaches 0, plays
        // the release sounds and the beam traces from that tick on. remainingTicks does not count
        // down during the delay.
        if (chargedBeam.releaseDelayTicks > 0) {
            chargedBeam.releaseDelayTicks--;
            if (chargedBeam.releaseDelayTicks <= 0) {
                class_243 origin = forehead(player, chargedBeam.direction);
                serverWorld(player).method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350,
                    net.minecraft.class_3417.field_14970, net.minecraft.class_3419.field_15248, 1.2F, 0.75F);
                serverWorld(player).method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350,
                    net.minecraft.class_3417.field_14891, net.minecraft.class_3419.field_15248, 0.9F, 1.15F);
                serverWorld(player).method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350,
                    net.minecraft.class_3417.field_14702, net.minecraft.class_3419.field_15248, 0.7F, 0.85F);
                playStarlightDischargeSound(player, origin, 0.75F, 1.85F);
            } else {
                return null;
            }
        }
        class_243 start = forehead(player, chargedBeam.direction);
        double reach = Math.min(config.maximumRange, chargedBeam.distance + config.beamTravelSpeed);
        return new PreparedGraniteBeam(player, BeamKind.CHARGED, null, chargedBeam, start, chargedBeam.direction, reach,
            chargedBeam.intensityFraction, (float) config.chargedCollisionRadius,
            graniteClashId(chargedBeam));
    }

    /**
     * Adds one charge tick per tick up to maximumChargeTicks; nothing is broadcast and no ding
     * plays during the tap window.
     */
    private static void tickCharge(class_1309 player, GraniteState state) {
        markHeatUse(state);
        state.chargeTicks = Math.min(config.maximumChargeTicks, state.chargeTicks + 1.0);
        if (state.chargeTicks > TAP_CHARGE_TICKS) {
            float chargeFraction = chargeFraction(state.chargeTicks);
            GraniteBlastNetworking.broadcastCharge(player, true, chargeFraction, beamColor(player));
            tickChargeDing(player, state, chargeFraction);
        }
    }

    /**
     * The drain depends on maximumChargeTicks; with 60 it is 0.15 ticks per tick, and an empty
     * charge sends a cleared charge state.
     */
    private static void tickIdleCharge(class_1309 player, GraniteState state) {
        double decayPerTick = Math.max(1, config.maximumChargeTicks) * IDLE_CHARGE_DECAY_PER_SECOND / 20.0;
        state.chargeTicks = Math.max(0.0, state.chargeTicks - decayPerTick);
        if (state.chargeTicks > 0.0) {
            float chargeFraction = chargeFraction(state.chargeTicks);
            GraniteBlastNetworking.broadcastCharge(player, true, chargeFraction, beamColor(player));
        } else {
            GraniteBlastNetworking.broadcastCharge(player, false, 0.0F, beamColor(player));
        }
    }

    /**
     * Dings play at a third, two thirds and full charge; since charge rises by one tick at a time
     * each threshold is crossed in order.
     */
    private static void tickChargeDing(class_1309 player, GraniteState state, float chargeFraction) {
        if (chargeFraction >= 1.0F) {
            playChargeDing(player, state, 2, 1.85F);
        } else if (chargeFraction >= 0.67F) {
            playChargeDing(player, state, 1, 1.2F);
        } else if (chargeFraction >= 0.33F) {
            playChargeDing(player, state, 0, 0.65F);
        }
    }

    /**
     * Each milestone owns one bit (0 gives 1, 1 gives 2, 2 gives 4) so it plays once per charge.
     */
    private static void playChargeDing(class_1309 player, GraniteState state, int milestone, float pitch) {
        int milestoneFlag = 1 << milestone;
        if ((state.chargeDingMilestones & milestoneFlag) != 0) return;
        state.chargeDingMilestones |= milestoneFlag;
        class_243 direction = player.method_5828(1.0F).method_1029();
        class_243 origin = forehead(player, direction);
        serverWorld(player).method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350,
            net.minecraft.class_3417.field_15224, net.minecraft.class_3419.field_15248, 0.45F, pitch);
    }

    /** Adds sustain tones for active beams beneath the beginning discharge transient. */
    private static void playStandardBeamSound(class_1309 player, GraniteState state) {
        // state.age counts only standard-beam ticks, so the sustain layer restarts its rhythm with
        // each beam; the third layer plays every 10 ticks.
        if ((state.age % BEAM_SOUND_INTERVAL_TICKS) != 0) return;
        class_243 origin = forehead(player, state.standardDirection);
        serverWorld(player).method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350,
            net.minecraft.class_3417.field_14698, net.minecraft.class_3419.field_15248,
            0.75F, beamSoundPitch(state.age / BEAM_SOUND_INTERVAL_TICKS));
        serverWorld(player).method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350,
            net.minecraft.class_3417.field_14880, net.minecraft.class_3419.field_15248, 0.28F, 1.85F);
        if ((state.age % (BEAM_SOUND_INTERVAL_TICKS * 2)) == 0) {
            serverWorld(player).method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350,
                net.minecraft.class_3417.field_15045, net.minecraft.class_3419.field_15248, 0.22F, 1.55F);
        }
    }

    /**
     * The sound point moves up to 8 blocks along the beam so the tone comes from the beam rather
     * than from the shooter.
     */
    private static void playChargedBeamSustainSound(class_1309 player, ChargedBeam chargedBeam) {
        chargedBeam.soundTicks++;
        if ((chargedBeam.soundTicks % BEAM_SOUND_INTERVAL_TICKS) != 0) return;
        class_243 origin = forehead(player, chargedBeam.direction);
        class_243 soundPoint = origin.method_1019(chargedBeam.direction.method_1021(
            Math.min(chargedBeam.distance, 8.0)));
        serverWorld(player).method_43128(null, soundPoint.field_1352, soundPoint.field_1351, soundPoint.field_1350,
            net.minecraft.class_3417.field_14698, net.minecraft.class_3419.field_15248,
            0.9F, beamSoundPitch(chargedBeam.soundTicks / BEAM_SOUND_INTERVAL_TICKS));
        serverWorld(player).method_43128(null, soundPoint.field_1352, soundPoint.field_1351, soundPoint.field_1350,
            net.minecraft.class_3417.field_14880, net.minecraft.class_3419.field_15248, 0.42F, 0.82F);
        serverWorld(player).method_43128(null, soundPoint.field_1352, soundPoint.field_1351, soundPoint.field_1350,
            net.minecraft.class_3417.field_15045, net.minecraft.class_3419.field_15248, 0.32F, 0.95F);
    }

    /**
     * Triangle wave over 18 steps: steps 0 to 9 rise from 0.1 to 1.0 and steps 10 to 17 fall back
     * from 0.9 to 0.2; step 12 gives 0.7.
     */
    private static float beamSoundPitch(int soundStep) {
        int step = Math.floorMod(soundStep, 18);
        int risingStep = step <= 9 ? step : 18 - step;
        return 0.1F + risingStep * 0.1F;
    }

    /**
     * Overflow damage applies, but overheat is deferred: overheatAfterBeam records it and the beam
     * triggers it when it ends.
     */
    private static void fireReleasedBlast(class_1309 player, GraniteState state) {
        class_243 direction = player.method_5828(1.0F).method_1029();
        float chargeFraction = chargeFraction(state.chargeTicks);
        addHeat(player, state, chargedShotHeat(chargeFraction), true, false);
        boolean overheatAfterBeam = state.heat >= MAX_HEAT;
        // The duration scales with charge and is at least one tick; a 0.75 charge with 40 ticks at
        // full charge gives 30 ticks.
        int shotTicks = Math.max(1, Math.round(chargeFraction * config.chargedBeamTicksAtFullCharge));
        forehead(player, direction);
        // The damage factor 0.45 + 0.55 × charge gives 0.725 at half charge and 1.0 at full;
        // intensity is at least 0.25, and the current position becomes the locked position.
        state.chargedBeams.add(new ChargedBeam(nextReleasedVisualId--, direction, shotTicks, CHARGED_RELEASE_DELAY_TICKS,
            (float) (config.chargedDamage * config.chargedShotDamageMultiplier
                * CHARGED_DAMAGE_MULTIPLIER * CHARGED_BEAM_DAMAGE_SCALE * (MIN_CHARGED_DAMAGE_FRACTION + chargeFraction * (1.0F - MIN_CHARGED_DAMAGE_FRACTION))),
            Math.max(0.25F, chargeFraction), overheatAfterBeam, player.method_19538()));
        state.standardActive = false;
        state.standardBeam.distance = 0.0;
        state.standardBeam.playedDischargeSound = false;
        state.chargeTicks = 0.0;
        state.chargeDingMilestones = 0;
        // The charge and look direction are read before heat is added, while knockback and recoil
        // use the release direction.
        knockBackNearbyOnChargedRelease(player, direction, chargeFraction);
        // Recoil pushes the user opposite the look horizontally and at least slightly upward, even
        // when looking up.
        player.method_5762(-direction.field_1352 * 0.65, Math.max(0.08, -direction.field_1351 * 0.2), -direction.field_1350 * 0.65);
        player.field_6037 = true;
    }

    /**
     * Keeps a shooter fixed at the discharge location for the remaining charged-beam duration.
     * This covers existing velocity, mob locomotion, and knockback/displacement during the
     * discharge so every subsequent beam snapshot originates from the same place.
     */
    private static void lockChargedDischargeMovement(class_1309 player, class_243 lockedPosition) {
        player.method_5728(false);
        player.method_18800(0.0, 0.0, 0.0);
        player.field_6037 = true;
        player.field_6017 = 0.0F;
        // The position is reset only if it has drifted more than 0.01 blocks (a squared distance
        // of 1.0E-4).
        if (lockedPosition != null && player.method_19538().method_1025(lockedPosition) > 1.0E-4) {
            player.method_5859(lockedPosition.field_1352, lockedPosition.field_1351, lockedPosition.field_1350);
        }
    }

    /**
     * After the tap window an accumulator adds the per-tick rate and fires when it reaches 1;
     * level 1 at multiplier 1 adds 0.2, so a bullet fires every 5 ticks. At most one bullet fires
     * per tick.
     */
    private static void tickBulletFire(class_1309 player, GraniteState state) {
        state.bulletUseTicks++;
        if (state.bulletUseTicks <= TAP_CHARGE_TICKS) {
            return;
        }
        state.bulletFireProgress += bulletShotsPerTick(state.bulletFireRateLevel, config);
        if (state.bulletFireProgress < 1.0) {
            return;
        }
        fireBullet(player, state, false);
        state.bulletFireProgress -= 1.0;
    }

    /**
     * Level 5 gives a fraction of 4/9, so 0.2 + 0.3 × 0.444 ≈ 0.333 shots per tick before
     * bulletFireRateMultiplier.
     */
    private static double bulletShotsPerTick(int fireRateLevel, GraniteBlastConfig config) {
        double fraction = (fireRateLevel - MIN_BULLET_FIRE_RATE_LEVEL) / (double) (MAX_BULLET_FIRE_RATE_LEVEL - MIN_BULLET_FIRE_RATE_LEVEL);
        return (MIN_BULLET_SHOTS_PER_TICK + (MAX_BULLET_SHOTS_PER_TICK - MIN_BULLET_SHOTS_PER_TICK) * fraction) * config.bulletFireRateMultiplier;
    }

    /**
     * A box query is narrowed to a sphere around the user's middle; pushes are horizontal and
     * weaker with distance, so a target 2 blocks away gets strength 0.399 and lift 0.135.
     */
    private static void knockBackNearbyOnChargedRelease(class_1309 player, class_243 releaseDirection, float chargeFraction) {
        if (chargeFraction < CHARGED_RELEASE_KNOCKBACK_THRESHOLD) {
            return;
        }
        class_243 center = player.method_19538().method_1031(0.0, player.method_17682() * 0.5, 0.0);
        net.minecraft.class_238 area = new net.minecraft.class_238(center, center).method_1014(CHARGED_RELEASE_KNOCKBACK_RADIUS);
        for (class_1309 target : serverWorld(player).method_8390(class_1309.class, area, class_1309::method_5805)) {
            if (target == player) {
                continue;
            }
            class_243 targetCenter = target.method_19538().method_1031(0.0, target.method_17682() * 0.5, 0.0);
            class_243 offset = targetCenter.method_1020(center);
            double distance = offset.method_1033();
            if (distance > CHARGED_RELEASE_KNOCKBACK_RADIUS) continue;
            class_243 push = new class_243(offset.field_1352, 0.0, offset.field_1350);
            // A target straight above or below is pushed along the release direction, or along z
            // if that is vertical too.
            if (push.method_1027() < 1.0E-5) push = new class_243(releaseDirection.field_1352, 0.0, releaseDirection.field_1350);
            if (push.method_1027() < 1.0E-5) push = new class_243(0.0, 0.0, 1.0);
            double falloff = 1.0 - Math.min(1.0, distance / CHARGED_RELEASE_KNOCKBACK_RADIUS);
            double strength = CHARGED_RELEASE_KNOCKBACK_STRENGTH * (0.45 + falloff * 0.55);
            class_243 normalizedPush = push.method_1029();
            target.method_5762(normalizedPush.field_1352 * strength, CHARGED_RELEASE_KNOCKBACK_LIFT * (0.5 + falloff * 0.5), normalizedPush.field_1350 * strength);
            target.field_6037 = true;
        }
    }

    /**
     * Heat is added first; if it triggers overheat no bullet fires. Bullets break blocks but stop
     * after the first block they break.
     */
    private static void fireBullet(class_1309 player, GraniteState state, boolean precise) {
        addHeat(player, state, precise ? BULLET_TAP_HEAT : BULLET_BARRAGE_HEAT, false);
        if (state.overheatCooldownTicks > 0) return;
        class_243 direction = player.method_5828(1.0F).method_1029();
        class_243 origin = precise ? graniteOrbOrigin(player, direction) : randomBulletOrigin(player, direction);
        double maximumVisualLength = precise ? TAP_BULLET_LENGTH_BLOCKS : TAP_BULLET_LENGTH_BLOCKS;
        double collisionRadius = config.tapCollisionRadius * (precise ? TAP_BULLET_SIZE_SCALE : TAP_BULLET_SIZE_SCALE);
        float sizeMultiplier = (float) (config.tapShotSize * (precise ? TAP_BULLET_SIZE_SCALE : TAP_BULLET_SIZE_SCALE));
        float damage = precise ? (float) config.bulletDamage : (float) config.bulletDamage;
        ReleasedBlast blast = new ReleasedBlast(nextReleasedVisualId--, origin, direction, collisionRadius,
            sizeMultiplier, damage, 1.0F, true, true, maximumVisualLength,
            TAP_BULLET_TRAVEL_SPEED);
        state.releasedBlasts.add(blast);
        GraniteBlastNetworking.broadcastBulletGlow(player, origin, beamColor(player));
        state.standardActive = false;
        state.standardBeam.distance = 0.0;
        state.standardBeam.playedDischargeSound = false;
        state.chargeTicks = 0.0;
        state.chargeDingMilestones = 0;
        serverWorld(player).method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350,
            net.minecraft.class_3417.field_19344, net.minecraft.class_3419.field_15248, 0.75F, precise ? 1.9F : 1.65F);
    }

    /**
     * Barrage origins are scattered over a 4-by-4 plane facing the look direction, centered 0.85
     * blocks ahead of the forehead and 0.45 higher.
     */
    private static class_243 randomBulletOrigin(class_1309 player, class_243 direction) {
        class_3218 world = serverWorld(player);
        class_243 side = direction.method_1036(new class_243(0.0, 1.0, 0.0));
        if (side.method_1027() < 1.0E-6) side = new class_243(1.0, 0.0, 0.0);
        else side = side.method_1029();
        class_243 up = side.method_1036(direction).method_1029();
        double sideOffset = (world.field_9229.method_43058() * 2.0 - 1.0) * BULLET_SPAWN_PLANE_HALF_SIZE;
        double upOffset = (world.field_9229.method_43058() * 2.0 - 1.0) * BULLET_SPAWN_PLANE_HALF_SIZE;
        // Spread shots around a point in front of the forehead; the vertical
        // floor keeps them from spawning too low.
        class_243 center = forehead(player, direction)
            .method_1019(direction.method_1021(0.85))
            .method_1031(0.0, 0.45, 0.0);
        class_243 origin = center.method_1019(side.method_1021(sideOffset)).method_1019(up.method_1021(upOffset));
        // The origin is never below 0.85 blocks above the feet, even when looking down.
        double minimumY = player.method_23318() + 0.85;
        if (origin.field_1351 < minimumY) origin = new class_243(origin.field_1352, minimumY, origin.field_1350);
        return origin;
    }

    /**
     * Heat is added only on ticks without a clash; during a clash only the idle counter resets, so
     * a clash alone does not build heat.
     */
    private static void tickStandard(PreparedGraniteBeam beam, EnergyBeamClashManager.ClashResult clash) {
        class_1309 player = beam.player();
        GraniteState state = STATES.get(player.method_5667());
        class_243 clashPoint = clash == null ? null : clash.point();
        if (state == null) {
            return;
        }
        if (clashPoint == null) {
            state.standardBeam.clashOwned = false;
            // A release deferred during a clash takes effect on the first clash-free tick.
            if (state.standardBeam.stopAfterClash) {
                state.standardActive = false;
                state.standardBeam.distance = 0.0;
                state.standardBeam.playedDischargeSound = false;
                state.standardBeam.stopAfterClash = false;
                GraniteBlastNetworking.broadcastStopped(player);
                return;
            }
            addHeat(player, state, STANDARD_HEAT_PER_TICK, false);
        } else {
            markHeatUse(state);
        }
        // Overheat triggered by this tick's heat stops the beam before any tracing.
        if (state.overheatCooldownTicks > 0) return;
        state.age++;
        if (!state.standardBeam.playedDischargeSound) {
            state.standardBeam.playedDischargeSound = true;
            playStarlightDischargeSound(player, beam.start(), 0.55F, 1.75F);
        }
        playStandardBeamSound(player, state);
        double naturalDistance = Math.min(config.maximumRange, state.standardBeam.distance + config.beamTravelSpeed);
        double desiredDistance = naturalDistance;
        boolean clashImpact = false;
        if (clashPoint != null) {
            double clashDistance = beam.start().method_1022(clashPoint);
            // The beam is cut at the clash point only if it could reach it this tick, using its
            // natural growth plus the collision radius.
            if (clashDistance <= naturalDistance + config.standardCollisionRadius) {
                desiredDistance = clashDistance;
                clashImpact = true;
            }
        }
        class_243 desiredEnd = beam.start().method_1019(beam.direction().method_1021(desiredDistance));
        BeamTrace trace = clashImpact
            ? BeamTrace.clash(clashPoint)
            : traceBlocks(player, beam.start(), desiredEnd, beam.direction(), config.standardCollisionRadius, BlockBreakMode.NONE, false);
        class_243 end = trace.end();
        emitPierceHeatMarks(player, beam.start(), end, beam.direction(),
            (float) Math.max(0.09, 0.065 * config.standardSizeMultiplier), 1.0F);
        state.standardBeam.distance = beam.start().method_1022(end);
        // Damage lands when state.age is a multiple of damageIntervalTicks; each target's velocity
        // is saved and restored so hits do not push it.
        if (state.age % config.damageIntervalTicks == 0) {
            for (class_1309 target : collectEntityHits(player, beam.start(), end, config.standardCollisionRadius)) {
                class_243 velocityBeforeDamage = target.method_18798();
                target.field_6008 = 0;
                target.method_5643(lorvalin.compoundv.damage.ModDamageTypes.source(
                        (net.minecraft.class_3218) player.method_37908(),
                        lorvalin.compoundv.damage.ModDamageTypes.GRANITE_STANDARD, player),
                    (float) config.standardBeamDamage);
                target.method_18799(velocityBeforeDamage);
                target.field_6037 = true;
            }
        }
        GraniteBlastNetworking.broadcastState(player, player.method_5628(),
            new GraniteBlastSnapshot(beam.start(), end, trace.impact(), beamColor(player),
                BeamCoreProfile.fromName(config.beamCoreProfile), 1.0F,
                trace.impact() == LaserImpactType.CLASH && clash != null
                    ? clash.visualSizeMultiplier() : (float) config.standardSizeMultiplier,
                true, GraniteVisualKind.STANDARD));
    }

    /**
     * Damage and visuals use the bullet's current owner, which for redirected bullets is the
     * redirecting entity, while the state list is still the one from the prepared beam.
     */
    private static void tickReleased(PreparedGraniteBeam beam, EnergyBeamClashManager.ClashResult clash) {
        class_1309 player = beam.player();
        class_1309 damageOwner = beam.releasedBlast() == null
            ? player : beam.releasedBlast().owner(player);
        GraniteState state = STATES.get(player.method_5667());
        ReleasedBlast blast = beam.releasedBlast();
        class_243 clashPoint = clash == null ? null : clash.point();
        if (state == null || blast == null) {
            return;
        }
        class_243 clockPosition = blast.origin.method_1019(blast.direction.method_1021(blast.headDistance));
        // The bullet freezes where time is stopped at its head position.
        if (!SandevistanManager.shouldAdvance(serverWorld(player), net.minecraft.class_2338.method_49638(clockPosition))) return;
        double previousHead = blast.headDistance;
        blast.age++;
        // The head moves travelSpeed per tick and the tail trails it by maximumVisualLength; at
        // speed 2 and length 4 the head goes 0.1, 2.1, 4.1, 6.1 while the tail stays at 0 until it
        // reaches 2.1.
        blast.headDistance = Math.min(config.maximumRange, blast.headDistance + blast.travelSpeed);
        blast.tailDistance = Math.max(blast.tailDistance, blast.headDistance - blast.maximumVisualLength);
        if (blast.tailDistance >= blast.headDistance || blast.tailDistance >= config.maximumRange) {
            state.releasedBlasts.remove(blast);
            GraniteBlastNetworking.broadcastStopped(damageOwner, blast.visualId);
            return;
        }
        class_243 scanStart = blast.origin.method_1019(blast.direction.method_1021(previousHead));
        class_243 scanEnd = blast.origin.method_1019(blast.direction.method_1021(blast.headDistance));
        // Only the segment swept this tick is scanned, and the block scan stops at the nearest
        // entity so a target in front of a wall is hit first.
        EntityHit nearestEntity = scanStart.method_1025(scanEnd) < 1.0E-6
            ? null : nearestEntityHit(damageOwner, scanStart, scanEnd, blast.collisionRadius);
        double allowedScanDistance = nearestEntity == null
            ? scanStart.method_1022(scanEnd) : scanStart.method_1022(nearestEntity.position());
        class_243 blockScanEnd = scanStart.method_1019(blast.direction.method_1021(allowedScanDistance));
        BeamTrace blockTrace = traceBlocks(damageOwner, scanStart, blockScanEnd, blast.direction, blast.collisionRadius,
            blast.breaksBlocks ? BlockBreakMode.ANY_ALLOWED : BlockBreakMode.NONE, blast.stopAfterBreakingBlock);
        boolean impactedBlock = blockTrace.impact() == LaserImpactType.BLOCK
            || blockTrace.impact() == LaserImpactType.FLAMMABLE_BLOCK;
        LaserImpactType impact = blockTrace.impact();
        class_243 end = blast.origin.method_1019(blast.direction.method_1021(blast.headDistance));
        if (impactedBlock) {
            end = blockTrace.end();
            blast.headDistance = blast.origin.method_1022(end);
            emitHeatMark(damageOwner, end, blast.direction.method_1021(-1.0),
                (float) Math.max(0.04, 0.065 * blast.sizeMultiplier), 0.5F);
        } else if (nearestEntity != null) {
            class_1309 target = nearestEntity.target();
            class_243 velocityBeforeDamage = target.method_18798();
            target.field_6008 = 0;
            target.method_5643(lorvalin.compoundv.damage.ModDamageTypes.source(
                    (net.minecraft.class_3218) damageOwner.method_37908(),
                    lorvalin.compoundv.damage.ModDamageTypes.GRANITE_BULLET, damageOwner),
                blast.damage);
            target.method_18799(velocityBeforeDamage);
            target.field_6037 = true;
            end = nearestEntity.position();
            blast.headDistance = blast.origin.method_1022(end);
            impact = LaserImpactType.ENTITY;
            // impactedBlock also marks an entity hit, so either kind of impact removes the bullet
            // below.
            impactedBlock = true;
        }
        if (clashPoint != null) {
            double clashDistance = blast.origin.method_1022(clashPoint);
            // A clash inside the visible segment moves the drawn end to the clash point and keeps
            // the bullet alive.
            if (clashDistance >= blast.tailDistance && clashDistance <= blast.headDistance + blast.collisionRadius) {
                end = clashPoint;
                impact = LaserImpactType.CLASH;
                impactedBlock = false;
            }
        }
        class_243 visibleStart = blast.origin.method_1019(blast.direction.method_1021(blast.tailDistance));
        GraniteBlastNetworking.broadcastState(damageOwner, blast.visualId,
            new GraniteBlastSnapshot(visibleStart, end, impact, beamColor(damageOwner),
                BeamCoreProfile.fromName(config.beamCoreProfile), blast.intensityFraction,
                blast.sizeMultiplier, false, GraniteVisualKind.BULLET));
        if (impactedBlock || blast.headDistance >= config.maximumRange || blast.tailDistance >= blast.headDistance) {
            state.releasedBlasts.remove(blast);
            GraniteBlastNetworking.broadcastStopped(damageOwner, blast.visualId);
        }
    }

    private static void tickCharged(PreparedGraniteBeam beam, EnergyBeamClashManager.ClashResult clash) {
        class_1309 player = beam.player();
        GraniteState state = STATES.get(player.method_5667());
        ChargedBeam chargedBeam = beam.chargedBeam();
        class_243 clashPoint = clash == null ? null : clash.point();
        if (state == null || chargedBeam == null) {
            return;
        }
        // During a clash the countdown pauses, so a clashing discharge lasts until the clash ends.
        if (clashPoint == null) {
            chargedBeam.remainingTicks--;
        }
        playChargedBeamSustainSound(player, chargedBeam);
        chargedBeam.distance = Math.min(config.maximumRange, chargedBeam.distance + config.beamTravelSpeed);
        double desiredDistance = chargedBeam.distance;
        boolean clashImpact = false;
        if (clashPoint != null) {
            double clashDistance = beam.start().method_1022(clashPoint);
            if (clashDistance <= desiredDistance + config.chargedCollisionRadius) {
                desiredDistance = clashDistance;
                clashImpact = true;
            }
        }
        class_243 desiredEnd = beam.start().method_1019(beam.direction().method_1021(desiredDistance));
        BeamTrace trace = clashImpact
            ? BeamTrace.clash(clashPoint)
            : traceBlocks(player, beam.start(), desiredEnd, beam.direction(), config.chargedCollisionRadius,
                BlockBreakMode.CHARGED_BEAM, false, chargedBeam);
        class_243 end = trace.end();
        // Charged damage follows the world clock rather than beam age, and the interval is floored
        // at 1.
        if (serverWorld(player).method_8510() % Math.max(1, config.damageIntervalTicks) == 0) {
            for (class_1309 target : collectEntityHits(player, beam.start(), end, config.chargedCollisionRadius)) {
                class_243 velocityBeforeDamage = target.method_18798();
                target.field_6008 = 0;
                target.method_5643(lorvalin.compoundv.damage.ModDamageTypes.source(
                        (net.minecraft.class_3218) player.method_37908(),
                        lorvalin.compoundv.damage.ModDamageTypes.GRANITE_CHARGED, player),
                    chargedBeam.damage);
                // Players hit by another entity's charged beam are barred from clash-owned beams
                // for graniteChargedHitLockoutTicks.
                if (target instanceof class_3222 targetPlayer && targetPlayer != player) {
                    EnergyBeamClashManager.lockOwnerFor(targetPlayer,
                        GeneralConfig.current().graniteChargedHitLockoutTicks);
                }
                target.method_18799(velocityBeforeDamage);
                target.field_6037 = true;
            }
        }
        GraniteBlastNetworking.broadcastState(player, chargedBeam.visualId,
            new GraniteBlastSnapshot(beam.start(), end, trace.impact(), beamColor(player),
                BeamCoreProfile.fromName(config.beamCoreProfile), chargedBeam.intensityFraction,
                trace.impact() == LaserImpactType.CLASH && clash != null
                    ? clash.visualSizeMultiplier() : (float) (config.chargedCollisionRadius / 0.045),
                true, GraniteVisualKind.CHARGED));
        // On expiry the mining overlays are cleared, forehead smoke and steam start, and any
        // deferred overheat fires.
        if (chargedBeam.remainingTicks <= 0) {
            clearChargedMining((class_3218) player.method_37908(), player.method_5628(), chargedBeam);
            state.chargedBeams.remove(chargedBeam);
            GraniteBlastNetworking.broadcastStopped(player, chargedBeam.visualId);
            state.smokePuffs.add(new ForeheadSmoke(chargedBeam.direction, FOREHEAD_SMOKE_TICKS));
            playSteamSound(player, chargedBeam.direction, 0.65F, 1.15F);
            if (chargedBeam.overheatAfterBeam) triggerOverheat(player, state);
        }
    }

    private static void spawnForeheadSmoke(class_1309 player, class_243 direction) {
        class_243 origin = forehead(player, direction);
        serverWorld(player).method_14199(net.minecraft.class_2398.field_11203, origin.field_1352, origin.field_1351, origin.field_1350, 2, 0.08, 0.08, 0.08, 0.015);
    }

    /**
     * While cooling, smoke appears every 3 ticks and steam sounds every 10, timed by the cooldown
     * counter.
     */
    private static void tickCoolingSmoke(class_1309 player, GraniteState state) {
        class_243 direction = player.method_5828(1.0F).method_1029();
        if (state.overheatCooldownTicks % COOLING_SMOKE_INTERVAL_TICKS == 0) spawnForeheadSmoke(player, direction);
        if (state.overheatCooldownTicks % COOLING_STEAM_SOUND_INTERVAL_TICKS == 0) {
            playSteamSound(player, direction, 0.38F, 1.25F);
        }
    }

    private static void playSteamSound(class_1309 player, class_243 direction, float volume, float pitch) {
        class_243 origin = forehead(player, direction);
        serverWorld(player).method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350,
            net.minecraft.class_3417.field_19198, net.minecraft.class_3419.field_15248, volume, pitch);
    }

    private static void playStarlightDischargeSound(class_1309 player, class_243 origin, float volume, float pitch) {
        serverWorld(player).method_43128(null, origin.field_1352, origin.field_1351, origin.field_1350,
            net.minecraft.class_3417.field_19344, net.minecraft.class_3419.field_15248, volume, pitch);
    }

    /** A small burst of smoke at the forehead when overheating begins. */
    private static void spawnCoolingBurst(class_1309 player, class_243 direction) {
        class_3218 world = serverWorld(player);
        class_243 origin = forehead(player, direction);
        for (int index = 0; index < 7; index++) {
            double velocityX = (world.field_9229.method_43058() - 0.5) * 0.18;
            double velocityY = 0.06 + world.field_9229.method_43058() * 0.16;
            double velocityZ = (world.field_9229.method_43058() - 0.5) * 0.18;
            world.method_14199(net.minecraft.class_2398.field_11203,
                origin.field_1352, origin.field_1351, origin.field_1350, 1,
                velocityX, velocityY, velocityZ, 0.03);
        }
    }

    /**
     * A 40-tick puff spawns smoke at 40, 36, down to 4 remaining ticks, ten bursts in all.
     */
    private static void tickForeheadSmoke(class_1309 player, GraniteState state) {
        Iterator<ForeheadSmoke> iterator = state.smokePuffs.iterator();
        while (iterator.hasNext()) {
            ForeheadSmoke smoke = iterator.next();
            if ((smoke.remainingTicks % 4) == 0) {
                spawnForeheadSmoke(player, smoke.direction);
            }
            smoke.remainingTicks--;
            if (smoke.remainingTicks <= 0) {
                iterator.remove();
            }
        }
    }

    private static BeamTrace traceBlocks(class_1309 player, class_243 start, class_243 end, class_243 direction,
                                         double radius, BlockBreakMode breakMode, boolean stopAfterBreakingBlock) {
        return traceBlocks(player, start, end, direction, radius, breakMode, stopAfterBreakingBlock, null);
    }

    /**
     * Walks the beam in STEP_DISTANCE samples. Where blocks cannot be modified, the first sample
     * in a collidable block stops it and nothing is broken; otherwise hard blocks stop it, up to
     * two weaker unbreakable blocks are passed, and breakable blocks are broken or mined according
     * to the mode.
     */
    private static BeamTrace traceBlocks(class_1309 player, class_243 start, class_243 end, class_243 direction,
                                         double radius, BlockBreakMode breakMode, boolean stopAfterBreakingBlock,
                                         ChargedBeam chargedBeam) {
        class_3218 world = serverWorld(player);
        boolean canGrief = SafeModeManager.canModifyBlocks(player);
        BlockBreakMode effectiveBreakMode = canGrief ? breakMode : BlockBreakMode.NONE;
        // A charged beam that loses permission drops all its mining progress and overlays.
        if (!canGrief && chargedBeam != null) clearChargedMining(world, player.method_5628(), chargedBeam);
        double length = start.method_1022(end);
        Set<class_2338> broken = new HashSet<>();
        Set<class_2338> chargedHitBlocks = new HashSet<>();
        class_2338 lastCenterPos = null;
        boolean lastCenterWasWall = false;
        int consecutiveWallBlocks = 0;
        int brokenThisTick = 0;
        int heatConversionsThisTick = 0;
        int heatFeedbackThisTick = 0;
        for (double distance = 0.0; distance <= length; distance += STEP_DISTANCE) {
            class_243 center = start.method_1019(direction.method_1021(distance));
            class_2338 centerPos = class_2338.method_49638(center);
            class_2680 centerState = world.method_8320(centerPos);
            if (!canGrief && !centerState.method_26215()
                    && !centerState.method_26220(world, centerPos).method_1110()) {
                return new BeamTrace(center, LaserImpactType.BLOCK);
            }
            // Charged beams pass straight through fluid blocks.
            boolean centerIsPassThroughFluid = effectiveBreakMode == BlockBreakMode.CHARGED_BEAM && isPureFluidBlock(centerState);
            boolean centerBreakable = !centerState.method_26215() && !centerIsPassThroughFluid
                && canBreakWithMode(world, centerPos, centerState, effectiveBreakMode);
            double currentRadius = radius;
            // A charged beam starts narrow and widens to full radius over its first 12 blocks;
            // with radius 0.5 the start scale is 0.142, so the width is 0.071 at the forehead,
            // about 0.285 at 6 blocks and 0.5 from 12 on.
            if (effectiveBreakMode == BlockBreakMode.CHARGED_BEAM) {
                double startScale = Math.max(0.035, Math.min(0.36, 0.070875 / radius));
                double taperProgress = Math.min(1.0, distance / 12.0);
                currentRadius = radius * (startScale + (1.0 - startScale) * taperProgress);
            }
            // Magma conversions share maximumBlocksBrokenPerTick across the whole trace, and only
            // the first sample may play the sizzle sound.
            if (effectiveBreakMode == BlockBreakMode.CHARGED_BEAM && chargedBeam != null && heatConversionsThisTick < config.maximumBlocksBrokenPerTick) {
                HeatHaloResult heat = processChargedHeatHalo(player, chargedBeam, center, direction, currentRadius,
                    config.maximumBlocksBrokenPerTick - heatConversionsThisTick,
                    MAX_HEAT_HALO_FEEDBACK_PER_TICK - heatFeedbackThisTick, heatConversionsThisTick == 0);
                heatConversionsThisTick += heat.conversions();
                heatFeedbackThisTick += heat.feedbackEvents();
            }
            // Wall blocks are counted once per block position, not once per sample.
            if (!centerPos.equals(lastCenterPos)) {
                if (!centerState.method_26215() && !centerIsPassThroughFluid && !centerBreakable) {
                    consecutiveWallBlocks = lastCenterWasWall ? consecutiveWallBlocks + 1 : 1;
                    lastCenterWasWall = true;
                } else {
                    consecutiveWallBlocks = 0;
                    lastCenterWasWall = false;
                }
                lastCenterPos = centerPos.method_10062();
            }
            if (!centerState.method_26215() && !centerIsPassThroughFluid) {
                if (!centerBreakable && isStoppingBlock(world, centerPos, centerState)) {
                    return new BeamTrace(center, LaserImpactType.BLOCK);
                }
                if (!centerBreakable && consecutiveWallBlocks > MAXIMUM_WALL_BLOCKS_PIERCED) {
                    return new BeamTrace(center, LaserImpactType.BLOCK);
                }
            }
            // No block breaks unless tapBreakBlocks is on, whatever the mode; the broken set stops
            // a block from being tried twice in one trace.
            if (effectiveBreakMode != BlockBreakMode.NONE && config.tapBreakBlocks && brokenThisTick < config.maximumBlocksBrokenPerTick) {
                for (class_2338 blockPos : collectBeamBlocks(world, center, direction, currentRadius)) {
                    if (brokenThisTick >= config.maximumBlocksBrokenPerTick) break;
                    if (effectiveBreakMode == BlockBreakMode.CHARGED_BEAM && isPureFluidBlock(world.method_8320(blockPos))) {
                        continue;
                    }
                    // In charged mode tryBreakBlock breaks only blocks that pass the check at its
                    // charged-mode guard; every other hit block is kept for updateChargedMining.
                    if (effectiveBreakMode == BlockBreakMode.CHARGED_BEAM && chargedBeam != null) chargedHitBlocks.add(blockPos.method_10062());
                    if (broken.add(blockPos.method_10062()) && tryBreakBlock(player, world, blockPos, effectiveBreakMode)) {
                        brokenThisTick++;
                        if (stopAfterBreakingBlock) return new BeamTrace(center, LaserImpactType.BLOCK);
                    }
                }
            }
        }
        // Mining progress is updated only when the trace reaches its end; an early stop on a wall
        // skips it for that tick.
        if (effectiveBreakMode == BlockBreakMode.CHARGED_BEAM && chargedBeam != null) updateChargedMining(player, chargedBeam, chargedHitBlocks);
        return new BeamTrace(end, LaserImpactType.NONE);
    }

    /**
     * Every entry and exit boundary along the beam gets a scorch mark, with no cap on their
     * number.
     */
    private static void emitPierceHeatMarks(class_1309 player, class_243 start, class_243 end,
                                           class_243 direction, float size, float lifetimeMultiplier) {
        for (BeamPenetrationTracer.Boundary boundary : BeamPenetrationTracer.trace(
            serverWorld(player), player, start, end, Integer.MAX_VALUE)) {
            emitHeatMark(player, boundary.position(), boundary.normal(), size, lifetimeMultiplier);
        }
    }

    private static void emitHeatMark(class_1309 player, class_243 position, class_243 normal,
                                     float size, float lifetimeMultiplier) {
        if (normal.method_1027() < 1.0E-6) return;
        GraniteBlastNetworking.broadcastHeatMark(player, position, normal.method_1029(), size, lifetimeMultiplier);
    }

    /**
     * Searches a cube around the sample and keeps blocks within 0.95 along the beam and within
     * radius + 0.72 across it; radius 0.3 searches a 5×5×5 cube and accepts up to 1.02 across. The
     * linked set keeps scan order so the breaking budget picks blocks the same way each time.
     */
    private static Set<class_2338> collectBeamBlocks(class_3218 world, class_243 center, class_243 direction, double radius) {
        Set<class_2338> result = new LinkedHashSet<>();
        int searchRadius = Math.max(1, (int) Math.ceil(radius + 0.75));
        class_2338 blockCenter = class_2338.method_49638(center);
        for (class_2338 candidate : class_2338.method_10097(blockCenter.method_10069(-searchRadius, -searchRadius, -searchRadius), blockCenter.method_10069(searchRadius, searchRadius, searchRadius))) {
            class_2680 state = world.method_8320(candidate);
            if (state.method_26215()) continue;
            class_243 offset = class_243.method_24953(candidate).method_1020(center);
            double depth = offset.method_1026(direction);
            if (Math.abs(depth) > 0.95) continue;
            double radialSquared = Math.max(0.0, offset.method_1027() - depth * depth);
            double allowedRadius = radius + BLOCK_COLLECTION_MARGIN;
            if (radialSquared <= allowedRadius * allowedRadius) result.add(candidate.method_10062());
        }
        return result;
    }

    /** Turns some blocks in a ring just outside the destructive core into temporary magma. */
    private static HeatHaloResult processChargedHeatHalo(class_1309 player, ChargedBeam chargedBeam,
                                                         class_243 center, class_243 direction,
                                                         double destructiveRadius, int conversionBudget,
                                                         int feedbackBudget, boolean allowSound) {
        // The ring is a quarter of the destructive radius wide and starts just beyond the
        // collection margin; radius 0.4 gives a ring from 1.12 to 1.22.
        double heatHaloWidth = Math.max(0.0, destructiveRadius) * 0.25;
        if (conversionBudget <= 0 || heatHaloWidth <= 0.0 || config.chargedHeatMagmaChance <= 0.0) return HeatHaloResult.NONE;
        class_3218 world = serverWorld(player);
        double innerRadius = Math.max(0.0, destructiveRadius) + BLOCK_COLLECTION_MARGIN;
        double outerRadius = innerRadius + heatHaloWidth;
        int conversions = 0;
        int feedbackEvents = 0;
        boolean soundPlayed = false;
        for (class_2338 blockPos : collectHeatHaloBlocks(center, direction, innerRadius, outerRadius)) {
            if (conversions >= conversionBudget) break;
            class_2338 immutablePos = blockPos.method_10062();
            // Each block gets one chance roll per beam, so holding the beam on a spot does not
            // retry failed rolls.
            if (!chargedBeam.heatEvaluatedBlocks.add(immutablePos)) continue;
            net.minecraft.class_2680 state = world.method_8320(immutablePos);
            if (!canMeltIntoMagma(player, world, immutablePos, state)) continue;
            if (world.field_9229.method_43058() >= config.chargedHeatMagmaChance) continue;
            // The magma lasts 100 to 159 ticks and is tracked with its original state so
            // tickMagmaDecays can restore it.
            if (world.method_8652(immutablePos, net.minecraft.class_2246.field_10092.method_9564(), 2)) {
                MAGMA_DECAYS.computeIfAbsent(world.method_27983(), k -> new ConcurrentHashMap<>())
                    .put(immutablePos, new MagmaDecayEntry(state, 100 + world.field_9229.method_43048(60)));
                // A block turned into magma loses its mining progress and breaking overlay.
                if (chargedBeam.miningProgress.remove(immutablePos) != null) {
                    world.method_8517(breakerId(player.method_5628(), chargedBeam.visualId, immutablePos), immutablePos, -1);
                }
                conversions++;
                class_243 blockCenter = class_243.method_24953(immutablePos);
                if (feedbackEvents < Math.max(0, feedbackBudget)) {
                    class_243 offset = blockCenter.method_1020(center);
                    class_243 radial = offset.method_1020(direction.method_1021(offset.method_1026(direction)));
                    if (radial.method_1027() > 1.0E-6) {
                        class_243 normal = radial.method_1029().method_22882();
                        emitHeatMark(player, blockCenter.method_1019(normal.method_1021(0.51)),
                            normal, HEAT_HALO_MARK_SIZE, HEAT_HALO_MARK_LIFETIME);
                    }
                    world.method_14199(net.minecraft.class_2398.field_11251, blockCenter.field_1352,
                        blockCenter.field_1351, blockCenter.field_1350, 1, 0.08, 0.08, 0.08, 0.015);
                    feedbackEvents++;
                }
                if (allowSound && !soundPlayed) {
                    world.method_43128(null, blockCenter.field_1352, blockCenter.field_1351, blockCenter.field_1350,
                        net.minecraft.class_3417.field_19198, net.minecraft.class_3419.field_15245, 0.16F, 1.7F);
                    soundPlayed = true;
                }
            }
        }
        return new HeatHaloResult(conversions, feedbackEvents);
    }

    /**
     * Air candidates are included here and removed later by canMeltIntoMagma; the ring is measured
     * by squared radial distance.
     */
    private static Set<class_2338> collectHeatHaloBlocks(class_243 center, class_243 direction,
                                                         double innerRadius, double outerRadius) {
        Set<class_2338> result = new LinkedHashSet<>();
        int searchRadius = Math.max(1, (int) Math.ceil(outerRadius + 0.75));
        class_2338 blockCenter = class_2338.method_49638(center);
        double innerSquared = innerRadius * innerRadius;
        double outerSquared = outerRadius * outerRadius;
        for (class_2338 candidate : class_2338.method_10097(blockCenter.method_10069(-searchRadius, -searchRadius, -searchRadius),
            blockCenter.method_10069(searchRadius, searchRadius, searchRadius))) {
            class_243 offset = class_243.method_24953(candidate).method_1020(center);
            double depth = offset.method_1026(direction);
            if (Math.abs(depth) > 0.95) continue;
            double radialSquared = Math.max(0.0, offset.method_1027() - depth * depth);
            if (radialSquared > innerSquared && radialSquared <= outerSquared) result.add(candidate.method_10062());
        }
        return result;
    }

    /**
     * Only solid, non-fluid blocks with no block entity, hardness 0 to 5 and modification rights
     * can melt; magma itself is skipped.
     */
    private static boolean canMeltIntoMagma(class_1309 player, class_3218 world, class_2338 pos, class_2680 state) {
        if (state.method_26215() || state.method_27852(class_2246.field_10092) || isPureFluidBlock(state)) return false;
        if (world.method_8321(pos) != null || !canModifyAt(player, world, pos)) return false;
        if (!state.method_26212(world, pos)) return false;
        float hardness = state.method_26214(world, pos);
        return hardness >= 0.0F && hardness <= BLOCK_HARDNESS_LIMIT;
    }

    private static boolean isPureFluidBlock(class_2680 state) {
        return state.method_26204() instanceof class_2404;
    }

    /**
     * The breaking overlay shows full progress for the moment of breaking and is then cleared;
     * outside charged mode the block always drops items.
     */
    private static boolean tryBreakBlock(class_1309 player, class_3218 world, class_2338 pos, BlockBreakMode breakMode) {
        if (!canModifyAt(player, world, pos) || world.method_8321(pos) != null) return false;
        class_2680 state = world.method_8320(pos);
        if (state.method_26215() || isStoppingBlock(world, pos, state) || !canBreakWithMode(world, pos, state, breakMode)) {
            return false;
        }
        if (breakMode == BlockBreakMode.CHARGED_BEAM && !state.method_50011()) return false;
        int breakingId = breakerId(player.method_5628(), pos);
        world.method_8517(breakingId, pos, 9);
        boolean drop = breakMode != BlockBreakMode.CHARGED_BEAM || world.field_9229.method_43057() < CHARGED_BLOCK_DROP_CHANCE;
        boolean broken = world.method_8651(pos, drop, player);
        world.method_8517(breakingId, pos, -1);
        return broken;
    }

    /**
     * Covers both this tick's hit blocks and blocks already in progress, so earlier blocks keep
     * advancing while the beam lasts. Hardness 0 breaks at once; hardness 5 takes 38 ticks.
     */
    private static void updateChargedMining(class_1309 player, ChargedBeam chargedBeam, Set<class_2338> hitBlocks) {
        class_3218 world = serverWorld(player);
        Set<class_2338> blocksToProcess = new HashSet<>(hitBlocks);
        blocksToProcess.addAll(chargedBeam.miningProgress.keySet());
        for (class_2338 blockPos : blocksToProcess) {
            if (!canModifyAt(player, world, blockPos)) continue;
            class_2680 blockState = world.method_8320(blockPos);
            // Blocks that became fluid lose their progress.
            if (isPureFluidBlock(blockState)) {
                world.method_8517(breakerId(player.method_5628(), chargedBeam.visualId, blockPos), blockPos, -1);
                chargedBeam.miningProgress.remove(blockPos);
                continue;
            }
            float hardness = blockState.method_26214(world, blockPos);
            if (hardness < 0.0F || blockState.method_26215() || blockState.method_50011() || isStoppingBlock(world, blockPos, blockState)) continue;
            float progress = chargedBeam.miningProgress.getOrDefault(blockPos, 0.0F);
            progress += hardness == 0.0F ? 1.0F : CHARGED_BLOCK_BREAK_SPEED / hardness / 30.0F;
            int breakingId = breakerId(player.method_5628(), chargedBeam.visualId, blockPos);
            if (progress >= 1.0F) {
                world.method_8517(breakingId, blockPos, -1);
                world.method_8651(blockPos, world.field_9229.method_43057() < CHARGED_BLOCK_DROP_CHANCE, player);
                chargedBeam.miningProgress.remove(blockPos);
            } else {
                chargedBeam.miningProgress.put(blockPos.method_10062(), progress);
                // The overlay stage is progress times ten, capped at 9.
                world.method_8517(breakingId, blockPos, Math.min(9, (int) (progress * 10.0F)));
            }
        }
    }

    /**
     * Clears the heat-evaluated set too, so a later beam with the same object would roll every
     * block again.
     */
    private static void clearChargedMining(class_3218 world, int playerId, ChargedBeam chargedBeam) {
        for (class_2338 blockPos : chargedBeam.miningProgress.keySet()) {
            world.method_8517(breakerId(playerId, chargedBeam.visualId, blockPos), blockPos, -1);
        }
        chargedBeam.miningProgress.clear();
        chargedBeam.heatEvaluatedBlocks.clear();
    }

    private static boolean canBreakWithMode(class_3218 world, class_2338 pos, class_2680 state, BlockBreakMode breakMode) {
        if (breakMode == BlockBreakMode.NONE) return false;
        if (breakMode == BlockBreakMode.FLAMMABLE_ONLY && !state.method_50011()) return false;
        return !isStoppingBlock(world, pos, state);
    }

    /**
     * Negative hardness or hardness above 5 makes a block stop beams and prevents it from being
     * broken or melted.
     */
    private static boolean isStoppingBlock(class_3218 world, class_2338 pos, class_2680 state) {
        float hardness = state.method_26214(world, pos);
        return hardness < 0.0F || hardness > BLOCK_HARDNESS_LIMIT;
    }

    /**
     * Players use their stored color with the configured color as fallback, mobs use their power
     * data if present, and anything else uses the configured color.
     */
    private static int beamColor(class_1309 player) {
        int fallback = LaserColor.fromName(config.beamColor).rgb();
        if (player instanceof class_3222 serverPlayer) {
            return PowerManager.getData(serverPlayer).getGraniteColorRgb(fallback);
        }
        String color = player instanceof class_1308 mob && MobPowerManager.getData(mob) != null
            ? MobPowerManager.getData(mob).getGraniteColor(config.beamColor) : config.beamColor;
        return LaserColor.fromName(color).rgb();
    }

    /**
     * Hits are found by clipping the segment against each hitbox grown by the radius; a segment
     * starting inside a box hits at its start, and results are sorted nearest first.
     */
    private static List<class_1309> collectEntityHits(class_1309 player, class_243 start, class_243 end, double radius) {
        List<EntityHit> hits = new ArrayList<>();
        net.minecraft.class_238 searchArea = new net.minecraft.class_238(start, end).method_1014(radius + 0.5);
        for (net.minecraft.class_1297 entity : serverWorld(player).method_8333(player, searchArea, GraniteBlastManager::canHit)) {
            net.minecraft.class_238 hitBox = entity.method_5829().method_1014(radius);
            Optional<class_243> intersection = hitBox.method_992(start, end);
            class_243 position;
            if (hitBox.method_1006(start)) {
                position = start;
            } else if (intersection.isPresent()) {
                position = intersection.get();
            } else {
                continue;
            }
            hits.add(new EntityHit((class_1309) entity, position, start.method_1025(position)));
        }
        hits.sort(Comparator.comparingDouble(EntityHit::distanceSquared));
        List<class_1309> result = new ArrayList<>();
        for (EntityHit hit : hits) result.add(hit.target());
        return result;
    }

    /**
     * Keeps only the hit closest to the start, or null when nothing is hit.
     */
    private static EntityHit nearestEntityHit(class_1309 player, class_243 start, class_243 end, double radius) {
        return collectEntityHitDetails(player, start, end, radius).stream()
            .min(Comparator.comparingDouble(EntityHit::distanceSquared))
            .orElse(null);
    }

    private static List<EntityHit> collectEntityHitDetails(class_1309 player, class_243 start, class_243 end,
                                                           double radius) {
        List<EntityHit> hits = new ArrayList<>();
        net.minecraft.class_238 searchArea = new net.minecraft.class_238(start, end).method_1014(radius + 0.5);
        for (net.minecraft.class_1297 entity : serverWorld(player).method_8333(player, searchArea, GraniteBlastManager::canHit)) {
            net.minecraft.class_238 hitBox = entity.method_5829().method_1014(radius);
            Optional<class_243> intersection = hitBox.method_992(start, end);
            class_243 position;
            if (hitBox.method_1006(start)) {
                position = start;
            } else if (intersection.isPresent()) {
                position = intersection.get();
            } else {
                continue;
            }
            hits.add(new EntityHit((class_1309) entity, position, start.method_1025(position)));
        }
        return hits;
    }

    private static boolean canHit(net.minecraft.class_1297 entity) {
        return entity instanceof class_1309 livingEntity && livingEntity.method_5805() && !livingEntity.method_7325();
    }

    /**
     * Targets are visible only if they fail the base invisibility check and both the Translucent
     * and Black Noir invisibility checks.
     */
    static boolean isHomingTargetVisible(net.minecraft.class_1297 entity) {
        return !entity.method_5767()
            && !lorvalin.compoundv.translucent.TranslucentManager.isInvisible(entity)
            && !lorvalin.compoundv.blacknoir.BlackNoirManager.isInvisible(entity);
    }

    /**
     * Emission point: the eyes moved foreheadForwardOffset along the direction and
     * foreheadUpOffset straight up.
     */
    private static class_243 forehead(class_1309 player, class_243 direction) {
        return logicalEyePos(player).method_1019(direction.method_1021(config.foreheadForwardOffset))
            .method_1031(0.0, config.foreheadUpOffset, 0.0);
    }

    /**
     * Origin for precise tap bullets: a point just in front of the eyes,
     * raised by the configured forehead offset.
     */
    private static class_243 graniteOrbOrigin(class_1309 player, class_243 direction) {
        return logicalEyePos(player).method_1019(direction.method_1021(0.34))
            .method_1031(0.0, config.foreheadUpOffset, 0.0);
    }

    private static class_243 logicalEyePos(class_1309 player) {
        return player.method_33571();
    }

    /**
     * Blends toward the look direction by steeringFactor each tick; at 0.25 the beam keeps 75% of
     * its old direction.
     */
    private static class_243 steer(class_243 current, class_243 target) {
        if (current == null) {
            return target;
        }
        return current.method_1021(1.0 - config.steeringFactor).method_1019(target.method_1021(config.steeringFactor)).method_1029();
    }

    /**
     * With maximumChargeTicks 60, 45 ticks give 0.75; a maximum of 0 or less counts as 1.
     */
    private static float chargeFraction(double chargeTicks) {
        return (float) Math.min(1.0, chargeTicks / Math.max(1, config.maximumChargeTicks));
    }

    /**
     * Standard beams are keyed by owner UUID, while bullets and charged beams use their visual id
     * so each clashes on its own.
     */
    private static String graniteClashId(class_1309 player, BeamKind kind) {
        return "granite_blast:" + kind.name().toLowerCase() + ":" + player.method_5667();
    }

    private static String graniteClashId(ReleasedBlast blast) {
        return "granite_blast:released:" + blast.visualId;
    }

    private static String graniteClashId(ChargedBeam chargedBeam) {
        return "granite_blast:charged:" + chargedBeam.visualId;
    }

    private static String modeName(GraniteBlastMode mode) {
        return switch (mode) {
            case STANDARD -> "Standard Beam";
            case BULLETS -> "Concentrated Bullet";
            case CHARGED -> "Charged Shot";
        };
    }

    /**
     * Casts without a check; prepare skips client-side worlds so every entity reaching here is on
     * the server.
     */
    private static class_3218 serverWorld(class_1309 entity) {
        return (class_3218) entity.method_37908();
    }

    private static boolean isSilenced(class_1309 entity) {
        return entity instanceof class_3222 player && PowerSilenceManager.isSilenced(player);
    }

    /**
     * Only players are paused by the time-stop check; other entities always advance here.
     */
    private static boolean shouldAdvance(class_1309 entity) {
        return !(entity instanceof class_3222 player) || SandevistanManager.shouldAdvance(player);
    }

    private static void sendActionBar(class_1309 entity, class_2561 text) {
        if (entity instanceof class_3222 player) {
            player.method_7353(text, true);
        }
    }

    /**
     * Players need block modification rights at the position; other entities only need the
     * world-level position check, and safe mode blocks both.
     */
    private static boolean canModifyAt(class_1309 entity, class_3218 world, class_2338 pos) {
        if (!SafeModeManager.canModifyBlocks(entity)) return false;
        return entity instanceof class_3222 player
            ? world.method_8505(player, pos)
            : world.method_8621().method_11952(pos);
    }

    /**
     * The overheat counter is stored with a cap of 72000 ticks.
     */
    private static void syncMobHeat(class_1309 entity, GraniteState state) {
        if (!(entity instanceof class_1308 mob) || state == null) return;
        MobResourceAccess.set(mob, MobResourceAccess.GRANITE_HEAT, state.heat, MAX_HEAT);
        MobResourceAccess.set(mob, MobResourceAccess.GRANITE_OVERHEAT_TICKS,
            state.overheatCooldownTicks, 3600.0 * 20.0);
    }

    private static int breakerId(int playerId, class_2338 position) {
        return BREAKER_ID_BASE ^ (playerId * 31) ^ position.hashCode();
    }

    /**
     * Including the visual id keeps two charged beams mining the same block on separate overlays.
     */
    private static int breakerId(int playerId, int visualId, class_2338 position) {
        return BREAKER_ID_BASE ^ (playerId * 31) ^ (visualId * 17) ^ position.hashCode();
    }

    /**
     * Used when a clash ends this entity's beams: every input, bullet and charged beam stops,
     * while heat and stored chargeTicks stay.
     */
    private static void stopForClash(class_1309 player) {
        GraniteState state = STATES.get(player.method_5667());
        if (state != null) {
            state.standardActive = false;
            state.standardBeam.distance = 0.0;
            state.standardBeam.playedDischargeSound = false;
            state.charging = false;
            state.bulletsActive = false;
            GraniteBlastNetworking.broadcastCharge(player, false, 0.0F, beamColor(player));
            for (ReleasedBlast blast : new ArrayList<>(state.releasedBlasts)) {
                GraniteBlastNetworking.broadcastStopped(blast.owner(player), blast.visualId);
            }
            state.releasedBlasts.clear();
            for (ChargedBeam chargedBeam : new ArrayList<>(state.chargedBeams)) {
                clearChargedMining((class_3218) player.method_37908(), player.method_5628(), chargedBeam);
                GraniteBlastNetworking.broadcastStopped(player, chargedBeam.visualId);
            }
            state.chargedBeams.clear();
            GraniteBlastNetworking.broadcastStopped(player);
        }
    }

    public enum BeamKind {
        STANDARD,
        RELEASED,
        CHARGED
    }

    public record PreparedGraniteBeam(class_1309 player, BeamKind kind, ReleasedBlast releasedBlast,
                                      ChargedBeam chargedBeam, class_243 start, class_243 direction,
                                      double reach, float intensityFraction, float collisionRadius,
                                      String clashId) {
        public EnergyBeamClashManager.Participant clashParticipant() {
            return new GraniteClashParticipant(this);
        }
    }

    /**
     * Adapter that lets the clash manager read a prepared beam; it reads the live state for
     * active() and beginClash().
     */
    private record GraniteClashParticipant(PreparedGraniteBeam beam) implements EnergyBeamClashManager.Participant {
        @Override public String id() { return beam.clashId(); }
        @Override public java.util.UUID ownerUuid() { return beam.player().method_5667(); }
        @Override public class_1309 entity() { return beam.player(); }
        @Override public class_243 origin() { return beam.start(); }
        @Override public class_243 direction() { return beam.direction(); }
        @Override public double reach() { return beam.reach(); }
        @Override public float intensityFraction() { return beam.intensityFraction(); }
        /**
         * Charged beams clash with their charge intensity; standard beams and bullets always clash
         * at full strength.
         */
        @Override public float clashStrength() {
            return beam.kind() == BeamKind.CHARGED ? beam.intensityFraction() : 1.0F;
        }
        @Override public int beamColorRgb() { return beamColor(beam.player()); }
        /**
         * A charged beam clash is drawn at least 100, or 192 against another charged beam, unless
         * chargedShotSize is larger.
         */
        @Override public float clashVisualSizeMultiplier(EnergyBeamClashManager.Participant opponent) {
            if (beam.kind() == BeamKind.CHARGED) {
                return Math.max((float) config.chargedShotSize,
                    opponent.clashProfile() == EnergyBeamClashManager.ClashProfile.GRANITE_CHARGED ? 192.0F : 100.0F);
            }
            return (float) config.standardSizeMultiplier * 1.2F;
        }
        @Override public EnergyBeamClashManager.ClashProfile clashProfile() {
            return beam.kind() == BeamKind.CHARGED
                ? EnergyBeamClashManager.ClashProfile.GRANITE_CHARGED
                : EnergyBeamClashManager.ClashProfile.GRANITE_STANDARD;
        }
        @Override public float collisionRadius() { return beam.collisionRadius(); }
        @Override public boolean active() {
            GraniteState state = STATES.get(beam.player().method_5667());
            if (state == null) return false;
            if (beam.kind() == BeamKind.STANDARD) {
                // A released standard beam stays in its clash while it still owns it.
                return state.standardActive || state.standardBeam.clashOwned;
            }
            if (beam.kind() == BeamKind.RELEASED) {
                return state.releasedBlasts.contains(beam.releasedBlast());
            }
            return state.chargedBeams.contains(beam.chargedBeam());
        }
        @Override public void beginClash() {
            GraniteState state = STATES.get(beam.player().method_5667());
            if (state != null && beam.kind() == BeamKind.STANDARD) {
                state.standardBeam.clashOwned = true;
            }
        }
        @Override public void stopForClash(long lockedUntil) { GraniteBlastManager.stopForClash(beam.player()); }
    }

    /**
     * Per-entity record of the inputs, heat, homing mark and in-flight beams; it belongs to STATES
     * and is changed only on the server tick thread.
     */
    private static final class GraniteState {
        private class_1309 owner;
        private boolean mobResourcesLoaded;
        private Cast aiCast;
        private boolean aiSessionActive;
        private boolean aiFinished;
        private boolean aiReleased;
        private GraniteBlastMode mode = GraniteBlastMode.STANDARD;
        private boolean standardActive;
        private boolean charging;
        private boolean bulletsActive;
        private boolean homingInput;
        private boolean homingAwaitingRelease;
        private boolean homingMissingTargetWarned;
        /**
         * Stored as a double because idle decay removes fractional ticks.
         */
        private double chargeTicks;
        private int chargeDingMilestones;
        private int bulletUseTicks;
        private int bulletFireRateLevel = MIN_BULLET_FIRE_RATE_LEVEL;
        /**
         * Fractional shot accumulator; it keeps the leftover after each bullet.
         */
        private double bulletFireProgress;
        private int homingUseTicks;
        private UUID homingTargetUuid;
        /**
         * -1 means no entity is marked, matching the value sent to clear the client mark.
         */
        private int homingTargetEntityId = -1;
        private int age;
        private double heat;
        private int heatIdleTicks;
        private int overheatCooldownTicks;
        /**
         * Length of the current cooldown, used to scale the heat display down as the cooldown
         * runs.
         */
        private int overheatCooldownTotalTicks;
        private class_243 standardDirection;
        private final List<ReleasedBlast> releasedBlasts = new ArrayList<>();
        private final List<ChargedBeam> chargedBeams = new ArrayList<>();
        private final List<ForeheadSmoke> smokePuffs = new ArrayList<>();
        private final BeamState standardBeam = new BeamState();
    }

    private static final class ForeheadSmoke {
        private final class_243 direction;
        private int remainingTicks;

        private ForeheadSmoke(class_243 direction, int remainingTicks) {
            this.direction = direction;
            this.remainingTicks = remainingTicks;
        }
    }

    /**
     * Standard beam progress: distance is the last traced length, clashOwned is set while a clash
     * holds the beam, and stopAfterClash holds a release that was deferred.
     */
    private static final class BeamState {
        private double distance;
        private boolean clashOwned;
        private boolean stopAfterClash;
        private boolean playedDischargeSound;
    }

    /**
     * A traveling segment measured from origin along direction, drawn between tailDistance and
     * headDistance; origin and direction change only when the bullet is redirected.
     */
    public static final class ReleasedBlast {
        private final int visualId;
        private class_243 origin;
        private class_243 direction;
        private final double collisionRadius;
        private final float sizeMultiplier;
        private final float damage;
        private final float intensityFraction;
        private final boolean breaksBlocks;
        private final boolean stopAfterBreakingBlock;
        private final double maximumVisualLength;
        private final double travelSpeed;
        private double headDistance = 0.1;
        private double tailDistance;
        private int age;
        private UUID redirectedOwnerUuid;

        private ReleasedBlast(int visualId, class_243 origin, class_243 direction, double collisionRadius,
                              float sizeMultiplier, float damage, float intensityFraction,
                              boolean breaksBlocks, boolean stopAfterBreakingBlock,
                              double maximumVisualLength, double travelSpeed) {
            this.visualId = visualId;
            this.origin = origin;
            this.direction = direction;
            this.collisionRadius = collisionRadius;
            this.sizeMultiplier = sizeMultiplier;
            this.damage = damage;
            this.intensityFraction = intensityFraction;
            this.breaksBlocks = breaksBlocks;
            this.stopAfterBreakingBlock = stopAfterBreakingBlock;
            this.maximumVisualLength = maximumVisualLength;
            this.travelSpeed = travelSpeed;
        }

        /**
         * Resolves the redirected owner by UUID in the fallback's world and falls back to the
         * original owner if it is gone.
         */
        private class_1309 owner(class_1309 fallback) {
            if (redirectedOwnerUuid != null && fallback.method_37908() instanceof class_3218 world) {
                net.minecraft.class_1297 entity = world.method_14190(redirectedOwnerUuid);
                return entity instanceof class_1309 living ? living : fallback;
            }
            return fallback;
        }
    }

    /**
     * A charged discharge; lockedPosition pins the shooter, miningProgress holds partial breaks
     * per block and heatEvaluatedBlocks records blocks that already had their magma roll.
     */
    public static final class ChargedBeam {
        private final int visualId;
        private class_243 direction;
        private int remainingTicks;
        private int releaseDelayTicks;
        private double distance;
        private final float damage;
        private final float intensityFraction;
        private final boolean overheatAfterBeam;
        private final class_243 lockedPosition;
        private final Map<class_2338, Float> miningProgress = new HashMap<>();
        private final Set<class_2338> heatEvaluatedBlocks = new HashSet<>();
        private int soundTicks;

        private ChargedBeam(int visualId, class_243 direction, int remainingTicks, int releaseDelayTicks,
                            float damage, float intensityFraction, boolean overheatAfterBeam,
                            class_243 lockedPosition) {
            this.visualId = visualId;
            this.direction = direction;
            this.remainingTicks = remainingTicks;
            this.releaseDelayTicks = releaseDelayTicks;
            this.damage = damage;
            this.intensityFraction = intensityFraction;
            this.overheatAfterBeam = overheatAfterBeam;
            this.lockedPosition = lockedPosition;
        }
    }

    private record BeamTrace(class_243 end, LaserImpactType impact) {
        private static BeamTrace clash(class_243 position) {
            return new BeamTrace(position, LaserImpactType.CLASH);
        }
    }

    private record HeatHaloResult(int conversions, int feedbackEvents) {
        private static final HeatHaloResult NONE = new HeatHaloResult(0, 0);
    }

    private enum BlockBreakMode {
        NONE,
        ANY_ALLOWED,
        FLAMMABLE_ONLY,
        CHARGED_BEAM
    }

    private record EntityHit(class_1309 target, class_243 position, double distanceSquared) {
    }

    /**
     * Counts down only where time is not stopped; an expired block is restored only if it is still
     * magma, and its entry is removed whether or not it was restored.
     */
    private static void tickMagmaDecays(class_3218 world) {
        Map<class_2338, MagmaDecayEntry> decays = MAGMA_DECAYS.get(world.method_27983());
        if (decays == null || decays.isEmpty()) return;
        Iterator<Map.Entry<class_2338, MagmaDecayEntry>> it = decays.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_2338, MagmaDecayEntry> entry = it.next();
            if (!SandevistanManager.shouldAdvance(world, entry.getKey())) continue;
            if (--entry.getValue().remainingTicks <= 0) {
                class_2338 pos = entry.getKey();
                net.minecraft.class_2680 current = world.method_8320(pos);
                if (current.method_27852(net.minecraft.class_2246.field_10092)) {
                    world.method_8652(pos, entry.getValue().originalState, 3);
                    world.method_8396(null, pos, net.minecraft.class_3417.field_15102, net.minecraft.class_3419.field_15245, 0.5F, 2.6F + (world.field_9229.method_43057() - world.field_9229.method_43057()) * 0.8F);
                    world.method_14199(net.minecraft.class_2398.field_17430, pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, 3, 0.2, 0.2, 0.2, 0.02);
                }
                it.remove();
            }
        }
    }
}
