/*
 * Builds and drives the client-side player animation layers for superpower poses, and holds the
 * client-side locks for syringe interactions. register installs a callback that gives each player
 * a stack of IAnimation controllers, each stored in the player's associated data under its layer
 * id so the static entry points can find it later. It also installs four packet receivers and an
 * end-of-tick handler that start flight-ascent, super-jump and syringe animations and keep syringe
 * participants pinned. Several controllers poll ability client state every tick, switch keyframe
 * animations when that state changes and crossfade through an inner ModifierLayer. Some also bend
 * the arms toward a target through an AimLinkedPoseModifier, which reads a snapshot rebuilt in
 * setupAnim. The static SYRINGE_LINKS map and the captured hotbar slot are shared by the packet
 * handlers, the tick handler and the query methods.
 */
package lorvalin.compoundv.client.animation;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.blacknoir.BlackNoirDodgeDirection;
import lorvalin.compoundv.blacknoir.BlackNoirGrabManager;
import lorvalin.compoundv.blood.BloodManipulationConfig;
import lorvalin.compoundv.blood.BloodPiercingAbilityState;
import lorvalin.compoundv.client.blacknoir.BlackNoirClient;
import lorvalin.compoundv.client.blacknoir.BlackNoirGrabClient;
import lorvalin.compoundv.client.blood.BloodManipulationClient;
import lorvalin.compoundv.client.blood.BloodPiercingClient;
import lorvalin.compoundv.client.firecracker.FirecrackerAbilityClient;
import lorvalin.compoundv.client.goldenboy.GoldenBoyGrabClient;
import lorvalin.compoundv.client.granite.GraniteBlastClient;
import lorvalin.compoundv.client.homelander.HomelanderClient;
import lorvalin.compoundv.client.hughie.HughieClient;
import lorvalin.compoundv.client.jetstreak.JetstreakClient;
import lorvalin.compoundv.client.jetstreak.JetstreakGrabClient;
import lorvalin.compoundv.client.lamplighter.LamplighterAbilityClient;
import lorvalin.compoundv.client.laser.LaserVisionClient;
import lorvalin.compoundv.client.necromancer.NecromancerClient;
import lorvalin.compoundv.client.soldierboy.SoldierBoyAbilityClient;
import lorvalin.compoundv.client.speed.ATrainAbilityClient;
import lorvalin.compoundv.client.speed.SandevistanClient;
import lorvalin.compoundv.client.starlight.StarlightClient;
import lorvalin.compoundv.client.starlight.StarlightGrabClient;
import lorvalin.compoundv.client.stormfront.StormfrontClient;
import lorvalin.compoundv.client.stormfront.StormfrontGrabClient;
import lorvalin.compoundv.client.strength.GrabbedBlockClient;
import lorvalin.compoundv.client.strength.QueenMaeveAbilityClient;
import lorvalin.compoundv.firecracker.FirecrackerManager;
import lorvalin.compoundv.flight.FlightAscentNetworking;
import lorvalin.compoundv.goldenboy.GoldenBoyGrabManager;
import lorvalin.compoundv.homelander.HomelanderAbilityState;
import lorvalin.compoundv.item.SyringeInjectionManager;
import lorvalin.compoundv.jetstreak.JetstreakGrabManager;
import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.necromancer.NecromancerAction;
import lorvalin.compoundv.soldierboy.SoldierBoyAbilityManager;
import lorvalin.compoundv.speed.ATrainAbilityManager;
import lorvalin.compoundv.starlight.StarlightGrabManager;
import lorvalin.compoundv.stormfront.StormfrontGrabManager;
import lorvalin.compoundv.strength.GrabHoldGeometry;
import lorvalin.compoundv.strength.GrabbedBlockEntity;
import lorvalin.compoundv.strength.QueenMaeveAbilityManager;
import lorvalin.compoundv.superjump.SuperJumpNetworking;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_742;

import org.jetbrains.annotations.NotNull;

/**
 * Static-only holder; the private constructor blocks instances. Per-player animation state lives
 * in the controllers attached to each player's layer stack. SYRINGE_LINKS and
 * animationLockedHotbarSlot are shared across all players; the packet handlers change them only
 * inside client.execute tasks, and the end-of-tick handler changes them directly.
 */
@Environment(EnvType.CLIENT)
public final class CompoundVPlayerAnimations {
    /**
     * Standing eye height for a player whose current hitbox height is FLIGHT_PLAYER_HEIGHT.
     * firstPersonFlightModelDrop scales this by the player's size before comparing it with the eye
     * height of the current pose.
     */
    private static final float NORMAL_PLAYER_EYE_HEIGHT = 1.62f;
    private static final float FLIGHT_PLAYER_HEIGHT = 0.6f;
    private static final class_2960 FLIGHT_LAYER_ID = TheBoysMod.id("sprint_flight");
    /**
     * Priorities order the stack, and the library applies higher values over lower ones. Where two
     * layers animate the same part, the ascent layer (1300) therefore covers the syringe layer
     * (1200), which covers the flight layer (800).
     */
    private static final int FLIGHT_LAYER_PRIORITY = 800;
    private static final class_2960 RITUAL_LAYER_ID = TheBoysMod.id("ritual_animation");
    private static final int RITUAL_LAYER_PRIORITY = 900;
    private static final class_2960 BLOOD_LAYER_ID = TheBoysMod.id("blood_piercing_animation");
    private static final int BLOOD_LAYER_PRIORITY = 1_000;
    private static final class_2960 GRANITE_LAYER_ID = TheBoysMod.id("granite_charged_animation");
    private static final int GRANITE_LAYER_PRIORITY = 950;
    private static final class_2960 LAMPLIGHTER_LAYER_ID = TheBoysMod.id("lamplighter_fire_animation");
    private static final int LAMPLIGHTER_LAYER_PRIORITY = 960;
    private static final class_2960 HOMELANDER_LAYER_ID = TheBoysMod.id("homelander_ability_animation");
    private static final int HOMELANDER_LAYER_PRIORITY = 1_050;
    private static final class_2960 BLACK_NOIR_LAYER_ID = TheBoysMod.id("black_noir_ability_animation");
    private static final int BLACK_NOIR_LAYER_PRIORITY = 1_100;
    private static final class_2960 SYRINGE_LAYER_ID = TheBoysMod.id("syringe_animation");
    private static final int SYRINGE_LAYER_PRIORITY = 1_200;
    private static final class_2960 MAEVE_LUNGE_LAYER_ID = TheBoysMod.id("maeve_lunge_animation");
    private static final int MAEVE_LUNGE_LAYER_PRIORITY = 1_250;
    private static final class_2960 CHEST_BLAST_LAYER_ID = TheBoysMod.id("chest_blast_animation");
    private static final int CHEST_BLAST_LAYER_PRIORITY = 1_260;
    private static final class_2960 FLIGHT_ASCENT_LAYER_ID = TheBoysMod.id("flight_ascent_animation");
    private static final int FLIGHT_ASCENT_LAYER_PRIORITY = 1_300;
    /**
     * Active syringe interactions, keyed by the actor's entity id. Each actor therefore has at
     * most one link, and a new injection replaces the previous one. An entry leaves when its tick
     * count runs out, when a stop packet names the actor, or together with all the others when the
     * world or the local player is gone.
     */
    private static final Map<Integer, SyringeVisualLink> SYRINGE_LINKS = new HashMap<>();
    /**
     * Hotbar slot captured when an item lock starts; -1 means nothing is captured. A non-negative
     * value is written back into the inventory at the end of every tick until the lock ends.
     */
    private static int animationLockedHotbarSlot = -1;

    private CompoundVPlayerAnimations() {
    }

