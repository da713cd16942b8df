/*
 * Runs super-speed slot abilities on the server: a held grab on slot 2, an energy-costed clap
 * shockwave on slot 3, and the Sandevistan toggle on slot 4, plus a separate clap path for
 * non-player casters. Player key presses create per-UUID sessions in SESSIONS, and the end-of-tick
 * handler moves each session through grab hold, clap windup, expanding wave and cancelling. A
 * session is dropped once it is IDLE with no keys awaiting release. Caster claps live in MOB_CLAPS
 * and advance only when tickClap is called. State changes are broadcast to clients through
 * ATrainAbilityNetworking.
 */
package lorvalin.compoundv.speed;

import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.effect.ScreenShakeNetworking;
import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.power.GrabOwnershipManager;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.ability.AbilityRequirementRegistry;
import lorvalin.compoundv.power.caster.PowerCaster;
import lorvalin.compoundv.sound.VanillaAbilitySoundscape;
import lorvalin.compoundv.strength.ClapWaveMechanics;
import lorvalin.compoundv.strength.CopiedStrengthAbilityMechanics;
import lorvalin.compoundv.strength.GrabbedBlockManager;

import java.util.HashMap;
import java.util.HashSet;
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

public final class ATrainAbilityManager {

    /**
     * Phases shared by player sessions and caster claps; the value is also what gets broadcast to
     * clients, so clients see the same phase names.
     */
    public enum State {
        IDLE,
        GRAB_HELD,
        CLAP_WINDUP,
        CLAP_WAVE,
        CANCELLING
    }

    /**
     * Player sessions keyed by player UUID; an entry exists only while an ability runs or a
     * pressed key still waits for release.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Caster claps keyed by caster UUID; an entry's presence is what isClapActive reports.
     */
    private static final Map<UUID, MobClapSession> MOB_CLAPS = new HashMap<>();
    /**
     * Length of the clap animation in ticks; the part left over after the configured windup is how
     * long the wave keeps the user locked (30 - 20 windup = 10 wave ticks).
     */
    private static final int CLAP_ANIMATION_TICKS = 30;
    private static final double CLAP_COST = 10;

    private ATrainAbilityManager() {
    }

    /**
     * Hooks the tick loop and drops sessions on disconnect and respawn/copy, so a stale session
     * never outlives its player object.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(ATrainAbilityManager::tick);
        // No broadcast on disconnect, since the leaving player has no one to show the reset to.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clear(handler.field_14140, false));
        // The old player's session is cleared silently and the new player object announces IDLE,
        // so clients drop any grab or clap visuals tied to it.
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
            clear(oldPlayer, false);
            ATrainAbilityNetworking.broadcastState(newPlayer, State.IDLE, -1, class_243.field_1353);
        });
    }

    /**
     * Entry point for an ability key press; slots outside 1..4 and players who cannot use the
     * power are ignored before any session is created.
     */
    public static void press(class_3222 player, int slot) {
        if (slot < 1 || slot > 4 || !canUse(player)) {
            return;
        }
        // A grabbed-block interaction takes priority and consumes the press when it handles it.
        if (GrabbedBlockManager.handleAbilityPress(player, slot, 2)) {
            return;
        }
        // Slot 4 toggles Sandevistan only if it is already running (so it can always be turned
        // off) or the ability is unlocked.
        if (slot == 4) {
            if (SandevistanManager.isActive(player)
                    || AbilityRequirementRegistry.isUnlocked(
                            player,
                            AbilityRequirementRegistry.A_TRAIN_SANDEVISTAN
                    )) {
                // Before switching Sandevistan on, any running grab or clap is torn down and IDLE
                // is broadcast; clear also deactivates Sandevistan, which is harmless here because
                // it is not active yet.
                if (!SandevistanManager.isActive(player)) {
                    clear(player, true);
                }
                SandevistanManager.toggle(player);
            }
            return;
        }
        // Slots 1 to 3 are locked out while Sandevistan runs.
        if (SandevistanManager.isActive(player)) {
            return;
        }
        Session session = session(player);
        // A key that triggered a cancel or a refusal stays blocked until releaseKey, so holding it
        // cannot restart the ability on the next press event.
        if (session.awaitingRelease.contains(slot)) {
            return;
        }
        // Pressing slot 2 again while holding drops the target; marking the slot as awaiting
        // release stops the same hold from grabbing again at once.
        if (slot == 2 && session.state == State.GRAB_HELD) {
            releaseGrab(player, session, false);
            session.awaitingRelease.add(slot);
            finish(player, session);
            return;
        }
        // While busy, pressing the same slot does nothing; pressing another slot cancels the
        // current ability into CANCELLING, which the next tick turns into IDLE.
        if (session.state != State.IDLE) {
            if (session.activeSlot != slot) {
                cancel(player, session);
                session.awaitingRelease.add(slot);
            }
            return;
        }
        if (slot == 2) {
            beginGrab(player, session);
        } else if (slot == 3) {
            // Energy is spent up front; on failure the player gets an action-bar message, the key
            // is blocked until release, and the fresh session is dropped only if nothing else is
            // pending.
            if (!SuperSpeedManager.tryConsumeAbilityEnergy(player, CLAP_COST)) {
                player.method_7353(
                        class_2561.method_43471("message.compoundv.not_enough_energy"),
                        true
                );
                session.awaitingRelease.add(slot);
                removeIfEmpty(player.method_5667(), session);
                return;
            }
            beginClap(player, session);
        } else {
            // Slot 1 has no action here; the session made by session() is discarded again if it
            // holds nothing.
            removeIfEmpty(player.method_5667(), session);
        }
    }

