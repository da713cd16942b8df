/*
 * Runs timed syringe injections and extractions as per-player sessions that advance once per
 * server tick. A begin method checks the held stack, tags it with ACTIVE_STACK_NBT, records a
 * Session keyed by the actor's UUID and broadcasts an animation packet. tick then advances each
 * session: it cancels the session if the player, the marker or the target is lost, applies the
 * effect at the apply tick, and ends the session with a stop packet at the end tick.
 * onDamageApplied fills RECENT_DAMAGE_UNTIL, which blocks injecting others during combat and
 * doubles the tick rate of new sessions. register must run so that tick is called at all.
 */
package lorvalin.compoundv.item;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerHudNetworking;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.VSystemManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.server.MinecraftServer;

public final class SyringeInjectionManager {
    public static final class_2960 ANIMATION_PACKET = TheBoysMod.id("syringe_animation");
    public static final class_2960 STOP_ANIMATION_PACKET = TheBoysMod.id("syringe_animation_stop");
    /**
     * Boolean stack tag marking the stack in use. Before apply, tick cancels the session if the
     * held stack loses it, and clearActiveMarkers strips it from every inventory slot.
     */
    public static final String ACTIVE_STACK_NBT = "CompoundVActiveInjection";

    /**
     * For both self and other sessions the effect lands at tick 80 and the session ends at 100,
     * leaving 20 ticks of follow-through. Accelerated sessions add 2 per tick, so they reach these
     * in 40 and 50 server ticks.
     */
    private static final int SELF_APPLY_TICK = 80;
    private static final int SELF_END_TICK = 100;
    private static final int OTHER_APPLY_TICK = 80;
    private static final int OTHER_END_TICK = 100;
    /**
     * isPointBlank grows the actor's box by this before testing whether it overlaps the target's
     * box, so roughly one block of gap is allowed.
     */
    private static final double MAX_TARGET_GAP = 1.0;
    private static final float INJECTION_PRICK_DAMAGE = 0.01F;
    /**
     * Length in game-time ticks of the recent-damage window opened by onDamageApplied.
     */
    private static final int COMBAT_ACCELERATION_TICKS = 100;

    /**
     * Active sessions keyed by the actor's UUID, at most one per player, which is why begin
     * refuses while one exists.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Game time at which each player's recent-damage window closes; tick prunes expired entries
     * and players no longer found.
     */
    private static final Map<UUID, Long> RECENT_DAMAGE_UNTIL = new HashMap<>();
    /**
     * Players currently taking the injection prick inside apply, so onDamageApplied ignores that
     * hit and an injection doesn't open a combat window.
     */
    private static final Set<UUID> INTERNAL_INJECTION_DAMAGE = new HashSet<>();

    private SyringeInjectionManager() {
    }

    /**
     * Each call adds another listener to END_SERVER_TICK, so this should run once.
     */
    public static void register() { ServerTickEvents.END_SERVER_TICK.register(SyringeInjectionManager::tick); }

    public static boolean beginSelf(class_3222 player, class_1268 hand) { return begin(player, hand, null, false); }

    /**
     * Checks run in order: combat block with a message, then point-blank reach, then the shared
     * begin checks. Only the combat refusal tells the player why.
     */
    public static boolean beginOther(class_3222 player, class_1309 target, class_1268 hand) {
        if (isOtherInjectionBlockedByCombat(player, target)) {
            player.method_7353(class_2561.method_43471("message.compoundv.syringe.combat_blocked"), true);
            return false;
        }
        if (!isPointBlank(player, target)) return false;
        return begin(player, hand, target, true);
    }

    /**
     * Refuses when there is no active power, when it is hidden from acquisition, or when there is
     * no V left, since applyExtraction would have nothing to fill the syringe with.
     */
    public static boolean beginExtraction(class_3222 player, class_1268 hand) {
        Power active = PowerManager.getActivePower(player);
        double available = VSystemManager.getVAmount(PowerManager.getData(player));
        if (active == null || active.isHiddenFromAcquisition() || available <= 0.0) return false;
        return begin(player, hand, null, false, true);
    }

    private static boolean begin(class_3222 player, class_1268 hand, class_1309 target, boolean other) {
        return begin(player, hand, target, other, false);
    }

