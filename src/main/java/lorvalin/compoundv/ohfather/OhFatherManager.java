/*
 * Keeps per-entity energy, cooldown and hold state for the FATHER_SPEECH power, and turns presses
 * into cone-shaped shockwaves that damage, push and interrupt living entities, deflect or break
 * projectiles, and push clouds and gas. Players drive it through setActive and tick, while AI
 * casters go through start, tick(PowerCaster), release and finishSession, which reuse the same
 * setActive path; aiSessionActive and aiDirection then steer the wave. All state sits in STATES
 * keyed by UUID and is created lazily by state(). trigger() is the shared firing path and fans out
 * to one or 26 wave directions. fireDragonRoar reuses the hit logic for class_1510 and sends
 * projectiles back toward their owners.
 */
package lorvalin.compoundv.ohfather;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.blood.BloodShardEntity;
import lorvalin.compoundv.blood.BloodTendrilEntity;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.effect.PhysicalBloodEffects;
import lorvalin.compoundv.effect.ScreenShakeNetworking;
import lorvalin.compoundv.godolkin.GodolkinCloudManager;
import lorvalin.compoundv.goldenboy.GoldenBoyFireBlastEntity;
import lorvalin.compoundv.granite.GraniteBlastManager;
import lorvalin.compoundv.granite.GraniteHomingShotEntity;
import lorvalin.compoundv.intangibility.IntangibilityManager;
import lorvalin.compoundv.malchemical.MalchemicalAbilityManager;
import lorvalin.compoundv.passive.energy.EnergyModifiers;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.UncontrolledActivationManager;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.ability.AbilityAvailabilityManager;
import lorvalin.compoundv.power.caster.PowerCaster;
import lorvalin.compoundv.power.mob.MobPowerManager;
import lorvalin.compoundv.power.mob.MobResourceAccess;
import lorvalin.compoundv.power.mob.MobVSystemManager;
import lorvalin.compoundv.size.EntitySizeManager;
import lorvalin.compoundv.strength.GrabbedBlockEntity;
import lorvalin.compoundv.strength.GrabbedBlockManager;
import lorvalin.compoundv.translucent.TranslucentManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1510;
import net.minecraft.class_1676;
import net.minecraft.class_1678;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3959;

public final class OhFatherManager {
    /**
     * QUICK_SHOUT is a press followed at once by a release, which fires one tap; HELD_PULSE keeps
     * the press down so tickUse emits repeated pulses until something clears pressing.
     */
    public enum Cast { QUICK_SHOUT, HELD_PULSE }

    /**
     * A release before 8 held ticks becomes a quick shout; on the 8th held tick the first hold
     * pulse fires instead.
     */
    private static final int HOLD_THRESHOLD_TICKS = 8;
    /**
     * Passed as the input-lock and ability-interrupt duration for every target hit by a wave or
     * roar.
     */
    private static final int ABILITY_INTERRUPT_TICKS = 20;
    private static final double QUICK_KNOCKBACK = 1.8375;
    private static final double LIFT = 0.14;
    /**
     * Floor on the distance falloff, so a target at the far end of the cone still takes 22% of
     * damage and scaled knockback.
     */
    private static final double MIN_EFFECT_FRACTION = 0.22;
    /**
     * Compared against squared distance, so the check is effectively 100.
     */
    private static final double SUPERHEARING_RADIUS = 10.0;
    /**
     * Shared by players and mobs. Entries live until disconnect or depower, so energy and
     * cooldowns persist between uses.
     */
    private static final Map<UUID, FatherState> STATES = new ConcurrentHashMap<>();

    private OhFatherManager() {
    }