    /**
     * Unblocks a slot after its key is lifted and drops the session if that was the last thing
     * keeping it alive.
     */
    public static void releaseKey(class_3222 player, int slot) {
        Session session = SESSIONS.get(player.method_5667());
        if (session == null) {
            return;
        }
        session.awaitingRelease.remove(slot);
        removeIfEmpty(player.method_5667(), session);
    }

    /**
     * Throws the held target instead of dropping it; returns false when no grab is held so the
     * caller can fall back to other behaviour.
     */
    public static boolean throwGrabbed(class_3222 player) {
        Session session = SESSIONS.get(player.method_5667());
        if (session == null || session.state != State.GRAB_HELD) {
            return false;
        }
        class_1309 target = resolveTarget(player, session);
        // Ownership is released before the throw so the claim's callback can no longer clear this
        // session mid-throw.
        GrabOwnershipManager.release(player, session.targetUuid);

        if (target != null) {
            VanillaAbilitySoundscape.grabThrow(
                    player.method_51469(),
                    target.method_5829().method_1005()
            );
            CopiedStrengthAbilityMechanics.throwTarget(
                    player,
                    target,
                    session.targetHadNoGravity
            );
        }
        // Target fields are cleared before finish so nothing later restores the target as if it
        // were still held.
        session.targetUuid = null;
        session.heldTarget = null;
        session.targetId = -1;
        finish(player, session);
        return true;
    }

    /**
     * True only while holder's session is in GRAB_HELD with a target whose UUID matches the given
     * entity.
     */
    public static boolean isGrabbedBy(class_3222 holder, class_1309 target) {
        Session session = SESSIONS.get(holder.method_5667());
        return session != null
                && session.state == State.GRAB_HELD
                && session.targetUuid != null
                && session.targetUuid.equals(target.method_5667());
    }

    /**
     * True during the whole windup and during the first (30 - windup) wave ticks; with a windup of
     * 20 that is ticks 0 to 9 of the wave, and with a windup of 30 or more the wave blocks
     * nothing.
     */
    public static boolean blocksAction(class_3222 player) {
        Session session = SESSIONS.get(player.method_5667());
        return session != null
                && (session.state == State.CLAP_WINDUP
                || session.state == State.CLAP_WAVE
                && session.stateTicks < Math.max(
                        0,
                        CLAP_ANIMATION_TICKS - LaserConfig.current().clapWindupTicks
        ));
    }