    /**
     * Shared start for every mode: extraction needs an EMPTY_SYRINGE stack and the other modes any
     * InjectableItem. Markers are cleared from the whole inventory before this stack is tagged, so
     * only one stack carries the active visual.
     */
    private static boolean begin(class_3222 player, class_1268 hand, class_1309 target, boolean other,
            boolean extraction) {
        if (SESSIONS.containsKey(player.method_5667())) return false;
        class_1799 stack = player.method_5998(hand);
        if (extraction ? !stack.method_31574(ModItems.EMPTY_SYRINGE)
                : !(stack.method_7909() instanceof InjectableItem)) return false;
        clearActiveMarkers(player);
        stack.method_7948().method_10556(ACTIVE_STACK_NBT, true);
        player.method_31548().method_5431();
        // The actor normally stays where it is. With a target, begin tries to place the actor just
        // outside the target, on the line from the target toward the actor.
        double actorX = player.method_23317();
        double actorZ = player.method_23321();
        if (target != null) {
            class_243 away = new class_243(player.method_23317() - target.method_23317(), 0.0,
                    player.method_23321() - target.method_23321());
            // When both stand on the same spot (squared length under 1.0E-4) the direction can't
            // be normalized, so it falls back to the vector built from method_36454, flipped by
            // -1.0.
            if (away.method_1027() < 1.0E-4) {
                away = class_243.method_1030(0.0F, player.method_36454()).method_1021(-1.0);
            }
            away = away.method_1029();
            // Half of each method_17681 plus 0.22: with 0.6 for both, the centers end up 0.3 + 0.3
            // + 0.22 = 0.82 apart.
            double separation = player.method_17681() * 0.5 + target.method_17681() * 0.5 + 0.22;
            double candidateX = target.method_23317() + away.field_1352 * separation;
            double candidateZ = target.method_23321() + away.field_1350 * separation;
            // The move is kept only if the actor's box, shifted to the candidate position, passes
            // method_8587; otherwise the actor keeps its current X and Z.
            if (player.method_37908().method_8587(
                    player,
                    player.method_5829().method_989(
                            candidateX - player.method_23317(),
                            0.0,
                            candidateZ - player.method_23321()))) {
                actorX = candidateX;
                actorZ = candidateZ;
            }
        }
        // Acceleration is decided once here, so damage taken later doesn't speed up a running
        // session.
        boolean accelerated = shouldAccelerate(player);
        // The target coordinates captured here are what alignParticipants pins the target to for
        // the whole session. Self and extraction sessions store a null UUID and 0.0 coordinates.
        SESSIONS.put(player.method_5667(), new Session(hand, stack.method_7909(),
                target == null ? null : target.method_5667(),
                other, extraction, accelerated, actorX, actorZ, target == null ? 0.0 : target.method_23317(),
                target == null ? 0.0 : target.method_23321()));
        // In the packet, -1 as the target id and 0.0 coordinates mark a session with no target.
        broadcast(player, other, extraction, accelerated, target == null ? -1 : target.method_5628(), actorX, actorZ,
                target == null ? 0.0 : target.method_23317(), target == null ? 0.0 : target.method_23321());
        return true;
    }

