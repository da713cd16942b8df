/*
 * Runs the server-side state machine for super-strength abilities used by players and by mob
 * casters: a grab-and-hold on slot 1, a ground pound on slot 3, a forward clap on slot 4, and a
 * lunge cast that only mobs start here. Each entity's Session in SESSIONS holds its current State,
 * tick counters, held target and hit bookkeeping. A separate per-player EnergyState pool pays for
 * player casts. Players drive their sessions through press and releaseKey, and the END_SERVER_TICK
 * loop advances them. Mobs drive theirs through start and the PowerCaster overload of tick, which
 * their caller must invoke each tick. Both paths share beginWindup, tickSession and finish.
 */
package lorvalin.compoundv.strength;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.effect.ScreenShakeNetworking;
import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.passive.energy.EnergyModifiers;
import lorvalin.compoundv.power.GrabOwnershipManager;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.caster.PowerCaster;
import lorvalin.compoundv.power.mob.MobVSystemManager;
import lorvalin.compoundv.sound.VanillaAbilitySoundscape;
import lorvalin.compoundv.speed.SandevistanManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Static-only holder; all state lives in the two maps below, keyed by entity UUID.
 */
public final class QueenMaeveAbilityManager {
    /**
     * GROUND_WINDUP leads to GROUND_WAVE and CLAP_WINDUP leads to CLAP_WAVE. CANCELLING lasts
     * until the next tickSession, which finishes the session back to IDLE.
     */
    public enum State { IDLE, GRAB_HELD, GROUND_WINDUP, GROUND_WAVE, CLAP_WINDUP, CLAP_WAVE, CANCELLING }
    public enum MobCast { LUNGE, GROUND_POUND, CLAP }

    /**
     * An entry stays only while its state is not IDLE or a key press is still awaiting release;
     * removeIfEmpty drops it otherwise. Player and mob sessions share this map.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Created lazily by energyState. Removed on disconnect, on revoke, or when the server tick
     * finds that the player lacks the power.
     */
    private static final Map<UUID, EnergyState> ENERGY_STATES = new HashMap<>();
    /**
     * Total clap animation length used by blocksAction. Wave ticks stay blocked for this value
     * minus clapWindupTicks, so windup plus blocked wave time is 30. For example, a 12-tick windup
     * leaves 18 blocked wave ticks, and a windup of 30 or more leaves none.
     */
    private static final int CLAP_ANIMATION_TICKS = 30;

    private QueenMaeveAbilityManager() {}

    /**
     * Hooks the tick loop, disconnect cleanup and respawn copy into Fabric events; each call adds
     * another set of listeners, so this belongs in one-time initialisation.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(QueenMaeveAbilityManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // No broadcast is sent because the player is leaving. The energy entry goes too, so a
            // rejoin starts from a fresh pool.
            clear(handler.field_14140, false);
            ENERGY_STATES.remove(handler.field_14140.method_5667());
        });
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
            // The old entity's session is dropped and the new entity is shown as IDLE.
            // ENERGY_STATES is not touched, so the UUID-keyed energy entry is kept.
            clear(oldPlayer, false);
            QueenMaeveAbilityNetworking.broadcastState(newPlayer, State.IDLE, -1, class_243.field_1353);
        });
    }

    /**
     * Requires a live caster holding SUPER_STRENGTH and no running session, meaning either none or
     * an IDLE one without a mobAction. Pending awaitingRelease entries do not block a mob start. A
     * lunge additionally needs method_24828 to be true on the entity.
     */
    public static boolean canStart(PowerCaster caster, MobCast cast) {
        if (caster == null || cast == null || !caster.alive() || !caster.has(ModPowers.SUPER_STRENGTH)) return false;
        Session session = SESSIONS.get(caster.uuid());
        return (session == null || (session.state == State.IDLE
            && session.mobAction == null))
            && (cast != MobCast.LUNGE || caster.entity().method_24828());
    }

    /**
     * Charges the cost before anything starts, scaled through MobVSystemManager when the caster is
     * a class_1308. It then either delegates a lunge to SuperStrengthManager or enters a windup.
     * It returns whether the cast is now running.
     */
    public static boolean start(PowerCaster caster, MobCast cast) {
        if (!canStart(caster, cast)) return false;
        double rawCost = rawEnergyCost(cast);
        double cost = caster.entity() instanceof class_1308 mob
            ? MobVSystemManager.adjustResourceCost(mob, rawCost)
            : rawCost;
        if (!caster.resources().tryConsume(ModPowers.SUPER_STRENGTH.getId(), cost)) return false;

        // mobSession routes the session through tick(PowerCaster). The server tick loop only walks
        // players, so a mob session advances only when its caller ticks it.
        Session session = session(caster.entity());
        session.mobSession = true;
        session.mobAction = cast;
        if (cast == MobCast.LUNGE) {
            boolean started = SuperStrengthManager.performLunge(caster);
            if (!started) {
                // Refunds the exact adjusted cost that tryConsume took by writing back the current
                // value plus cost. The session flags are then reset so the unused session can be
                // dropped.
                caster.resources().set(
                    ModPowers.SUPER_STRENGTH.getId(),
                    caster.resources().get(ModPowers.SUPER_STRENGTH.getId()) + cost
                );
                session.mobSession = false;
                session.mobAction = null;
                removeIfEmpty(caster.uuid(), session);
            }
            return started;
        }
        // Slot numbers 3 and 4 match the player keys, so activeSlot means the same thing for both
        // kinds of caster.
        beginWindup(caster.entity(), session,
            cast == MobCast.GROUND_POUND ? State.GROUND_WINDUP : State.CLAP_WINDUP,
            cast == MobCast.GROUND_POUND ? 3 : 4);
        // beginWindup always sets a windup state, so in practice this is true once the cost has
        // been paid.
        return session.state != State.IDLE;
    }

