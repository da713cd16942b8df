/*
 * Tracks, per player, a temporary copy of another entity's power. A successful copy records
 * deadlines in world ticks; each tick expires a lapsed copy into a cooldown, and status and
 * display packets keep the owner and other online players in step. State lives in two concurrent
 * maps keyed by player UUID: one holds the copy timers, the other the last look-target eligibility
 * flag sent. Mob Harpers bypass this state and hand the copy to the mob combat manager. Deadlines
 * follow the world clock, so a world change rebases them and resends every status.
 */
package lorvalin.compoundv.harper;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.passive.PassiveGrantService;
import lorvalin.compoundv.passive.PassiveNetworking;
import lorvalin.compoundv.power.CopiedPowerAccess;
import lorvalin.compoundv.power.CopiedPowerRuntime;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerAvailabilityManager;
import lorvalin.compoundv.power.PowerHudNetworking;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.ability.AbilityCooldownManager;
import lorvalin.compoundv.power.ability.AbilityKey;
import lorvalin.compoundv.power.mob.MobPowerCombatManager;
import lorvalin.compoundv.power.mob.MobPowerData;
import lorvalin.compoundv.power.mob.MobPowerManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1675;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3966;

public final class HarperManager {
    /**
     * Ticks the expired marker stays shown after a copy ends; at the 20 ticks per second used
     * below, this is five seconds.
     */
    private static final int EXPIRED_DISPLAY_TICKS = 100;
    /**
     * Cleared when a copy starts and set to the configured cooldown on expiry, mirroring
     * state.cooldownUntil.
     */
    private static final AbilityKey COPY_ABILITY = AbilityKey.of(TheBoysMod.id("harper"), "copy_power");
    /**
     * Per-player copy timers; an entry is created on the first copy attempt and removed only by
     * clear.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /**
     * Last eligibility flag sent to each player, so the packet goes out only when the flag
     * changes.
     */
    private static final Map<UUID, Boolean> TARGET_ELIGIBILITY = new ConcurrentHashMap<>();

    private HarperManager() {
    }