    /**
     * The blocker reports the power as unavailable while isDepleted is true. Removing the entry on
     * disconnect means a reconnecting player gets a fresh state at maximum energy.
     */
    public static void register() {
        AbilityAvailabilityManager.registerPowerBlocker(
                TheBoysMod.id("blocker/oh_father_depleted"),
                ModPowers.FATHER_SPEECH.getId(),
                TheBoysMod.id("depleted"),
                OhFatherManager::isDepleted
        );
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> STATES.remove(handler.field_14140.method_5667()));
    }

    /**
     * Returns false when no state exists yet, so a player who never used the power is never
     * blocked.
     */
    public static boolean isDepleted(class_3222 player) {
        FatherState state = STATES.get(player.method_5667());
        return state != null && isDepleted(state);
    }

    /**
     * On release, a quick shockwave fires only if the press was live, shorter than the threshold,
     * and no hold pulse went out. For example, release at holdTicks 5 fires a tap, while release
     * at holdTicks 9 does not, because a pulse already fired at 8. Either way all hold counters
     * reset.
     */
    public static void setActive(class_1309 player, boolean active) {
        FatherState state = state(player);
        if (!active) {
            if (state.pressing && state.holdTicks < HOLD_THRESHOLD_TICKS && !state.firedHoldWave) {
                fireQuickShockwave(player, state);
            }
            state.pressing = false;
            state.holdTicks = 0;
            state.holdWaveCooldownTicks = 0;
            state.holdDragonSoundCooldownTicks = 0;
            state.firedHoldWave = false;
            return;
        }
        // A press that fails the usage gate is dropped silently without touching energy.
        if (!canUse(player)) { state.pressing = false; return; }
        // Pressing while depleted hurts the user and resends energy so the client shows the
        // depleted state; no wave fires.
        if (isDepleted(state)) { punishDepletedUse(player); sendEnergy(player, state); state.pressing = false; return; }
        // A fresh press restarts the hold timeline from zero, so the previous hold's pulse and
        // sound cooldowns do not carry over.
        state.pressing = true;
        state.holdTicks = 0;
        state.holdWaveCooldownTicks = 0;
        state.holdDragonSoundCooldownTicks = 0;
        state.firedHoldWave = false;
    }

    public static void setActive(class_3222 player, boolean active) { setActive((class_1309) player, active); }

    /**
     * Clears the hold without firing a quick shout, unlike setActive(false). Energy, quick
     * cooldown and AI session flags are left untouched.
     */
    public static void stop(class_1309 player) {
        FatherState state = STATES.get(player.method_5667());
        if (state != null) {
            state.pressing = false;
            state.holdTicks = 0;
            state.holdWaveCooldownTicks = 0;
            state.holdDragonSoundCooldownTicks = 0;
            state.firedHoldWave = false;
        }
    }

    public static void stop(class_3222 player) { stop((class_1309) player); }

    /**
     * Nothing happens until a state exists. When the entity is no longer usable, the hold is
     * stopped and energy is not ticked, so recharge and cooldowns pause for that tick. tickUse
     * runs before tickEnergy so a pulse's spend resets idleTicks before the idle recharge check.
     * The energy is then sent to players or written back to the mob resource.
     */
    public static void tick(class_1309 player) {
        FatherState state = STATES.get(player.method_5667());
        if (state == null) return;
        if (!player.method_5805() || !PowerAbilityAccess.has(player, ModPowers.FATHER_SPEECH) || isSilenced(player) || isTemporarilyInterrupted(player)) {
            stop(player);
            return;
        }
        tickUse(player, state);
        tickEnergy(player, state);
        sendEnergy(player, state);
        syncMobEnergy(player, state);
    }

    public static void tick(class_3222 player) { tick((class_1309) player); }

    /**
     * Only class_3222 listeners count. Every other living class_3222 within 10 blocks whose line
     * to the listener is blocked by a raycast gets a short 8-tick, amplifier-0
     * class_1294.field_5912 effect. Because this is reapplied on every call, it stays active only
     * while the condition holds.
     */
    public static void tickSuperhearing(class_1309 listener) {
        if (!(listener instanceof class_3222) || !listener.method_5805()) return;
        class_3218 level = serverWorld(listener);
        for (class_3222 target : level.method_18766(candidate -> candidate != listener && candidate.method_5805() && candidate.method_5858(listener) <= SUPERHEARING_RADIUS * SUPERHEARING_RADIUS)) {
            if (isBehindWall(listener, level, listener.method_33571(), target.method_33571())) {
                target.method_6092(new class_1293(class_1294.field_5912, 8, 0, true, false, false));
            }
        }
    }

    public static void tickSuperhearing(class_3222 listener) { tickSuperhearing((class_1309) listener); }

    /**
     * Calling this creates the state if missing. A second session is refused while one is active.
     * Held pulses ignore quickCooldownTicks here, because canFire checks that cooldown only for
     * taps.
     */
    public static boolean canStart(PowerCaster caster, Cast cast) {
        if (caster == null || cast == null || !caster.alive() || !caster.has(ModPowers.FATHER_SPEECH)) return false;
        FatherState state = state(caster.entity());
        return !state.aiSessionActive && !isDepleted(state) && (cast != Cast.QUICK_SHOUT || state.quickCooldownTicks <= 0);
    }

    /**
     * The cast and aim are stored before pressing so trigger() uses the AI direction. A quick
     * shout presses and releases at once; with holdTicks still 0, setActive(false) fires the tap.
     * The result is true for a quick shout even if the tap was refused by canFire. For a held
     * pulse it reports whether the press was accepted.
     */
    public static boolean start(PowerCaster caster, Cast cast) {
        if (!canStart(caster, cast)) return false;
        FatherState state = state(caster.entity());
        state.aiSessionActive = true;
        state.aiFinished = false;
        state.aiCast = cast;
        state.aiDirection = caster.aimDirection();
        setActive(caster.entity(), true);
        if (cast == Cast.QUICK_SHOUT) {
            setActive(caster.entity(), false);
            state.aiFinished = true;
        }
        return cast == Cast.QUICK_SHOUT || state.pressing;
    }

    /**
     * Returns true while the session should keep running. Casters that are not class_1308 lock
     * onto a target within 18.0 before the aim is refreshed, so held pulses follow a moving target
     * each tick. A held pulse ends once pressing is cleared by depletion, a failed canFire or
     * stop().
     */
    public static boolean tick(PowerCaster caster) {
        if (caster == null) return false;
        FatherState state = STATES.get(caster.uuid());
        if (state == null || !state.aiSessionActive) return false;
        if (!(caster.entity() instanceof class_1308)) caster.trackLockedTarget(18.0);
        state.aiDirection = caster.aimDirection();
        tick(caster.entity());
        if (state.aiCast == Cast.HELD_PULSE && !state.pressing) state.aiFinished = true;
        return !state.aiFinished;
    }

    /**
     * Goes through setActive(false), so releasing early still fires a quick shout. The session
     * stays active, and canStart keeps refusing, until finishSession or cancel.
     */
    public static void release(PowerCaster caster) {
        if (caster == null) return;
        FatherState state = STATES.get(caster.uuid());
        if (state == null) return;
        setActive(caster.entity(), false);
        state.aiFinished = true;
    }

    /**
     * aiDirection is kept; it is only read while aiSessionActive is true.
     */
    public static void finishSession(PowerCaster caster) {
        if (caster == null) return;
        FatherState state = STATES.get(caster.uuid());
        if (state == null) return;
        release(caster);
        state.aiSessionActive = false;
        state.aiCast = null;
    }

    /**
     * Unlike release, this uses stop(), so no quick shout fires on the way out.
     */
    public static void cancel(PowerCaster caster) {
        if (caster == null) return;
        stop(caster.entity());
        FatherState state = STATES.get(caster.uuid());
        if (state != null) {
            state.aiSessionActive = false;
            state.aiFinished = true;
            state.aiCast = null;
        }
    }

    public static boolean isActive(PowerCaster caster) {
        FatherState state = caster == null ? null : STATES.get(caster.uuid());
        return state != null && state.aiSessionActive && !state.aiFinished;
    }

    /**
     * A missing state counts as finished, so callers polling after depower see the session as
     * done.
     */
    public static boolean isFinished(PowerCaster caster) {
        FatherState state = caster == null ? null : STATES.get(caster.uuid());
        return state == null || state.aiFinished;
    }

    /**
     * Removing the entry means the next use starts from a new state, with full energy for non-mobs
     * or the stored resource for mobs.
     */
    public static void depower(PowerCaster caster) {
        if (caster == null) return;
        cancel(caster);
        STATES.remove(caster.uuid());
    }

    /**
     * Example with holdShockwaveIntervalTicks 10: the pulse fires at holdTicks 8 and sets the
     * cooldown to 10. The next ten ticks only decrement it, and the next pulse fires at holdTicks
     * 19, so pulses are interval+1 ticks apart. The Math.max keeps at least one skipped tick when
     * the config is 0 or negative. The dragon-sound cooldown counts down on every pressed tick,
     * including before the threshold.
     */
    private static void tickUse(class_1309 player, FatherState state) {
        if (!state.pressing) return;
        state.holdTicks++;
        if (state.holdDragonSoundCooldownTicks > 0) state.holdDragonSoundCooldownTicks--;
        if (state.holdTicks < HOLD_THRESHOLD_TICKS) return;
        if (state.holdWaveCooldownTicks > 0) { state.holdWaveCooldownTicks--; return; }
        fireHoldShockwave(player, state);
        state.firedHoldWave = true;
        state.holdWaveCooldownTicks = Math.max(1, FatherSpeechConfig.current().holdShockwaveIntervalTicks);
    }

    /**
     * Recharge rates are per second and divided by 20 per tick. In depleted mode, the delay must
     * run out first, and the flag clears only once energy reaches maximum. In normal mode,
     * idleTicks must reach idleRechargeDelayTicks after the last spend. With a delay of 40,
     * recharge resumes on the 41st tick.
     */
    private static void tickEnergy(class_1309 player, FatherState state) {
        FatherSpeechConfig config = FatherSpeechConfig.current();
        if (state.quickCooldownTicks > 0) state.quickCooldownTicks--;
        if (EnergyModifiers.hasUnlimitedEnergy(player)) { state.energy = config.maximumEnergy; state.depletedRecharge = false; state.depletionDelayTicks = 0; return; }
        if (state.depletedRecharge) {
            state.energy = Math.max(0.0, state.energy);
            if (state.depletionDelayTicks > 0) { state.depletionDelayTicks--; return; }
            state.energy = Math.min(config.maximumEnergy, state.energy + EnergyModifiers.modifyRecharge(player, config.depletedRechargePerSecond / 20.0));
            if (state.energy >= config.maximumEnergy) { state.energy = config.maximumEnergy; state.depletedRecharge = false; }
            return;
        }
        if (state.energy <= 0.0) { deplete(state); return; }
        if (state.idleTicks < config.idleRechargeDelayTicks) { state.idleTicks++; return; }
        if (state.energy < config.maximumEnergy) {
            state.energy = Math.min(config.maximumEnergy, state.energy + EnergyModifiers.modifyRecharge(player, config.idleRechargePerSecond / 20.0));
        }
    }

    /**
     * The cost goes through the V-system adjustment. Passing config.cooldownTicks makes canFire
     * enforce the quick cooldown. Energy is spent only after the wave has fired, and the cooldown
     * is set even for unlimited-energy users.
     */
    private static void fireQuickShockwave(class_1309 player, FatherState state) {
        FatherSpeechConfig config = FatherSpeechConfig.current();
        double energyCost = adjustedResourceCost(player, config.tapEnergyCost);
        if (!canFire(player, state, energyCost, config.cooldownTicks)) return;
        String message = randomSpeechMessage(player);
        trigger(player, message, config.tapShoutDamage, config.tapShoutTrueDamage, QUICK_KNOCKBACK, ABILITY_INTERRUPT_TICKS, config.waveSize, false, true);
        spendEnergy(player, state, energyCost);
        state.quickCooldownTicks = config.cooldownTicks;
    }

    /**
     * Passing 0 as the cooldown makes canFire ignore quickCooldownTicks, so taps and pulses do not
     * block each other. A refused pulse clears pressing, which ends the hold and, for an AI
     * HELD_PULSE, its session. Pulses are 78% as wide, carry no slowness or lift, and play the
     * dragon sound at most once per 20 pressed ticks.
     */
    private static void fireHoldShockwave(class_1309 player, FatherState state) {
        FatherSpeechConfig config = FatherSpeechConfig.current();
        double energyCost = adjustedResourceCost(player, config.holdEnergyCost);
        if (!canFire(player, state, energyCost, 0)) { state.pressing = false; return; }
        trigger(player, randomSpeechMessage(player), config.holdShoutDamage, config.holdShoutTrueDamage, config.holdKnockback, ABILITY_INTERRUPT_TICKS, config.waveSize * 0.78, true, state.holdDragonSoundCooldownTicks <= 0);
        if (state.holdDragonSoundCooldownTicks <= 0) state.holdDragonSoundCooldownTicks = 20;
        spendEnergy(player, state, energyCost);
    }

    /**
     * Skips the energy, cooldown and silence checks, spends nothing, and uses half of
     * QUICK_KNOCKBACK.
     */
    public static void fireUncontrolledTap(class_1309 player) {
        if (!player.method_5805() || !PowerAbilityAccess.has(player, ModPowers.FATHER_SPEECH)) return;
        FatherSpeechConfig config = FatherSpeechConfig.current();
        trigger(player, randomSpeechMessage(player), config.uncontrolledShoutDamage, config.uncontrolledShoutTrueDamage, QUICK_KNOCKBACK * 0.5, ABILITY_INTERRUPT_TICKS, config.waveSize, false, true);
    }

    public static void fireUncontrolledTap(class_3222 player) { fireUncontrolledTap((class_1309) player); }

    /**
     * When energy is short, the user is punished only if already depleted, still in delay, or
     * empty. Merely lacking the cost does not punish but still depletes: for example, energy 5
     * against cost 8 is zeroed and enters depleted recharge. With cooldownTicks above 0, the quick
     * cooldown must also have run out.
     */
    private static boolean canFire(class_1309 player, FatherState state, double energyCost, int cooldownTicks) {
        if (!canUse(player)) return false;
        if (EnergyModifiers.hasUnlimitedEnergy(player)) {
            state.energy = FatherSpeechConfig.current().maximumEnergy;
            state.depletedRecharge = false;
            state.depletionDelayTicks = 0;
        } else if (state.depletedRecharge || state.depletionDelayTicks > 0 || state.energy <= 0.0 || state.energy < energyCost) {
            if (state.depletedRecharge || state.depletionDelayTicks > 0 || state.energy <= 0.0) punishDepletedUse(player);
            deplete(state);
            sendEnergy(player, state);
            return false;
        }
        return cooldownTicks <= 0 || state.quickCooldownTicks <= 0;
    }

    private static boolean canUse(class_1309 player) {
        return player.method_5805() && PowerAbilityAccess.has(player, ModPowers.FATHER_SPEECH) && !isSilenced(player) && !isTemporarilyInterrupted(player);
    }

    /**
     * Only class_3222 can be interrupted this way; for any other entity this is always false.
     */
    private static boolean isTemporarilyInterrupted(class_1309 entity) {
        return entity instanceof class_3222 player && UncontrolledActivationManager.isTemporarilyInterrupted(player);
    }

    /**
     * The AI aim is used only during a session and when its squared length exceeds 1.0E-8;
     * otherwise the entity's own method_5828 vector is used. The hit sets are shared across all
     * directions, so an entity inside several of the 26 cones is hit, deflected or pushed only
     * once. One random volleyId groups all waves for gas pushing and client broadcast. Sounds play
     * once per trigger, not once per direction.
     */
    private static void trigger(class_1309 player, String rawMessage, double damage, double trueDamage, double knockbackBase, int inputLockTicks, double waveSize, boolean holdPulse, boolean playDragonSound) {
        FatherSpeechConfig config = FatherSpeechConfig.current();
        class_3218 level = serverWorld(player);
        FatherState fatherState = state(player);
        class_243 direction = fatherState.aiSessionActive && fatherState.aiDirection.method_1027() > 1.0E-8
                ? fatherState.aiDirection.method_1029()
                : player.method_5828(1.0F).method_1029();
        class_243 start = mouthPosition(player, direction);
        String screamMessage = screamMessage(rawMessage);
        if (!screamMessage.isEmpty()) broadcastModifiedChat(player, screamMessage);
        double range = config.travelDistance * config.rangeMultiplier;
        List<class_243> directions = EmpoweredPowerModifiers.hasTrait(player, EmpoweredPowerModifiers.Trait.OH_FATHER_OMNIDIRECTIONAL_WAVES)
                ? omnidirectionalDirections(direction)
                : List.of(direction);
        Set<UUID> hitTargets = new HashSet<>();
        Set<UUID> affectedProjectiles = new HashSet<>();
        Set<Integer> affectedGraniteBullets = new HashSet<>();
        Set<UUID> pushedClouds = new HashSet<>();
        long volleyId = level.method_8409().method_43055();
        for (int index = 0; index < directions.size(); index++) {
            class_243 waveDirection = directions.get(index);
            hitEntities(player, level, start, waveDirection, range, waveSize, damage, trueDamage, knockbackBase, inputLockTicks, holdPulse, hitTargets);
            affectProjectiles(player, level, start, waveDirection, range, waveSize, config.shockwaveProjectileKnockback, affectedProjectiles, affectedGraniteBullets);
            GodolkinCloudManager.pushClouds(level, start, waveDirection, range, waveSize, config.shockwaveCloudPushDistance, pushedClouds);
            MalchemicalAbilityManager.pushGasParticles(level, start, waveDirection, range, waveSize, config.shockwaveParticleKnockback, volleyId);
            boolean primaryWave = index == 0;
            // Only the first wave carries the scream text and the primary flag, so clients show
            // the message once.
            String waveMessage = primaryWave ? screamMessage : "";
            // Mob waves are broadcast with the emitter's id; class_3222 waves are not.
            if (player instanceof class_3222) {
                OhFatherNetworking.broadcastWave(level, start, waveDirection, waveMessage, waveSize, range, config.shockwaveParticleKnockback, volleyId, holdPulse, primaryWave);
            } else {
                OhFatherNetworking.broadcastMobWave(level, player.method_5628(), start, waveDirection, waveMessage, waveSize, range, config.shockwaveParticleKnockback, volleyId, holdPulse, primaryWave);
            }
        }
        level.method_43128(null, start.field_1352, start.field_1351, start.field_1350, class_3417.field_38830, class_3419.field_15248, 1.45F, 1.2F);
        if (playDragonSound) level.method_43128(null, start.field_1352, start.field_1351, start.field_1350, class_3417.field_14671, class_3419.field_15248, holdPulse ? 0.224F : 0.315F, holdPulse ? 1.35F + player.method_6051().method_43057() * 0.55F : 1.55F);
    }

    /**
     * Aims from the centre of field_7017's box toward the threat's centre, falling back to
     * method_5828 when the two coincide. The start is pushed 0.35 out along that line. A living
     * threat is hit first at full tap strength and pre-added to hitTargets, so the cone pass below
     * does not hit it again.
     */
    public static void fireDragonRoar(class_1510 dragon, class_1297 threat) {
        if (!(dragon.method_37908() instanceof class_3218 level) || threat == null || threat.method_31481()) return;
        FatherSpeechConfig config = FatherSpeechConfig.current();
        class_243 mouthCenter = dragon.field_7017.method_5829().method_1005();
        class_243 direction = threat.method_5829().method_1005().method_1020(mouthCenter);
        if (direction.method_1027() < 1.0E-8) direction = dragon.method_5828(1.0F);
        direction = direction.method_1029();
        class_243 start = mouthCenter.method_1019(direction.method_1021(0.35));
        double range = config.travelDistance * config.rangeMultiplier;
        long volleyId = level.method_8409().method_43055();
        Set<UUID> hitTargets = new HashSet<>();
        if (threat instanceof class_1309 livingThreat) {
            hitDragonRoarLivingThreat(dragon, livingThreat, direction, config);
            hitTargets.add(livingThreat.method_5667());
        }
        hitEntities(dragon, level, start, direction, range, config.waveSize, config.tapShoutDamage, config.tapShoutTrueDamage, QUICK_KNOCKBACK, ABILITY_INTERRUPT_TICKS, false, hitTargets);
        reflectDragonRoarProjectiles(dragon, level, start, direction, range, config.waveSize, threat);
        // A fresh set is passed because the roar has only one direction and needs no
        // de-duplication of clouds.
        GodolkinCloudManager.pushClouds(level, start, direction, range, config.waveSize, config.shockwaveCloudPushDistance, new HashSet<>());
        MalchemicalAbilityManager.pushGasParticles(level, start, direction, range, config.waveSize, config.shockwaveParticleKnockback, volleyId);
        OhFatherNetworking.broadcastMobWave(level, dragon.method_5628(), start, direction, "", config.waveSize, range, config.shockwaveParticleKnockback, volleyId, false, true);
        level.method_43128(null, start.field_1352, start.field_1351, start.field_1350, class_3417.field_14671, class_3419.field_15251, 3.0F, 0.72F + dragon.method_6051().method_43057() * 0.12F);
        level.method_43128(null, start.field_1352, start.field_1351, start.field_1350, class_3417.field_38830, class_3419.field_15251, 1.7F, 0.9F);
    }

    /**
     * Unlike hitEntities, there is no distance falloff or size multiplier; full tap damage,
     * QUICK_KNOCKBACK and LIFT always apply. The second damage instance is applied only if the
     * target survived the first.
     */
    private static void hitDragonRoarLivingThreat(class_1510 dragon, class_1309 target, class_243 direction, FatherSpeechConfig config) {
        if (!target.method_5805() || target == dragon || !(dragon.method_37908() instanceof class_3218 level)) return;
        target.field_6008 = 0;
        TranslucentManager.disruptInvisibility(target);
        IntangibilityManager.disruptIntangibility(target);
        if (config.tapShoutDamage > 0.0) target.method_5643(ModDamageTypes.source(level, ModDamageTypes.FATHER_SPEECH, dragon), (float) config.tapShoutDamage);
        if (target.method_5805() && config.tapShoutTrueDamage > 0.0) {
            target.field_6008 = 0;
            target.method_5643(ModDamageTypes.source(level, ModDamageTypes.FATHER_SPEECH_TRUE, dragon), (float) config.tapShoutTrueDamage);
        }
        target.method_6092(new class_1293(class_1294.field_5909, config.shockwaveSlownessTicks, config.shockwaveSlownessAmplifier, false, true, true));
        target.method_5762(direction.field_1352 * QUICK_KNOCKBACK, direction.field_1351 * QUICK_KNOCKBACK + LIFT, direction.field_1350 * QUICK_KNOCKBACK);
        target.field_6037 = true;
        if (target instanceof class_3222 player) {
            ScreenShakeNetworking.send(player, 2.6F, 12);
            UncontrolledActivationManager.interruptInput(player, ABILITY_INTERRUPT_TICKS);
        } else if (target instanceof class_1308 mob && MobPowerManager.getEffectivePower(mob) != null) {
            MobPowerManager.interruptAbilities(mob, ABILITY_INTERRUPT_TICKS);
        }
    }

    /**
     * The primary threat is reflected whenever it is one of the three projectile kinds, even
     * outside the cone. Others must pass the cone test: with range 20 and waveSize 4, the radius
     * is 1 at the mouth, 2.5 at 10 blocks and 4 at 20, plus half the entity's width.
     */
    private static void reflectDragonRoarProjectiles(class_1510 dragon, class_3218 level, class_243 start, class_243 direction, double range, double waveSize, class_1297 primaryThreat) {
        if (primaryThreat instanceof class_1676 || primaryThreat instanceof GoldenBoyFireBlastEntity || primaryThreat instanceof GraniteHomingShotEntity) reflectDragonRoarProjectile(dragon, primaryThreat, direction);
        class_243 end = start.method_1019(direction.method_1021(range));
        class_238 area = new class_238(start, end).method_1014(waveSize);
        for (class_1297 entity : level.method_8333(dragon, area, candidate -> !candidate.method_31481() && (candidate instanceof class_1676 || candidate instanceof GraniteHomingShotEntity || candidate instanceof GoldenBoyFireBlastEntity))) {
            if (entity == primaryThreat) continue;
            class_243 center = entity.method_5829().method_1005();
            class_243 fromStart = center.method_1020(start);
            double forwardDistance = fromStart.method_1026(direction);
            if (forwardDistance < 0.0 || forwardDistance > range) continue;
            double waveRadius = waveSize * (0.25 + 0.75 * forwardDistance / range);
            if (center.method_1022(start.method_1019(direction.method_1021(forwardDistance))) > waveRadius + entity.method_17681() * 0.5) continue;
            reflectDragonRoarProjectile(dragon, entity, direction);
        }
    }

    /**
     * Sends the projectile back toward its former owner's centre while that owner is alive,
     * otherwise along the roar. Granite shots are redirected only when an owner exists. Plain
     * class_1676 projectiles keep their speed but never go slower than
     * shockwaveProjectileKnockback, and they are re-owned by the dragon.
     */
    private static void reflectDragonRoarProjectile(class_1510 dragon, class_1297 entity, class_243 fallbackDirection) {
        class_1309 formerOwner = projectileOwner(entity);
        class_243 center = entity.method_5829().method_1005();
        class_243 returnDirection = formerOwner == null || !formerOwner.method_5805() ? fallbackDirection : formerOwner.method_5829().method_1005().method_1020(center);
        if (returnDirection.method_1027() < 1.0E-8) returnDirection = fallbackDirection;
        returnDirection = returnDirection.method_1029();
        if (entity instanceof GraniteHomingShotEntity granite && formerOwner != null) {
            granite.redirect(dragon, formerOwner);
        } else if (entity instanceof GoldenBoyFireBlastEntity golden) {
            golden.redirect(dragon, returnDirection);
        } else if (entity instanceof class_1676 projectile) {
            double speed = Math.max(projectile.method_18798().method_1033(), FatherSpeechConfig.current().shockwaveProjectileKnockback);
            projectile.method_7432(dragon);
            projectile.method_18799(returnDirection.method_1021(speed));
            projectile.field_6037 = true;
        }
    }

    private static class_1309 projectileOwner(class_1297 entity) {
        // Each projectile kind stores its owner differently. A non-living owner is treated as
        // none.
        class_1297 owner = entity instanceof class_1676 projectile ? projectile.method_24921() : entity instanceof GoldenBoyFireBlastEntity golden ? golden.getOwner() : entity instanceof GraniteHomingShotEntity granite ? granite.getOwnerEntity() : null;
        return owner instanceof class_1309 living ? living : null;
    }

    /**
     * Builds an orthonormal basis around forward. Near-vertical aims (|y| above 0.98) switch the
     * reference from Y to Z so the cross product does not collapse. The result holds 26
     * directions: forward first, then the remaining normalized points of the 3x3x3 lattice,
     * including straight back and the diagonals.
     */
    private static List<class_243> omnidirectionalDirections(class_243 forward) {
        class_243 normalizedForward = forward.method_1027() > 1.0E-8 ? forward.method_1029() : new class_243(0, 0, 1);
        class_243 referenceUp = Math.abs(normalizedForward.field_1351) > 0.98 ? new class_243(0, 0, 1) : new class_243(0, 1, 0);
        class_243 right = referenceUp.method_1036(normalizedForward).method_1029();
        class_243 up = normalizedForward.method_1036(right).method_1029();
        List<class_243> directions = new ArrayList<>(26);
        directions.add(normalizedForward);
        for (int forwardStep = -1; forwardStep <= 1; forwardStep++) {
            for (int verticalStep = -1; verticalStep <= 1; verticalStep++) {
                for (int horizontalStep = -1; horizontalStep <= 1; horizontalStep++) {
                    // Skip the centre and the forward axis, which is already the first direction
                    if (horizontalStep == 0 && verticalStep == 0 && (forwardStep == 0 || forwardStep == 1)) continue;
                    class_243 direction = right.method_1021(horizontalStep)
                            .method_1019(up.method_1021(verticalStep))
                            .method_1019(normalizedForward.method_1021(forwardStep));
                    directions.add(direction.method_1029());
                }
            }
        }
        return directions;
    }

    private static class_243 mouthPosition(class_1309 player, class_243 direction) {
        // The origin sits 0.28 along the aim from the method_33571 point and 0.16 lower.
        return player.method_33571().method_1019(direction.method_1021(0.28)).method_1031(0.0, -0.16, 0.0);
    }

    /**
     * Only class_3222 with stored phrases get a message, and only when custom messages are
     * enabled. The phrase list is copied before picking an index. An empty result suppresses both
     * chat and wave text.
     */
    private static String randomSpeechMessage(class_1309 player) {
        if (!FatherSpeechConfig.current().useSpeechCustomMessages) return "";
        if (player instanceof class_3222 serverPlayer) {
            List<String> phrases = new ArrayList<>(PowerManager.getData(serverPlayer).getFatherSpeechPhrases());
            if (phrases.isEmpty()) return "";
            return phrases.get(player.method_6051().method_43048(phrases.size()));
        }
        return "";
    }

    /**
     * For example, " oh father " becomes "OH FATHER!" and "help!" becomes "HELP!". Locale.ROOT
     * keeps the case mapping independent of the server locale.
     */
    private static String screamMessage(String rawMessage) {
        String trimmed = rawMessage == null ? "" : rawMessage.trim();
        if (trimmed.isEmpty()) return "";
        String upper = trimmed.toUpperCase(Locale.ROOT);
        return upper.endsWith("!") ? upper : upper + "!";
    }

    private static void broadcastModifiedChat(class_1309 player, String screamMessage) {
        // Formats the line as "<name> MESSAGE". It is sent only when the speaker is a class_3222
        // attached to a server, so mob shouts produce no chat.
        class_2561 chat = class_2561.method_43470("<")
                .method_10852(player.method_5476())
                .method_27693("> ")
                .method_10852(class_2561.method_43470(screamMessage));
        if (player instanceof class_3222 serverPlayer && serverPlayer.method_5682() != null) {
            serverPlayer.method_5682().method_3760().method_43514(chat, false);
        }
    }

    /**
     * A box around the whole segment, grown by waveSize, prefilters candidates; the cone test then
     * keeps those within the widening radius. Example with range 20 and damage 10: a target 5
     * blocks out gets effect 0.75, damage 7.5 and knockback 1.8375 × 0.8375 ≈ 1.54. At 18 blocks
     * the effect is floored to 0.22.
     */
    private static void hitEntities(class_1309 player, class_3218 level, class_243 start, class_243 direction, double range, double waveSize, double damage, double trueDamage, double knockbackBase, int inputLockTicks, boolean holdPulse, Set<UUID> hitTargets) {
        class_243 end = start.method_1019(direction.method_1021(range));
        class_238 area = new class_238(start, end).method_1014(waveSize);
        for (class_1297 entity : level.method_8333(player, area, candidate -> candidate instanceof class_1309 living && living.method_5805())) {
            class_1309 target = (class_1309) entity;
            // Tendrils are left to affectProjectiles, which breaks them instead of damaging them.
            if (target instanceof BloodTendrilEntity) continue;
            class_243 targetCenter = target.method_19538().method_1031(0.0, target.method_17682() * 0.5, 0.0);
            class_243 fromStart = targetCenter.method_1020(start);
            double forwardDistance = fromStart.method_1026(direction);
            if (forwardDistance < 0.0 || forwardDistance > range) continue;
            double waveRadius = waveSize * (0.25 + 0.75 * forwardDistance / range);
            class_243 closest = start.method_1019(direction.method_1021(forwardDistance));
            double sideDistance = targetCenter.method_1022(closest);
            if (sideDistance > waveRadius + target.method_17681() * 0.5) continue;
            // Set.add returns false for a target already hit by another direction of the same
            // volley.
            if (!hitTargets.add(target.method_5667())) continue;
            double distanceFraction = range <= 0.0 ? 1.0 : Math.min(1.0, forwardDistance / range);
            double effectFraction = Math.max(MIN_EFFECT_FRACTION, 1.0 - distanceFraction);
            float finalDamage = (float) (damage * effectFraction);
            float finalTrueDamage = (float) (trueDamage * effectFraction);
            // Smaller entities are pushed harder: scale 0.25 gives 1/√0.25 = 2, capped by
            // smallEntityKnockbackMaximumMultiplier. Scale 1 or more gives 1. The 0.01 floor
            // avoids dividing by zero.
            double size = Math.max(0.01, EntitySizeManager.scale(target));
            double sizeMultiplier = Math.min(FatherSpeechConfig.current().smallEntityKnockbackMaximumMultiplier, Math.max(1.0, 1.0 / Math.sqrt(size)));
            double knockback = knockbackBase * (0.35 + effectFraction * 0.65) * sizeMultiplier;
            // class_1510 targets keep only 12% of both horizontal and upward push.
            if (target instanceof class_1510) knockback *= 0.12;
            target.field_6008 = 0;
            TranslucentManager.disruptInvisibility(target);
            IntangibilityManager.disruptIntangibility(target);
            if (finalDamage > 0.0F) target.method_5643(ModDamageTypes.source(level, ModDamageTypes.FATHER_SPEECH, player), finalDamage);
            // True damage follows only if the target survived the regular hit.
            if (target.method_5805() && finalTrueDamage > 0.0F) {
                target.field_6008 = 0;
                target.method_5643(ModDamageTypes.source(level, ModDamageTypes.FATHER_SPEECH_TRUE, player), finalTrueDamage);
            }
            if (!holdPulse) target.method_6092(new class_1293(class_1294.field_5909, FatherSpeechConfig.current().shockwaveSlownessTicks, FatherSpeechConfig.current().shockwaveSlownessAmplifier, false, true, true));
            double upwardPush = holdPulse ? 0.0 : LIFT * (0.45 + effectFraction * 0.55);
            if (target instanceof class_1510) upwardPush *= 0.12;
            target.method_5762(direction.field_1352 * knockback, direction.field_1351 * knockback + upwardPush, direction.field_1350 * knockback);
            target.field_6037 = true;
            if (target instanceof class_3222 targetPlayer) {
                ScreenShakeNetworking.send(targetPlayer, (float) (1.25 + effectFraction * 1.35F), 12);
                UncontrolledActivationManager.interruptInput(targetPlayer, inputLockTicks);
            } else if (target instanceof class_1308 mob && MobPowerManager.getEffectivePower(mob) != null) {
                MobPowerManager.interruptAbilities(mob, inputLockTicks);
            }
        }
    }

    /**
     * Negative amounts are treated as 0 and energy never drops below 0. Reaching 0 depletes at
     * once, so the delay starts from the pulse that emptied the pool. Each spend restarts the
     * idle-recharge wait.
     */
    private static void spendEnergy(class_1309 player, FatherState state, double amount) {
        if (EnergyModifiers.hasUnlimitedEnergy(player)) { state.energy = FatherSpeechConfig.current().maximumEnergy; state.idleTicks = 0; state.depletedRecharge = false; state.depletionDelayTicks = 0; return; }
        state.energy = Math.max(0.0, state.energy - Math.max(0.0, amount));
        state.idleTicks = 0;
        if (state.energy <= 0.0) deplete(state);
    }

    private static void deplete(FatherState state) {
        FatherSpeechConfig config = FatherSpeechConfig.current();
        state.energy = 0.0;
        // Taking the max keeps a running delay from being shortened by a repeated depletion.
        state.depletionDelayTicks = Math.max(state.depletionDelayTicks, config.depletionDelayTicks);
        state.depletedRecharge = true;
        // Also ends any hold, so a depleted pulse stream stops on the same tick.
        state.pressing = false;
        state.holdTicks = 0;
        state.holdWaveCooldownTicks = 0;
    }

    private static boolean isDepleted(FatherState state) {
        // Any of the three conditions counts. Energy can therefore be positive and still depleted
        // while depleted recharge runs.
        return state.depletedRecharge || state.depletionDelayTicks > 0 || state.energy <= 0.0;
    }

    /**
     * Uses the entity's facing rather than the AI aim, since no wave is fired. The self-damage,
     * the sound at the mouth position and the blood jet all come from config and fixed values.
     */
    private static void punishDepletedUse(class_1309 player) {
        class_243 direction = player.method_5828(1.0F).method_1029();
        class_243 mouth = mouthPosition(player, direction);
        player.method_5643(ModDamageTypes.source(serverWorld(player), ModDamageTypes.FATHER_SPEECH_DEPLETED), (float) FatherSpeechConfig.current().noEnergySelfDamage);
        serverWorld(player).method_43128(null, mouth.field_1352, mouth.field_1351, mouth.field_1350, class_3417.field_15111, class_3419.field_15248, 0.8F, 0.85F);
        PhysicalBloodEffects.mouthJet(serverWorld(player), player, 5, 1.0F);
    }

    /**
     * Only class_3222 receive the energy packet; mobs are kept in sync through syncMobEnergy
     * instead.
     */
    private static void sendEnergy(class_1309 player, FatherState state) {
        if (player instanceof class_3222 serverPlayer) OhFatherNetworking.sendEnergy(serverPlayer, (float) state.energy, isDepleted(state));
    }

    /**
     * Skipped when range or knockback is not positive. Granite bullets are handled by
     * GraniteBlastManager with their own id set. The rest pass the same cone test as hitEntities,
     * then each kind reacts differently: granite shots detonate, shards shatter, tendrils break,
     * and class_1678 takes 1 damage. Thrown blocks return to their thrower, and everything else is
     * re-aimed.
     */
    private static void affectProjectiles(class_1309 caster, class_3218 level, class_243 start, class_243 direction, double range, double waveSize, double knockbackBase, Set<UUID> affectedProjectiles, Set<Integer> affectedGraniteBullets) {
        if (range <= 0.0 || knockbackBase <= 0.0) return;
        GraniteBlastManager.redirectBullets(caster, level, start, direction, range, waveSize, knockbackBase, affectedGraniteBullets);
        class_243 end = start.method_1019(direction.method_1021(range));
        class_238 area = new class_238(start, end).method_1014(waveSize);
        for (class_1297 entity : level.method_8333(caster, area, candidate -> !candidate.method_31481() && (candidate instanceof class_1676 || candidate instanceof class_1678 || candidate instanceof GraniteHomingShotEntity || candidate instanceof GoldenBoyFireBlastEntity || candidate instanceof BloodShardEntity || candidate instanceof BloodTendrilEntity || candidate instanceof GrabbedBlockEntity block && block.isThrown()))) {
            if (affectedProjectiles.contains(entity.method_5667())) continue;
            class_243 center = entity.method_5829().method_1005();
            class_243 fromStart = center.method_1020(start);
            double forwardDistance = fromStart.method_1026(direction);
            if (forwardDistance < 0.0 || forwardDistance > range) continue;
            double waveRadius = waveSize * (0.25 + 0.75 * forwardDistance / range);
            class_243 closest = start.method_1019(direction.method_1021(forwardDistance));
            if (center.method_1022(closest) > waveRadius + entity.method_17681() * 0.5) continue;
            affectedProjectiles.add(entity.method_5667());
            if (entity instanceof GraniteHomingShotEntity graniteShot) {
                graniteShot.forceDetonate();
                continue;
            }
            if (entity instanceof BloodShardEntity bloodShard) {
                bloodShard.shatter();
                continue;
            }
            if (entity instanceof BloodTendrilEntity bloodTendril) {
                bloodTendril.forceBreak();
                continue;
            }
            if (entity instanceof class_1678 shulkerBullet) {
                shulkerBullet.method_5643(level.method_48963().method_48812(caster), 1.0F);
                continue;
            }
            double distanceFraction = Math.min(1.0, forwardDistance / range);
            double effectFraction = Math.max(MIN_EFFECT_FRACTION, 1.0 - distanceFraction);
            double knockback = knockbackBase * (0.35 + effectFraction * 0.65);
            // Keeps 20% of the old velocity and adds the wave push. With knockbackBase 2, that
            // push is 2.0 at the mouth and about 0.99 at the far end, where the effect is 0.22.
            class_243 redirected = entity.method_18798().method_1021(0.2).method_1019(direction.method_1021(knockback));
            if (entity instanceof GrabbedBlockEntity block) {
                class_1309 formerThrower = block.getThrower();
                class_243 returnDirection = formerThrower == null || !formerThrower.method_5805() ? direction : formerThrower.method_5829().method_1005().method_1020(center);
                GrabbedBlockManager.redirectThrown(block, caster, returnDirection);
                continue;
            }
            if (entity instanceof GoldenBoyFireBlastEntity golden) {
                golden.redirect(caster, redirected);
                continue;
            }
            // Re-owning class_1676 projectiles credits their later hits to the shouter.
            if (entity instanceof class_1676 projectile) projectile.method_7432(caster);
            entity.method_18799(redirected);
            entity.field_6037 = true;
        }
    }

    /**
     * Mobs start from their stored FATHER_SPEECH resource so energy survives between states;
     * everything else starts at maximum.
     */
    private static FatherState state(class_1309 player) {
        return STATES.computeIfAbsent(player.method_5667(), ignored -> new FatherState(
                player instanceof class_1308 mob
                        ? MobResourceAccess.get(mob, ModPowers.FATHER_SPEECH)
                        : FatherSpeechConfig.current().maximumEnergy));
    }

    /**
     * Casts a ray between the two points, excluding the listener. Any result other than
     * class_239.class_240.field_1333 counts as a wall.
     */
    private static boolean isBehindWall(class_1309 listener, class_3218 level, class_243 start, class_243 end) {
        return level.method_17742(new class_3959(start, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, listener)).method_17783() != class_239.class_240.field_1333;
    }

    /**
     * Creates the state if it is missing, so reading energy also starts tracking the player.
     */
    public static double passiveEnergy(class_3222 player) { return state(player).energy; }

    /**
     * Clamps the value into 0..maximumEnergy without changing the depletion flags or delay.
     */
    public static void setPassiveEnergy(class_3222 player, double value) {
        FatherSpeechConfig config = FatherSpeechConfig.current();
        state(player).energy = Math.max(0.0, Math.min(config.maximumEnergy, value));
    }

    public static double passiveMaximumEnergy() { return FatherSpeechConfig.current().maximumEnergy; }

    private static class_3218 serverWorld(class_1309 player) { return (class_3218) player.method_37908(); }

    private static boolean isSilenced(class_1309 player) {
        return player instanceof class_3222 serverPlayer && PowerSilenceManager.isSilenced(serverPlayer);
    }

    private static double adjustedResourceCost(class_1309 player, double amount) {
        // Entities that are not class_1308 are cast to class_3222, so callers must pass one of
        // those two types.
        return player instanceof class_1308 mob ? MobVSystemManager.adjustResourceCost(mob, amount) : VSystemManager.adjustResourceCost((class_3222) player, amount);
    }

    /**
     * Written every tick, so the mob's stored resource matches the state that state() would
     * reload.
     */
    private static void syncMobEnergy(class_1309 player, FatherState state) {
        if (player instanceof class_1308 mob) MobResourceAccess.set(mob, ModPowers.FATHER_SPEECH, state.energy);
    }

    /**
     * Groups the AI session fields (cast, active, finished, aim), the energy and recharge fields,
     * and the hold timeline fields read by tickUse. aiDirection defaults to +Z but is read only
     * while a session is active.
     */
    private static final class FatherState {
        private Cast aiCast;
        private boolean aiSessionActive;
        private boolean aiFinished;
        private double energy; private int idleTicks; private int quickCooldownTicks; private int depletionDelayTicks; private boolean depletedRecharge; private boolean pressing; private boolean firedHoldWave; private int holdTicks; private int holdWaveCooldownTicks; private int holdDragonSoundCooldownTicks;
        private class_243 aiDirection = new class_243(0, 0, 1);
        private FatherState(double maximumEnergy) { this.energy = maximumEnergy; }
    }
}