    public static boolean blocksMovement(class_3222 player) {
        return false;
    }

    /**
     * A caster may clap only if its entity is a class_1308, it is alive, has super speed, has a
     * locked target, is not in Sandevistan, and either energy is infinite or its super-speed
     * resource is at least CLAP_COST (10).
     */
    public static boolean canStartClap(PowerCaster caster) {
        return caster != null
                && caster.entity() instanceof class_1308
                && caster.alive()
                && caster.has(ModPowers.SUPER_SPEED)
                && caster.lockedTarget() != null
                && !SandevistanManager.isActive(caster.entity())
                && (GeneralConfig.infiniteEnergy()
                || caster.resources().get(ModPowers.SUPER_SPEED.getId()) >= CLAP_COST);
    }

    /**
     * Energy is consumed only after every precondition passes; a new MobClapSession replaces any
     * existing entry for the same caster.
     */
    public static boolean startClap(PowerCaster caster) {
        if (!canStartClap(caster)
                || !SuperSpeedManager.tryConsumeAbilityEnergy(caster, CLAP_COST)) {
            return false;
        }
        MobClapSession session = new MobClapSession(caster.world().method_27983());
        MOB_CLAPS.put(caster.uuid(), session);
        class_243 position = caster.entity().method_19538();
        // The start position is kept so the caster can be pinned in place through windup and the
        // early wave.
        session.lockedPosition = position;
        VanillaAbilitySoundscape.clapWindup(
                caster.world(),
                position.method_1031(
                        0,
                        caster.entity().method_17682() * 0.7D,
                        0
                )
        );
        ATrainAbilityNetworking.broadcastState(
                caster.entity(),
                State.CLAP_WINDUP,
                -1,
                position
        );
        return true;
    }