    /**
     * Returns true while the mob cast is still running. Losing the power or dying aborts through
     * stop with cancel. A session that is missing or not a mob session returns false untouched.
     */
    public static boolean tick(PowerCaster caster) {
        if (caster == null) return false;
        Session session = SESSIONS.get(caster.uuid());
        if (session == null || !session.mobSession) return false;
        if (!canUse(caster.entity())) {
            stop(caster, true);
            return false;
        }
        if (session.mobAction == MobCast.LUNGE) {
            // The lunge itself lives in SuperStrengthManager. This session only mirrors it and
            // finishes once that manager reports the lunge is over.
            SuperStrengthManager.tick(caster.entity(), caster.lockedTarget());
            if (!SuperStrengthManager.isLungeActive(caster)) {
                finish(caster.entity(), session);
                return false;
            }
            return true;
        }
        tickSession(caster.entity(), session);
        return session.state != State.IDLE;
    }

    public static boolean isActive(PowerCaster caster) {
        Session session = caster == null ? null : SESSIONS.get(caster.uuid());
        return session != null && session.mobSession && (session.mobAction == MobCast.LUNGE || session.state != State.IDLE);
    }

    /**
     * With aborted set, cancel first releases any grab and broadcasts CANCELLING. The lunge is
     * then stopped and finish resets to IDLE and removes the session if nothing is pending.
     */
    public static void stop(PowerCaster caster, boolean aborted) {
        if (caster == null) return;
        Session session = SESSIONS.get(caster.uuid());
        if (session == null) return;
        if (aborted) cancel(caster.entity(), session);
        SuperStrengthManager.stop(caster.entity());
        finish(caster.entity(), session);
    }

    /**
     * Key handling in order: GrabbedBlockManager may consume the press first, and slots already
     * awaiting release are swallowed. Slot 1 while holding drops the target. Another slot while
     * busy cancels the running ability, and the same slot while busy is ignored. An idle session
     * starts the slot's ability. session(player) creates an entry eagerly, so each early exit
     * calls removeIfEmpty or leaves the next tick to remove it.
     */
    public static void press(class_3222 player, int slot) {
        if (slot < 1 || slot > 4 || !canUse(player)) return;
        if (GrabbedBlockManager.handleAbilityPress(player, slot, 1)) return;
        Session session = session(player);
        if (session.awaitingRelease.contains(slot)) return;
        if (slot == 1 && session.state == State.GRAB_HELD) {
            // Drops the target with its velocity reset, and marks slot 1 as awaiting release so
            // holding the key does not grab again at once.
            releaseGrab(player, session, false);
            session.awaitingRelease.add(slot);
            finish(player, session);
            return;
        }
        if (session.state != State.IDLE) {
            if (session.activeSlot == slot) return;
            // The cancel takes effect through CANCELLING on the next tick. Marking the new slot
            // means the key must be released before that ability can start.
            cancel(player, session);
            session.awaitingRelease.add(slot);
            return;
        }
        switch (slot) {
            case 1 -> beginGrab(player, session);
            // Slot 2 starts nothing here; this only discards the entry just created if it is
            // empty.
            case 2 -> removeIfEmpty(player.method_5667(), session);
            case 3 -> {
                // The ground pound needs method_24828 to be true. On failure the slot is marked as
                // awaiting release so a held key does not retry every press event.
                if (!player.method_24828()) {
                    session.awaitingRelease.add(slot);
                    removeIfEmpty(player.method_5667(), session);
                    return;
                }
                // The ground pound and the clap both charge homelanderShockwaveEnergyCost. With
                // notify true, a shortfall shows the not-enough-energy message in the action bar.
                if (!trySpendEnergy(player, LaserConfig.current().homelanderShockwaveEnergyCost, true)) {
                    session.awaitingRelease.add(slot);
                    removeIfEmpty(player.method_5667(), session);
                    return;
                }
                beginWindup(player, session, State.GROUND_WINDUP, 3);
            }
            case 4 -> {
                if (!trySpendEnergy(player, LaserConfig.current().homelanderShockwaveEnergyCost, true)) {
                    session.awaitingRelease.add(slot);
                    removeIfEmpty(player.method_5667(), session);
                    return;
                }
                beginWindup(player, session, State.CLAP_WINDUP, 4);
            }
        }
    }

