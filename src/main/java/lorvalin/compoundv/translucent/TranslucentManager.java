/*
 * Keeps per-entity invisibility state for the TRANSLUCENT power in concurrent maps keyed by UUID.
 * It serves both players and PowerCaster-driven class_1308 entities. Players hold energy in State:
 * tick recharges it, and onImmuneDamage drains it when blocksMeleeOrProjectileDamage shields a
 * hit. Casters keep their energy in their PowerResourceStore and use State only for the invisible
 * flag and a sound cooldown. Every change to the invisible flag goes through a setInvisible
 * overload, which broadcasts it; player changes are also pushed by sync when energy or the flag
 * moves, or when the 20-tick heartbeat falls due. register hooks disconnects to clear the maps and
 * tells newly tracking players about invisible entities.
 */
package lorvalin.compoundv.translucent;

import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.passive.energy.EnergyModifiers;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.caster.PowerCaster;
import lorvalin.compoundv.power.caster.PowerResourceStore;
import lorvalin.compoundv.power.mob.MobVSystemManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1799;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_8103;
import net.minecraft.class_8111;

/**
 * Server-side translucent invisibility ability.
 */
public final class TranslucentManager {
    /**
     * Per-UUID ability state, created lazily with full energy by the state helpers and dropped by
     * remove, depower or disconnect.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /**
     * Client-reported flag from setClientHasPostVision; when true, tickFallbackDarkness skips its
     * fallback effect.
     */
    private static final Map<UUID, Boolean> CLIENT_HAS_POST_VISION = new ConcurrentHashMap<>();
    /**
     * World time of the last immune hit per UUID; shouldSuppressKnockback honours it only during
     * that same tick.
     */
    private static final Map<UUID, Long> KNOCKBACK_SUPPRESSION_TICKS = new ConcurrentHashMap<>();
    private static final int FAILURE_SOUND_COOLDOWN_TICKS = 10;
    private static final int IMMUNE_HIT_SOUND_COOLDOWN_TICKS = 4;
    private static final int STATE_HEARTBEAT_TICKS = 20;
    private static final int FALLBACK_DARKNESS_TICKS = 35;
    /**
     * Remaining forced-invisibility ticks per player, counted down by tick(class_3222).
     */
    private static final Map<UUID, Integer> UNCONTROLLED_INVISIBILITY_TICKS = new ConcurrentHashMap<>();

    private TranslucentManager() {
    }