    /**
     * Advances one tick of a caster clap; returns true while the clap continues and false when it
     * has ended or there was none, in which case the session is already removed.
     */
    public static boolean tickClap(PowerCaster caster) {
        MobClapSession session = caster == null
                ? null
                : MOB_CLAPS.get(caster.uuid());
        if (session == null) {
            return false;
        }
        // Death, loss of the power, or a world change ends the clap at once and broadcasts IDLE.
        if (!caster.alive()
                || !caster.has(ModPowers.SUPER_SPEED)
                || !session.worldKey.equals(caster.world().method_27983())) {
            release(caster);
            return false;
        }
        LaserConfig config = LaserConfig.current();
        if (session.state == State.CLAP_WINDUP) {
            CopiedStrengthAbilityMechanics.lockCaster(
                    caster.entity(),
                    session.lockedPosition
            );
            session.stateTicks++;
            // The accent sound plays two ticks before the windup ends, but never earlier than tick
            // 1 (windup 20 gives tick 18; windup 2 gives tick 1).
            if (session.stateTicks == Math.max(1, config.clapWindupTicks - 2)) {
                VanillaAbilitySoundscape.clapAccent(
                        caster.world(),
                        caster.entity().method_19538().method_1031(
                                0,
                                caster.entity().method_17682() * 0.7D,
                                0
                        )
                );
            }
            if (session.stateTicks < config.clapWindupTicks) {
                return true;
            }
            // The wave fires along the caster's aim; if that vector is below the 1.0E-6 threshold
            // it falls back to +Z.
            class_243 forward = caster.aimDirection().method_1029();
            if (forward.method_1027() < 1.0E-6D) {
                forward = new class_243(0, 0, 1);
            }
            session.state = State.CLAP_WAVE;
            session.stateTicks = 0;
            session.previousDistance = 0;
            // The wave starts 0.75 blocks ahead of the caster at 72% of its height.
            session.origin = caster.entity().method_19538()
                    .method_1031(0, caster.entity().method_17682() * 0.72D, 0)
                    .method_1019(forward.method_1021(0.75D));
            // The wave's stored direction is the cross of forward with world up, with +X used when
            // forward is vertical and the product is degenerate.
            session.direction = forward.method_1036(new class_243(0, 1, 0));
            if (session.direction.method_1027() < 1.0E-6D) {
                session.direction = new class_243(1, 0, 0);
            }
            session.direction = session.direction.method_1029();
            // Knockback is measured from the caster's box centre at the moment the wave fires, not
            // from the wave origin.
            session.pushOrigin = caster.entity().method_5829().method_1005();
            session.hitEntities.clear();
            caster.world().method_43128(
                    null,
                    session.origin.field_1352,
                    session.origin.field_1351,
                    session.origin.field_1350,
                    class_3417.field_38830,
                    class_3419.field_15248,
                    1.15F,
                    1.3F
            );
            ScreenShakeNetworking.broadcast(
                    caster.world(),
                    caster.entity().method_19538(),
                    32,
                    0.75F,
                    8,
                    null
            );
            ATrainAbilityNetworking.broadcastState(
                    caster.entity(),
                    State.CLAP_WAVE,
                    -1,
                    session.origin
            );
            ATrainAbilityNetworking.broadcastClapWave(
                    caster.entity(),
                    session.origin,
                    session.direction,
                    config.clapRange,
                    config.clapSpeed,
                    config.clapRadius,
                    caster.entity().method_6051().method_43055()
            );
            return true;
        }

        // Same lock window as blocksAction: the caster stays pinned for the first (30 - windup)
        // wave ticks.
        if (session.stateTicks
                < Math.max(0, CLAP_ANIMATION_TICKS - config.clapWindupTicks)) {
            CopiedStrengthAbilityMechanics.lockCaster(
                    caster.entity(),
                    session.lockedPosition
            );
        }
        // The wave front grows by clapSpeed per tick and stops at clapRange; with range 10 and
        // speed 3 it reaches 3, 6, 9, then 10 and ends on the fourth tick.
        double next = Math.min(
                config.clapRange,
                session.previousDistance + config.clapSpeed
        );
        // The search box spans the full reach so far plus radius and thickness, and the exact band
        // test below filters it.
        class_238 area = new class_238(session.origin, session.origin)
                .method_1014(next + config.clapRadius + config.clapThickness);
        for (class_1309 target : caster.world().method_8390(
                class_1309.class,
                area,
                living -> living.method_5805()
                        && !living.method_7325()
                        && living != caster.entity()
        )) {
            // Each entity is hit at most once per wave, only if the band between the previous and
            // new distance reaches it and it is exposed from the origin.
            if (session.hitEntities.contains(target.method_5667())
                    || !CopiedStrengthAbilityMechanics.intersectsExpandingClap(
                            target,
                            session.origin,
                            session.direction,
                            session.previousDistance,
                            next,
                            config.clapRadius,
                            config.clapThickness
                    )
                    || !CopiedStrengthAbilityMechanics.exposed(
                            caster.world(),
                            session.origin,
                            target
                    )) {
                continue;
            }
            session.hitEntities.add(target.method_5667());
            // Damage depends on how far from the origin the target was hit, measured relative to
            // the wave direction, with clapRange passed in as the scale.
            double hitDistance = ClapWaveMechanics.radialDistance(
                    session.origin,
                    session.direction,
                    target.method_5829().method_1005()
            );
            target.method_5643(
                    ModDamageTypes.source(
                            caster.world(),
                            ModDamageTypes.HOMELANDER_CLAP,
                            caster.entity()
                    ),
                    ClapWaveMechanics.damage(
                            config.clapDamage,
                            hitDistance,
                            config.clapRange
                    )
            );
            // Push points away from the stored push origin, scaled to clapPushHorizontal, with
            // clapPushVertical added on top; a target centred exactly on that point is pushed
            // straight up.
            class_243 push = target.method_5829().method_1005()
                    .method_1020(session.pushOrigin);
            if (push.method_1027() < 1.0E-5D) {
                push = new class_243(0, 1, 0);
            }
            push = push.method_1029().method_1021(config.clapPushHorizontal);
            target.method_5762(
                    push.field_1352,
                    push.field_1351 + config.clapPushVertical,
                    push.field_1350
            );
            target.field_6037 = true;
        }
        ScreenShakeNetworking.broadcast(
                caster.world(),
                caster.entity().method_19538(),
                32,
                0.75F,
                8,
                null
        );
        session.previousDistance = next;
        session.stateTicks++;
        // The small tolerance ends the wave once next reaches clapRange even with floating-point
        // rounding.
        if (next >= config.clapRange - 0.0001D) {
            release(caster);
            return false;
        }
        return true;
    }