    /**
     * Wires everything up once during client setup. The animation-register callback builds one
     * layer stack per player, four receivers turn server packets into animation calls, and an
     * end-of-tick hook keeps syringe pinning and the hotbar lock running. It must run before
     * players are built, so that the layer callback is already in place when they are.
     */
    public static void register() {
        PlayerAnimationAccess.REGISTER_ANIMATION_EVENT.register(CompoundVPlayerAnimations::registerPlayerLayers);
        ClientPlayNetworking.registerGlobalReceiver(
                FlightAscentNetworking.ANIMATION_PACKET,
                (client, handler, buffer, responseSender) -> {
                    // These reads must follow the server's write order exactly: entity id as a
                    // VarInt, the active flag, the accelerated flag, then the three doubles of the
                    // anchor.
                    int entityId = buffer.method_10816();
                    boolean active = buffer.readBoolean();
                    boolean accelerated = buffer.readBoolean();
                    class_243 anchor = new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
                    // The buffer is fully read on the network thread before this point. The world
                    // lookup and the animation changes run later on the client thread, using only
                    // the captured values.
                    client.execute(() -> {
                        // With no world loaded, for example during a disconnect, the packet is
                        // dropped without effect.
                        if (client.field_1687 == null) {
                            return;
                        }
                        class_1297 entity = client.field_1687.method_8469(entityId);
                        // Ids that resolve to no entity, or to an entity that is not a client
                        // player, are ignored.
                        if (entity instanceof class_742 player) {
                            // true starts the ascent animation, or only retunes its speed if the
                            // ascent is already playing. false clears the ascent layer, whether it
                            // holds a charge or an ascent.
                            if (active) {
                                startFlightAscent(player, accelerated, anchor);
                            } else {
                                stopFlightAscent(player);
                            }
                        }
                    });
                }
        );
        // Super-jump shares the ascent layer. true starts the jump-charge animation; false goes
        // through stopFlightAscent, which clears that same layer whatever it is playing.
        ClientPlayNetworking.registerGlobalReceiver(
                SuperJumpNetworking.ANIMATION_PACKET,
                (client, handler, buffer, responseSender) -> {
                    int entityId = buffer.method_10816();
                    boolean active = buffer.readBoolean();
                    client.execute(() -> {
                        if (client.field_1687 == null) {
                            return;
                        }
                        class_1297 entity = client.field_1687.method_8469(entityId);
                        if (entity instanceof class_742 player) {
                            if (active) {
                                startSuperJumpCharge(player);
                            } else {
                                stopFlightAscent(player);
                            }
                        }
                    });
                }
        );
        ClientPlayNetworking.registerGlobalReceiver(
                SyringeInjectionManager.ANIMATION_PACKET,
                (client, handler, buffer, responseSender) -> {
                    // Syringe packet layout, read in this order: actor VarInt; outside, extraction
                    // and fast flags; target VarInt; then the actor's X and Z and the target's X
                    // and Z as doubles, used to pin both participants.
                    int actorEntityId = buffer.method_10816();
                    boolean outside = buffer.readBoolean();
                    boolean extraction = buffer.readBoolean();
                    boolean fast = buffer.readBoolean();
                    int targetEntityId = buffer.method_10816();
                    double actorX = buffer.readDouble();
                    double actorZ = buffer.readDouble();
                    double targetX = buffer.readDouble();
                    double targetZ = buffer.readDouble();
                    client.execute(() -> {
                        if (client.field_1687 == null) {
                            return;
                        }
                        class_1297 actor = client.field_1687.method_8469(actorEntityId);
                        if (actor instanceof class_742 player) {
                            // Only an injection on another entity creates a positional link. A
                            // self-injection only plays the keyframe animation.
                            if (outside) {
                                beginSyringeLink(client, actorEntityId, targetEntityId, actorX, actorZ, targetX, targetZ, fast);
                            }
                            // The animation plays even when beginSyringeLink stored no link
                            // because the target is not loaded.
                            playSyringeAnimation(player, outside, targetEntityId, extraction, fast);
                        }
                    });
                }
        );
        ClientPlayNetworking.registerGlobalReceiver(
                SyringeInjectionManager.STOP_ANIMATION_PACKET,
                (client, handler, buffer, responseSender) -> {
                    int actorEntityId = buffer.method_10816();
                    // Stopping drops only the pinning link. A syringe keyframe animation already
                    // playing on the actor runs on to its end.
                    client.execute(() -> SYRINGE_LINKS.remove(actorEntityId));
                }
        );
        // Runs after each client tick. Syringe pinning is reapplied first, then the hotbar lock,
        // which reads the local syringe layer's active state.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            tickSyringeLinks(client);
            tickAnimationItemLock(client);
        });
    }

    /**
     * Stores a pinning link only when both the actor and the target are currently loaded in the
     * client world; otherwise nothing is stored and only the animation plays. The pinned
     * coordinates come from the packet, not from where the entities stand now.
     */
    private static void beginSyringeLink(
            class_310 client,
            int actorId,
            int targetId,
            double actorX,
            double actorZ,
            double targetX,
            double targetZ,
            boolean fast
    ) {
        if (client.field_1687 == null) {
            return;
        }
        class_1297 actor = client.field_1687.method_8469(actorId);
        class_1297 target = client.field_1687.method_8469(targetId);
        if (actor == null || target == null) {
            return;
        }
        // Fast links start at 53 ticks and normal ones at 105. Because tickSyringeLinks decrements
        // before testing, they pin for 52 and 104 ticks. A fast link lasts about half as long, and
        // SyringeAnimationController likewise ticks a fast animation twice per client tick.
        SYRINGE_LINKS.put(actorId, new SyringeVisualLink(targetId, fast ? 53 : 105, actorX, actorZ, targetX, targetZ));
    }

    /**
     * Counts every link down once per client tick. When the local player is one side of a live
     * link, it also pins the local player each tick. Links between two other players are only
     * counted down, because lockLocalParticipant acts only on the local player.
     */
    private static void tickSyringeLinks(class_310 client) {
        // Leaving the world or losing the local player drops every link, so no link outlives the
        // session it was made in.
        if (client.field_1687 == null || client.field_1724 == null) {
            SYRINGE_LINKS.clear();
            return;
        }
        Iterator<Map.Entry<Integer, SyringeVisualLink>> iterator = SYRINGE_LINKS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, SyringeVisualLink> entry = iterator.next();
            SyringeVisualLink link = entry.getValue();
            // Pre-decrement: a link created with 105 ticks pins on the first 104 passes and is
            // removed on the 105th.
            if (--link.remainingTicks <= 0) {
                iterator.remove();
                continue;
            }
            int localId = client.field_1724.method_5628();
            // As actor, the local player is held at the actor coordinates and faces the target. As
            // target, it is held at the target coordinates and faces the actor. A local player
            // that is neither is left alone.
            if (localId == entry.getKey()) {
                lockLocalParticipant(client.field_1724, client.field_1687.method_8469(link.targetId), link.actorX, link.actorZ);
            } else if (localId == link.targetId) {
                lockLocalParticipant(client.field_1724, client.field_1687.method_8469(entry.getKey()), link.targetX, link.targetZ);
            }
        }
    }

    // Pins the local participant in place and turns it to face the counterpart.
    private static void lockLocalParticipant(
            class_742 local,
            class_1297 counterpart,
            double x,
            double z
    ) {
        // Horizontal position is forced to the packet coordinates, and the current Y is kept.
        local.method_5814(x, local.method_23318(), z);
        // Horizontal velocity is zeroed and vertical velocity is capped at zero, so the player can
        // still fall but cannot rise. A Y velocity of 0.42 becomes 0, while -0.3 stays -0.3.
        local.method_18800(0.0, Math.min(0.0, local.method_18798().field_1351), 0.0);
        // When the counterpart is not loaded, the player is still pinned but keeps its current
        // rotation.
        if (counterpart == null) {
            return;
        }
        // The aim vector runs from the local player's eye position to the centre of the
        // counterpart's bounding box.
        class_243 delta = counterpart.method_5829().method_1005().method_1020(local.method_33571());
        // Yaw follows the game's convention that yaw 0 faces +Z. A counterpart straight along +Z
        // (dx 0, dz 1) gives atan2(1, 0) = 90 degrees; subtracting 90 gives yaw 0.
        float yaw = (float) (class_3532.method_15349(delta.field_1350, delta.field_1352) * (180.0f / (float) Math.PI)) - 90.0f;
        float horizontal = class_3532.method_15355((float) (delta.field_1352 * delta.field_1352 + delta.field_1350 * delta.field_1350));
        // Pitch is negated so that looking up is negative. A target 1 block higher at 1 block
        // horizontal distance gives atan2(1, 1) = 45 degrees, so the pitch is -45.
        float pitch = (float) -(class_3532.method_15349(delta.field_1351, horizontal) * (180.0f / (float) Math.PI));
        // Each angle and its previous-tick copy get the same value. Render interpolation then has
        // nothing to blend, so the view snaps to the counterpart instead of swinging toward it.
        local.method_36456(yaw);
        local.field_5982 = yaw;
        local.method_36457(pitch);
        local.field_6004 = pitch;
        // Head yaw and body yaw, with their previous values, are aligned too, so the third-person
        // model faces the counterpart and not only the camera.
        local.method_5847(yaw);
        local.field_6259 = yaw;
        local.field_6283 = yaw;
        local.field_6220 = yaw;
    }

    /**
     * True while the local player is the actor of a link (a direct key check) or the target of one
     * (a linear scan over all links). False when there is no local player. The result follows the
     * lifetime of the links, not of the keyframe animation.
     */
    public static boolean isLocalSyringeInteractionLocked() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            return false;
        }
        int localId = client.field_1724.method_5628();
        if (SYRINGE_LINKS.containsKey(localId)) {
            return true;
        }
        for (SyringeVisualLink link : SYRINGE_LINKS.values()) {
            if (link.targetId == localId) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while the local player's syringe layer is playing, or while the necromancer client
     * reports a local soul-orb consumption. False before a local player exists.
     * tickAnimationItemLock uses this to decide when to hold the hotbar slot.
     */
    public static boolean isAnimationItemLocked() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            return false;
        }
        Object syringeData = PlayerAnimationAccess.getPlayerAssociatedData(client.field_1724).get(SYRINGE_LAYER_ID);
        // A missing object, or a different type, stored under the syringe id counts as inactive
        // instead of failing.
        boolean syringeAnimationActive = syringeData instanceof SyringeAnimationController controller && controller.isActive();
        return syringeAnimationActive || NecromancerClient.isLocalSoulOrbConsumptionActive();
    }

    /**
     * Reports whether the player's strength layer sees a held grab right now. Returns false for
     * null and for a player without that layer. It re-polls the ability clients through
     * observedState instead of reading the state stored at the last tick.
     */
    public static boolean isHoldingGrabTarget(class_742 player) {
        if (player == null) {
            return false;
        }
        Object data = PlayerAnimationAccess.getPlayerAssociatedData(player).get(HOMELANDER_LAYER_ID);
        return data instanceof HomelanderAnimationController controller
                && controller.observedState() == HomelanderAnimationController.StrengthPose.GRAB_HELD;
    }

    /**
     * Estimates, in blocks, how far the current pose's eye sits below standing eye height. The
     * current height divided by 0.6 gives a size scale, floored at 0.01, which multiplies 1.62.
     * With height 0.6 and a pose eye height of 0.4, the drop is 1.62 - 0.4 = 1.22. A pose whose
     * eye is at or above the scaled standing height gives 0.
     */
    private static float firstPersonFlightModelDrop(class_742 player) {
        float sizeScale = Math.max(0.01f, player.method_17682() / FLIGHT_PLAYER_HEIGHT);
        float standingEyeHeight = NORMAL_PLAYER_EYE_HEIGHT * sizeScale;
        return Math.max(0.0f, standingEyeHeight - player.method_18381(player.method_18376()));
    }

    /**
     * Holds the selected hotbar slot fixed while an item lock applies. The slot is captured on the
     * first locked tick and written back at the end of every tick after that, which undoes
     * scroll-wheel or number-key changes made during the tick. Any unlocked tick, or a missing
     * player or world, resets the capture, so the next lock starts from whatever slot is selected
     * then.
     */
    private static void tickAnimationItemLock(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null || !isAnimationItemLocked()) {
            animationLockedHotbarSlot = -1;
            return;
        }
        if (animationLockedHotbarSlot < 0) {
            animationLockedHotbarSlot = client.field_1724.method_31548().field_7545;
        }
        client.field_1724.method_31548().field_7545 = animationLockedHotbarSlot;
    }

    /**
     * Pinning record for one actor: the target's entity id, the X and Z each side is held at, and
     * a countdown in client ticks.
     */
    @Environment(EnvType.CLIENT)
    private static final class SyringeVisualLink {
        private final int targetId;
        private final double actorX;
        private final double actorZ;
        private final double targetX;
        private final double targetZ;
        /**
         * The only mutable field; tickSyringeLinks decrements it in place.
         */
        private int remainingTicks;

        private SyringeVisualLink(
                int targetId,
                int remainingTicks,
                double actorX,
                double actorZ,
                double targetX,
                double targetZ
        ) {
            this.targetId = targetId;
            this.remainingTicks = remainingTicks;
            this.actorX = actorX;
            this.actorZ = actorZ;
            this.targetX = targetX;
            this.targetZ = targetZ;
        }
    }

    /**
     * Returns the centre target, in player-model space, of the blood layer's latest pose snapshot.
     * Returns null when the player has no blood layer or when the last setupAnim built no
     * snapshot, which happens outside pose phases or at zero weight.
     */
    public static class_243 getBloodPoseOrbTarget(class_742 player) {
        Object controller = PlayerAnimationAccess.getPlayerAssociatedData(player).get(BLOOD_LAYER_ID);
        if (controller instanceof BloodAnimationController bloodController && bloodController.poseSnapshot != null) {
            return bloodController.poseSnapshot.centerTargetModel();
        }
        return null;
    }

    /**
     * Builds one player's layer stack when the library announces the player. Each controller is
     * stored in the player's associated data under its layer id before it is added to the stack;
     * the static entry points and query methods find controllers this way. The layer stored under
     * the Homelander id serves every grab and strength power that its controller polls, not a
     * single power.
     */
    private static void registerPlayerLayers(class_742 player, AnimationStack stack) {
        FlightAnimationController flightController = new FlightAnimationController(player);
        PlayerAnimationAccess.getPlayerAssociatedData(player).set(FLIGHT_LAYER_ID, flightController);
        stack.addAnimLayer(FLIGHT_LAYER_PRIORITY, flightController);
        // The ritual layer is a bare ModifierLayer with no controller. playRitualAnimation and
        // playNecromancerAction set animations on it directly.
        ModifierLayer<IAnimation> ritualLayer = new ModifierLayer<>();
        PlayerAnimationAccess.getPlayerAssociatedData(player).set(RITUAL_LAYER_ID, ritualLayer);
        stack.addAnimLayer(RITUAL_LAYER_PRIORITY, ritualLayer);
        GraniteAnimationController graniteController = new GraniteAnimationController(player);
        PlayerAnimationAccess.getPlayerAssociatedData(player).set(GRANITE_LAYER_ID, graniteController);
        stack.addAnimLayer(GRANITE_LAYER_PRIORITY, graniteController);
        LamplighterAnimationController lamplighterController = new LamplighterAnimationController(player);
        PlayerAnimationAccess.getPlayerAssociatedData(player).set(LAMPLIGHTER_LAYER_ID, lamplighterController);
        stack.addAnimLayer(LAMPLIGHTER_LAYER_PRIORITY, lamplighterController);
        BloodAnimationController controller = new BloodAnimationController(player);
        PlayerAnimationAccess.getPlayerAssociatedData(player).set(BLOOD_LAYER_ID, controller);
        stack.addAnimLayer(BLOOD_LAYER_PRIORITY, controller);
        HomelanderAnimationController homelanderController = new HomelanderAnimationController(player);
        PlayerAnimationAccess.getPlayerAssociatedData(player).set(HOMELANDER_LAYER_ID, homelanderController);
        stack.addAnimLayer(HOMELANDER_LAYER_PRIORITY, homelanderController);
        BlackNoirAnimationController blackNoirController = new BlackNoirAnimationController(player);
        PlayerAnimationAccess.getPlayerAssociatedData(player).set(BLACK_NOIR_LAYER_ID, blackNoirController);
        stack.addAnimLayer(BLACK_NOIR_LAYER_PRIORITY, blackNoirController);
        SyringeAnimationController syringeController = new SyringeAnimationController(player);
        PlayerAnimationAccess.getPlayerAssociatedData(player).set(SYRINGE_LAYER_ID, syringeController);
        stack.addAnimLayer(SYRINGE_LAYER_PRIORITY, syringeController);
        LungeAnimationController lungeController = new LungeAnimationController(player);
        PlayerAnimationAccess.getPlayerAssociatedData(player).set(MAEVE_LUNGE_LAYER_ID, lungeController);
        stack.addAnimLayer(MAEVE_LUNGE_LAYER_PRIORITY, lungeController);
        ChestBlastAnimationController chestBlastController = new ChestBlastAnimationController(player);
        PlayerAnimationAccess.getPlayerAssociatedData(player).set(CHEST_BLAST_LAYER_ID, chestBlastController);
        stack.addAnimLayer(CHEST_BLAST_LAYER_PRIORITY, chestBlastController);
        FlightAscentAnimationController ascentController = new FlightAscentAnimationController(player);
        PlayerAnimationAccess.getPlayerAssociatedData(player).set(FLIGHT_ASCENT_LAYER_ID, ascentController);
        stack.addAnimLayer(FLIGHT_ASCENT_LAYER_PRIORITY, ascentController);
    }

    /**
     * Starts the ascend animation on the player's ascent layer, at double speed when accelerated
     * is true. If the ascent is already playing, only its speed is updated.
     */
    public static void startFlightAscent(class_742 player, boolean accelerated, class_243 anchor) {
        Object data = PlayerAnimationAccess.getPlayerAssociatedData(player).get(FLIGHT_ASCENT_LAYER_ID);
        if (data instanceof FlightAscentAnimationController controller) {
            controller.startAscent(accelerated);
        }
    }

    /**
     * Starts the jump-charge animation on the ascent layer at normal speed. A running ascent is
     * replaced, because its animation id differs.
     */
    public static void startSuperJumpCharge(class_742 player) {
        Object data = PlayerAnimationAccess.getPlayerAssociatedData(player).get(FLIGHT_ASCENT_LAYER_ID);
        if (data instanceof FlightAscentAnimationController controller) {
            controller.startCharge();
        }
    }

    /**
     * Clears the normal flight layer at once, with no fade, whenever the ascent layer begins a new
     * animation.
     */
    private static void suppressNormalFlightAnimation(class_742 player) {
        Object flightData = PlayerAnimationAccess.getPlayerAssociatedData(player).get(FLIGHT_LAYER_ID);
        if (flightData instanceof FlightAnimationController controller) {
            controller.suppressForAscent();
        }
    }

    /**
     * Clears the ascent layer immediately and resets its speed flag. The stop packets for both
     * ascent and super jump end up here.
     */
    public static void stopFlightAscent(class_742 player) {
        Object data = PlayerAnimationAccess.getPlayerAssociatedData(player).get(FLIGHT_ASCENT_LAYER_ID);
        if (data instanceof FlightAscentAnimationController controller) {
            controller.stop();
        }
    }

    /**
     * Plays the first lunge animation on the player's lunge layer, restarting it if it is already
     * running.
     */
    public static void startMaeveLunge(class_742 player) {
        Object data = PlayerAnimationAccess.getPlayerAssociatedData(player).get(MAEVE_LUNGE_LAYER_ID);
        if (data instanceof LungeAnimationController controller) {
            controller.start();
        }
    }

    /**
     * Switches the lunge layer to the second lunge animation. It does nothing if no lunge has ever
     * been played, and it clears the layer if that animation is not registered.
     */
    public static void finishMaeveLunge(class_742 player) {
        Object data = PlayerAnimationAccess.getPlayerAssociatedData(player).get(MAEVE_LUNGE_LAYER_ID);
        if (data instanceof LungeAnimationController controller) {
            controller.finish();
        }
    }

    /**
     * Turns the raw charge input into calls on the chest-blast controller.
     */
    public static void updateChestBlastCharge(
            class_742 player,
            boolean active,
            float chargeFraction,
            boolean showRings
    ) {
        Object data = PlayerAnimationAccess.getPlayerAssociatedData(player).get(CHEST_BLAST_LAYER_ID);
        if (data instanceof ChestBlastAnimationController controller) {
            // Charging counts only when the input is active and rings are shown, so an active
            // input without rings acts like a release. The cycle resets only when the charge is
            // empty and the input has stopped. Fraction 0 while inactive resets it. Fraction 0.4
            // while inactive only pauses it, so the next press resumes with the second charge
            // animation.
            controller.setCharging(active && showRings, chargeFraction <= 0.0f && !active);
        }
    }

    /**
     * Plays the discharge animation and ends the current charge cycle.
     */
    public static void playChestBlastDischarge(class_742 player) {
        Object data = PlayerAnimationAccess.getPlayerAssociatedData(player).get(CHEST_BLAST_LAYER_ID);
        if (data instanceof ChestBlastAnimationController controller) {
            controller.discharge();
        }
    }

    /**
     * Clears the chest-blast layer and returns the controller to IDLE with no fade.
     */
    public static void stopChestBlast(class_742 player) {
        Object data = PlayerAnimationAccess.getPlayerAssociatedData(player).get(CHEST_BLAST_LAYER_ID);
        if (data instanceof ChestBlastAnimationController controller) {
            controller.clear();
        }
    }

    /**
     * Plays syringe_outself for an injection on another entity and syringe_self otherwise. When
     * that animation is not registered, nothing plays and the controller keeps the flags from its
     * previous play.
     */
    private static void playSyringeAnimation(
            class_742 player,
            boolean outside,
            int targetEntityId,
            boolean extraction,
            boolean fast
    ) {
        Object data = PlayerAnimationAccess.getPlayerAssociatedData(player).get(SYRINGE_LAYER_ID);
        if (data instanceof SyringeAnimationController controller) {
            KeyframeAnimation animation = PlayerAnimationRegistry.getAnimation(
                    TheBoysMod.id(outside ? "syringe_outself" : "syringe_self")
            );
            if (animation == null) {
                return;
            }
            controller.play(animation, extraction, fast);
        }
    }

    /**
     * Maps the syringe animation tick onto a fill level from 0 to 1 between ticks 35 and 80. Tick
     * 57.5 gives (57.5 - 35) / 45 = 0.5; ticks up to 35 give 0, and ticks from 80 on give 1.
     * Extraction inverts the level, so it falls from 1 to 0. With no active animation, or no
     * syringe layer, the result is 0, even for an extraction.
     */
    public static float getSyringeDrain(class_742 player) {
        Object data = PlayerAnimationAccess.getPlayerAssociatedData(player).get(SYRINGE_LAYER_ID);
        if (data instanceof SyringeAnimationController controller) {
            float tick = controller.animationTick();
            if (tick < 0.0f) {
                return 0.0f;
            }
            float start = 35.0f;
            float end = 80.0f;
            float progress = class_3532.method_15363((tick - start) / (end - start), 0.0f, 1.0f);
            return controller.isExtraction() ? 1.0f - progress : progress;
        }
        return 0.0f;
    }

    /**
     * Holds the syringe animation in an inner ModifierLayer and forwards each IAnimation call to
     * it. Fast playback comes from ticking that inner layer twice per client tick. The extraction
     * and speed flags describe the most recent play call.
     */
    @Environment(EnvType.CLIENT)
    private static final class SyringeAnimationController implements IAnimation {
        private final class_742 player;
        private final ModifierLayer<IAnimation> layer = new ModifierLayer<>();
        private SyringeAnimationPlayer activeAnimation;
        private boolean extraction;
        private boolean accelerated;

        private SyringeAnimationController(class_742 player) {
            this.player = player;
        }

        /**
         * Each call builds a new keyframe player, so a repeated packet restarts the animation from
         * tick 0 instead of continuing it.
         */
        private void play(KeyframeAnimation animation, boolean extraction, boolean accelerated) {
            this.extraction = extraction;
            this.accelerated = accelerated;
            activeAnimation = new SyringeAnimationPlayer(animation, this.player);
            layer.setAnimation(activeAnimation);
        }

        private boolean isExtraction() {
            return this.extraction;
        }

        /**
         * Returns -1 when nothing has played yet or the last animation has finished.
         * getSyringeDrain treats -1 as an empty syringe.
         */
        private float animationTick() {
            return this.activeAnimation == null || !this.activeAnimation.isActive()
                    ? -1.0f
                    : this.activeAnimation.getCurrentTick();
        }

        /**
         * Fast mode ticks the layer twice per client tick, which doubles playback speed. The
         * second tick is skipped when the first one has already ended the animation.
         */
        @Override
        public void tick() {
            layer.tick();
            if (this.accelerated && this.layer.isActive()) {
                this.layer.tick();
            }
        }

        @Override
        public boolean isActive() {
            return layer.isActive();
        }

        @NotNull
        @Override
        public Vec3f get3DTransform(@NotNull String modelName, @NotNull TransformType type, float tickDelta, @NotNull Vec3f value0) {
            return layer.get3DTransform(modelName, type, tickDelta, value0);
        }

        @Override
        public void setupAnim(float tickDelta) {
            layer.setupAnim(tickDelta);
        }

        @NotNull
        @Override
        public FirstPersonMode getFirstPersonMode(float tickDelta) {
            return layer.getFirstPersonMode(tickDelta);
        }

        @NotNull
        @Override
        public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
            return layer.getFirstPersonConfiguration(tickDelta);
        }
    }

    /**
     * Keyframe player for syringe animations. In first person it shows both arms and both held
     * items.
     */
    @Environment(EnvType.CLIENT)
    private static final class SyringeAnimationPlayer extends KeyframeAnimationPlayer {
        private static final FirstPersonConfiguration CONFIGURATION = new FirstPersonConfiguration()
                .setShowRightArm(true)
                .setShowLeftArm(true)
                .setShowRightItem(true)
                .setShowLeftItem(true);

        private final class_742 player;

        private SyringeAnimationPlayer(KeyframeAnimation animation, class_742 player) {
            super(animation);
            this.player = player;
        }

        @NotNull
        @Override
        public FirstPersonMode getFirstPersonMode(float tickDelta) {
            // Only the local player's own animation takes over the first-person view. For every
            // other player the mode is NONE.
            return class_310.method_1551().field_1724 == this.player
                    ? FirstPersonMode.THIRD_PERSON_MODEL
                    : FirstPersonMode.NONE;
        }

        @NotNull
        @Override
        public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
            return CONFIGURATION;
        }
    }

    /**
     * Plays summon_boss on the ritual layer with the left arm shown in first person, replacing any
     * running animation without a fade. If the animation is not registered, the layer is left
     * untouched.
     */
    public static void playRitualAnimation(class_742 player) {
        IAnimation data = PlayerAnimationAccess.getPlayerAssociatedData(player).get(RITUAL_LAYER_ID);
        if (data instanceof ModifierLayer<?>) {
            @SuppressWarnings("unchecked")
            ModifierLayer<IAnimation> layer = (ModifierLayer<IAnimation>) data;
            KeyframeAnimation anim = PlayerAnimationRegistry.getAnimation(TheBoysMod.id("summon_boss"));
            if (anim != null) {
                RitualAnimationPlayer animPlayer = new RitualAnimationPlayer(anim, player, true);
                layer.setAnimation(animPlayer);
            }
        }
    }

    /**
     * Starts or ends a necromancer action on the shared ritual layer.
     */
    public static void playNecromancerAction(
            class_742 player,
            NecromancerAction action,
            boolean active
    ) {
        IAnimation data = PlayerAnimationAccess.getPlayerAssociatedData(player).get(RITUAL_LAYER_ID);
        if (!(data instanceof ModifierLayer<?> rawLayer)) {
            return;
        }
        @SuppressWarnings("unchecked")
        ModifierLayer<IAnimation> layer = (ModifierLayer<IAnimation>) rawLayer;

        // Ending an action fades the current animation out over 3 ticks. With nothing playing,
        // there is nothing to fade.
        if (!active) {
            if (layer.getAnimation() != null) {
                layer.replaceAnimationWithFade(
                        AbstractFadeModifier.standardFadeIn(3, Ease.INOUTSINE),
                        null
                );
            }
            return;
        }

        // The switch covers every NecromancerAction constant and has no default, so adding a
        // constant fails to compile until that constant is given an animation name.
        String animationName = switch (action) {
            case SUMMON_MOBS -> "summon_mobs";
            case DISMISS -> "dismiss";
            case CONSUME_ORB -> "consume_orb";
        };
        KeyframeAnimation anim = PlayerAnimationRegistry.getAnimation(TheBoysMod.id(animationName));
        if (anim == null) {
            return;
        }

        // Only the summon animation shows the left arm and left item in first person; dismiss and
        // consume-orb show only the right side.
        RitualAnimationPlayer animPlayer = new RitualAnimationPlayer(
                anim,
                player,
                action == NecromancerAction.SUMMON_MOBS
        );

        // The first animation is set directly. A later one crossfades from the running animation
        // over 3 ticks.
        if (layer.getAnimation() == null) {
            layer.setAnimation(animPlayer);
        } else {
            layer.replaceAnimationWithFade(
                    AbstractFadeModifier.standardFadeIn(3, Ease.INOUTSINE),
                    animPlayer
            );
        }
    }

    /**
     * Keyframe player for ritual and necromancer animations. Each instance has its own
     * first-person configuration, which can hide the left arm and the left item.
     */
    @Environment(EnvType.CLIENT)
    private static class RitualAnimationPlayer extends KeyframeAnimationPlayer {
        private final class_742 player;
        private final FirstPersonConfiguration firstPersonConfiguration;

        public RitualAnimationPlayer(
                KeyframeAnimation anim,
                class_742 player,
                boolean showLeftArm
        ) {
            super(anim);
            this.player = player;
            this.firstPersonConfiguration = new FirstPersonConfiguration()
                    .setShowRightArm(true)
                    .setShowLeftArm(showLeftArm)
                    .setShowRightItem(true)
                    .setShowLeftItem(showLeftArm);
        }

        @NotNull
        @Override
        public FirstPersonMode getFirstPersonMode(float tickDelta) {
            return class_310.method_1551().field_1724 == this.player
                    ? FirstPersonMode.THIRD_PERSON_MODEL
                    : FirstPersonMode.NONE;
        }

        @NotNull
        @Override
        public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
            return this.firstPersonConfiguration;
        }
    }

    /**
     * Holds the two-part lunge in an inner ModifierLayer. start plays lunge1 and finish swaps to
     * lunge2, both without fades.
     */
    @Environment(EnvType.CLIENT)
    private static final class LungeAnimationController implements IAnimation {
        private final class_742 player;
        private final ModifierLayer<IAnimation> layer = new ModifierLayer<>();
        private AbilityAnimationPlayer activeAnimation;

        private LungeAnimationController(class_742 player) {
            this.player = player;
        }

        private void start() {
            play("lunge1");
        }

        private void finish() {
            // finish does nothing unless a lunge animation has been played since this controller
            // was built.
            if (this.activeAnimation == null && this.layer.getAnimation() == null) {
                return;
            }
            // If lunge2 is not registered, the lunge is cut off instead of leaving lunge1 running.
            if (!play("lunge2")) {
                this.layer.setAnimation(null);
            }
        }

        /**
         * Returns false when the animation is not registered, and in that case leaves the layer
         * untouched.
         */
        private boolean play(String animationName) {
            KeyframeAnimation animation = PlayerAnimationRegistry.getAnimation(TheBoysMod.id(animationName));
            if (animation == null) {
                return false;
            }
            this.activeAnimation = new AbilityAnimationPlayer(animation, this.player);
            this.layer.setAnimation(this.activeAnimation);
            return true;
        }

        @Override
        public void tick() {
            this.layer.tick();
        }

        @Override
        public boolean isActive() {
            return this.layer.isActive();
        }

        @NotNull
        @Override
        public Vec3f get3DTransform(@NotNull String modelName, @NotNull TransformType type, float tickDelta, @NotNull Vec3f value0) {
            return this.layer.get3DTransform(modelName, type, tickDelta, value0);
        }

        @Override
        public void setupAnim(float tickDelta) {
            this.layer.setupAnim(tickDelta);
        }

        @NotNull
        @Override
        public FirstPersonMode getFirstPersonMode(float tickDelta) {
            return this.layer.getFirstPersonMode(tickDelta);
        }

        @NotNull
        @Override
        public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
            return this.layer.getFirstPersonConfiguration(tickDelta);
        }
    }

    /**
     * Controller for the jump-charge and ascend animations started by packets. It reports itself
     * active from its own activeAnimation field, so it stays in the stack until stop is called,
     * even after the keyframes have finished.
     */
    @Environment(EnvType.CLIENT)
    private static final class FlightAscentAnimationController implements IAnimation {
        private final class_742 player;
        private final ModifierLayer<IAnimation> layer = new ModifierLayer<>();
        private AbilityAnimationPlayer activeAnimation;
        private class_2960 activeAnimationId;
        private boolean accelerated;

        private FlightAscentAnimationController(class_742 player) {
            this.player = player;
        }

        private void startCharge() {
            start(TheBoysMod.id("jumpcharge"), false);
        }

        private void startAscent(boolean fast) {
            start(TheBoysMod.id("ascend"), fast);
        }

        /**
         * Starting the animation that is already active only changes the speed flag, so repeated
         * ascent packets keep playback continuous. A different id replaces the running animation.
         */
        private void start(class_2960 animationId, boolean fast) {
            if (this.activeAnimation != null && animationId.equals(this.activeAnimationId)) {
                this.accelerated = fast;
                return;
            }
            KeyframeAnimation animation = PlayerAnimationRegistry.getAnimation(animationId);
            // An unregistered id clears the layer and all tracking, so a later start with a valid
            // id begins fresh.
            if (animation == null) {
                this.layer.setAnimation(null);
                this.activeAnimation = null;
                this.activeAnimationId = null;
                return;
            }
            this.accelerated = fast;
            this.activeAnimationId = animationId;
            // The normal flight layer is cleared only when a new animation actually starts, never
            // on the speed-only update above.
            CompoundVPlayerAnimations.suppressNormalFlightAnimation(this.player);
            this.activeAnimation = new AbilityAnimationPlayer(animation, this.player);
            this.layer.setAnimation(this.activeAnimation);
        }

        /**
         * Empties the layer at once with no fade and forgets the id, so the next start of any
         * animation begins from tick 0.
         */
        private void stop() {
            this.layer.setAnimation(null);
            this.activeAnimation = null;
            this.activeAnimationId = null;
            this.accelerated = false;
        }

        @Override
        public void tick() {
            // Accelerated playback ticks the inner layer twice per client tick.
            this.layer.tick();
            if (this.accelerated) {
                this.layer.tick();
            }
        }

        @Override
        public boolean isActive() {
            return this.activeAnimation != null;
        }

        @NotNull
        @Override
        public Vec3f get3DTransform(@NotNull String modelName, @NotNull TransformType type, float tickDelta, @NotNull Vec3f value0) {
            return this.layer.get3DTransform(modelName, type, tickDelta, value0);
        }

        @Override
        public void setupAnim(float tickDelta) {
            this.layer.setupAnim(tickDelta);
        }

        @NotNull
        @Override
        public FirstPersonMode getFirstPersonMode(float tickDelta) {
            // Never takes over the first-person view; ascent and charge animations show only on
            // the third-person model.
            return FirstPersonMode.NONE;
        }

        @NotNull
        @Override
        public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
            return new FirstPersonConfiguration();
        }
    }

    /**
     * Charge and discharge animations for the chest blast. They are driven by setCharging,
     * discharge and clear, not by polling. phase records which animation runs, inputActive is the
     * held input, and cycleStarted records whether the first charge animation has already been
     * used in this charge cycle.
     */
    @Environment(EnvType.CLIENT)
    private static final class ChestBlastAnimationController implements IAnimation {
        private final class_742 player;
        private final ModifierLayer<IAnimation> layer = new ModifierLayer<>();
        private AbilityAnimationPlayer activeAnimation;
        private ChargePhase phase = ChargePhase.IDLE;
        private boolean inputActive;
        private boolean cycleStarted;

        private ChestBlastAnimationController(class_742 player) {
            this.player = player;
        }

        /**
         * Example cycle: the first press plays the charge animation (phase CHARGE), and when it
         * finishes with the input still held, tick moves on to charge2. A release during charging
         * clears the layer at once and sets PAUSED. The next press then plays charge2 directly,
         * because cycleStarted is still true. Repeated true calls while the input is held do
         * nothing.
         */
        private void setCharging(boolean active, boolean cyclePaused) {
            // A paused cycle loses its progress, so the next press starts again with the first
            // charge animation.
            if (cyclePaused) {
                this.cycleStarted = false;
            }
            if (active) {
                if (this.inputActive) {
                    return;
                }
                this.inputActive = true;
                if (this.cycleStarted) {
                    playCharge2();
                } else {
                    this.cycleStarted = true;
                    play("soldier_chestblast_charge", ChargePhase.CHARGE);
                }
                return;
            }

            // A release interrupts only the two charge phases. A discharge that is still playing,
            // or an idle or paused layer, is left as it is.
            this.inputActive = false;
            if (this.phase == ChargePhase.CHARGE || this.phase == ChargePhase.CHARGE2) {
                this.phase = ChargePhase.PAUSED;
                this.activeAnimation = null;
                this.layer.setAnimation(null);
            }
        }

        /**
         * Discharging ends both the input and the cycle, so the next press after it begins with
         * the first charge animation.
         */
        private void discharge() {
            this.inputActive = false;
            this.cycleStarted = false;
            play("soldier_chestblast_discharge", ChargePhase.DISCHARGE);
        }

        private void clear() {
            this.inputActive = false;
            this.cycleStarted = false;
            this.activeAnimation = null;
            this.phase = ChargePhase.IDLE;
            this.layer.setAnimation(null);
        }

        private void playCharge2() {
            play("soldier_chestblast_charge2", ChargePhase.CHARGE2);
        }

        /**
         * A missing animation leaves the controller IDLE with an empty layer, whatever phase was
         * requested.
         */
        private void play(String animationName, ChargePhase nextPhase) {
            KeyframeAnimation animation = PlayerAnimationRegistry.getAnimation(TheBoysMod.id(animationName));
            if (animation == null) {
                this.activeAnimation = null;
                this.phase = ChargePhase.IDLE;
                this.layer.setAnimation(null);
                return;
            }
            this.activeAnimation = new AbilityAnimationPlayer(animation, this.player);
            this.phase = nextPhase;
            this.layer.setAnimation(this.activeAnimation);
        }

        @Override
        public void tick() {
            this.layer.tick();
            // Chains the first charge animation into charge2 once its keyframes finish while the
            // input is still held. A PAUSED or released controller is not chained.
            if (this.inputActive
                    && this.phase == ChargePhase.CHARGE
                    && this.activeAnimation != null
                    && !this.activeAnimation.isActive()) {
                playCharge2();
            }
        }

        @Override
        public boolean isActive() {
            return this.layer.isActive();
        }

        @NotNull
        @Override
        public Vec3f get3DTransform(@NotNull String modelName, @NotNull TransformType type, float tickDelta, @NotNull Vec3f value0) {
            Vec3f value = this.layer.get3DTransform(modelName, type, tickDelta, value0);
            // Only position transforms in the crouching pose are adjusted; every other transform
            // is the layer's value unchanged.
            if (type != TransformType.POSITION || !this.player.method_18276()) {
                return value;
            }
            // While sneaking, keep the vanilla pose offset relative to the standing pivot.
            Float pivotY = switch (modelName) {
                case "torso", "head" -> 0.0f;
                case "rightArm", "leftArm" -> 2.0f;
                default -> null;
            };
            if (pivotY == null) {
                return value;
            }
            // The offset is the incoming Y minus the standing pivot for that part: 0 for torso and
            // head, 2 for the arms. For example, an arm that comes in at Y 5.2 adds 3.2 to the
            // animated Y. Parts not named in the switch returned unchanged above.
            float poseOffsetY = value0.getY() - pivotY;
            return new Vec3f(value.getX(), value.getY() + poseOffsetY, value.getZ());
        }

        @Override
        public void setupAnim(float tickDelta) {
            this.layer.setupAnim(tickDelta);
        }

        @NotNull
        @Override
        public FirstPersonMode getFirstPersonMode(float tickDelta) {
            return this.layer.getFirstPersonMode(tickDelta);
        }

        @NotNull
        @Override
        public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
            return this.layer.getFirstPersonConfiguration(tickDelta);
        }
    }

    /**
     * Phases of the chest-blast controller. PAUSED marks a charge cut short by a release, and tick
     * only chains into charge2 from CHARGE.
     */
    @Environment(EnvType.CLIENT)
    private enum ChargePhase {
        IDLE,
        CHARGE,
        CHARGE2,
        PAUSED,
        DISCHARGE
    }

    /**
     * Shared keyframe player for the lunge, ascent and chest-blast animations. It shows both arms
     * and both items in first person, and only the local player's animation takes over that view.
     * The ascent controller overrides this with its own NONE.
     */
    @Environment(EnvType.CLIENT)
    private static final class AbilityAnimationPlayer extends KeyframeAnimationPlayer {
        private static final FirstPersonConfiguration CONFIGURATION = new FirstPersonConfiguration()
                .setShowRightArm(true)
                .setShowLeftArm(true)
                .setShowRightItem(true)
                .setShowLeftItem(true);

        private final class_742 player;

        private AbilityAnimationPlayer(KeyframeAnimation animation, class_742 player) {
            super(animation);
            this.player = player;
        }

        @NotNull
        @Override
        public FirstPersonMode getFirstPersonMode(float tickDelta) {
            return class_310.method_1551().field_1724 == this.player
                    ? FirstPersonMode.THIRD_PERSON_MODEL
                    : FirstPersonMode.NONE;
        }

        @NotNull
        @Override
        public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
            return CONFIGURATION;
        }
    }

    /**
     * Follows the blood-piercing phase every tick and plays the start animation, the clasp
     * animation or a fade to match. During pose phases an aim modifier pulls both hands toward the
     * blood orb. adjustmentWeight blends that pull in across the start animation and drops to 0
     * outside pose phases.
     */
    @Environment(EnvType.CLIENT)
    private static final class BloodAnimationController implements IAnimation {
        /**
         * Blend-in span, in ticks, for the hand pull during the start animation. At tick 9.167 the
         * weight is 0.5.
         */
        private static final float START_ANIMATION_TICKS = 18.334f;
        /**
         * Length in ticks of every fade this controller starts.
         */
        private static final int FADE_TICKS = 3;

        private static final FirstPersonConfiguration FIRST_PERSON_CONFIGURATION = new FirstPersonConfiguration()
                .setShowRightArm(true)
                .setShowLeftArm(true)
                .setShowRightItem(true)
                .setShowLeftItem(true);

        private final class_742 player;
        private final ModifierLayer<IAnimation> layer = new ModifierLayer<>();
        private final AimLinkedPoseModifier aimModifier;
        private BloodPiercingAbilityState phase = BloodPiercingAbilityState.IDLE;
        private BloodKeyframePlayer activeAnimation;
        private AnimationKind animationKind = AnimationKind.NONE;
        private float adjustmentWeight;
        private AimLinkedPoseModifier.Snapshot poseSnapshot;
        /**
         * Increases once per setupAnim and is passed to the aim modifier, so each render pass gets
         * a distinct number.
         */
        private long poseGeneration;

        private BloodAnimationController(class_742 player) {
            this.player = player;
            // The modifier reads poseSnapshot through the supplier each time it runs, so setupAnim
            // only has to replace the field. It is the layer's first modifier, at index 0, which
            // removeTransientModifiers keeps.
            this.aimModifier = new AimLinkedPoseModifier(() -> this.poseSnapshot, true, true);
            this.layer.addModifierBefore(this.aimModifier);
        }

        @Override
        public void tick() {
            // A phase change is detected by comparing with the last phase seen, so onPhaseChanged
            // runs once for each transition.
            BloodPiercingAbilityState nextPhase = observedPhase();
            if (nextPhase != this.phase) {
                BloodPiercingAbilityState previousPhase = this.phase;
                this.phase = nextPhase;
                onPhaseChanged(previousPhase, nextPhase);
            }
            // The weight is updated before the layer ticks, so it reflects the animation tick from
            // before this advance.
            updateAdjustmentWeight();
            this.layer.tick();
        }

        @Override
        public boolean isActive() {
            // Stays in the stack while any pose phase or CANCELLING is observed, even when no
            // animation is playing.
            return this.layer.isActive()
                    || isPosePhase(observedPhase())
                    || observedPhase() == BloodPiercingAbilityState.CANCELLING;
        }

        @NotNull
        @Override
        public Vec3f get3DTransform(@NotNull String modelName, @NotNull TransformType type, float tickDelta, @NotNull Vec3f value0) {
            return this.layer.get3DTransform(modelName, type, tickDelta, value0);
        }

        @Override
        public void setupAnim(float tickDelta) {
            // The snapshot for this frame's tickDelta is rebuilt after the layer setup and before
            // the aim modifier receives its new generation number.
            this.layer.setupAnim(tickDelta);
            this.poseSnapshot = capturePoseSnapshot(tickDelta);
            this.aimModifier.beginPose(++this.poseGeneration);
        }

        @NotNull
        @Override
        public FirstPersonMode getFirstPersonMode(float tickDelta) {
            return this.layer.getFirstPersonMode(tickDelta);
        }

        @NotNull
        @Override
        public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
            return this.layer.getFirstPersonConfiguration(tickDelta);
        }

        /**
         * The local player's phase comes from the local blood client. Other players' phases come
         * from the per-entity piercing client, keyed by entity id.
         */
        private BloodPiercingAbilityState observedPhase() {
            if (isLocalPlayer()) {
                return BloodManipulationClient.getPiercingState();
            }
            return BloodPiercingClient.getPhase(this.player.method_5628());
        }

        /**
         * Transition rules. Entering a compression phase from outside plays the start animation
         * once, and moving between COMPRESSING, STALLED and READY keeps it running. RELEASE_WINDUP
         * always restarts the clasp. BEAM_FIRING plays the clasp only if it is not already
         * running. PULSE_FIRING, SHATTERING, CANCELLING and IDLE fade out. Any other phase leaves
         * the layer alone.
         */
        private void onPhaseChanged(
                BloodPiercingAbilityState previousPhase,
                BloodPiercingAbilityState nextPhase
        ) {
            if (isCompressionPhase(nextPhase)) {
                if (!isCompressionPhase(previousPhase)) {
                    playAnimation("blood_convergencestart", AnimationKind.START);
                }
                return;
            }
            if (nextPhase == BloodPiercingAbilityState.RELEASE_WINDUP) {
                playAnimation("blood_convergenceclasp", AnimationKind.CLASP);
                return;
            }
            if (nextPhase == BloodPiercingAbilityState.BEAM_FIRING) {
                if (this.animationKind != AnimationKind.CLASP) {
                    playAnimation("blood_convergenceclasp", AnimationKind.CLASP);
                }
                return;
            }
            if (nextPhase == BloodPiercingAbilityState.PULSE_FIRING
                    || nextPhase == BloodPiercingAbilityState.SHATTERING
                    || nextPhase == BloodPiercingAbilityState.CANCELLING
                    || nextPhase == BloodPiercingAbilityState.IDLE) {
                fadeOut();
            }
        }

        /**
         * A missing animation fades out instead of leaving the previous animation frozen. Leftover
         * fade modifiers are dropped before the new animation is set.
         */
        private void playAnimation(String animationName, AnimationKind kind) {
            KeyframeAnimation animation = PlayerAnimationRegistry.getAnimation(TheBoysMod.id(animationName));
            if (animation == null) {
                fadeOut();
                return;
            }
            removeTransientModifiers();
            this.activeAnimation = new BloodKeyframePlayer(animation, this.player);
            this.animationKind = kind;
            this.layer.setAnimation(this.activeAnimation);
            updateAdjustmentWeight();
        }

        /**
         * The kind and the weight reset immediately while the keyframes fade over FADE_TICKS, so
         * the hand pull stops before the body has finished fading.
         */
        private void fadeOut() {
            if (this.layer.getAnimation() != null) {
                this.layer.replaceAnimationWithFade(
                        AbstractFadeModifier.standardFadeIn(FADE_TICKS, Ease.INOUTSINE),
                        null
                );
            }
            this.activeAnimation = null;
            this.animationKind = AnimationKind.NONE;
            this.adjustmentWeight = 0.0f;
        }

        /**
         * Removes every modifier after index 0. This keeps the aim modifier added in the
         * constructor and drops any fades left by replaceAnimationWithFade.
         */
        private void removeTransientModifiers() {
            while (this.layer.size() > 1) {
                this.layer.removeModifier(this.layer.size() - 1);
            }
        }

        /**
         * The weight is 0 outside pose phases. Inside them it is 1, except while the start
         * animation plays, when it is currentTick / 18.334 clamped to the range 0 to 1; tick 4.6
         * gives about 0.25.
         */
        private void updateAdjustmentWeight() {
            if (!isPosePhase(this.phase)
                    && this.phase != BloodPiercingAbilityState.RELEASE_WINDUP
                    && this.phase != BloodPiercingAbilityState.BEAM_FIRING) {
                this.adjustmentWeight = 0.0f;
                return;
            }
            if (this.animationKind != AnimationKind.START || this.activeAnimation == null) {
                this.adjustmentWeight = 1.0f;
                return;
            }
            this.adjustmentWeight = class_3532.method_15363(
                    this.activeAnimation.getCurrentTick() / START_ANIMATION_TICKS,
                    0.0f,
                    1.0f
            );
        }

        private AimLinkedPoseModifier.Snapshot capturePoseSnapshot(float tickDelta) {
            // Outside pose phases, or at zero weight, no snapshot is built and the supplier yields
            // null.
            if (!isPosePhase(this.phase) || this.adjustmentWeight <= 0.0f) {
                return null;
            }
            BloodManipulationConfig config = BloodManipulationConfig.current();
            // The orb position uses the configured forward offset and height fraction, and is then
            // converted into the player's model space.
            class_243 orbAnchor = BloodPiercingClient.getVisualOrbAnchor(
                    player,
                    tickDelta,
                    config.piercingBloodOrbForwardOffset,
                    config.piercingBloodOrbHeightFraction
            );
            class_243 center = AimLinkedPoseModifier.worldToPlayerModel(player, tickDelta, orbAnchor);
            float renderWeight = this.adjustmentWeight;
            // During the start animation the weight is recomputed with tickDelta added, so the
            // blend moves smoothly between ticks: tick 9 at delta 0.5 gives 9.5 / 18.334, about
            // 0.52.
            if (this.animationKind == AnimationKind.START && this.activeAnimation != null) {
                renderWeight = class_3532.method_15363(
                        (this.activeAnimation.getCurrentTick() + tickDelta) / START_ANIMATION_TICKS,
                        0.0f,
                        1.0f
                );
            }
            return AimLinkedPoseModifier.Snapshot.twoHands(center, 0.75, renderWeight);
        }

        private boolean isLocalPlayer() {
            return class_310.method_1551().field_1724 == this.player;
        }

        /**
         * COMPRESSING, STALLED and READY count as one continuous stretch for the start animation.
         */
        private static boolean isCompressionPhase(BloodPiercingAbilityState phase) {
            return phase == BloodPiercingAbilityState.COMPRESSING
                    || phase == BloodPiercingAbilityState.STALLED
                    || phase == BloodPiercingAbilityState.READY;
        }

        /**
         * Pose phases are the ones that hold the hands at the orb: the three compression phases,
         * plus RELEASE_WINDUP and BEAM_FIRING.
         */
        private static boolean isPosePhase(BloodPiercingAbilityState phase) {
            return isCompressionPhase(phase)
                    || phase == BloodPiercingAbilityState.RELEASE_WINDUP
                    || phase == BloodPiercingAbilityState.BEAM_FIRING;
        }

        @Environment(EnvType.CLIENT)
        private enum AnimationKind {
            NONE,
            START,
            CLASP
        }
    }

    /**
     * Keyframe player for blood animations. It uses the controller's first-person configuration
     * with both arms and both items.
     */
    @Environment(EnvType.CLIENT)
    private static final class BloodKeyframePlayer extends KeyframeAnimationPlayer {
        private final class_742 player;

        private BloodKeyframePlayer(KeyframeAnimation animation, class_742 player) {
            super(animation);
            this.player = player;
        }

        @NotNull
        @Override
        public FirstPersonMode getFirstPersonMode(float tickDelta) {
            return class_310.method_1551().field_1724 == this.player
                    ? FirstPersonMode.THIRD_PERSON_MODEL
                    : FirstPersonMode.NONE;
        }

        @NotNull
        @Override
        public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
            return BloodAnimationController.FIRST_PERSON_CONFIGURATION;
        }
    }

    /**
     * Holds the granite_larp pose while GraniteBlastClient reports a charged pose, with the right
     * hand aimed 4 blocks ahead of the camera. A few ticks of grace keep short drops in the
     * charged state from restarting the animation.
     */
    @Environment(EnvType.CLIENT)
    private static final class GraniteAnimationController implements IAnimation {
        private static final float ANIMATION_TICKS = 20.0f;
        private static final double AIM_TARGET_DISTANCE = 4.0;
        private static final int FADE_TICKS = 3;
        /**
         * Extra ticks the pose is held after the charged state drops.
         */
        private static final int TRANSITION_GRACE_TICKS = 3;

        private static final FirstPersonConfiguration FIRST_PERSON_CONFIGURATION = new FirstPersonConfiguration()
                .setShowRightArm(true)
                .setShowLeftArm(false)
                .setShowRightItem(true)
                .setShowLeftItem(false);

        private final class_742 player;
        private final ModifierLayer<IAnimation> layer = new ModifierLayer<>();
        private final AimLinkedPoseModifier aimModifier;
        private GraniteKeyframePlayer activeAnimation;
        private AimLinkedPoseModifier.Snapshot poseSnapshot;
        private boolean poseActive;
        private int transitionGraceTicks;
        private long poseGeneration;

        private GraniteAnimationController(class_742 player) {
            this.player = player;
            this.aimModifier = new AimLinkedPoseModifier(() -> this.poseSnapshot, true, false);
            this.layer.addModifierBefore(this.aimModifier);
        }

        @Override
        public void tick() {
            // Example: the charged state lasts until tick 10, which sets grace to 3. Ticks 11, 12
            // and 13 count it down to 0 while still treating the pose as charged, and tick 14
            // fades out. If the charged state returns within that window, the running animation
            // continues without restarting.
            boolean charged = GraniteBlastClient.shouldHoldChargedPose(player);
            if (charged) {
                this.transitionGraceTicks = TRANSITION_GRACE_TICKS;
            } else if (this.poseActive && this.transitionGraceTicks > 0) {
                this.transitionGraceTicks--;
                charged = true;
            }
            if (charged != this.poseActive) {
                this.poseActive = charged;
                if (this.poseActive) {
                    playAnimation();
                } else {
                    fadeOut();
                }
            }
            this.layer.tick();
        }

        @Override
        public boolean isActive() {
            // Active while charged, during grace, or while still fading, so the layer stays in the
            // stack for the whole fade.
            return this.poseActive
                    || GraniteBlastClient.shouldHoldChargedPose(player)
                    || this.layer.isActive();
        }

        @NotNull
        @Override
        public Vec3f get3DTransform(@NotNull String modelName, @NotNull TransformType type, float tickDelta, @NotNull Vec3f value0) {
            return this.layer.get3DTransform(modelName, type, tickDelta, value0);
        }

        @Override
        public void setupAnim(float tickDelta) {
            this.layer.setupAnim(tickDelta);
            this.poseSnapshot = capturePoseSnapshot(tickDelta);
            this.aimModifier.beginPose(++this.poseGeneration);
        }

        @NotNull
        @Override
        public FirstPersonMode getFirstPersonMode(float tickDelta) {
            return this.layer.getFirstPersonMode(tickDelta);
        }

        @NotNull
        @Override
        public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
            return this.layer.getFirstPersonConfiguration(tickDelta);
        }

        private void playAnimation() {
            KeyframeAnimation animation = PlayerAnimationRegistry.getAnimation(TheBoysMod.id("granite_larp"));
            if (animation == null) {
                fadeOut();
                return;
            }
            removeTransientModifiers();
            this.activeAnimation = new GraniteKeyframePlayer(animation, this.player);
            this.layer.setAnimation(this.activeAnimation);
        }

        /**
         * The snapshot is cleared at once, so the aim pull stops immediately while the keyframes
         * fade over 3 ticks.
         */
        private void fadeOut() {
            if (this.layer.getAnimation() != null) {
                this.layer.replaceAnimationWithFade(
                        AbstractFadeModifier.standardFadeIn(FADE_TICKS, Ease.INOUTSINE),
                        null
                );
            }
            this.activeAnimation = null;
            this.poseSnapshot = null;
        }

        private void removeTransientModifiers() {
            while (this.layer.size() > 1) {
                this.layer.removeModifier(this.layer.size() - 1);
            }
        }

        /**
         * No snapshot is built without an active pose and a running animation.
         */
        private AimLinkedPoseModifier.Snapshot capturePoseSnapshot(float tickDelta) {
            if (!this.poseActive || this.activeAnimation == null) {
                return null;
            }
            class_243 direction = SandevistanClient.renderRotationVec(this.player, tickDelta);
            // A near-zero look vector cannot be normalized, so no aim is produced for that frame.
            if (direction.method_1027() < 1.0E-8) {
                return null;
            }
            // The aim target lies 4 blocks along the normalized render-time look direction from
            // the render camera position, and is then converted into player-model space.
            class_243 target = SandevistanClient.renderCameraPosVec(this.player, tickDelta)
                    .method_1019(direction.method_1029().method_1021(AIM_TARGET_DISTANCE));
            class_243 modelTarget = AimLinkedPoseModifier.worldToPlayerModel(this.player, tickDelta, target);
            // The pull blends in over the first 20 animation ticks: tick 5 at delta 0.5 gives 5.5
            // / 20 = 0.275, and from tick 20 on it stays at 1.
            float weight = class_3532.method_15363(
                    (this.activeAnimation.getCurrentTick() + tickDelta) / ANIMATION_TICKS,
                    0.0f,
                    1.0f
            );
            return AimLinkedPoseModifier.Snapshot.rightHand(modelTarget, weight);
        }
    }

    /**
     * Keyframe player for the granite pose; in first person it shows only the right arm and right
     * item.
     */
    @Environment(EnvType.CLIENT)
    private static final class GraniteKeyframePlayer extends KeyframeAnimationPlayer {
        private final class_742 player;

        private GraniteKeyframePlayer(KeyframeAnimation animation, class_742 player) {
            super(animation);
            this.player = player;
        }

        @NotNull
        @Override
        public FirstPersonMode getFirstPersonMode(float tickDelta) {
            return class_310.method_1551().field_1724 == this.player
                    ? FirstPersonMode.THIRD_PERSON_MODEL
                    : FirstPersonMode.NONE;
        }

        @NotNull
        @Override
        public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
            return GraniteAnimationController.FIRST_PERSON_CONFIGURATION;
        }
    }

    /**
     * Same design as the granite controller, playing the same granite_larp animation, but driven
     * by LamplighterAbilityClient.isPoseActive. It has no grace period, so the first inactive tick
     * fades out.
     */
    @Environment(EnvType.CLIENT)
    private static final class LamplighterAnimationController implements IAnimation {
        private static final float ANIMATION_TICKS = 20.0f;
        private static final double AIM_TARGET_DISTANCE = 4.0;
        private static final int FADE_TICKS = 3;

        private static final FirstPersonConfiguration FIRST_PERSON_CONFIGURATION = new FirstPersonConfiguration()
                .setShowRightArm(true)
                .setShowLeftArm(false)
                .setShowRightItem(true)
                .setShowLeftItem(false);

        private final class_742 player;
        private final ModifierLayer<IAnimation> layer = new ModifierLayer<>();
        private final AimLinkedPoseModifier aimModifier;
        private LamplighterKeyframePlayer animation;
        private AimLinkedPoseModifier.Snapshot poseSnapshot;
        private boolean active;
        private long poseGeneration;

        private LamplighterAnimationController(class_742 player) {
            this.player = player;
            this.aimModifier = new AimLinkedPoseModifier(() -> this.poseSnapshot, true, false);
            this.layer.addModifierBefore(this.aimModifier);
        }

        @Override
        public void tick() {
            boolean shouldAnimate = LamplighterAbilityClient.isPoseActive(this.player);
            if (shouldAnimate != this.active) {
                this.active = shouldAnimate;
                if (this.active) {
                    play();
                } else {
                    fadeOut();
                }
            }
            this.layer.tick();
        }

        @Override
        public boolean isActive() {
            return this.active
                    || LamplighterAbilityClient.isPoseActive(this.player)
                    || this.layer.isActive();
        }

        @NotNull
        @Override
        public Vec3f get3DTransform(@NotNull String modelName, @NotNull TransformType type, float tickDelta, @NotNull Vec3f value0) {
            return this.layer.get3DTransform(modelName, type, tickDelta, value0);
        }

        @Override
        public void setupAnim(float tickDelta) {
            this.layer.setupAnim(tickDelta);
            this.poseSnapshot = capturePose(tickDelta);
            this.aimModifier.beginPose(++this.poseGeneration);
        }

        @NotNull
        @Override
        public FirstPersonMode getFirstPersonMode(float tickDelta) {
            return this.layer.getFirstPersonMode(tickDelta);
        }

        @NotNull
        @Override
        public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
            return this.layer.getFirstPersonConfiguration(tickDelta);
        }

        /**
         * Drops every modifier after index 0, which keeps the aim modifier, and then sets the new
         * animation without a fade.
         */
        private void play() {
            KeyframeAnimation data = PlayerAnimationRegistry.getAnimation(TheBoysMod.id("granite_larp"));
            if (data == null) {
                fadeOut();
                return;
            }
            while (this.layer.size() > 1) {
                this.layer.removeModifier(this.layer.size() - 1);
            }
            this.animation = new LamplighterKeyframePlayer(data, this.player);
            this.layer.setAnimation(this.animation);
        }

        private void fadeOut() {
            if (this.layer.getAnimation() != null) {
                this.layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(FADE_TICKS, Ease.INOUTSINE), null);
            }
            this.animation = null;
            this.poseSnapshot = null;
        }

        /**
         * Same aim calculation as the granite pose: a target 4 blocks ahead of the render camera,
         * with the weight rising over 20 ticks.
         */
        private AimLinkedPoseModifier.Snapshot capturePose(float tickDelta) {
            if (!this.active || this.animation == null) {
                return null;
            }
            class_243 direction = SandevistanClient.renderRotationVec(this.player, tickDelta);
            if (direction.method_1027() < 1.0E-8) {
                return null;
            }
            class_243 target = SandevistanClient.renderCameraPosVec(this.player, tickDelta)
                    .method_1019(direction.method_1029().method_1021(AIM_TARGET_DISTANCE));
            class_243 modelTarget = AimLinkedPoseModifier.worldToPlayerModel(this.player, tickDelta, target);
            float weight = class_3532.method_15363(
                    (this.animation.getCurrentTick() + tickDelta) / ANIMATION_TICKS,
                    0.0f,
                    1.0f
            );
            return AimLinkedPoseModifier.Snapshot.rightHand(modelTarget, weight);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class LamplighterKeyframePlayer extends KeyframeAnimationPlayer {
        private final class_742 player;

        private LamplighterKeyframePlayer(KeyframeAnimation animation, class_742 player) {
            super(animation);
            this.player = player;
        }

        @NotNull
        @Override
        public FirstPersonMode getFirstPersonMode(float tickDelta) {
            return class_310.method_1551().field_1724 == this.player
                    ? FirstPersonMode.THIRD_PERSON_MODEL
                    : FirstPersonMode.NONE;
        }

        @NotNull
        @Override
        public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
            return LamplighterAnimationController.FIRST_PERSON_CONFIGURATION;
        }
    }

    /**
     * Plays dodge and block poses. Each new dodge event plays its dodge animation once; outside
     * dodges, the block pose follows isBlocking. Only the block pose gets a right-hand aim
     * snapshot, and only the block animation takes over first person.
     */
    @Environment(EnvType.CLIENT)
    private static final class BlackNoirAnimationController implements IAnimation {
        @Environment(EnvType.CLIENT)
        private enum Pose {
            IDLE,
            BLOCK,
            DODGE
        }

        private static final int FADE_TICKS = 3;
        private static final double AIM_TARGET_DISTANCE = 4.0;
        private static final float BLOCK_BLEND_TICKS = 10.0f;

        private static final FirstPersonConfiguration BLOCK_FIRST_PERSON = new FirstPersonConfiguration()
                .setShowRightArm(true)
                .setShowLeftArm(false)
                .setShowRightItem(true)
                .setShowLeftItem(false);

        private final class_742 player;
        private final ModifierLayer<IAnimation> layer = new ModifierLayer<>();
        private final AimLinkedPoseModifier aimModifier;
        private BlackNoirKeyframePlayer activeAnimation;
        private AimLinkedPoseModifier.Snapshot blockSnapshot;
        private Pose pose = Pose.IDLE;
        private BlackNoirDodgeDirection activeDodgeDirection;
        /**
         * Generation of the last dodge handled. It starts at -1, so a first dodge with any other
         * generation counts as new.
         */
        private long lastDodgeGeneration = -1L;
        private long poseGeneration;

        private BlackNoirAnimationController(class_742 player) {
            this.player = player;
            // The block snapshot is read through the supplier. The modifier stays at index 0 of
            // the layer, where removeTransientModifiers keeps it.
            this.aimModifier = new AimLinkedPoseModifier(
                    () -> this.blockSnapshot,
                    true,
                    false,
                    true
            );
            this.layer.addModifierBefore(this.aimModifier);
        }

        @Override
        public void tick() {
            BlackNoirClient.DodgeVisualState dodge = BlackNoirClient.getDodgeVisual(this.player);
            // Each dodge is handled once per generation. The generation is recorded even for a
            // forward dodge, which has no animation and so plays nothing.
            if (dodge != null && dodge.generation() != this.lastDodgeGeneration) {
                this.lastDodgeGeneration = dodge.generation();
                String animationName = dodgeAnimationName(dodge.direction());
                if (animationName != null) {
                    this.activeDodgeDirection = dodge.direction();
                    play(animationName, Pose.DODGE, false);
                }
            }

            // The dodge pose ends once getDodgeVisual returns null. A dodge that is still reported
            // keeps the pose, because its generation was recorded above.
            if (this.pose == Pose.DODGE) {
                if (dodge == null || dodge.generation() != this.lastDodgeGeneration) {
                    transitionToBlockOrIdle();
                }
            } else {
                // Outside dodges, the block pose starts when blocking begins and fades when it
                // ends; a block already in progress is not restarted.
                boolean blocking = BlackNoirClient.isBlocking(this.player);
                if (blocking && this.pose != Pose.BLOCK) {
                    play("block", Pose.BLOCK, true);
                } else if (!blocking && this.pose == Pose.BLOCK) {
                    fadeOut();
                }
            }

            this.layer.tick();
        }

        @Override
        public boolean isActive() {
            // Active while blocking, while a dodge is reported, while any pose is set, or while
            // the layer is fading.
            return BlackNoirClient.isBlocking(this.player)
                    || BlackNoirClient.getDodgeVisual(this.player) != null
                    || this.pose != Pose.IDLE
                    || this.layer.isActive();
        }

        @NotNull
        @Override
        public Vec3f get3DTransform(@NotNull String modelName, @NotNull TransformType type, float tickDelta, @NotNull Vec3f value0) {
            return this.layer.get3DTransform(modelName, type, tickDelta, value0);
        }

        @Override
        public void setupAnim(float tickDelta) {
            this.layer.setupAnim(tickDelta);
            this.blockSnapshot = captureBlockSnapshot(tickDelta);
            this.aimModifier.beginPose(++this.poseGeneration);
        }

        @NotNull
        @Override
        public FirstPersonMode getFirstPersonMode(float tickDelta) {
            return this.layer.getFirstPersonMode(tickDelta);
        }

        @NotNull
        @Override
        public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
            return this.layer.getFirstPersonConfiguration(tickDelta);
        }

        /**
         * After a dodge, a backward dodge is cut at once with no fade. Then, if the player is
         * blocking, block is played, crossfading from a side hop. Otherwise a side hop fades out
         * over 3 ticks, and a backward dodge simply stays cleared.
         */
        private void transitionToBlockOrIdle() {
            boolean backwardDodge = this.activeDodgeDirection == BlackNoirDodgeDirection.BACKWARD;
            this.activeDodgeDirection = null;
            if (backwardDodge) {
                clearImmediately();
            }
            if (BlackNoirClient.isBlocking(this.player)) {
                play("block", Pose.BLOCK, true);
            } else if (!backwardDodge) {
                fadeOut();
            }
        }

        /**
         * A missing animation fades out to IDLE. Otherwise leftover fades are dropped, the pose is
         * updated, and the new animation is set directly on an empty layer or crossfades over 3
         * ticks from the running one.
         */
        private void play(String animationName, Pose nextPose, boolean firstPersonBlock) {
            KeyframeAnimation animation = PlayerAnimationRegistry.getAnimation(TheBoysMod.id(animationName));
            if (animation == null) {
                fadeOut();
                return;
            }
            removeTransientModifiers();
            this.activeAnimation = new BlackNoirKeyframePlayer(animation, this.player, firstPersonBlock);
            this.pose = nextPose;
            if (this.layer.getAnimation() == null) {
                this.layer.setAnimation(this.activeAnimation);
            } else {
                this.layer.replaceAnimationWithFade(
                        AbstractFadeModifier.standardFadeIn(FADE_TICKS, Ease.INOUTSINE),
                        this.activeAnimation
                );
            }
        }

        /**
         * Resets to IDLE at once while the keyframes fade, and clears the block snapshot so the
         * aim pull stops immediately.
         */
        private void fadeOut() {
            if (this.layer.getAnimation() != null) {
                removeTransientModifiers();
                this.layer.replaceAnimationWithFade(
                        AbstractFadeModifier.standardFadeIn(FADE_TICKS, Ease.INOUTSINE),
                        null
                );
            }
            this.activeAnimation = null;
            this.blockSnapshot = null;
            this.pose = Pose.IDLE;
        }

        /**
         * Like fadeOut but without a fade: the layer is emptied in one step.
         */
        private void clearImmediately() {
            removeTransientModifiers();
            this.layer.setAnimation(null);
            this.activeAnimation = null;
            this.blockSnapshot = null;
            this.pose = Pose.IDLE;
        }

        private void removeTransientModifiers() {
            while (this.layer.size() > 1) {
                this.layer.removeModifier(this.layer.size() - 1);
            }
        }

        /**
         * The aim target lies 4 blocks ahead of the render camera. The pull reaches full weight
         * after 10 ticks of the block animation; tick 4 at delta 0.5 gives 0.45.
         */
        private AimLinkedPoseModifier.Snapshot captureBlockSnapshot(float tickDelta) {
            if (this.pose != Pose.BLOCK || this.activeAnimation == null) {
                return null;
            }
            class_243 direction = SandevistanClient.renderRotationVec(this.player, tickDelta);
            if (direction.method_1027() < 1.0E-8) {
                return null;
            }
            class_243 target = SandevistanClient.renderCameraPosVec(this.player, tickDelta)
                    .method_1019(direction.method_1029().method_1021(AIM_TARGET_DISTANCE));
            class_243 modelTarget = AimLinkedPoseModifier.worldToPlayerModel(
                    this.player,
                    tickDelta,
                    target
            );
            float weight = class_3532.method_15363(
                    (this.activeAnimation.getCurrentTick() + tickDelta) / BLOCK_BLEND_TICKS,
                    0.0f,
                    1.0f
            );
            return AimLinkedPoseModifier.Snapshot.rightHand(modelTarget, weight);
        }

        /**
         * FORWARD has no animation, so a forward dodge leaves the current pose unchanged.
         */
        private static String dodgeAnimationName(BlackNoirDodgeDirection direction) {
            return switch (direction) {
                case FORWARD -> null;
                case BACKWARD -> "dodge_backward";
                case LEFT -> "sidehop_left";
                case RIGHT -> "sidehop_right";
            };
        }
    }

    /**
     * firstPersonBlock is true only for the block animation. Dodge animations never take over
     * first person and use an empty configuration.
     */
    @Environment(EnvType.CLIENT)
    private static final class BlackNoirKeyframePlayer extends KeyframeAnimationPlayer {
        private final class_742 player;
        private final boolean firstPersonBlock;

        private BlackNoirKeyframePlayer(
                KeyframeAnimation animation,
                class_742 player,
                boolean firstPersonBlock
        ) {
            super(animation);
            this.player = player;
            this.firstPersonBlock = firstPersonBlock;
        }

        @NotNull
        @Override
        public FirstPersonMode getFirstPersonMode(float tickDelta) {
            return this.firstPersonBlock && class_310.method_1551().field_1724 == this.player
                    ? FirstPersonMode.THIRD_PERSON_MODEL
                    : FirstPersonMode.NONE;
        }

        @NotNull
        @Override
        public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
            return this.firstPersonBlock ? BlackNoirAnimationController.BLOCK_FIRST_PERSON : new FirstPersonConfiguration();
        }
    }

    /**
     * One layer for grab, lightning, ground-pound and clap poses across many powers. Each tick it
     * derives a StrengthPose from the polled ability clients and starts windup animations when
     * that pose changes. It also ramps a grab weight that aims the right hand at the held target,
     * and it times out clap animations after 30 ticks. Its aim modifier is applied by hand in
     * get3DTransform and is never added to the layer.
     */
    @Environment(EnvType.CLIENT)
    private static final class HomelanderAnimationController implements IAnimation {
        /**
         * Number of ticks a clap pose may run before it fades out.
         */
        private static final int CLAP_ANIMATION_TICKS = 30;

        /**
         * Constant names must match the non-IDLE names of HomelanderAbilityState,
         * SoldierBoyAbilityManager.State, QueenMaeveAbilityManager.State and
         * ATrainAbilityManager.State. observedState maps those states with valueOf, which throws
         * for a name it does not know.
         */
        @Environment(EnvType.CLIENT)
        private enum StrengthPose {
            IDLE,
            GRAB_HELD,
            LIGHTNING_HOLD,
            GROUND_WINDUP,
            GROUND_WAVE,
            CLAP_WINDUP,
            CLAP_WAVE,
            CANCELLING
        }

        private static final int FADE_TICKS = 3;
        /**
         * First-person configurations: a grab shows only the right arm, while clap and ground
         * pound show both arms. None of them shows held items.
         */
        private static final FirstPersonConfiguration GRAB_FIRST_PERSON = new FirstPersonConfiguration()
                .setShowRightArm(true)
                .setShowLeftArm(false)
                .setShowRightItem(false)
                .setShowLeftItem(false);
        private static final FirstPersonConfiguration CLAP_FIRST_PERSON = new FirstPersonConfiguration()
                .setShowRightArm(true)
                .setShowLeftArm(true)
                .setShowRightItem(false)
                .setShowLeftItem(false);
        private static final FirstPersonConfiguration GROUND_POUND_FIRST_PERSON = new FirstPersonConfiguration()
                .setShowRightArm(true)
                .setShowLeftArm(true)
                .setShowRightItem(false)
                .setShowLeftItem(false);

        private final class_742 player;
        private final ModifierLayer<IAnimation> layer = new ModifierLayer<>();
        private final AimLinkedPoseModifier aimModifier;
        private StrengthPose state = StrengthPose.IDLE;
        private AimLinkedPoseModifier.Snapshot grabSnapshot;
        /**
         * Last grab aim point in model space. It is kept after the grab ends, so the hand eases
         * out toward it while grabWeight falls, and it is cleared once the weight reaches 0.
         */
        private class_243 lastGrabModelTarget;
        /**
         * Blend of the hand aim, from 0 to 1. While holding it rises by 0.25 per tick, reaching 1
         * after 4 ticks. Otherwise it falls by 0.34 per tick, going 1.0, 0.66, 0.32, 0 over 3
         * ticks.
         */
        private float grabWeight;
        private int clapPoseTicks;
        private long poseGeneration;

        private HomelanderAnimationController(class_742 player) {
            this.player = player;
            // Not added to the layer, so removing the layer's modifiers never touches it.
            // get3DTransform calls it directly while grabWeight is above 0.
            this.aimModifier = new AimLinkedPoseModifier(() -> this.grabSnapshot, true, false);
        }

        @Override
        public void tick() {
            StrengthPose nextState = observedState();
            if (nextState != this.state) {
                StrengthPose previous = this.state;
                this.state = nextState;
                onStateChanged(previous, nextState);
            }

            if (this.state == StrengthPose.GRAB_HELD || this.state == StrengthPose.LIGHTNING_HOLD) {
                this.grabWeight = Math.min(1.0f, this.grabWeight + 0.25f);
            } else {
                this.grabWeight = Math.max(0.0f, this.grabWeight - 0.34f);
                if (this.grabWeight <= 0.0f) {
                    this.lastGrabModelTarget = null;
                }
            }

            // Counts the ticks spent in a clap state. Past 30 ticks, with an animation still set,
            // the layer fades out even if the ability still reports a clap state. Any other state
            // resets the count.
            if (this.state == StrengthPose.CLAP_WINDUP || this.state == StrengthPose.CLAP_WAVE) {
                this.clapPoseTicks++;
                if (this.clapPoseTicks > CLAP_ANIMATION_TICKS && this.layer.getAnimation() != null) {
                    fadeOut();
                }
            } else {
                this.clapPoseTicks = 0;
            }

            this.layer.tick();
        }

        @Override
        public boolean isActive() {
            // Active while any source or the last stored state is non-idle, while the grab weight
            // is still falling, or while the layer is fading.
            return observedState() != StrengthPose.IDLE
                    || this.state != StrengthPose.IDLE
                    || this.grabWeight > 0.0f
                    || this.layer.isActive();
        }

        @NotNull
        @Override
        public Vec3f get3DTransform(@NotNull String modelName, @NotNull TransformType type, float tickDelta, @NotNull Vec3f value0) {
            Vec3f value = this.layer.get3DTransform(modelName, type, tickDelta, value0);
            // In the local player's first-person pass, with a grab held during horizontal flight,
            // the body is lowered by firstPersonFlightModelDrop. This case bypasses the aim
            // modifier.
            if (FirstPersonMode.isFirstPersonPass()
                    && class_310.method_1551().field_1724 == this.player
                    && observedState() == StrengthPose.GRAB_HELD
                    && usesHorizontalFlightBodyPose()
                    && "body".equals(modelName)
                    && type == TransformType.POSITION) {
                return new Vec3f(
                        value.getX(),
                        value.getY() - CompoundVPlayerAnimations.firstPersonFlightModelDrop(this.player),
                        value.getZ()
                );
            }
            // In normal renders, a grab held during horizontal flight fixes the right arm at -pi
            // around X with a 3.5 degree roll around Z. This overrides both the animation and the
            // aim pull.
            if (!FirstPersonMode.isFirstPersonPass()
                    && observedState() == StrengthPose.GRAB_HELD
                    && "rightArm".equals(modelName)
                    && type == TransformType.ROTATION
                    && usesHorizontalFlightBodyPose()) {
                return new Vec3f(-3.1415927f, 0.0f, (float) Math.toRadians(3.5));
            }
            return this.grabWeight > 0.0f
                    ? this.aimModifier.get3DTransform(modelName, type, tickDelta, value)
                    : value;
        }

        /**
         * Horizontal flight means mode 2 or mode 4 from any of the four flight clients;
         * FlightAnimationController calls these values MODE_SPRINT and MODE_GRABMODE.
         */
        private boolean usesHorizontalFlightBodyPose() {
            return horizontalFlightMode(LaserVisionClient.getFlightVisualMode(this.player), 2, 4)
                    || horizontalFlightMode(StarlightClient.getFlightVisualMode(this.player), 2, 4)
                    || horizontalFlightMode(StormfrontClient.getFlightVisualMode(this.player), 2, 4)
                    || horizontalFlightMode(JetstreakClient.getFlightVisualMode(this.player), 2, 4);
        }

        private static boolean horizontalFlightMode(int mode, int forwardFlightMode, int grabModeFlightMode) {
            return mode == forwardFlightMode || mode == grabModeFlightMode;
        }

        @Override
        public void setupAnim(float tickDelta) {
            this.layer.setupAnim(tickDelta);
            // The grab snapshot for this frame's tickDelta is rebuilt before the aim modifier's
            // generation advances.
            this.grabSnapshot = captureGrabSnapshot(tickDelta);
            this.aimModifier.beginPose(++this.poseGeneration);
        }

        /**
         * Only the local player's view is taken over: for grab or lightning holds, for a running
         * ground pound, or for a clap within its 30 ticks. The keyframe player's own NONE is never
         * consulted.
         */
        @NotNull
        @Override
        public FirstPersonMode getFirstPersonMode(float tickDelta) {
            if (class_310.method_1551().field_1724 == this.player
                    && (observedState() == StrengthPose.GRAB_HELD || observedState() == StrengthPose.LIGHTNING_HOLD)) {
                return FirstPersonMode.THIRD_PERSON_MODEL;
            }
            if (class_310.method_1551().field_1724 == this.player && isGroundPoundPoseActive()) {
                return FirstPersonMode.THIRD_PERSON_MODEL;
            }
            if (class_310.method_1551().field_1724 == this.player && isClapPoseActive()) {
                return FirstPersonMode.THIRD_PERSON_MODEL;
            }
            return FirstPersonMode.NONE;
        }

        @NotNull
        @Override
        public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
            // The grab configuration wins whenever grabWeight is above 0, so lightning holds and
            // the ease-out after a grab also show only the right arm.
            if (this.grabWeight > 0.0f) {
                return GRAB_FIRST_PERSON;
            }
            if (isGroundPoundPoseActive()) {
                return GROUND_POUND_FIRST_PERSON;
            }
            return isClapPoseActive()
                    ? CLAP_FIRST_PERSON
                    : new FirstPersonConfiguration();
        }

        /**
         * Only the windup states and LIGHTNING_HOLD start an animation. GRAB_HELD, GROUND_WAVE and
         * CLAP_WAVE keep whatever is running, and IDLE or CANCELLING fade it out.
         */
        private void onStateChanged(StrengthPose previous, StrengthPose next) {
            if (next == StrengthPose.LIGHTNING_HOLD) {
                play("granite_larp");
            } else if (next == StrengthPose.GROUND_WINDUP) {
                play("ground_pound");
            } else if (next == StrengthPose.CLAP_WINDUP) {
                this.clapPoseTicks = 0;
                // A flying player gets flight_clap. Flying here means the player's abilities
                // report flying, or the laser flight mode is 0 or more.
                play(isFlying() ? "flight_clap" : "clap");
            } else if (next == StrengthPose.IDLE || next == StrengthPose.CANCELLING) {
                fadeOut();
            }
        }

        private boolean isClapPoseActive() {
            // The 30-tick limit ends the clap takeover even if the ability state lingers.
            return this.clapPoseTicks <= CLAP_ANIMATION_TICKS
                    && this.layer.isActive()
                    && (this.state == StrengthPose.CLAP_WINDUP || this.state == StrengthPose.CLAP_WAVE);
        }

        private boolean isGroundPoundPoseActive() {
            return this.layer.isActive()
                    && (this.state == StrengthPose.GROUND_WINDUP || this.state == StrengthPose.GROUND_WAVE);
        }

        private boolean isFlying() {
            return this.player.method_31549().field_7479 || LaserVisionClient.getFlightVisualMode(this.player) >= 0;
        }

        /**
         * A missing animation fades out. Otherwise the new animation is set directly on an empty
         * layer or crossfades over 3 ticks from the running one.
         */
        private void play(String animationName) {
            KeyframeAnimation animation = PlayerAnimationRegistry.getAnimation(TheBoysMod.id(animationName));
            if (animation == null) {
                fadeOut();
                return;
            }
            removeTransientModifiers();
            HomelanderKeyframePlayer keyframePlayer = new HomelanderKeyframePlayer(animation);
            if (this.layer.getAnimation() == null) {
                this.layer.setAnimation(keyframePlayer);
            } else {
                this.layer.replaceAnimationWithFade(
                        AbstractFadeModifier.standardFadeIn(FADE_TICKS, Ease.INOUTSINE),
                        keyframePlayer
                );
            }
        }

        private void fadeOut() {
            if (this.layer.getAnimation() != null) {
                removeTransientModifiers();
                this.layer.replaceAnimationWithFade(
                        AbstractFadeModifier.standardFadeIn(FADE_TICKS, Ease.INOUTSINE),
                        null
                );
            }
        }

        /**
         * Removes every modifier, unlike the other controllers, because this layer holds no aim
         * modifier.
         */
        private void removeTransientModifiers() {
            while (this.layer.size() > 0) {
                this.layer.removeModifier(this.layer.size() - 1);
            }
        }

        /**
         * While a hold lasts, the aim point is refreshed from the live target and converted into
         * model space. After the hold ends, the last point is reused with the falling weight.
         * Returns null when the weight is 0 or when no point was ever found.
         */
        private AimLinkedPoseModifier.Snapshot captureGrabSnapshot(float tickDelta) {
            if (this.state == StrengthPose.GRAB_HELD || this.state == StrengthPose.LIGHTNING_HOLD) {
                class_1297 target = this.state == StrengthPose.GRAB_HELD ? grabTarget() : null;
                // Choice of target: a grabbed block uses the block grip point. Any other entity
                // uses its render position raised by its height times the configured throat
                // fraction, for example 1.44 up for a target 1.8 tall with a fraction of 0.8. With
                // no entity, a lightning hold aims 5 blocks ahead and a grab uses the first anchor
                // any ability reports.
                class_243 worldTarget = target == null
                        ? this.state == StrengthPose.LIGHTNING_HOLD
                        ? lightningAimAnchor(tickDelta)
                        : grabAnchor()
                        : target instanceof GrabbedBlockEntity
                        ? GrabHoldGeometry.blockGripPoint(this.player, tickDelta)
                        : SandevistanClient.renderPosition(target, tickDelta)
                        .method_1031(0.0, target.method_17682() * LaserConfig.current().grabThroatHeightFraction, 0.0);
                // A null world point keeps the previous lastGrabModelTarget.
                if (worldTarget != null) {
                    this.lastGrabModelTarget = AimLinkedPoseModifier.worldToPlayerModel(
                            this.player,
                            tickDelta,
                            worldTarget
                    );
                    // In the local player's first-person pass during horizontal flight, the point
                    // is lowered by the eye drop times 16. A drop of 1.22 becomes 19.52 in model
                    // space, which matches the body drop applied in get3DTransform.
                    if (FirstPersonMode.isFirstPersonPass()
                            && class_310.method_1551().field_1724 == this.player
                            && usesHorizontalFlightBodyPose()) {
                        this.lastGrabModelTarget = this.lastGrabModelTarget.method_1031(
                                0.0,
                                -CompoundVPlayerAnimations.firstPersonFlightModelDrop(this.player) * 16.0,
                                0.0
                        );
                    }
                }
            }
            if (this.lastGrabModelTarget == null || this.grabWeight <= 0.0f) {
                return null;
            }
            return AimLinkedPoseModifier.Snapshot.rightHand(this.lastGrabModelTarget, this.grabWeight);
        }

        /**
         * Lightning holds aim 5 blocks along the normalized look direction from the render camera.
         */
        private class_243 lightningAimAnchor(float tickDelta) {
            class_243 camera = SandevistanClient.renderCameraPosVec(this.player, tickDelta);
            class_243 direction = SandevistanClient
                    .renderRotationVec(this.player, tickDelta)
                    .method_1029();
            return camera.method_1019(direction.method_1021(5.0));
        }

        /**
         * Sources are checked in priority order, and the first non-idle one decides. The order is:
         * a held block; the Homelander, SoldierBoy, QueenMaeve, Firecracker and ATrain ability
         * states; streamed Stormfront lightning; then any other power's held grab.
         */
        private StrengthPose observedState() {
            if (GrabbedBlockClient.getHeldBlock(this.player) != null) {
                return StrengthPose.GRAB_HELD;
            }
            HomelanderAbilityState homelanderState = HomelanderClient.getState(this.player);
            if (homelanderState != HomelanderAbilityState.IDLE) {
                return StrengthPose.valueOf(homelanderState.name());
            }
            SoldierBoyAbilityManager.State soldierState = SoldierBoyAbilityClient.getState(this.player);
            if (soldierState != SoldierBoyAbilityManager.State.IDLE) {
                return StrengthPose.valueOf(soldierState.name());
            }
            QueenMaeveAbilityManager.State maeveState = QueenMaeveAbilityClient.getState(this.player);
            if (maeveState != QueenMaeveAbilityManager.State.IDLE) {
                return StrengthPose.valueOf(maeveState.name());
            }
            // Any non-idle Firecracker state counts as a held grab, whichever state it is.
            FirecrackerManager.State firecrackerState = FirecrackerAbilityClient.getState(this.player);
            if (firecrackerState != FirecrackerManager.State.IDLE) {
                return StrengthPose.GRAB_HELD;
            }
            ATrainAbilityManager.State trainState = ATrainAbilityClient.getState(this.player);
            if (trainState != ATrainAbilityManager.State.IDLE) {
                return StrengthPose.valueOf(trainState.name());
            }
            if (StormfrontClient.isStreamingLightning(this.player)) {
                return StrengthPose.LIGHTNING_HOLD;
            }
            // The remaining grab clients are checked only for GRAB_HELD; their other states map to
            // IDLE here.
            return JetstreakGrabClient.getState(this.player) == JetstreakGrabManager.State.GRAB_HELD
                    || StarlightGrabClient.getState(this.player) == StarlightGrabManager.State.GRAB_HELD
                    || StormfrontGrabClient.getState(this.player) == StormfrontGrabManager.State.GRAB_HELD
                    || BlackNoirGrabClient.getState(this.player) == BlackNoirGrabManager.State.GRAB_HELD
                    || GoldenBoyGrabClient.getState(this.player) == GoldenBoyGrabManager.State.GRAB_HELD
                    || HughieClient.isGrabHeld(this.player)
                    ? StrengthPose.GRAB_HELD
                    : StrengthPose.IDLE;
        }

        /**
         * Walks the grab sources in the same order as observedState, leaving out lightning, and
         * returns the first non-null target, or null if there is none.
         */
        private class_1297 grabTarget() {
            class_1297 target = GrabbedBlockClient.getHeldBlock(this.player);
            if (target == null) {
                target = HomelanderClient.getGrabTarget(this.player);
            }
            if (target == null) {
                target = SoldierBoyAbilityClient.getGrabTarget(this.player);
            }
            if (target == null) {
                target = QueenMaeveAbilityClient.getGrabTarget(this.player);
            }
            if (target == null) {
                target = FirecrackerAbilityClient.getGrabTarget(this.player);
            }
            if (target == null) {
                target = ATrainAbilityClient.getGrabTarget(this.player);
            }
            if (target == null) {
                target = JetstreakGrabClient.getGrabTarget(this.player);
            }
            if (target == null) {
                target = StarlightGrabClient.getGrabTarget(this.player);
            }
            if (target == null) {
                target = StormfrontGrabClient.getGrabTarget(this.player);
            }
            if (target == null) {
                target = BlackNoirGrabClient.getGrabTarget(this.player);
            }
            if (target == null) {
                target = GoldenBoyGrabClient.getGrabTarget(this.player);
            }
            if (target == null) {
                target = HughieClient.getGrabTarget(this.player);
            }
            return target;
        }

        /**
         * Used when no target entity is known. Returns the first non-null anchor from the same
         * ability sources, in the same order, leaving out the held block.
         */
        private class_243 grabAnchor() {
            class_243 anchor = HomelanderClient.getGrabAnchor(this.player);
            if (anchor == null) {
                anchor = SoldierBoyAbilityClient.getGrabAnchor(this.player);
            }
            if (anchor == null) {
                anchor = QueenMaeveAbilityClient.getGrabAnchor(this.player);
            }
            if (anchor == null) {
                anchor = FirecrackerAbilityClient.getGrabAnchor(this.player);
            }
            if (anchor == null) {
                anchor = ATrainAbilityClient.getGrabAnchor(this.player);
            }
            if (anchor == null) {
                anchor = JetstreakGrabClient.getGrabAnchor(this.player);
            }
            if (anchor == null) {
                anchor = StarlightGrabClient.getGrabAnchor(this.player);
            }
            if (anchor == null) {
                anchor = StormfrontGrabClient.getGrabAnchor(this.player);
            }
            if (anchor == null) {
                anchor = BlackNoirGrabClient.getGrabAnchor(this.player);
            }
            if (anchor == null) {
                anchor = GoldenBoyGrabClient.getGrabAnchor(this.player);
            }
            if (anchor == null) {
                anchor = HughieClient.getGrabAnchor(this.player);
            }
            return anchor;
        }
    }

    /**
     * The Homelander controller decides the first-person mode itself, so this player's NONE is
     * never consulted there.
     */
    @Environment(EnvType.CLIENT)
    private static final class HomelanderKeyframePlayer extends KeyframeAnimationPlayer {
        private HomelanderKeyframePlayer(KeyframeAnimation animation) {
            super(animation);
        }

        @NotNull
        @Override
        public FirstPersonMode getFirstPersonMode(float tickDelta) {
            return FirstPersonMode.NONE;
        }
    }

    /**
     * Chooses a flight pose each tick from the modes of the four flight clients and the player's
     * velocity. Flight always enters through flight_enter before the chosen pose, and later pose
     * changes crossfade. In the superflight poses the body also tilts with the look pitch.
     */
    @Environment(EnvType.CLIENT)
    private static final class FlightAnimationController implements IAnimation {
        /**
         * Mode values as reported by the flight clients' getFlightVisualMode. Any other value,
         * such as -1, means the player is not flying.
         */
        private static final int MODE_RISING = 0;
        private static final int MODE_HOVER = 1;
        private static final int MODE_SPRINT = 2;
        private static final int MODE_SLAM = 3;
        private static final int MODE_GRABMODE = 4;
        private static final int ENTER_TICKS = 7;
        private static final int FADE_TICKS = 3;
        /**
         * Threshold on squared horizontal speed. Above 0.010, that is, faster than 0.1 blocks per
         * tick, rising or hovering counts as slow flight.
         */
        private static final double SLOW_FLIGHT_SPEED_SQUARED = 0.010D;

        private final class_742 player;
        private final ModifierLayer<IAnimation> layer = new ModifierLayer<>();
        private FlightPose pose = FlightPose.NONE;
        /**
         * Pose to switch to once the enter animation has run. It is updated every tick during
         * ENTER, so the latest desired pose wins.
         */
        private FlightPose pendingPose = FlightPose.NONE;
        private FlightKeyframePlayer activeAnimation;

        private FlightAnimationController(class_742 player) {
            this.player = player;
        }

        /**
         * Drops the flight animation at once, with no fade, and resets both poses. If flight is
         * still observed on the next tick, the controller starts over with flight_enter.
         */
        private void suppressForAscent() {
            removeTransientModifiers();
            this.layer.setAnimation(null);
            this.activeAnimation = null;
            this.pose = FlightPose.NONE;
            this.pendingPose = FlightPose.NONE;
        }

        @Override
        public void tick() {
            FlightPose desiredPose = observedPose();
            // When flight stops, the layer fades out once; a pose that is already NONE stays as it
            // is.
            if (desiredPose == FlightPose.NONE) {
                if (this.pose != FlightPose.NONE) {
                    fadeOut();
                }
            } else if (this.pose == FlightPose.NONE) {
                this.pendingPose = desiredPose;
                play(FlightPose.ENTER, false);
            } else if (this.pose == FlightPose.ENTER) {
                this.pendingPose = desiredPose;
                if (desiredPose == FlightPose.DESCEND
                        || this.activeAnimation == null
                        || this.activeAnimation.getCurrentTick() >= ENTER_TICKS) {
                    play(this.pendingPose, true);
                }
            } else if (this.pose != desiredPose) {
                play(desiredPose, true);
            }
            this.layer.tick();
        }

        @Override
        public boolean isActive() {
            return this.pose != FlightPose.NONE || observedPose() != FlightPose.NONE || this.layer.isActive();
        }

        @NotNull
        @Override
        public Vec3f get3DTransform(@NotNull String modelName, @NotNull TransformType type, float tickDelta, @NotNull Vec3f value0) {
            Vec3f value = this.layer.get3DTransform(modelName, type, tickDelta, value0);
            // In both superflight poses, the render pitch in radians is subtracted from the body's
            // X rotation, so looking down 30 degrees subtracts about 0.524.
            if ((this.pose == FlightPose.SUPERFLIGHT || this.pose == FlightPose.SUPERFLIGHT_GRABMODE)
                    && type == TransformType.ROTATION
                    && "body".equals(modelName)) {
                return new Vec3f(
                        value.getX() - (float) Math.toRadians(SandevistanClient.renderSample(this.player, tickDelta).pitch()),
                        value.getY(),
                        value.getZ()
                );
            }
            return value;
        }

        @Override
        public void setupAnim(float tickDelta) {
            this.layer.setupAnim(tickDelta);
        }

        @NotNull
        @Override
        public FirstPersonMode getFirstPersonMode(float tickDelta) {
            return FirstPersonMode.NONE;
        }

        @NotNull
        @Override
        public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
            return this.layer.getFirstPersonConfiguration(tickDelta);
        }

        /**
         * A missing animation ends the flight visuals through fadeOut. Otherwise leftover fades
         * are dropped, and the new animation crossfades in when a fade is requested and something
         * is playing; in every other case it is set directly.
         */
        private void play(FlightPose nextPose, boolean fade) {
            KeyframeAnimation animation = PlayerAnimationRegistry.getAnimation(TheBoysMod.id(nextPose.animationName));
            if (animation == null) {
                fadeOut();
                return;
            }
            removeTransientModifiers();
            this.activeAnimation = new FlightKeyframePlayer(animation, this.player);
            if (fade && this.layer.getAnimation() != null) {
                this.layer.replaceAnimationWithFade(
                        AbstractFadeModifier.standardFadeIn(FADE_TICKS, Ease.INOUTSINE),
                        this.activeAnimation
                );
            } else {
                this.layer.setAnimation(this.activeAnimation);
            }
            this.pose = nextPose;
        }

        /**
         * Resets both poses at once; only the keyframes take FADE_TICKS to disappear.
         */
        private void fadeOut() {
            if (this.layer.getAnimation() != null) {
                removeTransientModifiers();
                this.layer.replaceAnimationWithFade(
                        AbstractFadeModifier.standardFadeIn(FADE_TICKS, Ease.INOUTSINE),
                        null
                );
            }
            this.activeAnimation = null;
            this.pose = FlightPose.NONE;
            this.pendingPose = FlightPose.NONE;
        }

        /**
         * Removes every modifier, because this layer holds only transient fades.
         */
        private void removeTransientModifiers() {
            while (this.layer.size() > 0) {
                this.layer.removeModifier(this.layer.size() - 1);
            }
        }

        /**
         * Velocity helps pick the pose. Slam, or rising or hovering while falling faster than 0.08
         * blocks per tick, gives DESCEND. Otherwise rising and hovering give SLOW_FLIGHT above the
         * speed threshold and HOVER below it. Hovering with velocity (0.1, 0, 0.05) gives 0.0125 >
         * 0.010, so SLOW_FLIGHT; hovering with a Y velocity of -0.1 gives DESCEND.
         */
        private FlightPose observedPose() {
            int mode = observedMode();
            class_243 velocity = this.player.method_18798();
            double horizontalSpeedSquared = velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350;
            if (mode == MODE_SLAM
                    || ((mode == MODE_RISING || mode == MODE_HOVER) && this.player.method_18798().field_1351 < -0.08D)) {
                return FlightPose.DESCEND;
            }
            return switch (mode) {
                case MODE_HOVER, MODE_RISING -> horizontalSpeedSquared > SLOW_FLIGHT_SPEED_SQUARED
                        ? FlightPose.SLOW_FLIGHT
                        : FlightPose.HOVER;
                case MODE_SPRINT -> FlightPose.SUPERFLIGHT;
                case MODE_GRABMODE -> FlightPose.SUPERFLIGHT_GRABMODE;
                default -> FlightPose.NONE;
            };
        }

        // Combines the flight modes of all flying powers; slam wins over grab mode, sprint, rising and hover.
        private int observedMode() {
            int laser = LaserVisionClient.getFlightVisualMode(this.player);
            int starlight = StarlightClient.getFlightVisualMode(this.player);
            int stormfront = StormfrontClient.getFlightVisualMode(this.player);
            int jetstreak = JetstreakClient.getFlightVisualMode(this.player);
            if (laser == MODE_SLAM || starlight == MODE_SLAM
                    || stormfront == MODE_SLAM || jetstreak == MODE_SLAM) {
                return MODE_SLAM;
            }
            if (laser == MODE_GRABMODE || starlight == MODE_GRABMODE
                    || stormfront == MODE_GRABMODE || jetstreak == MODE_GRABMODE) {
                return MODE_GRABMODE;
            }
            if (laser == MODE_SPRINT || starlight == MODE_SPRINT
                    || stormfront == MODE_SPRINT || jetstreak == MODE_SPRINT) {
                return MODE_SPRINT;
            }
            if (laser == MODE_RISING || starlight == MODE_RISING
                    || stormfront == MODE_RISING || jetstreak == MODE_RISING) {
                return MODE_RISING;
            }
            if (laser == MODE_HOVER || starlight == MODE_HOVER
                    || stormfront == MODE_HOVER || jetstreak == MODE_HOVER) {
                return MODE_HOVER;
            }
            // When no client reports a known mode, the result is -1, which observedPose maps to
            // NONE.
            return -1;
        }

        /**
         * NONE's empty name is never looked up, because tick calls play only with ENTER or with a
         * non-NONE observed pose.
         */
        @Environment(EnvType.CLIENT)
        private enum FlightPose {
            NONE(""),
            ENTER("flight_enter"),
            HOVER("flight_hover"),
            SLOW_FLIGHT("flight_slowflight"),
            SUPERFLIGHT("superflight_flying"),
            SUPERFLIGHT_GRABMODE("superflight_grabmode"),
            DESCEND("flight_descend");

            private final String animationName;

            FlightPose(String animationName) {
                this.animationName = animationName;
            }
        }
    }

    /**
     * Flight keyframes never take over first person and use an empty first-person configuration.
     */
    @Environment(EnvType.CLIENT)
    private static final class FlightKeyframePlayer extends KeyframeAnimationPlayer {
        private final class_742 player;

        private FlightKeyframePlayer(KeyframeAnimation animation, class_742 player) {
            super(animation);
            this.player = player;
        }

        @NotNull
        @Override
        public FirstPersonMode getFirstPersonMode(float tickDelta) {
            return FirstPersonMode.NONE;
        }

        @NotNull
        @Override
        public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
            return new FirstPersonConfiguration();
        }
    }
}