    private static void tick(MinecraftServer server) {
        // Drops windows that have expired or whose player method_14602 no longer finds, so the map
        // doesn't keep departed players.
        RECENT_DAMAGE_UNTIL.entrySet().removeIf(entry -> {
            class_3222 tracked = server.method_3760().method_14602(entry.getKey());
            return tracked == null || tracked.method_51469().method_8510() >= entry.getValue();
        });
        Iterator<Map.Entry<UUID, Session>> iterator = SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            Session session = entry.getValue();
            // A missing, dead or removed actor ends the session. Markers are cleared and the stop
            // packet is sent only while the player still resolves.
            if (player == null || !player.method_5805() || player.method_31481()) {
                if (player != null) {
                    clearActiveMarkers(player);
                    broadcastStop(player);
                }
                iterator.remove();
                continue;
            }
            class_1799 activeStack = player.method_5998(session.hand);
            // Before apply, a changed item or a lost marker cancels the session. After apply the
            // hand holds the unmarked empty syringe, so this check has to be skipped.
            if (!session.applied && (activeStack.method_7909() != session.item || !hasActiveVisual(activeStack))) {
                clearActiveMarkers(player);
                broadcastStop(player);
                iterator.remove();
                continue;
            }
            // A session with a target also cancels if the target is gone or either side becomes
            // recently damaged mid-way. The message is shown only when the target still exists as
            // a class_1309.
            if (session.other) {
                class_1297 target = player.method_51469().method_14190(session.targetUuid);
                if (!(target instanceof class_1309 livingTarget)
                        || isOtherInjectionBlockedByCombat(player, livingTarget)) {
                    if (target instanceof class_1309) {
                        player.method_7353(class_2561.method_43471("message.compoundv.syringe.combat_blocked"), true);
                    }
                    clearActiveMarkers(player);
                    broadcastStop(player);
                    iterator.remove();
                    continue;
                }
            }
            // alignParticipants fails when the target is dead or in another world, which also ends
            // the session.
            if (session.other && !alignParticipants(player, session)) {
                clearActiveMarkers(player);
                broadcastStop(player);
                iterator.remove();
                continue;
            }
            // With acceleration the count steps by 2, so apply tick 80 is reached on the 40th
            // server tick.
            session.ticks += session.accelerated ? 2 : 1;
            int applyTick = session.other ? OTHER_APPLY_TICK : SELF_APPLY_TICK;
            int endTick = session.other ? OTHER_END_TICK : SELF_END_TICK;
            // applied keeps apply from running again, since ticks stays at or above applyTick
            // until the session ends.
            if (!session.applied && session.ticks >= applyTick) {
                session.applied = true;
                apply(player, session);
            }
            if (session.ticks >= endTick) {
                clearActiveMarkers(player);
                broadcastStop(player);
                iterator.remove();
            }
        }
    }

    /**
     * Swaps the held stack for a new empty syringe and passes a copy to compoundv$inject. On
     * failure, finally restores the original stack, but only if the player is alive and the hand
     * still holds that exact empty-syringe instance (identity compare), so a stack placed there in
     * between is not overwritten.
     */
    private static void apply(class_3222 player, Session session) {
        if (session.extraction) {
            applyExtraction(player, session);
            return;
        }
        class_1799 stack = player.method_5998(session.hand);
        // If the held item changed, nothing happens, but the session still runs on until endTick.
        if (stack.method_7960() || stack.method_7909() != session.item
                || !(session.item instanceof InjectableItem injectable)) return;
        class_1309 target = player;
        if (session.other) {
            class_1297 entity = player.method_51469().method_14190(session.targetUuid);
            // The target must still be point-blank at the apply moment, not just at begin.
            if (!(entity instanceof class_1309 living) || !isPointBlank(player, living)) return;
            target = living;
        }
        // Only player targets are added, since onDamageApplied takes a class_3222. Removal happens
        // in finally, so an exception can't leave the player exempt.
        UUID ignoredPlayer = target instanceof class_3222 ? target.method_5667() : null;
        if (ignoredPlayer != null) INTERNAL_INJECTION_DAMAGE.add(ignoredPlayer);
        class_1799 consumedStack = stack.method_7972();
        class_1799 emptySyringe = new class_1799(ModItems.EMPTY_SYRINGE);
        player.method_6122(session.hand, emptySyringe);
        boolean applied = false;
        try {
            applied = injectable.compoundv$inject(player, target, consumedStack);
            // A failed inject returns before any damage, and finally gives back the original
            // stack.
            if (!applied) return;
            target.field_6008 = 0;
            target.method_5643(target.method_48923().method_48830(), INJECTION_PRICK_DAMAGE);
        } finally {
            if (!applied && player.method_5805() && player.method_5998(session.hand) == emptySyringe) {
                player.method_6122(session.hand, stack);
            }
            if (ignoredPlayer != null) INTERNAL_INJECTION_DAMAGE.remove(ignoredPlayer);
        }
    }

    /**
     * Any amount above 1.0E-6 from outside apply opens or extends the window to now + 100 ticks.
     * Each hit overwrites the entry, so the window counts from the latest hit.
     */
    public static void onDamageApplied(class_3222 player, class_1282 source, double appliedDamage) {
        if (player == null || appliedDamage <= 1.0E-6 || INTERNAL_INJECTION_DAMAGE.contains(player.method_5667())) return;
        RECENT_DAMAGE_UNTIL.put(player.method_5667(), player.method_51469().method_8510() + COMBAT_ACCELERATION_TICKS);
    }

    /**
     * A returning immunoblocker state speeds up a session even without recent damage.
     */
    private static boolean shouldAccelerate(class_3222 player) {
        boolean toxicityReturning = PowerManager.getData(player).getImmunoblockerState().isReturning();
        return isRecentlyDamaged(player) || toxicityReturning;
    }

    /**
     * Either side counts for player targets, but mob targets are never checked for damage.
     */
    private static boolean isOtherInjectionBlockedByCombat(class_3222 actor, class_1309 target) {
        return isRecentlyDamaged(actor)
                || target instanceof class_3222 targetPlayer && isRecentlyDamaged(targetPlayer);
    }

    /**
     * Uses strictly less than: at a game time equal to the stored value this is false, which
     * matches the >= removal in tick.
     */
    public static boolean isRecentlyDamaged(class_3222 player) {
        Long combatUntil = RECENT_DAMAGE_UNTIL.get(player.method_5667());
        return combatUntil != null && player.method_51469().method_8510() < combatUntil;
    }

    /**
     * True for actors and for the target of any session. The target check scans every session, so
     * cost grows with the number of sessions.
     */
    public static boolean isInjectionParticipant(class_1309 entity) {
        if (entity == null) return false;
        UUID uuid = entity.method_5667();
        if (SESSIONS.containsKey(uuid)) return true;
        for (Session session : SESSIONS.values()) {
            if (uuid.equals(session.targetUuid)) return true;
        }
        return false;
    }


    /**
     * The amount depends on the V source. With a temporary power timer it is the whole
     * VSystemManager amount. With no timer and stored V at or below zero it is the
     * temporaryPercent of the supplement ticks. Otherwise it is the stored V. The temporary flag
     * goes into the filled syringe.
     */
    private static void applyExtraction(class_3222 player, Session session) {
        class_1799 stack = player.method_5998(session.hand);
        if (!stack.method_31574(ModItems.EMPTY_SYRINGE) || stack.method_7909() != session.item) return;
        Power power = PowerManager.getActivePower(player);
        var data = PowerManager.getData(player);
        double available = VSystemManager.getVAmount(data);
        boolean temporary = data.hasTemporaryPowerTimer() || data.getVAmount() <= 0.0;
        double extracted = data.hasTemporaryPowerTimer()
                ? available
                : temporary ? VSystemManager.temporaryPercent(data.getTemporaryVSupplementTicks())
                        : data.getVAmount();
        // Checked again here, because power or V may have changed since beginExtraction.
        if (power == null || power.isHiddenFromAcquisition() || extracted <= 0.0) return;
        class_1799 filled = PowerSyringeItem.create(power, extracted, temporary);
        // A single syringe is replaced in place. From a larger stack one is taken, the rest loses
        // the marker, and the filled syringe goes to the inventory or is dropped with method_7328
        // if method_7394 can't place it.
        if (stack.method_7947() == 1) {
            player.method_6122(session.hand, filled);
        } else {
            stack.method_7934(1);
            stack.method_7948().method_10551(ACTIVE_STACK_NBT);
            if (!player.method_31548().method_7394(filled)) player.method_7328(filled, false);
        }
        // Takes the amount from the source it came from. In the timer case, available minus
        // extracted leaves zero. In the supplement case, the ticks are zeroed and the HUD is
        // resent. In the permanent case, the amount is subtracted from stored V.
        if (data.hasTemporaryPowerTimer()) VSystemManager.setTemporaryV(player, available - extracted);
        else if (temporary) {
            data.setTemporaryVSupplementTicks(0);
            PowerHudNetworking.sendActivePower(player);
        } else VSystemManager.setPermanentV(player, data.getVAmount() - extracted);
        // Taking all remaining V revokes every power.
        if (VSystemManager.getVAmount(data) <= 0.0) PowerManager.revokeAll(player);
    }

    /**
     * The target must be alive, in the same world and pass method_6057, and its box must overlap
     * the actor's box grown by MAX_TARGET_GAP.
     */
    private static boolean isPointBlank(class_3222 player, class_1309 target) {
        return target.method_5805() && target.method_37908() == player.method_37908() && player.method_6057(target)
                && player.method_5829().method_1014(MAX_TARGET_GAP).method_994(target.method_5829());
    }

    public static boolean hasActiveVisual(class_1799 stack) {
        // A stack with no NBT returns false before the tag is read.
        return stack.method_7985() && stack.method_7969().method_10577(ACTIVE_STACK_NBT);
    }

    /**
     * Runs every tick, pinning both entities to the X/Z recorded at begin and turning them toward
     * each other.
     */
    private static boolean alignParticipants(class_3222 player, Session session) {
        class_1297 target = player.method_51469().method_14190(session.targetUuid);
        if (!(target instanceof class_1309 livingTarget) || !livingTarget.method_5805()
                || livingTarget.method_37908() != player.method_37908()) return false;
        freezeHorizontal(player, session.actorX, session.actorZ);
        freezeHorizontal(livingTarget, session.targetX, session.targetZ);
        face(player, livingTarget);
        face(livingTarget, player);
        return true;
    }

    private static void freezeHorizontal(class_1309 entity, double x, double z) {
        entity.method_5814(x, entity.method_23318(), z);
        // Horizontal velocity is zeroed and vertical velocity is capped at 0, so the entity can
        // still fall but not rise.
        entity.method_18800(0.0, Math.min(0.0, entity.method_18798().field_1351), 0.0);
        entity.field_6037 = true;
    }

    private static void face(class_1309 actor, class_1309 target) {
        // Aims from actor.method_33571 at the center of the target's box. A target straight along
        // +X gives atan2(0, 1) = 0°, so yaw becomes -90.
        class_243 delta = target.method_5829().method_1005().method_1020(actor.method_33571());
        // radians to degrees, offset so yaw 0 faces +Z
        float yaw = (float) (class_3532.method_15349(delta.field_1350, delta.field_1352) * 57.2957763671875) - 90.0F;
        // The same yaw goes to all three rotation setters so they agree.
        actor.method_36456(yaw);
        actor.method_5847(yaw);
        actor.field_6283 = yaw;
    }

    private static void clearActiveMarkers(class_3222 player) {
        // Scans every inventory slot, not only the hands, so a marked stack that was moved is
        // cleared too.
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (stack.method_7985()) stack.method_7969().method_10551(ACTIVE_STACK_NBT);
        }
        player.method_31548().method_5431();
    }

    private static void broadcast(class_3222 actor, boolean other, boolean extraction, boolean accelerated,
            int targetEntityId, double actorX, double actorZ, double targetX, double targetZ) {
        // Sends to every player in the actor's world, with a fresh buffer per viewer. Anything
        // reading ANIMATION_PACKET must read actor id, three flags, target id, then four doubles,
        // in this order.
        for (class_3222 viewer : actor.method_51469().method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(actor.method_5628());
            buffer.writeBoolean(other);
            buffer.writeBoolean(extraction);
            buffer.writeBoolean(accelerated);
            buffer.method_10804(targetEntityId);
            buffer.writeDouble(actorX);
            buffer.writeDouble(actorZ);
            buffer.writeDouble(targetX);
            buffer.writeDouble(targetZ);
            ServerPlayNetworking.send(viewer, ANIMATION_PACKET, buffer);
        }
    }

    private static void broadcastStop(class_3222 actor) {
        for (class_3222 viewer : actor.method_51469().method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(actor.method_5628());
            ServerPlayNetworking.send(viewer, STOP_ANIMATION_PACKET, buffer);
        }
    }

    /**
     * Per-actor session state. Everything except ticks and applied is fixed at begin.
     */
    private static final class Session {
        private final class_1268 hand;
        private final class_1792 item;
        private final UUID targetUuid;
        private final boolean other;
        private final boolean extraction;
        private final boolean accelerated;
        private final double actorX;
        private final double actorZ;
        private final double targetX;
        private final double targetZ;
        private int ticks;
        private boolean applied;

        private Session(class_1268 hand, class_1792 item, UUID targetUuid, boolean other, boolean extraction,
                boolean accelerated, double actorX, double actorZ, double targetX, double targetZ) {
            this.hand = hand;
            this.item = item;
            this.targetUuid = targetUuid;
            this.other = other;
            this.extraction = extraction;
            this.accelerated = accelerated;
            this.actorX = actorX;
            this.actorZ = actorZ;
            this.targetX = targetX;
            this.targetZ = targetZ;
        }
    }
}
