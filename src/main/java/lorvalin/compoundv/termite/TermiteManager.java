/*
 * Runs a size-changing ability for living entities that hold the Termite or Little Cricket power.
 * It steps scale along a percent ladder, runs energy-costed instant toggles, drains energy while
 * the entity is off normal size, and clamps scale to the power's minimum and maximum. A small
 * entity moving upward can attach inside a host, and tick pins it to that host until it detaches.
 * While attached, a scale request above entryMaximumScale bursts it out: it is forced to normal
 * size and the host is damaged. ATTACHMENTS and HOST_OCCUPANTS are written and removed together by
 * tryAttach and detach, and register hooks disconnects and world changes to clear this state.
 */
package lorvalin.compoundv.termite;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.effect.PhysicalBloodEffects;
import lorvalin.compoundv.effect.ScreenShakeNetworking;
import lorvalin.compoundv.intangibility.IntangibilityManager;
import lorvalin.compoundv.littlecricket.LittleCricketConfig;
import lorvalin.compoundv.littlecricket.LittleCricketManager;
import lorvalin.compoundv.passive.energy.EnergyModifiers;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.GrabOwnershipManager;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.mob.MobResourceAccess;
import lorvalin.compoundv.power.mob.MobVSystemManager;
import lorvalin.compoundv.size.EntitySizeManager;
import lorvalin.compoundv.size.EntitySizeProfile;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public final class TermiteManager {
    /**
     * Percents in descending steps of 10. nextPercent moves one index per call, toward the end
     * when shrinking, and isValidPercent accepts only these exact values.
     */
    public static final int[] SIZE_LADDER = {100, 90, 80, 70, 60, 50, 40, 30, 20, 10};
    /**
     * Keyed by the attached entity's UUID, holding the host's UUID and a live reference. A key
     * here means the entity is inside a host.
     */
    private static final Map<UUID, Attachment> ATTACHMENTS = new ConcurrentHashMap<>();
    /**
     * Reverse of ATTACHMENTS, from host UUID to occupant UUID. A host can hold only one occupant,
     * because tryAttach refuses any host already present here.
     */
    private static final Map<UUID, UUID> HOST_OCCUPANTS = new ConcurrentHashMap<>();
    /**
     * World time before which an entity may not enter automatically; set by expandInside.
     */
    private static final Map<UUID, Long> ENTRY_COOLDOWNS = new ConcurrentHashMap<>();
    /**
     * Keyed by the pair string "termite:host"; set when an automatic entry into that host fails,
     * so the same host is not retried every tick.
     */
    private static final Map<String, Long> RETRY_COOLDOWNS = new ConcurrentHashMap<>();
    /**
     * Keyed by the pair string "source:target"; limits how often growthImpact can hit the same
     * target.
     */
    private static final Map<String, Long> GROWTH_HIT_COOLDOWNS = new ConcurrentHashMap<>();
    /**
     * Holds energy for players only; mobs pay their drain through MobResourceAccess instead.
     */
    private static final Map<UUID, EnergyState> ENERGY_STATES = new ConcurrentHashMap<>();

    private TermiteManager() {
    }

    /**
     * Registers cleanup for player disconnects and world changes.
     */
    public static void register() {
        // On disconnect, detaches in either role with relocation, drops every cooldown that names
        // the player, and discards the energy so the next energyState call starts full.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            detachAny(handler.field_14140, true);
            clearTransientReferences(handler.field_14140);
            ENERGY_STATES.remove(handler.field_14140.method_5667());
        });
        // On a world change, detaches without relocation; cooldowns and energy are kept.
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> detachAny(player, false));
    }

    /**
     * Linear scan of the ladder, e.g. 60 is valid and 55 is not.
     */
    public static boolean isValidPercent(int percent) {
        for (int value : SIZE_LADDER) {
            if (value == percent) {
                return true;
            }
        }
        return false;
    }

    public static int nextPercent(int currentPercent, boolean shrinking) {
        return nextPercent(currentPercent, shrinking, false);
    }

    /**
     * The empowered floor is the configured empoweredMinimumScale as a rounded percent, e.g. 0.05
     * gives 5; otherwise 10, the bottom rung.
     */
    public static int nextPercent(int currentPercent, boolean shrinking, boolean empowered) {
        return nextPercent(currentPercent, shrinking,
                empowered ? Math.round((float) TermiteConfig.current().empoweredMinimumScale * 100.0F) : 10);
    }

    /**
     * Snaps the current percent to the nearest ladder entry, then moves one rung. On ties the
     * earlier, larger entry wins, so 55 counts as 60 and shrinks to 50 or grows to 70. At or below
     * 10, shrinking returns minimumPercent, which may lie below the ladder. Growing from below
     * minimumPercent or below 10 returns 10. Growing at 100 stays at 100.
     */
    public static int nextPercent(int currentPercent, boolean shrinking, int minimumPercent) {
        if (shrinking && currentPercent <= 10) {
            return minimumPercent;
        }
        // E.g. with minimumPercent 5, growing from 7 returns 10 before the ladder is searched.
        if (!shrinking && (currentPercent < minimumPercent || currentPercent < 10)) {
            return 10;
        }

        // The strict less-than keeps the first, larger rung on ties, which is how 55 snaps to 60
        // rather than 50.
        int nearest = 0;
        int distance = Integer.MAX_VALUE;
        for (int index = 0; index < SIZE_LADDER.length; index++) {
            int candidate = Math.abs(SIZE_LADDER[index] - currentPercent);
            if (candidate < distance) {
                distance = candidate;
                nearest = index;
            }
        }
        // Clamping keeps the index in range: growing from 100 gives index -1, which becomes 0.
        // Shrinking from 14 snaps to 10 at index 9, and index 10 clamps back to 9, so it returns
        // 10.
        int next = Math.max(0, Math.min(SIZE_LADDER.length - 1, nearest + (shrinking ? 1 : -1)));
        return SIZE_LADDER[next];
    }

    /**
     * Little Cricket holders are handed over entirely to LittleCricketManager. Otherwise the
     * percent must be a ladder rung or exactly the entity's minimum as a rounded percent, e.g. a
     * minimum of 0.05 also allows 5.
     */
    public static void requestPlayerScale(class_3222 player, int percent) {
        if (PowerAbilityAccess.has(player, ModPowers.LITTLE_CRICKET)) {
            LittleCricketManager.requestPlayerScale(player, percent);
            return;
        }
        if (!isValidPercent(percent) && percent != Math.round(minimumScale(player) * 100.0F)) {
            return;
        }
        if (!canUse(player)) {
            return;
        }
        requestScale(player, percent / 100.0F);
    }

    /**
     * Uses the configured transitionTicks. Returns false when the entity cannot use the power or
     * the size manager does not accept the change.
     */
    public static boolean requestScale(class_1309 entity, float targetScale) {
        return requestScale(entity, targetScale, TermiteConfig.current().transitionTicks);
    }

    private static boolean requestScale(class_1309 entity, float targetScale, int transitionTicks) {
        if (!canUse(entity)) {
            return false;
        }
        // Clamps into [minimumScale, maximumScale]; e.g. a Termite asking for 1.5 gets 1.0, since
        // its maximum is 1.0.
        targetScale = Math.max(minimumScale(entity), Math.min(maximumScale(entity), targetScale));
        Attachment attachment = ATTACHMENTS.get(entity.method_5667());
        // While attached, any target above entryMaximumScale goes through expandInside instead of
        // a normal resize, and counts as success.
        if (attachment != null && targetScale > TermiteConfig.current().entryMaximumScale) {
            expandInside(entity, attachment);
            return true;
        }

        // The old scale is read before the request, so growthImpact runs only when the accepted
        // target is larger.
        float oldScale = EntitySizeManager.scale(entity);
        EntitySizeManager.ChangeResult result = EntitySizeManager.requestScale(
                entity, targetScale, transitionTicks, EntitySizeProfile.TERMITE);
        if (result != EntitySizeManager.ChangeResult.ACCEPTED) {
            return false;
        }
        if (targetScale > oldScale) {
            growthImpact(entity, oldScale, targetScale);
        }
        resizeEffects(entity, targetScale > oldScale);
        // Players are told the new size as a rounded percent, e.g. 0.3 shows as 30.
        if (entity instanceof class_3222 player) {
            player.method_7353(
                    class_2561.method_43469("message.compoundv.termite.size",
                            new Object[]{Math.round(targetScale * 100.0F)}),
                    true
            );
        }
        return true;
    }

    /**
     * Forms at half size or larger jump to 10%, smaller forms jump back to normal size.
     */
    public static float instantToggleTarget(float currentScale) {
        // The 0.4999 threshold lets an exact half that carries float error still count as half
        // size.
        return currentScale >= 0.4999F ? 0.10F : 1.0F;
    }

    /**
     * The Little Cricket check comes first, and both branches pick the same target, either the
     * minimum or 1.0; only the transition ticks differ. The cost is always
     * instantShrinkEnergyCost.
     */
    public static void requestInstantShrinkToggle(class_3222 player) {
        if (!canUse(player)) {
            return;
        }

        float currentScale = EntitySizeManager.scale(player);
        float targetScale;
        int transitionTicks;
        if (PowerAbilityAccess.has(player, ModPowers.LITTLE_CRICKET)) {
            targetScale = currentScale >= 0.4999F ? minimumScale(player) : 1.0F;
            transitionTicks = LittleCricketConfig.current().instantToggleTransitionTicks;
        } else if (PowerAbilityAccess.has(player, ModPowers.TERMITE)) {
            targetScale = currentScale >= 0.4999F ? minimumScale(player) : 1.0F;
            transitionTicks = TermiteConfig.current().instantToggleTransitionTicks;
        } else {
            return;
        }
        performCostedResize(player, targetScale, transitionTicks,
                TermiteConfig.current().instantShrinkEnergyCost);
    }

    /**
     * Instant Little Cricket growth has its own energy cost. At or below half the
     * unlocked maximum the target jumps to that maximum, otherwise back to scale 1.0.
     */
    public static void requestInstantGrowthToggle(class_3222 player) {
        if (!canUse(player) || !PowerAbilityAccess.has(player, ModPowers.LITTLE_CRICKET)) {
            return;
        }
        // E.g. with a maximum of 5.0 the threshold is 2.5: at 2.0 the target is 5.0, and at 3.0 it
        // is 1.0.
        float currentScale = EntitySizeManager.scale(player);
        performCostedResize(
                player,
                currentScale <= maximumScale(player) * 0.5F + 0.0001F ? maximumScale(player) : 1.0F,
                LittleCricketConfig.current().instantToggleTransitionTicks,
                TermiteConfig.current().instantGrowthEnergyCost
        );
    }

    /**
     * Energy is charged before the resize and refunded when requestScale refuses. The refund
     * passes the same raw amount through the same cost adjustment used for the charge.
     */
    private static void performCostedResize(class_3222 player, float targetScale,
                                           int transitionTicks, double rawCost) {
        if (!trySpendEnergy(player, rawCost, true)) {
            return;
        }
        if (!requestScale(player, targetScale, transitionTicks)) {
            refundEnergy(player, rawCost);
        }
    }

    /**
     * Bypasses canUse, energy and the min/max clamp; a percent that is not a ladder rung is
     * ignored.
     */
    public static void forceManifestationStep(class_3222 player, int percent) {
        if (isValidPercent(percent)) {
            EntitySizeManager.forceScale(player, percent / 100.0F, EntitySizeProfile.TERMITE);
        }
    }

    /**
     * Order matters. Drain runs first and may ask for a return to 1.0. Scale is then clamped back
     * into range with a 0.0001 tolerance. Attached entities return after tickAttached, so they
     * never try a new entry.
     */
    public static void tick(class_1309 entity) {
        if (entity.method_37908().method_8608()) {
            return;
        }
        if (hasSizePower(entity)) {
            tickEnergy(entity);
        }
        if (hasSizePower(entity) && EntitySizeManager.scale(entity) < minimumScale(entity) - 0.0001D) {
            EntitySizeManager.forceScale(entity, minimumScale(entity), EntitySizeProfile.TERMITE);
        }
        if (hasSizePower(entity) && EntitySizeManager.scale(entity) > maximumScale(entity) + 0.0001D) {
            EntitySizeManager.forceScale(entity, maximumScale(entity), EntitySizeProfile.TERMITE);
        }

        Attachment attachment = ATTACHMENTS.get(entity.method_5667());
        if (attachment != null) {
            tickAttached(entity, attachment);
            return;
        }

        // Automatic entry is tried only when the entity is at or below entryMaximumScale and its
        // vertical motion is positive.
        if (hasSizePower(entity) && EntitySizeManager.scale(entity) <= TermiteConfig.current().entryMaximumScale + 0.0001D
                && entity.method_18798().field_1351 > 0.0D) {
            tryAutomaticEntry(entity);
        }
    }

    public static boolean isInside(class_1297 entity) {
        return entity != null && ATTACHMENTS.containsKey(entity.method_5667());
    }

    public static boolean isHost(class_1297 entity) {
        return entity != null && HOST_OCCUPANTS.containsKey(entity.method_5667());
    }

    /**
     * True only when the termite's attachment points at this exact host by UUID.
     */
    public static boolean isInsideHost(class_1297 termite, class_1297 host) {
        if (termite == null || host == null) {
            return false;
        }
        Attachment attachment = ATTACHMENTS.get(termite.method_5667());
        return attachment != null && attachment.hostUuid.equals(host.method_5667());
    }

    /**
     * Symmetric: true when either entity is inside the other.
     */
    public static boolean sameAttachment(class_1297 first, class_1297 second) {
        if (first == null || second == null) {
            return false;
        }
        Attachment attachment = ATTACHMENTS.get(first.method_5667());
        if (attachment != null && attachment.hostUuid.equals(second.method_5667())) {
            return true;
        }
        attachment = ATTACHMENTS.get(second.method_5667());
        return attachment != null && attachment.hostUuid.equals(first.method_5667());
    }

    /**
     * Freezes the size at its current value instead of resetting it, detaches in either role, and
     * drops the stored energy.
     */
    public static void onPowerLost(class_1309 entity) {
        EntitySizeManager.freeze(entity);
        detachAny(entity, true);
        if (entity != null) {
            ENERGY_STATES.remove(entity.method_5667());
        }
    }

    /**
     * Detaches as onPowerLost does, then starts a fresh full energy state through onGranted.
     */
    public static void onCopied(class_3222 player) {
        EntitySizeManager.freeze(player);
        detachAny(player, true);
        onGranted(player);
    }

    /**
     * Replaces any existing state with full energy and forces a sync, so the client sees it at
     * once.
     */
    public static void onGranted(class_3222 player) {
        EnergyState state = new EnergyState(TermiteConfig.current().maximumEnergy);
        ENERGY_STATES.put(player.method_5667(), state);
        syncEnergy(player, state, true);
    }

    public static double energy(class_3222 player) {
        return energyState(player).energy;
    }

    public static double passiveMaximumEnergy() {
        return TermiteConfig.current().maximumEnergy;
    }

    public static void setPassiveEnergy(class_3222 player, double value) {
        EnergyState state = energyState(player);
        // Clamped to the range from 0 to maximumEnergy before the forced sync.
        state.energy = Math.max(0.0D, Math.min(TermiteConfig.current().maximumEnergy, value));
        syncEnergy(player, state, true);
    }

    /**
     * Drain grows linearly with shrinking and with the square root of growth. With per-tenth rate
     * r: scale 0.5 gives 0.5*10*r = 5r, scale 2.0 gives 1*10*r = 10r, scale 5.0 gives 2*10*r =
     * 20r, and scale 1.0 gives 0.
     */
    public static double sizeDrainPerSecond(float scale) {
        double distanceFromNormal = Math.abs(scale - 1.0F);
        double sizeFactor = scale > 1.0F ? Math.sqrt(distanceFromNormal) : distanceFromNormal;
        return sizeFactor * 10.0D * TermiteConfig.current().sizeEnergyDrainPerSecondPerTenPercent;
    }

    private static void tickEnergy(class_1309 entity) {
        // Converts the per-second drain into a per-tick amount.
        double rawDrain = sizeDrainPerSecond(EntitySizeManager.scale(entity)) / 20.0D;
        if (entity instanceof class_3222 player) {
            EnergyState state = energyState(player);
            TermiteConfig config = TermiteConfig.current();
            long now = player.method_51469().method_8510();
            // Unlimited energy refills to maximum every tick. If a drain payment fails, the player
            // is detached and sent back toward 1.0, unless 1.0 is already the target. Recharge
            // happens only on ticks with no drain, once rechargeDelayTicks have passed since the
            // last spend.
            if (EnergyModifiers.hasUnlimitedEnergy(player)) {
                state.energy = config.maximumEnergy;
            } else if (rawDrain > 1.0E-8D) {
                if (!trySpendEnergy(player, rawDrain, false)) {
                    if (isInside(player)) {
                        detach(player, true);
                    }
                    if (Math.abs(EntitySizeManager.state(player).targetScale() - 1.0F) > 0.0001F) {
                        requestScale(player, 1.0F, config.transitionTicks);
                    }
                }
            } else if (now - state.lastUseTick >= config.rechargeDelayTicks && state.energy < config.maximumEnergy) {
                state.energy = Math.min(
                        config.maximumEnergy,
                        state.energy + EnergyModifiers.modifyRecharge(player, config.idleRechargePerSecond / 20.0D)
                );
            }
            // Caps again and syncs unforced, so the network send is throttled by syncEnergy.
            state.energy = Math.min(state.energy, config.maximumEnergy);
            syncEnergy(player, state, false);
        } else if (entity instanceof class_1308 mob && rawDrain > 1.0E-8D) {
            Power power = PowerAbilityAccess.has(mob, ModPowers.LITTLE_CRICKET)
                    ? ModPowers.LITTLE_CRICKET : ModPowers.TERMITE;
            double cost = MobVSystemManager.adjustResourceCost(mob, rawDrain);
            if (!MobResourceAccess.tryConsume(mob, power, cost)) {
                if (isInside(mob)) {
                    detach(mob, true);
                }
                if (Math.abs(EntitySizeManager.state(mob).targetScale() - 1.0F) > 0.0001F) {
                    requestScale(mob, 1.0F, TermiteConfig.current().transitionTicks);
                }
            }
        }
    }

    /**
     * A non-positive cost always succeeds without touching state. The 1e-6 tolerance lets energy
     * equal to the cost, within float error, pay. A successful spend sets lastUseTick, so
     * continuous drain keeps postponing recharge. A failure changes nothing but still forces a
     * sync.
     */
    private static boolean trySpendEnergy(class_3222 player, double rawCost, boolean notify) {
        if (rawCost <= 0.0D) {
            return true;
        }
        EnergyState state = energyState(player);
        TermiteConfig config = TermiteConfig.current();
        if (EnergyModifiers.hasUnlimitedEnergy(player)) {
            state.energy = config.maximumEnergy;
            return true;
        }
        double cost = VSystemManager.adjustResourceCost(player, rawCost);
        if (state.energy + 1.0E-6D < cost) {
            if (notify) {
                player.method_7353(class_2561.method_43471("message.compoundv.not_enough_energy"), true);
            }
            syncEnergy(player, state, true);
            return false;
        }
        state.energy = Math.max(0.0D, state.energy - cost);
        state.lastUseTick = player.method_51469().method_8510();
        syncEnergy(player, state, true);
        return true;
    }

    /**
     * The refund is capped at maximumEnergy and leaves lastUseTick unchanged, so the recharge
     * delay from the spend stands.
     */
    private static void refundEnergy(class_3222 player, double rawAmount) {
        EnergyState state = energyState(player);
        state.energy = Math.min(TermiteConfig.current().maximumEnergy,
                state.energy + VSystemManager.adjustResourceCost(player, rawAmount));
        syncEnergy(player, state, true);
    }

    /**
     * Creates a full state on first use. Capping on every call makes a lowered configured maximum
     * take effect at once.
     */
    private static EnergyState energyState(class_3222 player) {
        TermiteConfig config = TermiteConfig.current();
        EnergyState state = ENERGY_STATES.computeIfAbsent(
                player.method_5667(), ignored -> new EnergyState(config.maximumEnergy));
        state.energy = Math.min(state.energy, config.maximumEnergy);
        return state;
    }

    /**
     * An unforced sync is skipped when energy moved less than 0.05 and fewer than 20 ticks have
     * passed since the last send. lastSyncedEnergy starts at -1, so the first unforced call always
     * sends.
     */
    private static void syncEnergy(class_3222 player, EnergyState state, boolean force) {
        long now = player.method_51469().method_8510();
        if (!force && Math.abs(state.energy - state.lastSyncedEnergy) < 0.05D && now < state.nextSyncTick) {
            return;
        }
        state.lastSyncedEnergy = state.energy;
        state.nextSyncTick = now + 20L;
        TermiteNetworking.sendEnergy(player, state.energy, TermiteConfig.current().maximumEnergy);
    }

    /**
     * Unlike onEntityUnavailable, this also resets the entity's size.
     */
    public static void reset(class_1309 entity) {
        detachAny(entity, true);
        clearTransientReferences(entity);
        EntitySizeManager.reset(entity);
    }

    /**
     * Clears attachment and cooldown state without resetting the entity's size.
     */
    public static void onEntityUnavailable(class_1309 entity) {
        if (entity != null && !entity.method_37908().method_8608()) {
            detachAny(entity, true);
            clearTransientReferences(entity);
        }
    }

    /**
     * Releases the termite from any host, stops its movement and restores normal size.
     */
    public static void abortHunt(class_1309 termite) {
        // Pathfinding is stopped only for class_1308 entities; motion is zeroed for any entity.
        // The scale is forced to 1.0 only while a size power is held.
        if (termite == null || termite.method_37908().method_8608()) {
            return;
        }
        detachAny(termite, true);
        if (termite instanceof class_1308 mob) {
            mob.method_5942().method_6340();
        }
        termite.method_18799(class_243.field_1353);
        if (hasSizePower(termite)) {
            EntitySizeManager.forceScale(termite, 1.0F, EntitySizeProfile.TERMITE);
        }
    }

    /**
     * Requires a non-null entity that passes method_5805 and holds either power; players must also
     * not be silenced.
     */
    private static boolean canUse(class_1309 entity) {
        return entity != null && entity.method_5805()
                && hasSizePower(entity)
                && (!(entity instanceof class_3222 player) || !PowerSilenceManager.isSilenced(player));
    }

    public static boolean hasSizePower(class_1309 entity) {
        return entity != null && (PowerAbilityAccess.has(entity, ModPowers.TERMITE)
                || PowerAbilityAccess.has(entity, ModPowers.LITTLE_CRICKET));
    }

    /**
     * The configured minimumScale passes through the empowered modifier of the held power, and
     * Little Cricket is checked first.
     */
    public static float minimumScale(class_1309 entity) {
        EmpoweredPowerModifiers.Numeric modifier = PowerAbilityAccess.has(entity, ModPowers.LITTLE_CRICKET)
                ? EmpoweredPowerModifiers.Numeric.LITTLE_CRICKET_MINIMUM_SCALE
                : EmpoweredPowerModifiers.Numeric.TERMITE_MINIMUM_SCALE;
        return (float) EmpoweredPowerModifiers.effective(
                entity, modifier, TermiteConfig.current().minimumScale);
    }

    /**
     * Termite-only holders are capped at normal size. Little Cricket starts from 5.0 before
     * modifiers.
     */
    public static float maximumScale(class_1309 entity) {
        if (!PowerAbilityAccess.has(entity, ModPowers.LITTLE_CRICKET)) {
            return 1.0F;
        }
        return (float) EmpoweredPowerModifiers.effective(
                entity, EmpoweredPowerModifiers.Numeric.LITTLE_CRICKET_MAXIMUM_SCALE, 5.0D);
    }

    /**
     * Resizes an entity stuck in a block: enlarged forms return to normal scale, others
     * shrink to their minimum. Returns false when no smaller target exists.
     */
    public static boolean emergencyResizeForSuffocation(class_1309 entity) {
        if (entity == null || entity.method_37908().method_8608() || !hasSizePower(entity)) {
            return false;
        }
        float current = EntitySizeManager.scale(entity);
        // E.g. at 2.0 the target is 1.0; at 0.3 with a minimum of 0.1 the target is 0.1; already
        // at the minimum, the target is not smaller, so false is returned.
        float target = current > 1.0001F ? 1.0F : minimumScale(entity);
        if (target >= current - 0.0001F) {
            return false;
        }
        // Detaching before the forced resize keeps the entity from staying pinned inside a host at
        // its new size.
        detachAny(entity, true);
        EntitySizeManager.forceScale(entity, target, EntitySizeProfile.TERMITE);
        resizeEffects(entity, false);
        if (entity instanceof class_1308 mob) {
            mob.method_5942().method_6340();
        }
        return true;
    }

    /**
     * Runs on ticks when the entity is small and moving upward. Hosts near the swept box are tried
     * one by one, skipping any whose retry cooldown with this termite is still running. The first
     * successful entry ends the scan, and each failure starts a retry cooldown for that pair.
     */
    private static void tryAutomaticEntry(class_1309 termite) {
        long now = termite.method_37908().method_8510();
        if (now < ENTRY_COOLDOWNS.getOrDefault(termite.method_5667(), 0L)) {
            return;
        }

        class_238 scan = entrySweep(termite).method_1009(0.18D, 0.02D, 0.18D);
        List<class_1309> candidates = termite.method_37908().method_8390(
                class_1309.class,
                scan,
                target -> target != termite && target.method_5805() && !target.method_7325()
        );

        for (class_1309 host : candidates) {
            // Skips hosts when the termite's position is above the lower 45% of the host's box,
            // the same band tryEntryFromBelow uses.
            if (termite.method_23318() > host.method_5829().field_1322 + host.method_17682() * 0.45D) {
                continue;
            }
            String retryKey = pair(termite, host);
            if (now < RETRY_COOLDOWNS.getOrDefault(retryKey, 0L)) {
                continue;
            }
            if (tryEntryFromBelow(termite, host)) {
                return;
            }
            RETRY_COOLDOWNS.put(retryKey, now + TermiteConfig.current().failedEntryRetryTicks);
        }
    }

    /**
     * Entry is intentionally bottom-up and limited to the lower 45% of the host
     * collision box.
     */
    public static boolean tryEntryFromBelow(class_1309 termite, class_1309 host) {
        // Needs positive vertical motion as well as non-null entities.
        if (termite == null || host == null || termite.method_18798().field_1351 <= 0.0D) {
            return false;
        }

        class_238 hostBox = host.method_5829();
        class_238 lowerBody = new class_238(
                hostBox.field_1323,
                hostBox.field_1322,
                hostBox.field_1321,
                hostBox.field_1320,
                hostBox.field_1322 + host.method_17682() * 0.45D,
                hostBox.field_1324
        );
        // The swept box, widened by 0.08 horizontally, must overlap the host's lower band. The
        // termite's x and z must also lie within the host box plus a 0.12 margin.
        if (!entrySweep(termite).method_1009(0.08D, 0.02D, 0.08D).method_994(lowerBody)) {
            return false;
        }

        if (termite.method_23317() < hostBox.field_1323 - 0.12D || termite.method_23317() > hostBox.field_1320 + 0.12D
                || termite.method_23321() < hostBox.field_1321 - 0.12D || termite.method_23321() > hostBox.field_1324 + 0.12D) {
            return false;
        }
        return tryAttach(termite, host);
    }

    /**
     * Bounding box swept upward by the entity's vertical motion scaled by its size, so that
     * hosts crossed within a single tick still take part in entry detection.
     */
    private static class_238 entrySweep(class_1309 termite) {
        // E.g. vertical motion 0.4 at scale 0.1 gives 0.04, which is raised to the 0.08 floor; at
        // scale 1.0 it stays 0.4. Scale is floored at 0.01 so the product never collapses to zero.
        double upwardWorldMotion = Math.max(0.08D,
                termite.method_18798().field_1351 * Math.max(0.01F, EntitySizeManager.scale(termite)));
        return termite.method_5829().method_991(
                termite.method_5829().method_989(0.0D, upwardWorldMotion, 0.0D));
    }

    public static boolean tryAttach(class_1309 termite, class_1309 host) {
        // Both entities must be in the same world, the host alive and not the termite, and the
        // termite usable and at or below entryMaximumScale.
        if (!canUse(termite) || host == null || host == termite || !host.method_5805() || host.method_7325()
                || termite.method_37908() != host.method_37908()) {
            return false;
        }
        if (EntitySizeManager.scale(termite) > TermiteConfig.current().entryMaximumScale + 0.0001D) {
            return false;
        }
        // Refuses entities that are already attached, already host an occupant, are grabbed or
        // holding, are intangible, or fail method_5765 or method_5782.
        if (conflicted(termite) || conflicted(host)) {
            return false;
        }
        // A player can enter another player only when method_7256 allows it.
        if (termite instanceof class_3222 attacker && host instanceof class_1657 victim && !attacker.method_7256(victim)) {
            return false;
        }

        // Both maps are written together; detach removes both entries.
        Attachment attachment = new Attachment(host.method_5667(), host);
        ATTACHMENTS.put(termite.method_5667(), attachment);
        HOST_OCCUPANTS.put(host.method_5667(), termite.method_5667());
        // Motion is zeroed and the position snapped at once, so attachment takes effect in the
        // same tick.
        termite.method_18799(class_243.field_1353);
        pinToHost(termite, host);
        return true;
    }

    private static boolean conflicted(class_1309 entity) {
        return entity.method_5765()
                || entity.method_5782()
                || GrabOwnershipManager.isGrabbed(entity)
                || GrabOwnershipManager.isHolding(entity)
                || IntangibilityManager.isIntangible(entity)
                || ATTACHMENTS.containsKey(entity.method_5667())
                || HOST_OCCUPANTS.containsKey(entity.method_5667());
    }

    private static void tickAttached(class_1309 termite, Attachment attachment) {
        class_1309 host = attachment.host;
        // Any lost precondition ends the attachment with relocation outside the host, as does
        // method_5715 below. Otherwise motion is cleared, field_6017 is zeroed and the entity is
        // re-pinned every tick.
        if (!canUse(termite) || host == null || !host.method_5805()
                || host.method_31481() || host.method_37908() != termite.method_37908()) {
            detach(termite, true);
            return;
        }
        if (termite.method_5715()) {
            detach(termite, true);
            return;
        }

        termite.method_18799(class_243.field_1353);
        termite.field_6017 = 0.0F;
        pinToHost(termite, host);
    }

    private static void pinToHost(class_1309 termite, class_1309 host) {
        // The anchor places the termite's vertical centre at 55% of the host's height. E.g. a host
        // 2.0 tall standing at y 64 with a termite 0.18 tall gives 64 + 1.1 - 0.09 = 65.01.
        class_243 anchor = new class_243(
                host.method_23317(),
                host.method_5829().field_1322 + host.method_17682() * 0.55D - termite.method_17682() * 0.5D,
                host.method_23321()
        );
        if (termite instanceof class_3222 player) {
            player.method_5859(anchor.field_1352, anchor.field_1351, anchor.field_1350);
        } else {
            termite.method_5859(anchor.field_1352, anchor.field_1351, anchor.field_1350);
        }
    }

    private static void expandInside(class_1309 termite, Attachment attachment) {
        // The host is read before detach, which discards the attachment. detach moves the termite
        // outside before its scale is forced to 1.0.
        class_1309 host = attachment.host;
        detach(termite, true);
        EntitySizeManager.forceScale(termite, 1.0F, EntitySizeProfile.TERMITE);

        // The host is damaged only if it is still alive and in the same world; field_6008 is
        // zeroed just before the damage call.
        if (host != null && host.method_5805() && host.method_37908() == termite.method_37908()) {
            class_3218 world = (class_3218) host.method_37908();
            host.field_6008 = 0;
            host.method_5643(ModDamageTypes.source(world, ModDamageTypes.TERMITE_INTERNAL_EXPANSION, termite),
                    (float) TermiteConfig.current().internalExpansionDamage);
            PhysicalBloodEffects.goreBurst(world, host, true);
            world.method_8396(null, host.method_24515(), class_3417.field_15152, class_3419.field_15248, 1.10F, 0.62F);
            world.method_8396(null, host.method_24515(), class_3417.field_15095, class_3419.field_15248, 1.20F, 0.48F);
            ScreenShakeNetworking.broadcast(world, host.method_19538(), 32.0D, 1.12F, 18, null);
        }

        // The entry cooldown is set even when the host was gone.
        ENTRY_COOLDOWNS.put(
                termite.method_5667(),
                termite.method_37908().method_8510() + TermiteConfig.current().internalEntryCooldownTicks
        );
    }

    private static void growthImpact(class_1309 source, float oldScale, float newScale) {
        class_238 oldBox = source.method_5829();
        double ratio = newScale / Math.max(0.01F, oldScale);
        double width = (oldBox.field_1320 - oldBox.field_1323) * ratio;
        double height = (oldBox.field_1325 - oldBox.field_1322) * ratio;
        // The sweep is the old box joined with a box of the new size, centred on x and z from the
        // feet up. E.g. an old box 0.6 wide and 1.8 tall growing from 1 to 2 gives ratio 2, so the
        // new box is 1.2 wide and 3.6 tall.
        class_238 swept = oldBox.method_991(new class_238(
                source.method_23317() - width * 0.5D,
                source.method_23318(),
                source.method_23321() - width * 0.5D,
                source.method_23317() + width * 0.5D,
                source.method_23318() + height,
                source.method_23321() + width * 0.5D
        ));

        long now = source.method_37908().method_8510();
        for (class_1309 target : source.method_37908().method_8390(
                class_1309.class,
                swept,
                candidate -> candidate != source && candidate.method_5805() && !candidate.method_7325())) {
            String key = pair(source, target);
            if (now < GROWTH_HIT_COOLDOWNS.getOrDefault(key, 0L)) {
                continue;
            }
            // The cooldown is stored before damage is applied, so each pair is hit at most once
            // per growthTargetCooldownTicks.
            GROWTH_HIT_COOLDOWNS.put(key, now + TermiteConfig.current().growthTargetCooldownTicks);
            target.method_5643(ModDamageTypes.source((class_3218) source.method_37908(), ModDamageTypes.TERMITE_GROWTH, source),
                    (float) TermiteConfig.current().growthDamage);
            // The push is horizontal and away from the source. When both share the same x and z it
            // falls back to +x, then it is normalised to length growthKnockback with a fixed
            // upward 0.20.
            class_243 away = target.method_19538().method_1020(source.method_19538());
            away = new class_243(away.field_1352, 0.0D, away.field_1350);
            if (away.method_1027() < 1.0E-6D) {
                away = new class_243(1.0D, 0.0D, 0.0D);
            }
            away = away.method_1029().method_1021(TermiteConfig.current().growthKnockback);
            target.method_5762(away.field_1352, 0.20D, away.field_1350);
        }
    }

    private static void resizeEffects(class_1309 entity, boolean growing) {
        class_3218 world = (class_3218) entity.method_37908();
        // Particle spread follows the entity's size with a 0.05 floor; the sound pitch is lower
        // when growing (0.72) than when shrinking (1.35).
        world.method_14199(class_2398.field_11203, entity.method_23317(), entity.method_23323(0.5D), entity.method_23321(),
                8, Math.max(0.05D, entity.method_17681() * 0.35D), Math.max(0.05D, entity.method_17682() * 0.25D),
                Math.max(0.05D, entity.method_17681() * 0.35D), 0.02D);
        world.method_8396(null, entity.method_24515(), class_3417.field_15148, class_3419.field_15248,
                0.65F, growing ? 0.72F : 1.35F);
    }

    /**
     * Handles both roles: the entity's own attachment, then any occupant it hosts. The occupant is
     * found by UUID only when the world is a class_3218.
     */
    private static void detachAny(class_1309 entity, boolean relocate) {
        if (ATTACHMENTS.containsKey(entity.method_5667())) {
            detach(entity, relocate);
        }
        UUID occupant = HOST_OCCUPANTS.get(entity.method_5667());
        if (occupant != null && entity.method_37908() instanceof class_3218 world
                && world.method_14190(occupant) instanceof class_1309 termite) {
            detach(termite, relocate);
        }
    }

    private static void detach(class_1309 termite, boolean relocate) {
        Attachment attachment = ATTACHMENTS.remove(termite.method_5667());
        if (attachment == null) {
            return;
        }
        // The two-argument remove drops the host entry only if it still maps to this termite.
        // Relocation happens only while the stored host shares the termite's world.
        HOST_OCCUPANTS.remove(attachment.hostUuid, termite.method_5667());
        if (relocate && attachment.host != null && attachment.host.method_37908() == termite.method_37908()) {
            moveOutside(termite, attachment.host);
        }
    }

    private static void moveOutside(class_1309 termite, class_1309 host) {
        // Tries +x, -x, +z, -z, then above the host, stopping at the first box method_8587
        // accepts. E.g. a host 0.6 wide and a termite 0.06 wide give 0.66 * 0.5 + 0.25 = 0.58. If
        // no spot passes, the termite stays where it is.
        double distance = Math.max(0.4D, (host.method_17681() + termite.method_17681()) * 0.5D + 0.25D);
        for (class_243 offset : new class_243[]{
                new class_243(distance, 0.0D, 0.0D),
                new class_243(-distance, 0.0D, 0.0D),
                new class_243(0.0D, 0.0D, distance),
                new class_243(0.0D, 0.0D, -distance),
                new class_243(0.0D, host.method_17682() + 0.10D, 0.0D)
        }) {
            class_243 destination = host.method_19538().method_1019(offset);
            class_238 candidate = termite.method_5829().method_997(destination.method_1020(termite.method_19538()));
            if (termite.method_37908().method_8587(termite, candidate)) {
                if (termite instanceof class_3222 player) {
                    player.method_5859(destination.field_1352, destination.field_1351, destination.field_1350);
                } else {
                    termite.method_5859(destination.field_1352, destination.field_1351, destination.field_1350);
                }
                return;
            }
        }
    }

    /**
     * Order matters: "termite:host" and "host:termite" are different keys.
     */
    private static String pair(class_1297 first, class_1297 second) {
        return first.method_5667() + ":" + second.method_5667();
    }

    /**
     * Drops every pair key with this UUID on either side; energy state and attachments are left
     * alone.
     */
    private static void clearTransientReferences(class_1297 entity) {
        if (entity == null) {
            return;
        }
        String id = entity.method_5667().toString();
        ENTRY_COOLDOWNS.remove(entity.method_5667());
        RETRY_COOLDOWNS.keySet().removeIf(key -> key.startsWith(id + ":") || key.endsWith(":" + id));
        GROWTH_HIT_COOLDOWNS.keySet().removeIf(key -> key.startsWith(id + ":") || key.endsWith(":" + id));
    }

    /**
     * hostUuid is what the maps compare against; the host reference is used for positions and can
     * belong to a removed entity, which tickAttached checks for.
     */
    private record Attachment(UUID hostUuid, class_1309 host) {
    }

    /**
     * lastUseTick gates recharge, while nextSyncTick and lastSyncedEnergy throttle syncEnergy.
     */
    private static final class EnergyState {
        private double energy;
        private long lastUseTick;
        private long nextSyncTick;
        private double lastSyncedEnergy = -1.0D;

        private EnergyState(double energy) {
            this.energy = energy;
        }
    }
}
