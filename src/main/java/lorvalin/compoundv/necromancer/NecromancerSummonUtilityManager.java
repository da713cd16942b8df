/*
 * Lets a necromancer turn an owned blaze, phantom or ground summon into a flight mount, glider or
 * ride, and keeps a client-side copy of which summon each player is using. tryInteract starts or
 * toggles a session and stores a UtilityState per player, recording the summon's AI, gravity and
 * step height so they can be restored later. updateInput feeds clamped movement input into INPUTS,
 * and the end-of-tick handler reads it to steer the summon. A session ends through detach,
 * clearState or restoreSummon, and each exit broadcasts mode NONE. The query methods answer from
 * the client mirror maps in a client world and from STATES otherwise.
 */
package lorvalin.compoundv.necromancer;

import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerSilenceManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1313;
import net.minecraft.class_1316;
import net.minecraft.class_1657;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;

/**
 * Lets a necromancer use owned summons as blaze flight, phantom glider or ground mount,
 * and mirrors the active utility state on the client.
 */
public final class NecromancerSummonUtilityManager {
    /**
     * Holds at most one active session per player, keyed by the player's UUID; an entry is added
     * only after activation succeeds.
     */
    private static final Map<UUID, UtilityState> STATES = new HashMap<>();
    /**
     * Holds the latest clamped input per player; updateInput writes here only while a STATES entry
     * exists, so stale input cannot start a session.
     */
    private static final Map<UUID, MovementInput> INPUTS = new HashMap<>();
    /**
     * Holds the last summon each player interacted with and the world tick it happened, so a
     * repeated interaction can be swallowed.
     */
    private static final Map<UUID, InteractionStamp> LAST_INTERACTIONS = new HashMap<>();
    /**
     * Client mirror of owner UUID to summon UUID, written only by setClientUtilityState and
     * cleared together with CLIENT_UTILITY_MODES.
     */
    private static final Map<UUID, UUID> CLIENT_UTILITY_SUMMONS = new ConcurrentHashMap<>();
    private static final Map<UUID, NecromancerSummonUtilityMode> CLIENT_UTILITY_MODES = new ConcurrentHashMap<>();
    /**
     * With activatedAt at tick 100, a request at tick 104 is ignored (4 is not greater than 4) and
     * one at tick 105 is honoured.
     */
    private static final int ACTIVATION_GRACE_TICKS = 4;

    private NecromancerSummonUtilityManager() {
    }