    public static void register() {
        // Passes sync false, so no packets are sent to the player who is leaving.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clear(handler.field_14140, false));
        // A joining player learns which online players currently show an active or expired copy.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> syncDisplayStates(handler.field_14140));
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> {
            onWorldChanged(player, origin.method_8510(), destination.method_8510());
            syncDisplayStates(player);
            PassiveNetworking.sendSnapshot(player);
        });
        // Mob copies are not stored here, so the expiry comes from the mob's remaining copy ticks.
        // For example, world time 1000 with 200 ticks left gives expiresAt 1200 and a fade end of
        // 1300.
        EntityTrackingEvents.START_TRACKING.register((tracked, viewer) -> {
            if (!(tracked instanceof class_1308 mob)) return;
            MobPowerData data = MobPowerManager.getData(mob);
            if (data == null || !data.hasCopiedPower()) return;
            long expiresAt = mob.method_37908().method_8510() + data.getCopiedPowerTicks();
            HarperNetworking.sendMobDisplayStatus(viewer, mob.method_5628(), HarperNetworking.DISPLAY_ACTIVE,
                    expiresAt, expiresAt + EXPIRED_DISPLAY_TICKS);
        });
    }

    /**
     * Rebases every deadline to the destination clock and resets lastSyncSecond so the next tick
     * resends the countdown. It then resends status to the owner and broadcasts whichever display
     * applies at the new time: active while the copy runs, expired during the fade window,
     * otherwise clear.
     */
    private static void onWorldChanged(class_3222 player, long originTime, long destinationTime) {
        State state = STATES.get(player.method_5667());
        if (state == null) return;
        state.startedAt = rebaseDeadline(state.startedAt, originTime, destinationTime);
        state.expiresAt = rebaseDeadline(state.expiresAt, originTime, destinationTime);
        state.expiredAt = rebaseDeadline(state.expiredAt, originTime, destinationTime);
        state.displayUntil = rebaseDeadline(state.displayUntil, originTime, destinationTime);
        state.cooldownUntil = rebaseDeadline(state.cooldownUntil, originTime, destinationTime);
        state.lastSyncSecond = -1;

        PassiveGrantService.reconcileOwnership(player);
        PowerHudNetworking.sendResetBars(player);
        if (state.copied != null && destinationTime < state.expiresAt) {
            // Clamped to int range because the status packet carries ints; the cooldown branch
            // below also turns a cooldown already past into 0.
            int remaining = (int) Math.min(Integer.MAX_VALUE, state.expiresAt - destinationTime);
            HarperNetworking.sendStatus(player, state.copied, remaining, 0);
            HarperNetworking.broadcastDisplayStatus(player, HarperNetworking.DISPLAY_ACTIVE,
                    state.expiresAt, state.displayUntil);
        } else {
            int cooldown = (int) Math.min(Integer.MAX_VALUE,
                    Math.max(0L, state.cooldownUntil - destinationTime));
            HarperNetworking.sendStatus(player, null, 0, cooldown);
            if (state.expiredAt > 0L && destinationTime < state.displayUntil) {
                HarperNetworking.broadcastDisplayStatus(player, HarperNetworking.DISPLAY_EXPIRED,
                        state.expiredAt, state.displayUntil);
            } else {
                HarperNetworking.broadcastDisplayStatus(player, HarperNetworking.DISPLAY_CLEAR, 0L, 0L);
            }
        }
    }

    // Moves a world-time deadline to the destination world's clock; non-positive values mean "unset".
    static long rebaseDeadline(long value, long originTime, long destinationTime) {
        // A deadline of 500 at origin time 400 is 100 ticks away, so with destination time 9000 it
        // becomes 9100. Zero stays zero, so unset fields are not turned into past deadlines.
        if (value <= 0L) return 0L;
        return destinationTime + (value - originTime);
    }

    /**
     * True only while this exact power is the current copy and world time is before expiresAt. A
     * copy past its deadline therefore reads as gone even before tick() expires it.
     */
    public static boolean hasCopiedPower(class_1657 player, Power power) {
        State state = STATES.get(player.method_5667());
        return state != null && state.copied == power && player.method_37908().method_8510() < state.expiresAt;
    }

    /**
     * Uses the same expiry test as hasCopiedPower; a null player or a copy that is not live yields
     * null.
     */
    public static Power getCopiedPower(class_1657 player) {
        if (player == null) return null;
        State state = STATES.get(player.method_5667());
        return state != null && state.copied != null && player.method_37908().method_8510() < state.expiresAt
                ? state.copied : null;
    }

    public static Power getEffectivePower(class_1657 player) {
        return CopiedPowerAccess.effectivePower(player);
    }

    /**
     * Shared entry point for mob and player Harpers. Nulls, self-copy and dead targets are
     * rejected first. Harper, Copy and hidden powers cannot be copied on either path.
     */
    public static void tryCopy(class_1309 harper, class_1309 target) {
        if (harper == null || target == null || harper == target || !target.method_5805()) return;
        if (harper instanceof class_1308 mobHarper) {
            // A mob copies only if its effective power is Harper. Unlike a player, it skips the
            // enabled check and the timers kept here.
            if (MobPowerManager.getEffectivePower(mobHarper) != ModPowers.HARPER) return;
            Power targetPower = effectivePower(target);
            if (targetPower != null && targetPower != ModPowers.HARPER && targetPower != ModPowers.COPY
                    && !targetPower.isHiddenFromAcquisition()) {
                MobPowerCombatManager.copySupportedPower(mobHarper, targetPower);
            }
            return;
        }
        if (!(harper instanceof class_3222 playerHarper)) return;
        tryCopyPlayer(playerHarper, target);
    }

    private static void tryCopyPlayer(class_3222 harper, class_1309 target) {
        // Repeats the target checks because this path can be reached on its own, and it also
        // requires the player's Harper ability.
        if (!PowerAbilityAccess.has(harper, ModPowers.HARPER) || harper == target || target == null || !target.method_5805()) return;
        // The entry is created before the refusal checks, so a refused attempt still leaves an
        // empty state behind.
        State state = STATES.computeIfAbsent(harper.method_5667(), ignored -> new State());
        long now = harper.method_51469().method_8510();
        if (state.copied != null && now < state.expiresAt) {
            harper.method_7353(class_2561.method_43471("message.compoundv.harper.already_copied"), true);
            return;
        }
        if (now < state.cooldownUntil) {
            // Rounds the remaining ticks up to whole seconds, with a floor of one; for example, 21
            // ticks left shows 2 seconds.
            long seconds = Math.max(1L, (state.cooldownUntil - now + 19L) / 20L);
            harper.method_7353(class_2561.method_43469("message.compoundv.harper.cooldown", seconds), true);
            return;
        }

        Power targetPower = effectivePower(target);
        // A refused target returns silently, unlike the active-copy and cooldown cases, which send
        // a message.
        if (targetPower == null || targetPower == ModPowers.HARPER || targetPower == ModPowers.COPY
                || targetPower.isHiddenFromAcquisition()
                || !PowerAvailabilityManager.isEnabled(targetPower)) return;

        state.copied = targetPower;
        state.startedAt = now;
        // The config's base duration is scaled by the harper's empowered modifier.
        int durationTicks = EmpoweredPowerModifiers.effectiveTicks(harper,
                EmpoweredPowerModifiers.Numeric.HARPER_COPY_DURATION_MULTIPLIER,
                HarperConfig.current().copyDurationTicks);
        state.expiresAt = now + durationTicks;
        state.expiredAt = 0L;
        // A start at 1000 with 600 ticks gives expiresAt 1600 and a display window ending at 1700.
        state.displayUntil = state.expiresAt + EXPIRED_DISPLAY_TICKS;
        // A new copy wipes any leftover cooldown, both here and in the ability cooldown manager.
        state.cooldownUntil = 0L;
        AbilityCooldownManager.clear(harper, COPY_ABILITY);
        state.lastSyncSecond = -1;

        // All state fields are set first; then ownership is reconciled, HUD bars reset, the copied
        // power's runtime starts, and finally the owner and viewers are told.
        PassiveGrantService.reconcileOwnership(harper);
        PowerHudNetworking.sendResetBars(harper);
        initializeTemporaryResources(harper, targetPower);
        harper.method_7353(class_2561.method_43469("message.compoundv.harper.copied",
                class_2561.method_43471(targetPower.getTranslationKey()), (durationTicks + 19) / 20), true);
        HarperNetworking.sendStatus(harper, targetPower, durationTicks, 0);
        HarperNetworking.broadcastDisplayStatus(harper, HarperNetworking.DISPLAY_ACTIVE,
                state.expiresAt, state.displayUntil);
        PassiveNetworking.sendSnapshot(harper);
    }

    private static Power effectivePower(class_1309 target) {
        return CopiedPowerAccess.effectivePower(target);
    }

    /**
     * Refreshes the look-target hint, expires a copy whose deadline has passed, and clears a
     * finished fade window. It then runs the copied power's tick, or counts down the cooldown,
     * sending status only when the whole-second value changes.
     */
    public static void tick(class_3222 player) {
        syncTargetEligibility(player);
        State state = STATES.get(player.method_5667());
        if (state == null) return;
        long now = player.method_51469().method_8510();
        if (state.copied != null && now >= state.expiresAt) expire(player, state, now);
        // Covers a fade window that ends on a later tick than the expiry; expire() handles a
        // window that is already past.
        if (state.copied == null && state.displayUntil > 0L && now >= state.displayUntil) {
            HarperNetworking.broadcastDisplayStatus(player, HarperNetworking.DISPLAY_CLEAR, 0L, 0L);
            state.expiredAt = 0L;
            state.displayUntil = 0L;
        }
        if (state.copied != null) {
            state.copied.serverTick(player);
            int remaining = (int) Math.max(0L, state.expiresAt - now);
            // Integer division: remaining values of 399 and 380 both give second 19, so only a
            // drop to 379 sends a new packet.
            int second = remaining / 20;
            if (second != state.lastSyncSecond) {
                state.lastSyncSecond = second;
                HarperNetworking.sendStatus(player, state.copied, remaining, 0);
            }
        } else if (state.cooldownUntil > now) {
            int remaining = (int) (state.cooldownUntil - now);
            int second = remaining / 20;
            if (second != state.lastSyncSecond) {
                state.lastSyncSecond = second;
                HarperNetworking.sendStatus(player, null, 0, remaining);
            }
        }
    }

    /**
     * If the player still holds Harper, only the copied power's runtime stops and the timers stay;
     * otherwise all state is cleared with sync.
     */
    public static void onRevoked(class_3222 player) {
        State state = STATES.get(player.method_5667());
        if (state == null) return;
        if (PowerManager.has(player, ModPowers.HARPER)) {
            stopRuntime(player, state.copied);
        } else {
            clear(player, true);
        }
    }

    /**
     * Removes both map entries and the ability cooldown; if a state existed, its runtime and
     * resources are released and viewers see the display cleared. With sync true, the owner's HUD,
     * status, eligibility and passives are reset. Reconciliation always runs last, after the state
     * is gone.
     */
    public static void clear(class_3222 player, boolean sync) {
        AbilityCooldownManager.clear(player, COPY_ABILITY);
        State state = STATES.remove(player.method_5667());
        TARGET_ELIGIBILITY.remove(player.method_5667());
        if (state != null) {
            stopRuntime(player, state.copied);
            discardTemporaryResources(player, state.copied);
            HarperNetworking.broadcastDisplayStatus(player, HarperNetworking.DISPLAY_CLEAR, 0L, 0L);
        }
        if (sync) {
            PowerHudNetworking.sendResetBars(player);
            HarperNetworking.sendStatus(player, null, 0, 0);
            HarperNetworking.sendTargetEligibility(player, false);
            PassiveNetworking.sendSnapshot(player);
        }
        PassiveGrantService.reconcileOwnership(player);
    }

    private static void syncTargetEligibility(class_3222 player) {
        boolean eligible = copyableLookTarget(player) != null;
        Boolean previous = TARGET_ELIGIBILITY.put(player.method_5667(), eligible);
        // put returns the prior value, so the packet is sent on the first call and afterwards only
        // on a change.
        if (previous != null && previous == eligible) return;
        HarperNetworking.sendTargetEligibility(player, eligible);
    }

    /**
     * Picks the first living entity within 3 blocks along the look direction that passes
     * isCopyableTarget, or returns null.
     */
    private static class_1309 copyableLookTarget(class_3222 player) {
        double range = 3.0;
        class_243 start = player.method_5836(1.0F);
        class_243 direction = player.method_5828(1.0F);
        class_243 end = start.method_1019(direction.method_1021(range));
        // Blocks in the line of sight limit how far an entity may be picked.
        double maximumDistanceSquared = start.method_1025(player.method_5745(range, 1.0F, false).method_17784());
        // The player's box is stretched along the ray and grown by one block, so entities beside
        // the ray are still tested.
        class_238 searchBox = player.method_5829()
                .method_18804(direction.method_1021(range))
                .method_1014(1.0);
        class_3966 hit = class_1675.method_18075(player, start, end, searchBox,
                entity -> entity instanceof class_1309 candidate && isCopyableTarget(player, candidate),
                maximumDistanceSquared);
        return hit != null && hit.method_17782() instanceof class_1309 hitLiving ? hitLiving : null;
    }

    private static boolean isCopyableTarget(class_3222 harper, class_1309 target) {
        // Applies the same power rules as tryCopyPlayer, so the eligibility hint matches what a
        // copy attempt would accept.
        if (target == harper || !target.method_5805() || target.method_7325()) return false;
        Power targetPower = effectivePower(target);
        return targetPower != null && targetPower != ModPowers.HARPER && targetPower != ModPowers.COPY
                && !targetPower.isHiddenFromAcquisition()
                && PowerAvailabilityManager.isEnabled(targetPower);
    }

    /**
     * A copy whose power has been disabled ends with a full clear rather than expiry, so no
     * cooldown is set.
     */
    public static void removeDisabledPower(class_3222 player) {
        State state = STATES.get(player.method_5667());
        if (state != null && state.copied != null && !PowerAvailabilityManager.isEnabled(state.copied)) {
            clear(player, true);
        }
    }

    /**
     * Turns a finished copy into a cooldown. It keeps the old deadline as expiredAt for the fade
     * display and starts the cooldown from now, not from the deadline.
     */
    private static void expire(class_3222 player, State state, long now) {
        long expiredAt = state.expiresAt;
        stopRuntime(player, state.copied);
        discardTemporaryResources(player, state.copied);
        state.copied = null;
        state.expiresAt = 0L;
        state.expiredAt = expiredAt;
        state.displayUntil = expiredAt + EXPIRED_DISPLAY_TICKS;
        state.cooldownUntil = now + HarperConfig.current().copyCooldownTicks;
        AbilityCooldownManager.set(player, COPY_ABILITY, HarperConfig.current().copyCooldownTicks);
        state.lastSyncSecond = -1;
        PassiveGrantService.reconcileOwnership(player);
        player.method_7353(class_2561.method_43471("message.compoundv.harper.expired"), true);
        PowerHudNetworking.sendResetBars(player);
        HarperNetworking.sendStatus(player, null, 0, HarperConfig.current().copyCooldownTicks);
        // If expiry is only noticed after the 100-tick window has passed, viewers get a clear
        // instead and the window fields reset.
        if (now < state.displayUntil) {
            HarperNetworking.broadcastDisplayStatus(player, HarperNetworking.DISPLAY_EXPIRED,
                    state.expiredAt, state.displayUntil);
        } else {
            HarperNetworking.broadcastDisplayStatus(player, HarperNetworking.DISPLAY_CLEAR, 0L, 0L);
            state.expiredAt = 0L;
            state.displayUntil = 0L;
        }
        PassiveNetworking.sendSnapshot(player);
    }

    /**
     * Sends the viewer one packet for each online owner with something to show: active, or expired
     * within the fade window. Owners with nothing to show are skipped rather than sent a clear.
     * Each owner's own world time is used, since the deadlines follow that owner's world.
     */
    private static void syncDisplayStates(class_3222 viewer) {
        if (viewer.method_5682() == null) return;
        for (class_3222 owner : viewer.method_5682().method_3760().method_14571()) {
            State state = STATES.get(owner.method_5667());
            if (state == null) continue;
            long now = owner.method_51469().method_8510();
            if (state.copied != null && now < state.expiresAt) {
                HarperNetworking.sendDisplayStatus(viewer, owner.method_5667(),
                        HarperNetworking.DISPLAY_ACTIVE, state.expiresAt,
                        state.expiresAt + EXPIRED_DISPLAY_TICKS);
            } else {
                // These fallbacks cover a copy whose deadline passed before tick() ran expire,
                // while the expired fields are still unset.
                long expiredAt = state.expiredAt > 0L ? state.expiredAt : state.expiresAt;
                long displayUntil = state.displayUntil > 0L ? state.displayUntil
                        : expiredAt + EXPIRED_DISPLAY_TICKS;
                if (expiredAt > 0L && now < displayUntil) {
                    HarperNetworking.sendDisplayStatus(viewer, owner.method_5667(),
                            HarperNetworking.DISPLAY_EXPIRED, expiredAt, displayUntil);
                }
            }
        }
    }

    private static void stopRuntime(class_3222 player, Power power) {
        CopiedPowerRuntime.stop(player, power);
    }

    private static void initializeTemporaryResources(class_3222 player, Power power) {
        CopiedPowerRuntime.start(player, power);
    }

    private static void discardTemporaryResources(class_3222 player, Power power) {
        CopiedPowerRuntime.discardResources(player, power);
    }

    /**
     * All times are absolute world ticks in the owner's current world, with 0 meaning unset; a
     * lastSyncSecond of -1 forces the next status send.
     */
    private static final class State {
        private Power copied;
        private long startedAt;
        private long expiresAt;
        private long expiredAt;
        private long displayUntil;
        private long cooldownUntil;
        private int lastSyncSecond = -1;
    }
}