    /**
     * Cancels an already running ability on a new key press and swallows that press until the key is released.
     */
    public static boolean consumeExistingAbilityPress(class_3222 player, int slot) {
        // Unlike press, this never creates a session. It returns true when the press was
        // swallowed, either because the key is still awaiting release or because it just cancelled
        // a running ability.
        Session session = SESSIONS.get(player.method_5667());
        if (session == null) return false;
        if (session.awaitingRelease.contains(slot)) return true;
        if (session.state != State.IDLE) {
            cancel(player, session);
            session.awaitingRelease.add(slot);
            return true;
        }
        return false;
    }

    public static void releaseKey(class_3222 player, int slot) {
        Session session = SESSIONS.get(player.method_5667());
        if (session != null) {
            // Freeing the slot lets an IDLE session with no other pending keys leave the map.
            session.awaitingRelease.remove(slot);
            removeIfEmpty(player.method_5667(), session);
        }
    }

    /**
     * Ownership is released before the throw, and throwTarget gets the recorded gravity flag. This
     * path skips releaseGrab, so the drop sound and restoreTarget do not run. If the target can no
     * longer be resolved, the grab still ends and the method still returns true.
     */
    public static boolean throwGrabbed(class_3222 player) {
        Session session = SESSIONS.get(player.method_5667());
        if (session == null || session.state != State.GRAB_HELD) return false;
        class_1309 target = resolveTarget(player, session);
        GrabOwnershipManager.release(player, session.targetUuid);
        if (target != null) {
            VanillaAbilitySoundscape.grabThrow(player.method_51469(), target.method_5829().method_1005());
            CopiedStrengthAbilityMechanics.throwTarget(player, target, session.targetHadNoGravity);
        }
        session.targetUuid = null;
        session.targetId = -1;
        session.heldTarget = null;
        finish(player, session);
        return true;
    }

    /**
     * True only while the holder is in GRAB_HELD and the stored UUID matches the target's.
     */
    public static boolean isGrabbedBy(class_3222 holder, class_1309 target) {
        Session session = SESSIONS.get(holder.method_5667());
        return session != null && session.state == State.GRAB_HELD
            && session.targetUuid != null && session.targetUuid.equals(target.method_5667());
    }
    public static boolean blocksAction(class_3222 player) {
        Session session = SESSIONS.get(player.method_5667());
        // Because && binds tighter than ||, the stateTicks limit applies only to CLAP_WAVE. Both
        // windups and the whole ground wave block actions throughout. For example, with
        // clapWindupTicks 12 the clap wave blocks during its wave ticks 0 to 17.
        return session != null && (session.state == State.GROUND_WINDUP
            || session.state == State.GROUND_WAVE
            || session.state == State.CLAP_WINDUP
            || session.state == State.CLAP_WAVE && session.stateTicks < Math.max(0, CLAP_ANIMATION_TICKS - LaserConfig.current().clapWindupTicks));
    }

    public static boolean blocksMovement(class_3222 player) {
        Session session = SESSIONS.get(player.method_5667());
        // Only the ground pound phases pin the caster; the clap leaves movement free.
        return session != null && (session.state == State.GROUND_WINDUP || session.state == State.GROUND_WAVE);
    }

    public static void clear(class_3222 player, boolean broadcast) {
        // Removes the session whatever its state, including pending key releases, and drops any
        // grab. Energy is not touched.
        Session session = SESSIONS.remove(player.method_5667());
        if (session == null) return;
        releaseGrab(player, session, false);
        if (broadcast) QueenMaeveAbilityNetworking.broadcastState(player, State.IDLE, -1, class_243.field_1353);
    }

    /**
     * Every grant starts the player at full maximum energy and sends it at once.
     */
    public static void onGranted(class_3222 player) {
        EnergyState state = new EnergyState(SuperStrengthConfig.current().maximumEnergy);
        ENERGY_STATES.put(player.method_5667(), state);
        syncEnergy(player, state, true);
    }

    public static void onRevoked(class_3222 player) {
        // Clearing with a broadcast lets clients return the player to IDLE before the energy pool
        // is dropped.
        clear(player, true);
        ENERGY_STATES.remove(player.method_5667());
    }

    /**
     * Spends first, then refunds if SuperStrengthManager could not start the lunge. The refund
     * re-applies the same VSystemManager adjustment to the raw cost.
     */
    public static boolean performPlayerLunge(class_3222 player) {
        double cost = SuperStrengthConfig.current().lungeEnergyCost;
        if (!trySpendEnergy(player, cost, true)) return false;
        if (SuperStrengthManager.performLunge(player)) return true;
        refundEnergy(player, cost);
        return false;
    }

    public static double energy(class_3222 player) {
        // Reading creates a full pool for players who have none yet.
        return energyState(player).energy;
    }

    public static double passiveMaximumEnergy() {
        return SuperStrengthConfig.current().maximumEnergy;
    }

    public static void setPassiveEnergy(class_3222 player, double value) {
        EnergyState state = energyState(player);
        // Clamped to the range from 0 to the configured maximum. For example, with a maximum of
        // 100, a value of 150 stores 100 and a value of -5 stores 0.
        state.energy = Math.max(0.0, Math.min(SuperStrengthConfig.current().maximumEnergy, value));
        syncEnergy(player, state, true);
    }