    /**
     * Must run once during setup; without it no session is ever steered or ended by the tick
     * checks.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(NecromancerSummonUtilityManager::tick);
    }

    /**
     * Returns true whenever the interaction is consumed, including duplicates, toggles and failed
     * mounts, and false for off-hand use, unusable players, non-mobs, summons owned by someone
     * else and unsupported mob types.
     */
    public static boolean tryInteract(final class_3222 player, final class_1268 hand, final class_1297 target) {
        if (hand != class_1268.field_5808 || !canUse(player) || !(target instanceof class_1308 mob)) {
            return false;
        }

        final NecromancerManager.SummonData data = NecromancerManager.getSummonData(mob);
        if (data == null || !data.ownerUuid().equals(player.method_5667())) {
            return false;
        }

        final long now = player.method_51469().method_8510();
        final InteractionStamp last = LAST_INTERACTIONS.get(player.method_5667());
        // Ignore the duplicate interaction fired within the same or next tick
        if (last != null && last.summonUuid.equals(mob.method_5667()) && now - last.tick <= 1) {
            return true;
        }
        // The stamp is recorded before the mob type is checked, so unsupported owned mobs are also
        // debounced.
        LAST_INTERACTIONS.put(player.method_5667(), new InteractionStamp(mob.method_5667(), now));

        final NecromancerSummonUtilityMode mode;
        if (mob.method_5864() == class_1299.field_6099) {
            mode = NecromancerSummonUtilityMode.BLAZE_FLIGHT;
        } else if (mob.method_5864() == class_1299.field_6078) {
            mode = NecromancerSummonUtilityMode.PHANTOM_GLIDER;
        } else if (mob.method_5864() == class_1299.field_6147
                || mob.method_5864() == class_1299.field_6134
                || mob.method_5864() == class_1299.field_38095) {
            mode = NecromancerSummonUtilityMode.GROUND_MOUNT;
        } else {
            return false;
        }

        // Interacting again with the active summon ends a blaze or ground session, but a phantom
        // glide only ends through a fresh sneak press in tick.
        final UtilityState current = STATES.get(player.method_5667());
        if (current != null && current.summonUuid.equals(mob.method_5667())) {
            if (current.mode == NecromancerSummonUtilityMode.PHANTOM_GLIDER) {
                return true;
            }
            detach(player, current);
            return true;
        }

        // A player already riding something else cannot start a new session; the current one is
        // left untouched.
        if (player.method_5765()) {
            player.method_7353(class_2561.method_43471("message.compoundv.necromancer.utility.already_riding"), true);
            return true;
        }

        // Switching to a different summon restores the previous one before the new session starts.
        if (current != null) {
            detach(player, current);
        }

        // The summon's flags are captured before they are changed below, so restoreSummon can put
        // back the exact prior values.
        final UtilityState state = new UtilityState(
                player,
                mode,
                mob.method_5667(),
                mob.method_5987(),
                mob.method_5740(),
                mob.method_49476(),
                now
        );
        // Clears what the summon was doing and stops its navigation so it does not walk off while
        // it is being controlled.
        mob.method_5971();
        mob.method_5980(null);
        mob.method_5942().method_6340();
        // The phantom's AI is switched off so it only moves where positionPhantom places it.
        if (mode == NecromancerSummonUtilityMode.PHANTOM_GLIDER) {
            mob.method_5977(true);
        }

        // A phantom session never mounts the player; blaze and ground sessions go ahead only if
        // mounting the mob succeeds, otherwise control falls through to the failure path.
        if ((mode != NecromancerSummonUtilityMode.BLAZE_FLIGHT
                && mode != NecromancerSummonUtilityMode.GROUND_MOUNT)
                || player.method_5873(mob, true)) {
            if (mode == NecromancerSummonUtilityMode.PHANTOM_GLIDER) {
                mob.method_5875(true);
            } else if (mode == NecromancerSummonUtilityMode.GROUND_MOUNT
                    && mob.method_5864() == class_1299.field_38095) {
                // Raises the warden's step height to at least 1.25 without lowering a larger
                // value; the old value is restored from the snapshot.
                mob.method_49477(Math.max(1.25F, mob.method_49476()));
            }
            STATES.put(player.method_5667(), state);
            // Starts with idle input so nothing moves until the client sends real input.
            INPUTS.put(player.method_5667(), MovementInput.IDLE);
            if (mode == NecromancerSummonUtilityMode.PHANTOM_GLIDER) {
                // Places the phantom at once instead of waiting for the next tick.
                positionPhantom(player, mob);
            }
            NecromancerNetworking.broadcastUtilityState(player, mode, mob);
            final String controlsKey = switch (mode) {
                case BLAZE_FLIGHT -> "message.compoundv.necromancer.blaze_controls";
                case PHANTOM_GLIDER -> "message.compoundv.necromancer.phantom_controls";
                case GROUND_MOUNT -> "message.compoundv.necromancer.ground_mount_controls";
                // NONE yields an empty key, which the check below uses to skip the message.
                case NONE -> "";
            };
            if (!controlsKey.isEmpty()) {
                player.method_7353(class_2561.method_43471(controlsKey), true);
            }
            return true;
        }
        // The state was never stored, so only the summon's flags need undoing here.
        restoreSummon(mob, state);
        player.method_7353(class_2561.method_43471("message.compoundv.necromancer.utility.mount_failed"), true);
        return true;
    }

    public static void updateInput(final class_3222 player, final float forward,
                                   final float sideways, final boolean jumping,
                                   final boolean sneaking, final boolean sprinting) {
        if (!STATES.containsKey(player.method_5667())) {
            return;
        }
        // Each axis is clamped to [-1, 1], so a forward value of 3.0 is stored as 1.0.
        INPUTS.put(player.method_5667(), new MovementInput(
                class_3532.method_15363(forward, -1.0F, 1.0F),
                class_3532.method_15363(sideways, -1.0F, 1.0F),
                jumping,
                sneaking,
                sprinting
        ));
    }

    /**
     * Only blaze flight answers a dismount request, and only after the grace period, so the key
     * press that started the session cannot end it. Other modes ignore this request.
     */
    public static void requestDismount(final class_3222 player) {
        final UtilityState blaze = STATES.get(player.method_5667());
        if (blaze != null
                && blaze.mode == NecromancerSummonUtilityMode.BLAZE_FLIGHT
                && player.method_51469().method_8510() - blaze.activatedAt > ACTIVATION_GRACE_TICKS) {
            detach(player, blaze);
        }
    }