    public static boolean isClapActive(PowerCaster caster) {
        return caster != null && MOB_CLAPS.containsKey(caster.uuid());
    }

    /**
     * Removing the entry before broadcasting IDLE means a second release for the same caster sends
     * nothing.
     */
    public static void release(PowerCaster caster) {
        if (caster == null) {
            return;
        }
        MobClapSession removed = MOB_CLAPS.remove(caster.uuid());
        if (removed != null) {
            ATrainAbilityNetworking.broadcastState(
                    caster.entity(),
                    State.IDLE,
                    -1,
                    class_243.field_1353
            );
        }
    }

    public static void stop(PowerCaster caster, boolean aborted) {
        release(caster);
    }

    public static void depower(PowerCaster caster) {
        release(caster);
    }

    /**
     * Sandevistan is switched off even when there is no session; with a session, any held target
     * is dropped before the optional IDLE broadcast.
     */
    public static void clear(class_3222 player, boolean broadcast) {
        SandevistanManager.deactivate(player);
        Session session = SESSIONS.remove(player.method_5667());
        if (session == null) {
            return;
        }
        releaseGrab(player, session, false);
        if (broadcast) {
            ATrainAbilityNetworking.broadcastState(player, State.IDLE, -1, class_243.field_1353);
        }
    }