    /**
     * Runs every server tick for each online player. Energy recharges only for power holders, and
     * other players lose their pool. A session is cleared with a broadcast once the player can no
     * longer use the power or has changed worlds since the session was created. When
     * SandevistanManager.shouldAdvance is false the session pauses that tick, but energy still
     * ticks.
     */
    private static void tick(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            if (PowerAbilityAccess.has(player, ModPowers.SUPER_STRENGTH)) tickEnergy(player);
            else ENERGY_STATES.remove(player.method_5667());

            Session session = SESSIONS.get(player.method_5667());
            if (session == null) continue;
            if (!canUse(player) || !session.worldKey.equals(player.method_51469().method_27983())) {
                clear(player, true);
                continue;
            }
            if (!SandevistanManager.shouldAdvance(player)) continue;
            tickSession(player, session);
        }
    }

    private static double rawEnergyCost(MobCast cast) {
        return cast == MobCast.LUNGE ? SuperStrengthConfig.current().lungeEnergyCost : LaserConfig.current().homelanderShockwaveEnergyCost;
    }

    /**
     * A zero or negative cost is free and does not even sync. Unlimited energy refills to the
     * maximum instead of spending. Otherwise the cost adjusted by VSystemManager is compared with
     * a 1e-6 tolerance, so 24.9999999 energy pays a cost of 25. A successful spend also stamps
     * lastUseTick, which restarts the recharge delay.
     */
    private static boolean trySpendEnergy(class_3222 player, double rawCost, boolean notify) {
        if (rawCost <= 0.0) return true;
        EnergyState state = energyState(player);
        SuperStrengthConfig config = SuperStrengthConfig.current();
        if (EnergyModifiers.hasUnlimitedEnergy(player)) {
            state.energy = config.maximumEnergy;
            return true;
        }
        double cost = VSystemManager.adjustResourceCost(player, rawCost);
        if (state.energy + 0.000001 < cost) {
            if (notify) player.method_7353(class_2561.method_43471("message.compoundv.not_enough_energy"), true);
            syncEnergy(player, state, true);
            return false;
        }
        // The floor at 0 covers the tolerance case. For example, 24.9999995 minus 25 stores 0
        // rather than a tiny negative value.
        state.energy = Math.max(0.0, state.energy - cost);
        state.lastUseTick = player.method_51469().method_8510();
        syncEnergy(player, state, true);
        return true;
    }

    /**
     * Capped at the maximum. lastUseTick is left as it is, so the recharge delay still counts from
     * the spend.
     */
    private static void refundEnergy(class_3222 player, double rawCost) {
        EnergyState state = energyState(player);
        state.energy = Math.min(SuperStrengthConfig.current().maximumEnergy,
            state.energy + VSystemManager.adjustResourceCost(player, rawCost));
        syncEnergy(player, state, true);
    }

    /**
     * Recharge waits rechargeDelayTicks after the last spend, then adds idleRechargePerSecond / 20
     * each tick, passed through EnergyModifiers. For example, with a delay of 40 and 10 per
     * second, a spend at world tick 1000 starts recharging at 1040 with a base of 0.5 per tick.
     */
    private static void tickEnergy(class_3222 player) {
        EnergyState state = energyState(player);
        SuperStrengthConfig config = SuperStrengthConfig.current();
        long now = player.method_51469().method_8510();
        if (EnergyModifiers.hasUnlimitedEnergy(player)) {
            state.energy = config.maximumEnergy;
        } else if (now - state.lastUseTick >= config.rechargeDelayTicks && state.energy < config.maximumEnergy) {
            state.energy = Math.min(config.maximumEnergy,
                state.energy + EnergyModifiers.modifyRecharge(player, config.idleRechargePerSecond / 20.0));
        }
        // Unforced, so the rate limit in syncEnergy applies.
        syncEnergy(player, state, false);
    }

    private static EnergyState energyState(class_3222 player) {
        SuperStrengthConfig config = SuperStrengthConfig.current();
        // New pools start full.
        EnergyState state = ENERGY_STATES.computeIfAbsent(player.method_5667(), ignored -> new EnergyState(config.maximumEnergy));
        // Clamp stored energy when the configured maximum has dropped.
        state.energy = Math.min(state.energy, config.maximumEnergy);
        return state;
    }

    /**
     * An unforced send is skipped only when energy moved by less than 0.05 and fewer than 20 ticks
     * have passed since the last send. A larger change or the 20-tick deadline sends the current
     * value. Forced calls always send.
     */
    private static void syncEnergy(class_3222 player, EnergyState state, boolean force) {
        long now = player.method_51469().method_8510();
        if (!force && Math.abs(state.energy - state.lastSyncedEnergy) < 0.05 && now < state.nextSyncTick) return;
        state.lastSyncedEnergy = state.energy;
        state.nextSyncTick = now + 20L;
        QueenMaeveAbilityNetworking.sendEnergy(player, state.energy, SuperStrengthConfig.current().maximumEnergy);
    }

    /**
     * A non-player in GRAB_HELD is finished at once, since grab ticking needs a player. An IDLE
     * session left by a failed start is removed here unless keys are still pending.
     */
    private static void tickSession(class_1309 owner, Session session) {
        switch (session.state) {
            case GRAB_HELD -> { if (owner instanceof class_3222 player) tickGrab(player, session); else finish(owner, session); }
            case GROUND_WINDUP -> tickGroundWindup(owner, session);
            case GROUND_WAVE -> tickGroundWave(owner, session);
            case CLAP_WINDUP -> tickClapWindup(owner, session);
            case CLAP_WAVE -> tickClapWave(owner, session);
            case CANCELLING -> finish(owner, session);
            default -> removeIfEmpty(owner.method_5667(), session);
        }
    }

    /**
     * Claims the target through GrabOwnershipManager, registering clear(player, true) as the
     * callback. The target's no-gravity flag is stored so restoreTarget or throwTarget can put it
     * back. With no raycast hit or a refused claim, the session stays IDLE.
     */
    private static void beginGrab(class_3222 player, Session session) {
        class_1309 target = CopiedStrengthAbilityMechanics.raycastTarget(player);
        if (target == null) return;
        if (!GrabOwnershipManager.claim(player, target, QueenMaeveAbilityManager.class, () -> clear(player, true))) return;
        session.state = State.GRAB_HELD;
        session.activeSlot = 1;
        session.targetUuid = target.method_5667();
        session.targetId = target.method_5628();
        session.heldTarget = target;
        session.targetHadNoGravity = target.method_5740();
        session.stateTicks = 0;
        session.lastAnchor = CopiedStrengthAbilityMechanics.grabAnchor(player, target);
        VanillaAbilitySoundscape.grabAcquire(player.method_51469(), session.lastAnchor, target.method_5829().method_1005());
        QueenMaeveAbilityNetworking.broadcastState(player, session.state, target.method_5628(), session.lastAnchor);
    }

    private static void tickGrab(class_3222 player, Session session) {
        class_1309 target = resolveTarget(player, session);
        // Ends the grab when the target is gone, has moved to another world, or is no longer valid
        // for this player.
        if (target == null || target.method_37908() != player.method_37908() || !CopiedStrengthAbilityMechanics.validTarget(player, target)) {
            releaseGrab(player, session, false);
            finish(player, session);
            return;
        }
        session.lastAnchor = CopiedStrengthAbilityMechanics.holdTarget(player, target);
        // The hold pulse plays at stateTicks 20, 40 and so on. The check reads the count before
        // the increment below.
        if (session.stateTicks > 0 && session.stateTicks % 20 == 0) {
            VanillaAbilitySoundscape.grabHoldPulse(player.method_51469(), target.method_5829().method_1005());
        }
        // The post-increment means state broadcasts go out when the pre-increment count is even,
        // that is on every second tick starting at 0.
        if ((session.stateTicks++ & 1) == 0) {
            QueenMaeveAbilityNetworking.broadcastState(player, session.state, target.method_5628(), session.lastAnchor);
        }
    }

    /**
     * Shared by player and mob casts. Only the ground pound records a locked position, the ground
     * layer Y and the support blocks to protect, so the lift does not remove the caster's footing.
     * The clap windup sound plays at 70% of the caster's height.
     */
    private static void beginWindup(class_1309 player, Session session, State state, int slot) {
        session.state = state;
        session.activeSlot = slot;
        session.stateTicks = 0;
        if (state == State.GROUND_WINDUP) {
            // Hold the caster at its current position until the wave starts.
            session.lockedPosition = player.method_19538();
            session.groundLayerY = CopiedStrengthAbilityMechanics.findGroundLayerY(player);
            CopiedStrengthAbilityMechanics.captureSupportBlocks(player, session.groundLayerY, session.protectedGroundBlocks);
            CopiedStrengthAbilityMechanics.lockCaster(player, session.lockedPosition);
        }
        if (state == State.GROUND_WINDUP) {
            VanillaAbilitySoundscape.groundPoundWindup((class_3218) player.method_37908(), player.method_19538());
        } else {
            VanillaAbilitySoundscape.clapWindup((class_3218) player.method_37908(), player.method_19538().method_1031(0.0, player.method_17682() * 0.7, 0.0));
        }
        QueenMaeveAbilityNetworking.broadcastState(player, state, -1, player.method_19538());
    }

    /**
     * The caster is re-locked every tick. The accent plays at windupTicks - 2 with a floor of 1,
     * for example tick 8 of 10. The wave starts on the tick stateTicks reaches windupTicks, which
     * is the first tick when windupTicks is 1 or less.
     */
    private static void tickGroundWindup(class_1309 player, Session session) {
        CopiedStrengthAbilityMechanics.lockCaster(player, session.lockedPosition);
        int windupTicks = LaserConfig.current().groundPoundWindupTicks;
        session.stateTicks++;
        if (session.stateTicks == Math.max(1, windupTicks - 2)) {
            VanillaAbilitySoundscape.groundPoundAccent((class_3218) player.method_37908(), player.method_19538());
        }
        if (session.stateTicks < windupTicks) return;

        LaserConfig config = LaserConfig.current();
        session.state = State.GROUND_WAVE;
        session.stateTicks = 0;
        session.previousDistance = 0.0;
        // The wave origin is the caster's position when the wave starts, which the lock holds at
        // the windup position.
        session.origin = player.method_19538();
        session.hitEntities.clear();
        session.processedBlocks.clear();

        class_3218 serverWorld = (class_3218) player.method_37908();
        serverWorld.method_43128(null, session.origin.field_1352, session.origin.field_1351, session.origin.field_1350,
            class_3417.field_15152, class_3419.field_15248, 1.25f, 0.72f);
        if (player instanceof class_3222 serverPlayer) {
            ScreenShakeNetworking.send(serverPlayer, 0.9f, 10);
        }
        QueenMaeveAbilityNetworking.broadcastState(player, session.state, -1, session.origin);
        // Player casts broadcast the wave from the world and origin, mob casts from the entity.
        // Both carry the radius, the speed and a random long from the world's random.
        if (player instanceof class_3222) {
            QueenMaeveAbilityNetworking.broadcastGroundWave(
                serverWorld, session.origin, config.groundPoundRadius, config.groundPoundSpeed,
                serverWorld.field_9229.method_43055());
        } else {
            QueenMaeveAbilityNetworking.broadcastGroundWave(
                player, session.origin, config.groundPoundRadius, config.groundPoundSpeed,
                serverWorld.field_9229.method_43055());
        }
    }

    /**
     * The ring grows by groundPoundSpeed each tick up to groundPoundRadius. For example, radius 10
     * and speed 2.5 reach 2.5, 5, 7.5 and 10 and finish on the fourth tick. The search box extends
     * 1.5 past the ring horizontally and 5 vertically.
     */
    private static void tickGroundWave(class_1309 player, Session session) {
        CopiedStrengthAbilityMechanics.lockCaster(player, session.lockedPosition);
        LaserConfig config = LaserConfig.current();
        double nextDistance = Math.min(config.groundPoundRadius, session.previousDistance + config.groundPoundSpeed);
        class_3218 serverWorld = (class_3218) player.method_37908();
        class_238 area = new class_238(session.origin, session.origin)
            .method_1009(nextDistance + 1.5, 5.0, nextDistance + 1.5);

        List<class_1309> targets = serverWorld.method_8390(class_1309.class, area,
            entity -> entity.method_5805() && !entity.method_7325() && entity != player);
        for (class_1309 target : targets) {
            if (session.hitEntities.contains(target.method_5667())) continue;
            double dx = target.method_23317() - session.origin.field_1352;
            double dz = target.method_23321() - session.origin.field_1350;
            double distance = Math.sqrt(dx * dx + dz * dz);
            // Only entities whose horizontal distance, widened by half their width, overlaps the
            // band this tick swept between previousDistance and nextDistance are hit. hitEntities
            // stops a second hit in the same wave.
            if (distance > nextDistance + target.method_17681() * 0.5
                || distance + target.method_17681() * 0.5 < session.previousDistance) continue;
            if (!CopiedStrengthAbilityMechanics.exposed(
                serverWorld, session.origin.method_1031(0.0, 0.35, 0.0), target)) continue;

            session.hitEntities.add(target.method_5667());
            // Applies damage and then replaces only the vertical velocity with
            // groundPoundEntityLaunch, keeping the target's horizontal motion.
            target.method_5643(ModDamageTypes.source(serverWorld, ModDamageTypes.HOMELANDER_GROUND_POUND, player),
                (float) config.groundPoundDamage);
            class_243 velocity = target.method_18798();
            target.method_18800(velocity.field_1352, config.groundPoundEntityLaunch, velocity.field_1350);
            if (target instanceof class_3222 hitPlayer) {}
        }

        ScreenShakeNetworking.broadcast(serverWorld, session.origin, 32.0, 0.65f, 8, null);
        // Lifts blocks in the same band; protectedGroundBlocks and processedBlocks keep the
        // caster's support untouched and each block handled once.
        CopiedStrengthAbilityMechanics.liftGroundBlocks(
            player, session.origin, session.groundLayerY, session.previousDistance,
            nextDistance, session.protectedGroundBlocks, session.processedBlocks);

        session.previousDistance = nextDistance;
        // The small tolerance makes the final step, clamped to the radius, end the wave despite
        // rounding.
        if (nextDistance >= config.groundPoundRadius - 0.0001) finish(player, session);
    }

    /**
     * Follows the same windup timing as the ground pound but never locks the caster.
     */
    private static void tickClapWindup(class_1309 player, Session session) {
        int windupTicks = LaserConfig.current().clapWindupTicks;
        session.stateTicks++;
        if (session.stateTicks == Math.max(1, windupTicks - 2)) {
            VanillaAbilitySoundscape.clapAccent((class_3218) player.method_37908(),
                player.method_19538().method_1031(0.0, player.method_17682() * 0.7, 0.0));
        }
        if (session.stateTicks < windupTicks) return;
        LaserConfig config = LaserConfig.current();
        session.state = State.CLAP_WAVE;
        session.stateTicks = 0;
        session.previousDistance = 0.0;
        // The direction, origin and pushOrigin are fixed when the wave starts, so the clap keeps
        // its path and knockback centre even if the caster moves or turns afterwards.
        class_243 flattenedForward = CopiedStrengthAbilityMechanics.clapForward(player);
        session.origin = CopiedStrengthAbilityMechanics.clapOrigin(player, flattenedForward);
        session.direction = flattenedForward.method_1036(new class_243(0.0, 1.0, 0.0)).method_1029();
        session.pushOrigin = player.method_5829().method_1005();
        session.hitEntities.clear();
        class_3218 serverWorld = (class_3218) player.method_37908();
        serverWorld.method_43128(null, session.origin.field_1352, session.origin.field_1351, session.origin.field_1350,
            class_3417.field_38830, class_3419.field_15248, 1.15f, 1.3f);
        if (player instanceof class_3222 serverPlayer) {
            ScreenShakeNetworking.send(serverPlayer, 0.55f, 7);
        }
        QueenMaeveAbilityNetworking.broadcastState(player, session.state, -1, session.origin);
        if (player instanceof class_3222) {
            QueenMaeveAbilityNetworking.broadcastClapWave(
                serverWorld, session.origin, session.direction, config.clapRange,
                config.clapSpeed, config.clapRadius, serverWorld.field_9229.method_43055());
        } else {
            QueenMaeveAbilityNetworking.broadcastClapWave(
                player, session.origin, session.direction, config.clapRange,
                config.clapSpeed, config.clapRadius, serverWorld.field_9229.method_43055());
        }
    }

    private static void tickClapWave(class_1309 player, Session session) {
        LaserConfig config = LaserConfig.current();
        // Advances by clapSpeed per tick up to clapRange. For example, range 12 and speed 3 finish
        // on the fourth tick. The cube search box is only a coarse filter, and
        // intersectsExpandingClap decides real hits.
        double nextDistance = Math.min(config.clapRange, session.previousDistance + config.clapSpeed);
        class_3218 serverWorld = (class_3218) player.method_37908();
        class_238 area = new class_238(session.origin, session.origin)
            .method_1014(nextDistance + config.clapRadius + config.clapThickness);

        List<class_1309> targets = serverWorld.method_8390(class_1309.class, area,
            entity -> entity.method_5805() && !entity.method_7325() && entity != player);
        for (class_1309 target : targets) {
            if (session.hitEntities.contains(target.method_5667())) continue;
            if (!CopiedStrengthAbilityMechanics.intersectsExpandingClap(
                target, session.origin, session.direction, session.previousDistance,
                nextDistance, config.clapRadius, config.clapThickness)) continue;
            if (!CopiedStrengthAbilityMechanics.exposed(serverWorld, session.origin, target)) continue;

            session.hitEntities.add(target.method_5667());
            double hitDistance = ClapWaveMechanics.radialDistance(
                session.origin, session.direction, target.method_5829().method_1005());
            // Damage is scaled by ClapWaveMechanics from the hit's radial distance against
            // clapRange.
            target.method_5643(ModDamageTypes.source(serverWorld, ModDamageTypes.HOMELANDER_CLAP, player),
                ClapWaveMechanics.damage(config.clapDamage, hitDistance, config.clapRange));
            class_243 away = target.method_5829().method_1005().method_1020(session.pushOrigin);
            // A target sitting on pushOrigin would have no direction to push along, so it is
            // pushed straight up instead.
            if (away.method_1027() < 1.0e-5) away = new class_243(0.0, 1.0, 0.0);
            // Horizontal push strength comes from normalising the away vector. clapPushVertical is
            // then added on top of the impulse's own vertical part.
            class_243 impulse = away.method_1029().method_1021(config.clapPushHorizontal);
            target.method_5762(impulse.field_1352, impulse.field_1351 + config.clapPushVertical, impulse.field_1350);
            if (target instanceof class_3222 hitPlayer) {}
        }

        ScreenShakeNetworking.broadcast(serverWorld, session.pushOrigin, 32.0, 0.75f, 8, null);
        session.previousDistance = nextDistance;
        session.stateTicks++;
        if (nextDistance >= config.clapRange - 0.0001) finish(player, session);
    }

    /**
     * The cached reference is reused while its UUID matches and the claim is live. Otherwise the
     * UUID is looked up in the player's world and the result cached. It returns null when the
     * claim is no longer live.
     */
    private static class_1309 resolveTarget(class_3222 player, Session session) {
        if (session.targetUuid == null) return null;
        if (session.heldTarget != null
            && session.targetUuid.equals(session.heldTarget.method_5667())
            && GrabOwnershipManager.isClaimTargetLive(player, session.heldTarget)) return session.heldTarget;
        class_1297 entity = player.method_51469().method_14190(session.targetUuid);
        if (entity instanceof class_1309 living
            && GrabOwnershipManager.isClaimTargetLive(player, living)) {
            session.heldTarget = living;
            return living;
        }
        return null;
    }
    /**
     * Safe to call with no grab: the fields are reset either way. Every caller passes false, so
     * restoreTarget is always asked to reset velocity.
     */
    private static void releaseGrab(class_3222 player, Session session, boolean preserveVelocity) {
        GrabOwnershipManager.release(player, session.targetUuid);

        class_1309 target = resolveTarget(player, session);
        if (target != null) {
            VanillaAbilitySoundscape.grabDrop(player.method_51469(), target.method_5829().method_1005());
            CopiedStrengthAbilityMechanics.restoreTarget(
                target, session.targetHadNoGravity, !preserveVelocity);
        }
        session.targetUuid = null;
        session.targetId = -1;
        session.heldTarget = null;
    }

    private static void cancel(class_1309 player, Session session) {
        // Only players can hold a grab, so a mob caster just has its target fields cleared.
        if (player instanceof class_3222 serverPlayer) releaseGrab(serverPlayer, session, false);
        else {
            session.targetUuid = null;
            session.targetId = -1;
            session.heldTarget = null;
        }
        // CANCELLING is broadcast now and turned into IDLE by finish on the next tickSession.
        session.state = State.CANCELLING;
        session.activeSlot = 0;
        QueenMaeveAbilityNetworking.broadcastState(player, session.state, -1, class_243.field_1353);
    }

    /**
     * Resets every per-cast field but keeps awaitingRelease and mobSession. The session therefore
     * survives while keys are still held and is dropped otherwise.
     */
    private static void finish(class_1309 player, Session session) {
        session.state = State.IDLE;
        session.activeSlot = 0;
        session.mobAction = null;
        session.stateTicks = 0;
        session.hitEntities.clear();
        session.processedBlocks.clear();
        session.protectedGroundBlocks.clear();
        QueenMaeveAbilityNetworking.broadcastState(player, session.state, -1, class_243.field_1353);
        removeIfEmpty(player.method_5667(), session);
    }

    /**
     * Silencing is checked only for players; mob casters need only to be alive and hold the power.
     */
    private static boolean canUse(class_1309 player) {
        return player != null && player.method_5805()
            && PowerAbilityAccess.has(player, ModPowers.SUPER_STRENGTH)
            && (!(player instanceof class_3222 serverPlayer)
                || !PowerSilenceManager.isSilenced(serverPlayer));
    }

    /**
     * The world key is captured once at creation, which is what the tick loop compares against to
     * detect a world change. The cast assumes the entity is in a server world.
     */
    private static Session session(class_1309 player) {
        return SESSIONS.computeIfAbsent(player.method_5667(),
            ignored -> new Session(((class_3218) player.method_37908()).method_27983()));
    }
    private static void removeIfEmpty(java.util.UUID playerUuid, Session session) {
        // The two-argument remove drops the entry only if it still maps to this same session
        // object.
        if (session.state == State.IDLE && session.awaitingRelease.isEmpty()) SESSIONS.remove(playerUuid, session);
    }

    /**
     * Mutable per-entity cast state, touched only from the server tick and the entry points above.
     */
    private static final class Session {
        private State state = State.IDLE;
        /**
         * Slots whose press was consumed; further presses on them are ignored until releaseKey.
         */
        private final Set<Integer> awaitingRelease = new HashSet<>();
        /**
         * Entities already damaged by the current wave; cleared when a wave starts and in finish.
         */
        private final Set<java.util.UUID> hitEntities = new HashSet<>();
        /**
         * Filled by CopiedStrengthAbilityMechanics during the ground wave so each entry is lifted
         * once.
         */
        private final Set<Long> processedBlocks = new HashSet<>();
        /**
         * Captured at ground-pound windup; liftGroundBlocks leaves these alone.
         */
        private final Set<Long> protectedGroundBlocks = new HashSet<>();
        private final class_5321<class_1937> worldKey;
        private int activeSlot;
        /**
         * Counts ticks within the current state; reset at every transition.
         */
        private int stateTicks;
        private java.util.UUID targetUuid;
        private class_1309 heldTarget;
        private int targetId = -1;
        private boolean targetHadNoGravity;
        /**
         * Outer edge the wave reached on the previous tick; the next tick sweeps from here to the
         * new distance.
         */
        private double previousDistance;
        private class_243 origin = class_243.field_1353;
        private class_243 direction = new class_243(0.0, 0.0, 1.0);
        private class_243 pushOrigin = class_243.field_1353;
        private class_243 lastAnchor = class_243.field_1353;
        private class_243 lockedPosition = class_243.field_1353;
        private int groundLayerY;
        /**
         * Marks sessions started through start(PowerCaster), which tick(PowerCaster) is allowed to
         * advance.
         */
        private boolean mobSession;
        private MobCast mobAction;

        private Session(class_5321<class_1937> worldKey) {
            this.worldKey = worldKey;
        }
    }

    private static final class EnergyState {
        private double energy;
        /**
         * World time of the last successful spend; recharge waits rechargeDelayTicks after it.
         */
        private long lastUseTick;
        private long nextSyncTick;
        /**
         * Starts at -1 so it differs from any real energy value until the first send.
         */
        private double lastSyncedEnergy = -1.0;
        private EnergyState(double energy) { this.energy = energy; }
    }
}