    /**
     * Drops the debounce stamp and fully tears down any session, restoring the summon.
     */
    public static void removePlayer(final class_3222 player) {
        LAST_INTERACTIONS.remove(player.method_5667());
        final UtilityState state = STATES.get(player.method_5667());
        if (state != null) {
            detach(player, state);
        }
    }

    /**
     * Iterates over a copy because detach removes entries from STATES, and it stops after the
     * first matching session.
     */
    public static void onSummonDismissed(final UUID summonUuid) {
        for (final UtilityState state : STATES.values().toArray(UtilityState[]::new)) {
            if (state.summonUuid.equals(summonUuid)) {
                detach(state.owner, state);
                return;
            }
        }
    }

    /**
     * Scans STATES linearly without checking which side it runs on, so it only reports server-side
     * sessions.
     */
    public static boolean isUtilitySummon(final class_1297 entity) {
        if (entity == null) {
            return false;
        }
        for (final UtilityState state : STATES.values()) {
            if (state.summonUuid.equals(entity.method_5667())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always false in a client world, where STATES is not consulted.
     */
    public static boolean isBlazeFlightSummon(final class_1297 entity) {
        if (entity == null || entity.method_37908().method_8608()) {
            return false;
        }
        for (final UtilityState state : STATES.values()) {
            if (state.mode == NecromancerSummonUtilityMode.BLAZE_FLIGHT
                    && state.summonUuid.equals(entity.method_5667())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blaze and ground sessions count here, and phantom gliders do not; this is also server-side
     * only.
     */
    public static boolean isCombatUtilitySummon(final class_1297 entity) {
        if (entity == null || entity.method_37908().method_8608()) {
            return false;
        }
        for (final UtilityState state : STATES.values()) {
            if ((state.mode == NecromancerSummonUtilityMode.BLAZE_FLIGHT
                    || state.mode == NecromancerSummonUtilityMode.GROUND_MOUNT)
                    && state.summonUuid.equals(entity.method_5667())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only wardens qualify; a client world checks the mirror maps for an owner whose mode is
     * GROUND_MOUNT and whose summon is this entity.
     */
    public static boolean isWardenGroundMount(final class_1297 entity) {
        if (entity == null || entity.method_5864() != class_1299.field_38095) {
            return false;
        }
        if (entity.method_37908().method_8608()) {
            for (final var entry : CLIENT_UTILITY_MODES.entrySet()) {
                if (entry.getValue() == NecromancerSummonUtilityMode.GROUND_MOUNT
                        && entity.method_5667().equals(CLIENT_UTILITY_SUMMONS.get(entry.getKey()))) {
                    return true;
                }
            }
            return false;
        }
        for (final UtilityState state : STATES.values()) {
            if (state.mode == NecromancerSummonUtilityMode.GROUND_MOUNT
                    && state.summonUuid.equals(entity.method_5667())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Symmetric: returns true when either entity is the owner and the other is that owner's active
     * summon, whichever argument order is used.
     */
    public static boolean suppressesPush(final class_1297 first, final class_1297 second) {
        if (first.method_37908().method_8608()) {
            final UUID firstSummon = CLIENT_UTILITY_SUMMONS.get(first.method_5667());
            if (second.method_5667().equals(firstSummon)) {
                return true;
            }
            final UUID secondSummon = CLIENT_UTILITY_SUMMONS.get(second.method_5667());
            return first.method_5667().equals(secondSummon);
        }
        for (final var entry : STATES.entrySet()) {
            final UtilityState state = entry.getValue();
            if ((entry.getKey().equals(first.method_5667()) && state.summonUuid.equals(second.method_5667()))
                    || (entry.getKey().equals(second.method_5667()) && state.summonUuid.equals(first.method_5667()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null owner is ignored; a null summon removes both mirror entries, which is how a NONE
     * broadcast can be applied.
     */
    public static void setClientUtilityState(final UUID ownerUuid, final UUID summonUuid,
                                             final NecromancerSummonUtilityMode mode) {
        if (ownerUuid == null) {
            return;
        }
        if (summonUuid == null) {
            CLIENT_UTILITY_SUMMONS.remove(ownerUuid);
            CLIENT_UTILITY_MODES.remove(ownerUuid);
        } else {
            CLIENT_UTILITY_SUMMONS.put(ownerUuid, summonUuid);
            CLIENT_UTILITY_MODES.put(ownerUuid, mode);
        }
    }

    public static void clearClientUtilityStates() {
        CLIENT_UTILITY_SUMMONS.clear();
        CLIENT_UTILITY_MODES.clear();
    }

    public static boolean isPhantomGliderActive(final class_1657 player) {
        if (player == null) {
            return false;
        }
        if (player.method_37908().method_8608()) {
            return CLIENT_UTILITY_MODES.get(player.method_5667()) == NecromancerSummonUtilityMode.PHANTOM_GLIDER;
        }
        final UtilityState state = STATES.get(player.method_5667());
        return state != null && state.mode == NecromancerSummonUtilityMode.PHANTOM_GLIDER;
    }

    /**
     * True only while the player's vehicle is the blaze recorded for their blaze-flight session,
     * using the mirror maps in a client world.
     */
    public static boolean shouldPreventBlazeSneakDismount(final class_1297 rider) {
        if (!(rider instanceof class_1657 player) || player.method_5854() == null) {
            return false;
        }
        if (player.method_37908().method_8608()) {
            return CLIENT_UTILITY_MODES.get(player.method_5667()) == NecromancerSummonUtilityMode.BLAZE_FLIGHT
                    && player.method_5854().method_5667().equals(CLIENT_UTILITY_SUMMONS.get(player.method_5667()));
        }
        final UtilityState state = STATES.get(player.method_5667());
        return state != null
                && state.mode == NecromancerSummonUtilityMode.BLAZE_FLIGHT
                && state.summonUuid.equals(player.method_5854().method_5667());
    }

    /**
     * Runs once per server tick and checks each session in turn. A session is dropped when its
     * player has gone, the summon is missing, dead, in another world, no longer owned, or the
     * player can no longer use the power. Otherwise the session's mode handler steers the summon
     * for this tick.
     */
    private static void tick(final MinecraftServer server) {
        final Iterator<Map.Entry<UUID, UtilityState>> iterator = STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<UUID, UtilityState> entry = iterator.next();
            final class_3222 player = server.method_3760().method_14602(entry.getKey());
            final UtilityState state = entry.getValue();
            if (player == null) {
                // The player is not found, so the state is removed directly; the summon cannot be
                // looked up and is left as it is.
                iterator.remove();
                INPUTS.remove(entry.getKey());
                continue;
            }

            // Looks in the player's world first, then searches every world, so a summon found
            // elsewhere still gets restored by the check below.
            class_1297 entity = player.method_51469().method_14190(state.summonUuid);
            if (entity == null) {
                for (final var world : server.method_3738()) {
                    entity = world.method_14190(state.summonUuid);
                    if (entity != null) {
                        break;
                    }
                }
            }
            if (!(entity instanceof class_1308 summon) || !summon.method_5805()
                    || summon.method_37908() != player.method_37908()
                    || !canUse(player) || !isStillOwned(player, summon)) {
                restoreSummon(entity instanceof class_1308 mob ? mob : null, state);
                clearState(player, iterator);
                continue;
            }

            final MovementInput input = INPUTS.getOrDefault(player.method_5667(), MovementInput.IDLE);
            // Latches once sneak has been released, so sneak held from before activation cannot
            // end the glide. For example, held, then released, then pressed again ends it, while
            // held throughout does not.
            if (!input.sneaking) {
                state.sneakReleasedSinceActivation = true;
            }
            // A fresh sneak press after the grace period ends the phantom glide
            if (state.mode == NecromancerSummonUtilityMode.PHANTOM_GLIDER
                    && state.sneakReleasedSinceActivation
                    && input.sneaking
                    && !state.previousSneaking
                    && player.method_51469().method_8510() - state.activatedAt > ACTIVATION_GRACE_TICKS) {
                restoreSummon(summon, state);
                clearState(player, iterator);
                continue;
            }
            // Updated after the exit check so that check can see the rising edge from not sneaking
            // to sneaking.
            state.previousSneaking = input.sneaking;

            if (state.mode == NecromancerSummonUtilityMode.BLAZE_FLIGHT) {
                // Dismounting by any means ends blaze flight here, restoring the blaze.
                if (player.method_5854() != summon) {
                    restoreSummon(summon, state);
                    clearState(player, iterator);
                    continue;
                }
                tickBlaze(player, summon, input);
                continue;
            }

            if (state.mode == NecromancerSummonUtilityMode.GROUND_MOUNT) {
                if (player.method_5854() != summon) {
                    restoreSummon(summon, state);
                    clearState(player, iterator);
                    continue;
                }
                tickGroundMount(player, summon, input, state);
                continue;
            }

            // Only the phantom glider is left, and it needs no mount check because the player
            // never rides the phantom.
            tickPhantom(player, summon, input);
        }
    }

    /**
     * Moves the blaze directly from input each tick, with no momentum. Diagonal input (1, 1) has
     * squared length 2 and is normalized, so it is no faster than straight movement. Jump and
     * sneak each add or subtract the configured vertical speed and cancel out when both are held.
     */
    private static void tickBlaze(final class_3222 player, final class_1308 blaze, final MovementInput input) {
        final class_243 forward = horizontalDirection(player.method_36454());
        // For yaw 0, forward is (0, 0, 1) and right becomes (-1, 0, 0).
        final class_243 right = new class_243(-forward.field_1350, 0.0, forward.field_1352);
        class_243 horizontal = forward.method_1021(input.forward).method_1019(right.method_1021(input.sideways));
        if (horizontal.method_1027() > 1.0) {
            horizontal = horizontal.method_1029();
        }

        final NecromancerConfig config = NecromancerConfig.current();
        final double speed = input.sprinting ? config.blazeFlightSprintSpeed : config.blazeFlightSpeed;
        final double vertical = (input.jumping ? config.blazeFlightVerticalSpeed : 0.0)
                - (input.sneaking ? config.blazeFlightVerticalSpeed : 0.0);
        final class_243 desired = horizontal.method_1021(speed).method_1031(0.0, vertical, 0.0);

        blaze.method_5784(class_1313.field_6308, desired);
        // Velocity is zeroed after the move so that nothing carries over into the next tick.
        blaze.method_18799(class_243.field_1353);
        blaze.field_6037 = true;
        blaze.field_6017 = 0.0F;
        // Turns the blaze's body and head to the rider's yaw so it faces where the player looks.
        blaze.method_36456(player.method_36454());
        blaze.method_5636(player.method_36454());
        blaze.method_5847(player.method_36454());
    }

    private static void tickGroundMount(final class_3222 player, final class_1308 mount,
                                        final MovementInput input, final UtilityState state) {
        // Navigation is stopped every tick so the mob's own pathing cannot fight the rider's
        // steering.
        mount.method_5942().method_6340();
        if (mount.method_5864() == class_1299.field_38095) {
            // Warden mounts charge a jump while jump is held and release it on let-go
            if (mount.method_5799()) {
                state.wardenJumpChargeTicks = 0;
            } else if (input.jumping && (mount.method_24828() || state.wardenJumpChargeTicks > 0)) {
                // Charge grows by one per tick, up to 20, while jump is held; it can start only
                // when the mount is on the ground and then continues while held.
                state.wardenJumpChargeTicks = Math.min(20, state.wardenJumpChargeTicks + 1);
            } else if (!input.jumping && state.previousJumping && state.wardenJumpChargeTicks > 0) {
                // The jump fires on the tick jump is released; 20 charged ticks give strength 100
                // and 7 give 35.
                final int strength = Math.min(100, state.wardenJumpChargeTicks * 5);
                ((class_1316) mount).method_6155(strength);
                state.wardenJumpChargeTicks = 0;
            } else if (!input.jumping) {
                state.wardenJumpChargeTicks = 0;
            }
            state.previousJumping = input.jumping;
        }
        final class_243 forward = horizontalDirection(player.method_36454());
        final class_243 right = new class_243(-forward.field_1350, 0.0, forward.field_1352);
        class_243 direction = forward.method_1021(input.forward).method_1019(right.method_1021(input.sideways));
        if (direction.method_1027() > 1.0) {
            direction = direction.method_1029();
        }

        // Steering and turning are skipped when there is no real input, so an idle mount keeps its
        // facing.
        if (direction.method_1027() > 1.0E-5) {
            // The base speed comes from the mount's movement attribute; only wardens are scaled by
            // the configured multiplier.
            double speed = mount.method_26825(class_5134.field_23719);
            if (mount.method_5864() == class_1299.field_38095) {
                speed *= NecromancerConfig.current().wardenMountSpeedMultiplier;
            }
            mount.method_5784(class_1313.field_6308, direction.method_1021(speed));
            mount.method_36456(player.method_36454());
            mount.method_5636(player.method_36454());
            mount.method_5847(player.method_36454());
        }

        class_243 velocity = mount.method_18798();
        double verticalVelocity = velocity.field_1351;
        // While method_5799 holds, holding jump gives at least 0.24 upward, and pushing into a
        // horizontal collision while moving gives at least 0.34, helping the warden climb out.
        if (mount.method_5864() == class_1299.field_38095 && mount.method_5799()) {
            if (input.jumping) {
                verticalVelocity = Math.max(verticalVelocity, 0.24);
            } else if (mount.field_5976 && direction.method_1027() > 1.0E-5) {
                verticalVelocity = Math.max(verticalVelocity, 0.34);
            }
        }
        // Horizontal velocity is dropped, so ground movement comes only from the move call above
        // while vertical motion is kept.
        mount.method_18800(0.0, verticalVelocity, 0.0);
        mount.field_6037 = true;
        mount.field_6017 = 0.0F;
        player.field_6017 = 0.0F;
    }

    /**
     * Keeps the phantom pinned to the player every tick; a boost is applied only while the
     * player.method_6128() flag is set and sprint is held.
     */
    private static void tickPhantom(final class_3222 player, final class_1308 phantom, final MovementInput input) {
        positionPhantom(player, phantom);

        if (player.method_6128() && input.sprinting) {
            final class_243 look = player.method_5828(1.0F).method_1029();
            class_243 velocity = player.method_18798();
            final NecromancerConfig config = NecromancerConfig.current();
            // Adds look times acceleration to the current velocity, then scales it down to the
            // cap; for example, a cap of 2.0 and a length of 2.5 scale the velocity by 0.8.
            velocity = velocity.method_1019(look.method_1021(config.phantomGliderAcceleration));

            final double length = velocity.method_1033();
            if (length > config.phantomGliderMaximumSpeed) {
                velocity = velocity.method_1021(config.phantomGliderMaximumSpeed / length);
            }
            player.method_18799(velocity);
            player.field_6037 = true;
            spawnPhantomBoostParticles(player, phantom);
        }

        player.field_6017 = 0.0F;
    }

    /**
     * The anchor and angles come from NecromancerPhantomTransform using the player's position,
     * body yaw, pitch, velocity and the method_6128 flag. The phantom is moved there and given the
     * player's velocity so it keeps pace, and clients are sent the same pose.
     */
    private static void positionPhantom(final class_3222 player, final class_1308 phantom) {
        final NecromancerPhantomTransform.Transform transform = NecromancerPhantomTransform.compute(
                player.method_19538(),
                player.field_6283,
                player.method_36455(),
                player.method_18798(),
                player.method_6128()
        );
        final class_243 anchor = transform.position();
        final float phantomYaw = transform.yaw();
        final float phantomPitch = transform.pitch();

        phantom.method_5808(anchor.field_1352, anchor.field_1351, anchor.field_1350, phantomYaw, phantomPitch);
        phantom.method_18799(player.method_18798());
        phantom.field_6037 = true;
        phantom.field_6017 = 0.0F;
        phantom.method_36456(phantomYaw);
        phantom.method_5636(phantomYaw);
        phantom.method_5847(phantomYaw);
        phantom.method_36457(phantomPitch);
        NecromancerNetworking.broadcastPhantomPosition(player, phantom, anchor, phantomYaw, phantomPitch);
    }

    private static void spawnPhantomBoostParticles(final class_3222 player, final class_1308 phantom) {
        // Spread is 0.8 of the phantom's width, but never under 0.45; 12 particles spawn at 45% of
        // its height.
        final double spread = Math.max(0.45, phantom.method_17681() * 0.8);
        player.method_51469().method_14199(
                class_2398.field_11219,
                phantom.method_23317(),
                phantom.method_23318() + phantom.method_17682() * 0.45,
                phantom.method_23321(),
                12,
                spread,
                0.18,
                spread,
                0.025
        );
    }

    /**
     * Used only inside tick, where removing through the iterator avoids modifying STATES while it
     * is being iterated. It does not restore the summon, so callers run restoreSummon first.
     */
    private static void clearState(final class_3222 player, final Iterator<Map.Entry<UUID, UtilityState>> iterator) {
        iterator.remove();
        INPUTS.remove(player.method_5667());
        if (player.method_5765()) {
            player.method_5848();
        }
        player.method_23670();
        player.field_6017 = 0.0F;
        NecromancerNetworking.broadcastUtilityState(
                player,
                NecromancerSummonUtilityMode.NONE,
                null
        );
    }

    /**
     * Removes the entry straight from STATES, so it is used by the public entry points rather than
     * inside tick. The summon is looked up only in the player's current world; if it is not there,
     * its flags are not restored.
     */
    private static void detach(final class_3222 player, final UtilityState state) {
        STATES.remove(player.method_5667());
        INPUTS.remove(player.method_5667());
        final class_1297 entity = player.method_51469().method_14190(state.summonUuid);
        restoreSummon(entity instanceof class_1308 mob ? mob : null, state);
        if (player.method_5765()) {
            player.method_5848();
        }
        player.method_23670();
        player.field_6017 = 0.0F;
        NecromancerNetworking.broadcastUtilityState(
                player,
                NecromancerSummonUtilityMode.NONE,
                null
        );
    }

    /**
     * Does nothing for a null or removed summon. Otherwise it puts back the AI, gravity and
     * step-height values captured at activation and clears the summon's current pursuit again.
     */
    private static void restoreSummon(final class_1308 summon, final UtilityState state) {
        if (summon == null || summon.method_31481()) {
            return;
        }
        summon.method_5977(state.previousAiDisabled);
        summon.method_5875(state.previousNoGravity);
        summon.method_49477(state.previousStepHeight);
        summon.method_5980(null);
        summon.method_5942().method_6340();
    }

    /**
     * Requires the player to be alive, hold the necromancer power and not be silenced; tick checks
     * this again every tick, so losing any of these ends the session.
     */
    private static boolean canUse(final class_3222 player) {
        return player.method_5805()
                && PowerAbilityAccess.has(player, ModPowers.NECROMANCER)
                && !PowerSilenceManager.isSilenced(player);
    }

    /**
     * Ownership is checked again each tick, so a summon that is no longer tied to this player ends
     * the session.
     */
    private static boolean isStillOwned(final class_3222 player, final class_1297 summon) {
        final NecromancerManager.SummonData data = NecromancerManager.getSummonData(summon);
        return data != null && data.ownerUuid().equals(player.method_5667());
    }

    /**
     * Unit vector along the ground for a yaw in degrees; yaw 90 gives (-1, 0, 0).
     */
    private static class_243 horizontalDirection(final float yaw) {
        final double radians = Math.toRadians(yaw);
        return new class_243(-Math.sin(radians), 0.0, Math.cos(radians));
    }

    /**
     * Combines the snapshot taken at activation, used by restoreSummon, with mutable
     * edge-detection and charge counters that are updated only by tick.
     */
    private static final class UtilityState {
        private final class_3222 owner;
        private final NecromancerSummonUtilityMode mode;
        private final UUID summonUuid;
        private final boolean previousAiDisabled;
        private final boolean previousNoGravity;
        private final float previousStepHeight;
        private final long activatedAt;
        /**
         * Starts false and becomes true the first tick sneak is not held.
         */
        private boolean sneakReleasedSinceActivation;
        private boolean previousSneaking;
        private boolean previousJumping;
        /**
         * Ranges from 0 to 20 and is reset whenever the jump is released or cannot continue.
         */
        private int wardenJumpChargeTicks;

        private UtilityState(final class_3222 owner,
                             final NecromancerSummonUtilityMode mode,
                             final UUID summonUuid,
                             final boolean previousAiDisabled,
                             final boolean previousNoGravity,
                             final float previousStepHeight,
                             final long activatedAt) {
            this.owner = owner;
            this.mode = mode;
            this.summonUuid = summonUuid;
            this.previousAiDisabled = previousAiDisabled;
            this.previousNoGravity = previousNoGravity;
            this.previousStepHeight = previousStepHeight;
            this.activatedAt = activatedAt;
        }
    }

    private record MovementInput(float forward, float sideways, boolean jumping,
                                 boolean sneaking, boolean sprinting) {
        /**
         * Default used before any input arrives and whenever INPUTS has no entry.
         */
        private static final MovementInput IDLE = new MovementInput(0.0F, 0.0F, false, false, false);
    }

    /**
     * Summon UUID and world tick of the player's last interaction, used by the debounce check in
     * tryInteract.
     */
    private record InteractionStamp(UUID summonUuid, long tick) {
    }
}