    /**
     * Only online players with a session are stepped; losing the power or moving to another world
     * ends the session with an IDLE broadcast.
     */
    private static void tick(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            Session session = SESSIONS.get(player.method_5667());
            if (session == null) {
                continue;
            }
            if (!canUse(player)
                    || !session.worldKey.equals(player.method_51469().method_27983())) {
                clear(player, true);
                continue;
            }
            // When SandevistanManager says not to advance this tick, the session is held as it is
            // without being cleared.
            if (!SandevistanManager.shouldAdvance(player)) {
                continue;
            }
            switch (session.state) {
                case GRAB_HELD -> tickGrab(player, session);
                case CLAP_WINDUP -> tickClapWindup(player, session);
                case CLAP_WAVE -> tickClapWave(player, session);
                // CANCELLING lasts exactly one tick so the cancel broadcast reaches clients before
                // IDLE.
                case CANCELLING -> finish(player, session);
                default -> removeIfEmpty(player.method_5667(), session);
            }
        }
    }

    /**
     * Does nothing if the raycast finds no target or another holder keeps the claim; the claim's
     * callback clears this session if the claim is later taken away.
     */
    private static void beginGrab(class_3222 player, Session session) {
        class_1309 target = CopiedStrengthAbilityMechanics.raycastTarget(player);
        if (target == null) {
            return;
        }
        if (!GrabOwnershipManager.claim(
                player,
                target,
                ATrainAbilityManager.class,
                () -> clear(player, true)
        )) {
            return;
        }
        session.state = State.GRAB_HELD;
        session.activeSlot = 2;
        session.targetUuid = target.method_5667();
        session.targetId = target.method_5628();
        session.heldTarget = target;
        // The target's gravity flag is saved so release or throw can put it back.
        session.targetHadNoGravity = target.method_5740();
        session.stateTicks = 0;
        session.lastAnchor = CopiedStrengthAbilityMechanics.grabAnchor(player, target);
        VanillaAbilitySoundscape.grabAcquire(
                player.method_51469(),
                session.lastAnchor,
                target.method_5829().method_1005()
        );
        ATrainAbilityNetworking.broadcastState(
                player,
                session.state,
                target.method_5628(),
                session.lastAnchor
        );
    }

    /**
     * Drops the grab when the target cannot be found, is in another world than the player, or is
     * no longer valid; otherwise moves it to the hold anchor.
     */
    private static void tickGrab(class_3222 player, Session session) {
        class_1309 target = resolveTarget(player, session);
        if (target == null
                || target.method_37908() != player.method_37908()
                || !CopiedStrengthAbilityMechanics.validTarget(player, target)) {
            releaseGrab(player, session, false);
            finish(player, session);
            return;
        }
        session.lastAnchor = CopiedStrengthAbilityMechanics.holdTarget(player, target);
        // Because stateTicks is increased after this check, the hold pulse sound plays at ticks
        // 20, 40 and so on, never on the first tick.
        if (session.stateTicks > 0 && session.stateTicks % 20 == 0) {
            VanillaAbilitySoundscape.grabHoldPulse(
                    player.method_51469(),
                    target.method_5829().method_1005()
            );
        }
        // State is re-broadcast every other tick while holding.
        if ((session.stateTicks++ & 1) == 0) {
            // The test uses the value before the increment, so the broadcast goes out on ticks 0,
            // 2, 4 and so on.
            ATrainAbilityNetworking.broadcastState(
                    player,
                    session.state,
                    target.method_5628(),
                    session.lastAnchor
            );
        }
    }

    /**
     * Energy was already spent in press; this only enters windup and announces it with the
     * player's position.
     */
    private static void beginClap(class_3222 player, Session session) {
        session.state = State.CLAP_WINDUP;
        session.activeSlot = 3;
        session.stateTicks = 0;
        VanillaAbilitySoundscape.clapWindup(
                player.method_51469(),
                player.method_19538().method_1031(
                        0,
                        player.method_17682() * 0.7D,
                        0
                )
        );
        ATrainAbilityNetworking.broadcastState(
                player,
                session.state,
                -1,
                player.method_19538()
        );
    }

    /**
     * Unlike the caster path, the player is not locked here; when windup ends the wave parameters
     * are fixed for the whole wave.
     */
    private static void tickClapWindup(class_3222 player, Session session) {
        int windupTicks = LaserConfig.current().clapWindupTicks;
        session.stateTicks++;
        if (session.stateTicks == Math.max(1, windupTicks - 2)) {
            VanillaAbilitySoundscape.clapAccent(
                    player.method_51469(),
                    player.method_19538().method_1031(
                            0,
                            player.method_17682() * 0.7D,
                            0
                    )
            );
        }
        if (session.stateTicks < windupTicks) {
            return;
        }
        LaserConfig config = LaserConfig.current();
        session.state = State.CLAP_WAVE;
        session.stateTicks = 0;
        session.previousDistance = 0;
        class_243 forward = CopiedStrengthAbilityMechanics.clapForward(player);
        session.origin = CopiedStrengthAbilityMechanics.clapOrigin(player, forward);
        // The player path uses the cross product with world up without a fallback.
        session.direction = forward.method_1036(new class_243(0, 1, 0)).method_1029();
        session.pushOrigin = player.method_5829().method_1005();
        session.hitEntities.clear();
        class_3218 world = player.method_51469();
        world.method_43128(
                null,
                session.origin.field_1352,
                session.origin.field_1351,
                session.origin.field_1350,
                class_3417.field_38830,
                class_3419.field_15248,
                1.15F,
                1.3F
        );
        // The clapping player gets a lighter personal shake here, while wave ticks send the wider
        // shake to everyone nearby.
        ScreenShakeNetworking.send(player, 0.55F, 7);
        ATrainAbilityNetworking.broadcastState(
                player,
                session.state,
                -1,
                session.origin
        );
        ATrainAbilityNetworking.broadcastClapWave(
                world,
                session.origin,
                session.direction,
                config.clapRange,
                config.clapSpeed,
                config.clapRadius,
                world.field_9229.method_43055()
        );
    }

    /**
     * Same expanding-band hit logic as the caster path, with the player as damage source and
     * excluded from hits; finish runs when the front reaches clapRange.
     */
    private static void tickClapWave(class_3222 player, Session session) {
        LaserConfig config = LaserConfig.current();
        double next = Math.min(config.clapRange, session.previousDistance + config.clapSpeed);
        class_3218 world = player.method_51469();
        class_238 area = new class_238(session.origin, session.origin)
                .method_1014(next + config.clapRadius + config.clapThickness);
        for (class_1309 target : world.method_8390(
                class_1309.class,
                area,
                living -> living.method_5805() && !living.method_7325() && living != player
        )) {
            if (!session.hitEntities.contains(target.method_5667())
                    && CopiedStrengthAbilityMechanics.intersectsExpandingClap(
                    target,
                    session.origin,
                    session.direction,
                    session.previousDistance,
                    next,
                    config.clapRadius,
                    config.clapThickness)
                    && CopiedStrengthAbilityMechanics.exposed(world, session.origin, target)) {
                session.hitEntities.add(target.method_5667());
                double hitDistance = ClapWaveMechanics.radialDistance(
                        session.origin,
                        session.direction,
                        target.method_5829().method_1005()
                );
                target.method_5643(
                        ModDamageTypes.source(
                                world,
                                ModDamageTypes.HOMELANDER_CLAP,
                                player
                        ),
                        ClapWaveMechanics.damage(
                                config.clapDamage,
                                hitDistance,
                                config.clapRange
                        )
                );
                class_243 push = target.method_5829().method_1005()
                        .method_1020(session.pushOrigin);
                if (push.method_1027() < 1.0E-5D) {
                    push = new class_243(0, 1, 0);
                }
                push = push.method_1029().method_1021(config.clapPushHorizontal);
                target.method_5762(push.field_1352, push.field_1351 + config.clapPushVertical, push.field_1350);
                target.field_6037 = true;
                if (target instanceof class_3222 hitPlayer) {
                }
            }
        }
        ScreenShakeNetworking.broadcast(
                player.method_51469(),
                player.method_19538(),
                32,
                0.75F,
                8,
                null
        );
        session.previousDistance = next;
        session.stateTicks++;
        if (next >= config.clapRange - 0.0001D) {
            finish(player, session);
        }
    }

    /**
     * Reuses the cached entity while its UUID still matches and the claim is live, otherwise looks
     * the UUID up in the player's world and refreshes the cache; null means the grab can no longer
     * act on anything.
     */
    private static class_1309 resolveTarget(class_3222 player, Session session) {
        if (session.targetUuid == null) {
            return null;
        }
        if (session.heldTarget != null
                && session.targetUuid.equals(session.heldTarget.method_5667())
                && GrabOwnershipManager.isClaimTargetLive(player, session.heldTarget)) {
            return session.heldTarget;
        }
        class_1297 entity = player.method_51469().method_14190(session.targetUuid);
        if (entity instanceof class_1309 living
                && GrabOwnershipManager.isClaimTargetLive(player, living)) {
            session.heldTarget = living;
            return living;
        }
        return null;
    }

    /**
     * Ownership is released first, then the target, if still reachable, gets its gravity back; the
     * third restoreTarget argument is the negation of preserveVelocity, and the target fields are
     * always reset, even when the target is gone.
     */
    private static void releaseGrab(
            class_3222 player,
            Session session,
            boolean preserveVelocity
    ) {
        GrabOwnershipManager.release(player, session.targetUuid);
        class_1309 target = resolveTarget(player, session);
        if (target != null) {
            VanillaAbilitySoundscape.grabDrop(
                    player.method_51469(),
                    target.method_5829().method_1005()
            );
            CopiedStrengthAbilityMechanics.restoreTarget(
                    target,
                    session.targetHadNoGravity,
                    !preserveVelocity
            );
        }
        session.targetUuid = null;
        session.targetId = -1;
        session.heldTarget = null;
    }

    /**
     * Drops any grab and shows CANCELLING; the session stays so the next tick can finish it.
     */
    private static void cancel(class_3222 player, Session session) {
        releaseGrab(player, session, false);
        session.state = State.CANCELLING;
        session.activeSlot = 0;
        ATrainAbilityNetworking.broadcastState(player, session.state, -1, class_243.field_1353);
    }

    /**
     * Resets the session to IDLE and broadcasts it; the map entry stays while any key still awaits
     * release.
     */
    private static void finish(class_3222 player, Session session) {
        session.state = State.IDLE;
        session.activeSlot = 0;
        session.stateTicks = 0;
        session.hitEntities.clear();
        ATrainAbilityNetworking.broadcastState(player, session.state, -1, class_243.field_1353);
        removeIfEmpty(player.method_5667(), session);
    }

    private static boolean canUse(class_3222 player) {
        return player.method_5805()
                && PowerAbilityAccess.has(player, ModPowers.SUPER_SPEED)
                && !PowerSilenceManager.isSilenced(player);
    }

    /**
     * Creates the session on demand, pinned to the world the player is in at that moment.
     */
    private static Session session(class_3222 player) {
        return SESSIONS.computeIfAbsent(
                player.method_5667(),
                ignored -> new Session(player.method_51469().method_27983())
        );
    }

    /**
     * Two-argument remove deletes the entry only if it is still this same session object.
     */
    private static void removeIfEmpty(UUID id, Session session) {
        if (session.state == State.IDLE && session.awaitingRelease.isEmpty()) {
            SESSIONS.remove(id, session);
        }
    }

    /**
     * Per-player mutable state; the target fields are either all set (targetId -1 and null UUID
     * when empty) or all cleared together.
     */
    private static final class Session {

        /**
         * World the session started in; tick clears the session if the player's world no longer
         * matches.
         */
        private final class_5321<class_1937> worldKey;
        /**
         * Slots that must be released before they respond again.
         */
        private final Set<Integer> awaitingRelease = new HashSet<>();
        /**
         * Entities already struck by the current wave; cleared when a wave starts and in finish.
         */
        private final Set<UUID> hitEntities = new HashSet<>();
        private State state = State.IDLE;
        private int activeSlot;
        private int stateTicks;
        private int targetId = -1;
        private UUID targetUuid;
        private class_1309 heldTarget;
        private boolean targetHadNoGravity;
        private double previousDistance;
        private class_243 origin = class_243.field_1353;
        private class_243 direction = new class_243(0, 0, 1);
        private class_243 pushOrigin = class_243.field_1353;
        private class_243 lastAnchor = class_243.field_1353;
        private class_243 lockedPosition = class_243.field_1353;

        private Session(class_5321<class_1937> worldKey) {
            this.worldKey = worldKey;
        }
    }

    /**
     * Per-caster clap state; it starts in windup and only ever moves to CLAP_WAVE before removal.
     */
    private static final class MobClapSession {

        private final class_5321<class_1937> worldKey;
        private State state = State.CLAP_WINDUP;
        private int stateTicks;
        private double previousDistance;
        private class_243 origin = class_243.field_1353;
        private class_243 direction = new class_243(1, 0, 0);
        private class_243 pushOrigin = class_243.field_1353;
        private class_243 lockedPosition = class_243.field_1353;
        private final Set<UUID> hitEntities = new HashSet<>();

        private MobClapSession(class_5321<class_1937> worldKey) {
            this.worldKey = worldKey;
        }
    }
}