    /**
     * On disconnect, every per-player map entry is cleared, so a rejoining player gets fresh State
     * with full energy. When a player starts tracking an entity, a packet is sent only if that
     * entity is an invisible living one. The packet carries method_5628, the UUID and true, so the
     * tracker learns the state at once rather than waiting for a later broadcast.
     */
    public static void register() {
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            STATES.remove(handler.field_14140.method_5667());
            CLIENT_HAS_POST_VISION.remove(handler.field_14140.method_5667());
            UNCONTROLLED_INVISIBILITY_TICKS.remove(handler.field_14140.method_5667());
            KNOCKBACK_SUPPRESSION_TICKS.remove(handler.field_14140.method_5667());
        });

        EntityTrackingEvents.START_TRACKING.register((trackedEntity, trackingPlayer) -> {
            if (!(trackedEntity instanceof class_1309 trackedLiving)) {
                return;
            }

            State state = STATES.get(trackedLiving.method_5667());
            if (state != null && state.invisible) {
                class_2540 buffer = PacketByteBufs.create();
                buffer.method_10804(trackedLiving.method_5628());
                buffer.method_10797(trackedLiving.method_5667());
                buffer.writeBoolean(true);
                ServerPlayNetworking.send(trackingPlayer, TranslucentNetworking.STATE_PACKET, buffer);
            }
        });
    }

    /**
     * A player without usable power is removed and nothing else runs. While forced ticks remain,
     * invisibility is held on and recharge is skipped: a count of 2 becomes 1 on one tick, then 0
     * on the next, which deletes the entry and turns invisibility off. Otherwise, unlimited energy
     * pins energy at maximum. Failing that, once rechargeDelayTicks have passed since the last
     * spend, energy gains passiveRechargePerSecond / 20 per tick after EnergyModifiers (10 per
     * second gives 0.5 before modifiers), capped at maximumEnergy.
     */
    public static void tick(class_3222 player) {
        State state = state(player);
        TranslucentConfig config = TranslucentConfig.current();
        long now = player.method_51469().method_8510();

        if (!canUsePower(player)) {
            remove(player);
            return;
        }

        int uncontrolledTicks = UNCONTROLLED_INVISIBILITY_TICKS.getOrDefault(player.method_5667(), 0);
        if (uncontrolledTicks > 0) {
            if (!state.invisible) {
                setInvisible(player, state, true);
            }
            uncontrolledTicks--;
            if (uncontrolledTicks <= 0) {
                UNCONTROLLED_INVISIBILITY_TICKS.remove(player.method_5667());
                setInvisible(player, state, false);
            } else {
                UNCONTROLLED_INVISIBILITY_TICKS.put(player.method_5667(), uncontrolledTicks);
            }
        } else if (EnergyModifiers.hasUnlimitedEnergy(player)) {
            state.energy = config.maximumEnergy;
        } else if (now - state.lastEnergyUseTick >= config.rechargeDelayTicks
                && state.energy < config.maximumEnergy) {
            state.energy = Math.min(config.maximumEnergy,
                    state.energy + EnergyModifiers.modifyRecharge(player, config.passiveRechargePerSecond / 20.0D));
        }

        tickFallbackDarkness(player, state);

        // Syncs when nothing has been sent yet (lastSyncedEnergy starts at -1), when energy moved
        // by 0.05 or more, when the flag changed, or on the heartbeat; a smaller drift such as
        // 50.00 to 50.04 sends nothing.
        boolean heartbeatDue = now >= state.nextHeartbeatTick;
        if (state.lastSyncedEnergy < -0.5D
                || Math.abs(state.energy - state.lastSyncedEnergy) >= 0.05D
                || state.lastSyncedInvisible != state.invisible
                || heartbeatDue) {
            sync(player, state);
        }
        // Every 20 ticks the visibility is also rebroadcast through
        // TranslucentNetworking.broadcastState, beside the energy sync.
        if (heartbeatDue) {
            TranslucentNetworking.broadcastState(player, state.invisible);
            state.nextHeartbeatTick = now + STATE_HEARTBEAT_TICKS;
        }
    }

    /**
     * The entity must be a live class_1308 that holds the power and is not already invisible.
     * Unless GeneralConfig.infiniteEnergy is on, the caster's resource store must also hold at
     * least minimumActivationEnergy under the power's id. State.energy plays no part here.
     */
    public static boolean canStart(PowerCaster caster) {
        return caster != null
                && caster.entity() instanceof class_1308
                && caster.alive()
                && caster.has(ModPowers.TRANSLUCENT)
                && !isInvisible(caster.entity())
                && (GeneralConfig.infiniteEnergy()
                || caster.resources().get(ModPowers.TRANSLUCENT.getId())
                        >= TranslucentConfig.current().minimumActivationEnergy);
    }

    /**
     * Because canStart rejects casters that are already invisible, setInvisible here always flips
     * the flag, and the method returns true after a passing check.
     */
    public static boolean start(PowerCaster caster) {
        if (!canStart(caster)) {
            return false;
        }
        State state = state(caster.uuid());
        setInvisible(caster, state, true);
        return state.invisible;
    }

    /**
     * When the caster is no longer a live class_1308 holding the power, this ends its invisibility
     * and reports false. Otherwise it reports the current flag, which turns false once
     * onImmuneDamage drains the resource store to zero. A null caster reaches release, which
     * returns at once.
     */
    public static boolean tick(PowerCaster caster) {
        if (caster == null || !(caster.entity() instanceof class_1308) || !caster.alive()
                || !caster.has(ModPowers.TRANSLUCENT)) {
            release(caster);
            return false;
        }
        return state(caster.uuid()).invisible;
    }

    /**
     * Goes through isInvisible, so the entity must also still pass canUsePower.
     */
    public static boolean isActive(PowerCaster caster) {
        return caster != null && isInvisible(caster.entity());
    }

    /**
     * Turns invisibility off only if State exists and is invisible; it never creates State.
     */
    public static void release(PowerCaster caster) {
        if (caster == null) {
            return;
        }
        State state = STATES.get(caster.uuid());
        if (state != null && state.invisible) {
            setInvisible(caster, state, false);
        }
    }

    /**
     * The aborted flag makes no difference; both paths only release.
     */
    public static void stop(PowerCaster caster, boolean aborted) {
        release(caster);
    }

    /**
     * Drops the caster's State and knockback entry outright and broadcasts visibility if it was
     * invisible; unlike release, the flag is not flipped through setInvisible.
     */
    public static void depower(PowerCaster caster) {
        if (caster == null) {
            return;
        }
        State state = STATES.remove(caster.uuid());
        KNOCKBACK_SUPPRESSION_TICKS.remove(caster.uuid());
        if (state != null && state.invisible) {
            TranslucentNetworking.broadcastState(caster.entity(), false);
        }
    }

    /**
     * The stored flag is only cleared on disconnect.
     */
    public static void setClientHasPostVision(class_3222 player, boolean hasPostVision) {
        CLIENT_HAS_POST_VISION.put(player.method_5667(), hasPostVision);
    }

    /**
     * Turning off needs no energy. Turning on needs minimumActivationEnergy unless energy is
     * unlimited, and a refused attempt still syncs so the client sees the energy that blocked it.
     * Activation itself spends nothing here.
     */
    public static void toggleInvisibility(class_3222 player) {
        if (!canUsePower(player)) {
            return;
        }
        State state = state(player);
        TranslucentConfig config = TranslucentConfig.current();

        if (state.invisible) {
            setInvisible(player, state, false);
            player.method_7353(class_2561.method_43471("message.compoundv.invisibility.deactivated"), true);
            player.method_51469().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                    class_3417.field_19344, class_3419.field_15248, 0.60F, 1.35F);
            return;
        }

        if (!EnergyModifiers.hasUnlimitedEnergy(player) && state.energy < config.minimumActivationEnergy) {
            player.method_7353(class_2561.method_43471("message.compoundv.not_enough_energy"), true);
            playFailureSound(player);
            sync(player, state);
            return;
        }

        setInvisible(player, state, true);
        player.method_7353(class_2561.method_43471("message.compoundv.invisibility.activated"), true);
        player.method_51469().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                class_3417.field_14703, class_3419.field_15248, 0.55F, 1.60F);
    }

    /**
     * Forces invisibility on for the given number of ticks; the player tick
     * turns it off again once the duration runs out.
     */
    public static void startUncontrolledInvisibility(class_3222 player, int durationTicks) {
        // Durations of zero or less are ignored, as are players without the power. A new call
        // replaces any remaining count rather than adding to it.
        if (!canUsePower(player) || durationTicks <= 0) {
            return;
        }
        UNCONTROLLED_INVISIBILITY_TICKS.put(player.method_5667(), durationTicks);
        State state = state(player);
        setInvisible(player, state, true);
    }

    public static void stopUncontrolledInvisibility(class_3222 player) {
        // The forced count is cleared first so that tick does not turn invisibility back on.
        UNCONTROLLED_INVISIBILITY_TICKS.remove(player.method_5667());
        State state = STATES.get(player.method_5667());
        if (state != null && state.invisible) {
            setInvisible(player, state, false);
        }
    }

    /**
     * Returns the amount as given for every source.
     */
    public static float modifyIncomingDamage(class_1657 player, class_1282 source, float amount) {
        return amount;
    }

    public static float modifyIncomingDamage(class_1309 entity, class_1282 source, float amount) {
        return amount;
    }

    /**
     * A hit is blocked only while the entity is invisible, the source is neither damage type
     * class_8111.field_42347 nor tagged class_8103.field_42242, and isInvisibleDamageImmunity
     * accepts it; those two exclusions win over the immunity list.
     */
    public static boolean blocksMeleeOrProjectileDamage(class_1297 entity, class_1282 source) {
        return isInvisible(entity)
                && !source.method_49708(class_8111.field_42347)
                && !source.method_48789(class_8103.field_42242)
                && isInvisibleDamageImmunity(source);
    }

    /**
     * Records the current tick for knockback suppression, then charges prevented damage times the
     * adjusted per-damage cost, with negatives clamped to zero: 4 damage at 2.5 per damage costs
     * 10 energy. If energy reaches zero without unlimited energy, invisibility ends, and that
     * setInvisible call also syncs; otherwise sync runs directly.
     */
    public static void onImmuneDamage(class_3222 player, float preventedDamage) {
        KNOCKBACK_SUPPRESSION_TICKS.put(player.method_5667(), player.method_51469().method_8510());
        State state = state(player);
        TranslucentConfig config = TranslucentConfig.current();

        double costPerDamage = Math.max(0.0D, VSystemManager.adjustResourceCost(player, config.damageReductionEnergyPerDamage));
        spendAdjustedEnergy(player, state, Math.max(0.0F, preventedDamage) * costPerDamage);
        if (state.energy <= 0.0D && !EnergyModifiers.hasUnlimitedEnergy(player)) {
            setInvisible(player, state, false);
            playFailureSound(player);
        } else {
            sync(player, state);
        }

        // The hit sound is rate-limited: a hit at tick 100 sets the next allowed tick to 104, so a
        // hit at 102 is silent.
        long now = player.method_51469().method_8510();
        if (now < state.nextImmuneHitSoundTick) {
            return;
        }
        state.nextImmuneHitSoundTick = now + IMMUNE_HIT_SOUND_COOLDOWN_TICKS;
        player.method_51469().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                class_3417.field_14785, class_3419.field_15248, 0.80F, 1.0F);
    }

    /**
     * Players delegate to the player overload; other entities record knockback suppression only
     * while invisible.
     */
    public static void onImmuneDamage(class_1309 entity, float preventedDamage) {
        if (entity instanceof class_3222 player) {
            onImmuneDamage(player, preventedDamage);
            return;
        }
        if (entity == null || !isInvisible(entity)) {
            return;
        }

        KNOCKBACK_SUPPRESSION_TICKS.put(entity.method_5667(), entity.method_37908().method_8510());
        State state = state(entity.method_5667());
        // A class_1308 pays from the caster's resource store, clamped at zero, and loses
        // invisibility at zero; with GeneralConfig.infiniteEnergy nothing is charged. A fresh
        // MobPowerCaster is built just to reach that store. Other living types pay nothing.
        if (entity instanceof class_1308 mob && !GeneralConfig.infiniteEnergy()) {
            double costPerDamage = Math.max(0.0D,
                    MobVSystemManager.adjustResourceCost(mob, TranslucentConfig.current().damageReductionEnergyPerDamage));
            MobPowerCaster caster = new MobPowerCaster(mob, mob.method_5968());
            PowerResourceStore resources = caster.resources();
            double cost = Math.max(0.0F, preventedDamage) * costPerDamage;
            resources.set(ModPowers.TRANSLUCENT.getId(),
                    Math.max(0.0D, resources.get(ModPowers.TRANSLUCENT.getId()) - cost));
            if (resources.get(ModPowers.TRANSLUCENT.getId()) <= 0.0D) {
                setInvisible(caster, state, false);
            }
        }

        // Uses the same 4-tick sound cooldown as players; the sound plays only when the world is a
        // class_3218.
        long now = entity.method_37908().method_8510();
        if (now < state.nextImmuneHitSoundTick || !(entity.method_37908() instanceof class_3218 world)) {
            return;
        }
        state.nextImmuneHitSoundTick = now + IMMUNE_HIT_SOUND_COOLDOWN_TICKS;
        world.method_43128(null, entity.method_23317(), entity.method_23318(), entity.method_23321(),
                class_3417.field_14785, class_3419.field_15248, 0.80F, 1.0F);
    }

    /**
     * Returns true only during the tick stored by onImmuneDamage: a stamp of 500 suppresses at 500
     * but not at 501. A stale entry is removed with the two-argument remove, so an entry rewritten
     * meanwhile with a newer tick is kept.
     */
    public static boolean shouldSuppressKnockback(class_1297 entity) {
        if (!(entity instanceof class_1309 living) || !isInvisible(living)) {
            return false;
        }
        Long tick = KNOCKBACK_SUPPRESSION_TICKS.get(living.method_5667());
        if (tick == null) {
            return false;
        }
        if (tick != living.method_37908().method_8510()) {
            KNOCKBACK_SUPPRESSION_TICKS.remove(living.method_5667(), tick);
            return false;
        }
        return true;
    }

    /**
     * The flag alone is not enough: an entity that fails canUsePower reads as visible even before
     * its State is cleared.
     */
    public static boolean isInvisible(class_1297 entity) {
        if (!(entity instanceof class_1309 living)) {
            return false;
        }
        State state = STATES.get(living.method_5667());
        return state != null && state.invisible && canUsePower(living);
    }

    /**
     * Forces invisibility off without treating the action as player input.
     */
    public static boolean disruptInvisibility(class_1309 entity) {
        if (entity == null) {
            return false;
        }
        State state = STATES.get(entity.method_5667());
        if (state == null || !state.invisible) {
            return false;
        }
        // Players go through the player overload, which also clears the fallback effect and syncs.
        // A class_1308 goes through the caster overload via a fresh MobPowerCaster. Any other
        // living type keeps its state and false is returned.
        if (entity instanceof class_3222 player) {
            setInvisible(player, state, false);
            return true;
        }
        if (entity instanceof class_1308 mob) {
            setInvisible(new MobPowerCaster(mob, mob.method_5968()), state, false);
            return true;
        }
        return false;
    }

    /**
     * A class_1308 only needs to be invisible. A class_1657 counts as concealed only if it is
     * invisible and every stack from method_5661, method_6047 and method_6079 is empty; one
     * non-empty stack ends it. Any other entity type is never concealed.
     */
    public static boolean isConcealedFromMobs(class_1297 entity) {
        if (entity instanceof class_1308 mob) {
            return isInvisible(mob);
        }
        if (!isInvisible(entity) || !(entity instanceof class_1657 player)) {
            return false;
        }
        for (class_1799 armorStack : player.method_5661()) {
            if (!armorStack.method_7960()) {
                return false;
            }
        }
        return player.method_6047().method_7960() && player.method_6079().method_7960();
    }

    /**
     * Full player cleanup. tick calls it on every tick while the power is unusable, so the fixed
     * 100-of-100 energy packet with invisible false is sent each of those ticks.
     */
    public static void remove(class_3222 player) {
        UNCONTROLLED_INVISIBILITY_TICKS.remove(player.method_5667());
        State state = STATES.remove(player.method_5667());
        KNOCKBACK_SUPPRESSION_TICKS.remove(player.method_5667());
        if (state != null && state.invisible) {
            TranslucentNetworking.broadcastState(player, false);
        }
        if (state != null && state.fallbackDarknessApplied) {
            player.method_6016(class_1294.field_38092);
        }
        TranslucentNetworking.sendEnergy(player, 100.0F, 100.0F, false);
    }

    /**
     * Does the same cleanup as depower: State and the knockback entry go, and visibility is
     * broadcast only if the entity was invisible.
     */
    public static void remove(PowerCaster caster) {
        if (caster == null) {
            return;
        }
        State state = STATES.remove(caster.uuid());
        KNOCKBACK_SUPPRESSION_TICKS.remove(caster.uuid());
        if (state != null && state.invisible) {
            TranslucentNetworking.broadcastState(caster.entity(), false);
        }
    }

    /**
     * Does nothing when the flag already matches, so repeated calls send no duplicate broadcasts
     * or syncs. Turning off also removes the fallback effect if this code applied it.
     */
    private static void setInvisible(class_3222 player, State state, boolean invisible) {
        if (state.invisible == invisible) {
            return;
        }
        state.invisible = invisible;
        if (!invisible && state.fallbackDarknessApplied) {
            player.method_6016(class_1294.field_38092);
            state.fallbackDarknessApplied = false;
        }
        TranslucentNetworking.broadcastState(player, invisible);
        sync(player, state);
    }

    /**
     * Only broadcasts; caster energy lives in the resource store, so there is nothing to sync.
     */
    private static void setInvisible(PowerCaster caster, State state, boolean invisible) {
        if (state.invisible == invisible) {
            return;
        }
        state.invisible = invisible;
        TranslucentNetworking.broadcastState(caster.entity(), invisible);
    }

    /**
     * While the player is invisible and has neither the TRANSLUCENT_NORMAL_VISION trait nor
     * client-reported post vision, class_1294.field_38092 is reapplied every tick for 35 ticks. It
     * therefore never lapses while that condition lasts, and it runs out within 35 ticks if
     * ticking stops. When the condition ends, the effect is removed, but only if
     * fallbackDarknessApplied shows this code applied it.
     */
    private static void tickFallbackDarkness(class_3222 player, State state) {
        if (!state.invisible
                || EmpoweredPowerModifiers.hasTrait(player, EmpoweredPowerModifiers.Trait.TRANSLUCENT_NORMAL_VISION)
                || CLIENT_HAS_POST_VISION.getOrDefault(player.method_5667(), false)) {
            if (state.fallbackDarknessApplied) {
                player.method_6016(class_1294.field_38092);
                state.fallbackDarknessApplied = false;
            }
            return;
        }

        state.fallbackDarknessApplied = true;
        player.method_6092(new class_1293(
                class_1294.field_38092,
                FALLBACK_DARKNESS_TICKS,
                0,
                true,
                false,
                false));
    }

    /**
     * Records what was sent so tick can detect the next change worth sending.
     */
    private static void sync(class_3222 player, State state) {
        TranslucentConfig config = TranslucentConfig.current();
        state.lastSyncedEnergy = state.energy;
        state.lastSyncedInvisible = state.invisible;
        TranslucentNetworking.sendEnergy(player, (float) state.energy, (float) config.maximumEnergy, state.invisible);
    }

    /**
     * Creates State on first use with full maximumEnergy, so new players start full.
     */
    private static State state(class_3222 player) {
        return STATES.computeIfAbsent(player.method_5667(), ignored -> new State(TranslucentConfig.current().maximumEnergy));
    }

    /**
     * Reading energy also creates State if it is absent.
     */
    public static double passiveEnergy(class_3222 player) {
        return state(player).energy;
    }

    /**
     * Clamps into 0..maximumEnergy: with a maximum of 100, 150 becomes 100 and -5 becomes 0.
     * Nothing is synced here; tick sends the value once the change reaches 0.05.
     */
    public static void setPassiveEnergy(class_3222 player, double value) {
        TranslucentConfig config = TranslucentConfig.current();
        state(player).energy = Math.max(0.0D, Math.min(config.maximumEnergy, value));
    }

    public static double passiveMaximumEnergy() {
        return TranslucentConfig.current().maximumEnergy;
    }

    /**
     * Mutable per-entity record. Players use every field; non-player entities use only invisible
     * and nextImmuneHitSoundTick.
     */
    private static final class State {
        private double energy;
        private boolean invisible;
        /**
         * -1 marks that nothing has been synced yet; tick's below -0.5 test forces the first sync.
         */
        private double lastSyncedEnergy = -1.0D;
        private boolean lastSyncedInvisible;
        private boolean fallbackDarknessApplied;
        /**
         * Starts at 0, so recharge is allowed as soon as world time reaches rechargeDelayTicks.
         */
        private long lastEnergyUseTick;
        private long nextFailureSoundTick;
        private long nextImmuneHitSoundTick;
        private long nextHeartbeatTick;

        private State(double energy) {
            this.energy = energy;
        }
    }

    private static State state(UUID uuid) {
        return STATES.computeIfAbsent(uuid, ignored -> new State(TranslucentConfig.current().maximumEnergy));
    }

    /**
     * Skips amounts of zero or less, and skips unlimited energy. A real spend restarts the
     * recharge delay by stamping the current tick.
     */
    private static void spendAdjustedEnergy(class_3222 player, State state, double amount) {
        if (amount <= 0.0D || EnergyModifiers.hasUnlimitedEnergy(player)) {
            return;
        }
        state.energy = Math.max(0.0D, state.energy - amount);
        state.lastEnergyUseTick = player.method_51469().method_8510();
    }

    /**
     * Rate-limited to one sound per 10 ticks per player.
     */
    private static void playFailureSound(class_3222 player) {
        State state = state(player);
        long now = player.method_51469().method_8510();
        if (now < state.nextFailureSoundTick) {
            return;
        }
        state.nextFailureSoundTick = now + FAILURE_SOUND_COOLDOWN_TICKS;
        player.method_51469().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                class_3417.field_23117.comp_349(), class_3419.field_15248, 0.85F, 1.0F);
    }

    /**
     * A class_1308 or a class_1657 must be alive (method_5805) and hold the power; any other
     * entity type fails.
     */
    private static boolean canUsePower(class_1297 entity) {
        if (entity instanceof class_1308 mob) {
            return mob.method_5805() && PowerAbilityAccess.has(mob, ModPowers.TRANSLUCENT);
        }
        return entity instanceof class_1657 player
                && player.method_5805()
                && PowerAbilityAccess.has(player, ModPowers.TRANSLUCENT);
    }

    /**
     * Immune sources are: either of two damage-type tags, a class_1676 as the direct source,
     * direct living hits of three damage types, or the listed mod damage types.
     */
    private static boolean isInvisibleDamageImmunity(class_1282 source) {
        if (source.method_48789(class_8103.field_42246) || source.method_48789(class_8103.field_42250)) {
            return true;
        }
        if (source.method_5526() instanceof class_1676) {
            return true;
        }
        // A living entity hitting directly covers plain melee attacks.
        if (source.method_5526() instanceof class_1309 && source.method_5526() == source.method_5529()
                && (source.method_49708(class_8111.field_42320)
                || source.method_49708(class_8111.field_42360)
                || source.method_49708(class_8111.field_42319))) {
            return true;
        }
        // These mod damage types are blocked whatever their direct source.
        return source.method_49708(ModDamageTypes.HOMELANDER_FLIGHT_SLAM)
                || source.method_49708(ModDamageTypes.HOMELANDER_GROUND_POUND)
                || source.method_49708(ModDamageTypes.HOMELANDER_CLAP)
                || source.method_49708(ModDamageTypes.SPEED_COLLISION)
                || source.method_49708(ModDamageTypes.SPEED_SHOCKWAVE)
                || source.method_49708(ModDamageTypes.BUTCHER_TENTACLE)
                || source.method_49708(ModDamageTypes.QUEEN_MAEVE_PUNCH)
                || source.method_49708(ModDamageTypes.SUPE_PUNCH)
                || source.method_49708(ModDamageTypes.BODY_PROJECTILE_IMPACT)
                || source.method_49708(ModDamageTypes.BLACK_NOIR_SNEAKSTRIKE)
                || source.method_49708(ModDamageTypes.BLACK_NOIR_COUNTER)
                || source.method_49708(ModDamageTypes.JETSTREAK_FLIGHT_SLAM)
                || source.method_49708(ModDamageTypes.STARLIGHT_FLIGHT_SLAM)
                || source.method_49708(ModDamageTypes.BLOOD_TENDRIL)
                || source.method_49708(ModDamageTypes.BLOOD_SHARD);
    }

}
