/*
 * Keeps one intangibility state per entity UUID in a shared concurrent map, used by both players
 * and mob casters. Players toggle the state and spend a private energy pool that drains while
 * intangible, recharges after a delay while solid, and is sent to their client. Mobs start through
 * canStart/start, pay caster resources on every tick(caster) call, and walk toward their locked
 * target until the two boxes overlap. Materializing inside other living entities damages them for
 * a fee of 10 energy, and a blocked mob is marked pending and retried by the world tick. Event
 * handlers registered in register() clear state on death, respawn and disconnect, and brief
 * players who start tracking an entity.
 */
package lorvalin.compoundv.intangibility;

import lorvalin.compoundv.blood.BloodExplosionManager;
import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.passive.energy.EnergyModifiers;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.caster.PowerCaster;
import lorvalin.compoundv.power.mob.MobVSystemManager;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5134;
import net.minecraft.class_8111;

public final class IntangibilityManager {
    /**
     * Holds players and mobs in the same map; which handling applies is chosen by the entity's
     * runtime type, not by the entry. Entries are created lazily by state(...) and removed by
     * remove, depower and the world tick's dead-mob cleanup.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /**
     * Holds only the players whose flag was switched on by updateEmpoweredFlight, so revoking
     * never strips a permission that something else granted.
     */
    private static final Set<UUID> EMPOWERED_FLIGHT_OWNERS = ConcurrentHashMap.newKeySet();

    /**
     * Minimum gap between two failure sounds for the same player, compared against the world time
     * read in tick().
     */
    private static final int FAILURE_SOUND_COOLDOWN_TICKS = 10;
    /**
     * The player's energy packet is resent at least this often even when nothing changed.
     */
    private static final int STATE_HEARTBEAT_TICKS = 20;
    private static final int TOGGLE_COOLDOWN_TICKS = 20;

    private IntangibilityManager() {}

    /**
     * Meant to be called once, since every call adds the same handlers again; the world-tick
     * handler drives mob upkeep, while player ticking happens through tick(class_3222) from
     * elsewhere.
     */
    public static void register() {
        ServerTickEvents.END_WORLD_TICK.register(IntangibilityManager::tickWorld);
        // COPY_FROM with alive false is a death copy; the old player object loses its flight grant
        // and state, and receives a full energy bar.
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> { if (!alive) remove(oldPlayer); });
        // After a death respawn the new player object drops any state left under the same UUID and
        // is shown solid with a full bar and zero cooldown.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            if (alive) return;
            STATES.remove(newPlayer.method_5667());
            IntangibilityNetworking.broadcastState(newPlayer, false);
            float maximum = (float) IntangibilityConfig.current().maximumEnergy;
            IntangibilityNetworking.sendEnergy(newPlayer, maximum, maximum, false, 0);
        });
        // On disconnect, empowered flight granted here is revoked before the player is saved.
        // Watchers are told the player is solid only if they were intangible.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            updateEmpoweredFlight(handler.field_14140, false);
            State state = STATES.remove(handler.field_14140.method_5667());
            if (state != null && state.intangible) IntangibilityNetworking.broadcastState(handler.field_14140, false);
        });
        // A player who starts tracking a living entity gets one packet with the entity's numeric
        // id and the same truth value isIntangible computes. Without this, the watcher would see
        // the entity as solid until the next broadcast.
        EntityTrackingEvents.START_TRACKING.register((trackedEntity, trackingPlayer) -> {
            if (!(trackedEntity instanceof class_1309 trackedLiving)) return;
            State state = STATES.get(trackedLiving.method_5667());
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(trackedLiving.method_5628());
            buffer.writeBoolean(state != null
                    && state.intangible
                    && (canUsePower(trackedLiving) || state.materializationPending));
            ServerPlayNetworking.send(trackingPlayer, IntangibilityNetworking.STATE_PACKET, buffer);
        });
    }

    /**
     * Per-tick player update: flight is re-evaluated first, losing the power deletes the state,
     * silence forces solidity but keeps energy, and otherwise energy drains or recharges before
     * the client is synced.
     */
    public static void tick(class_3222 player) {
        State state = state(player);
        IntangibilityConfig config = IntangibilityConfig.current();
        long now = player.method_51469().method_8510();
        boolean hasPower = hasUsablePower(player);
        updateEmpoweredFlight(player, hasPower
                && state.intangible
                && EmpoweredPowerModifiers.hasTrait(player, EmpoweredPowerModifiers.Trait.INTANGIBILITY_VANILLA_FLIGHT));

        if (!hasPower) {
            remove(player);
            return;
        }

        if (PowerSilenceManager.isSilenced(player)) {
            if (state.intangible) setIntangible(player, state, false);
            return;
        }

        // Clamps stored energy when the configured maximum has been lowered since the state was
        // created.
        state.energy = Math.min(state.energy, config.maximumEnergy);

        if (EnergyModifiers.hasUnlimitedEnergy(player)) {
            state.energy = config.maximumEnergy;
        } else if (state.intangible) {
            // The configured cost is per second and is split across 20 ticks: 10 per second costs
            // 0.5 per tick, so a full bar of 100 lasts 200 ticks before any cost adjustment.
            spendEnergy(player, state, config.intangibleEnergyPerSecond / 20.0);
            if (state.energy <= 0.0) {
                state.energy = 0.0;
                if (setIntangible(player, state, false)) {
                    player.method_7353(
                            class_2561.method_43471("message.compoundv.intangibility.energy_depleted"),
                            true
                    );
                    playFailureSound(player);
                }
            }
        } else if ((now - state.lastEnergyUseTick) >= config.rechargeDelayTicks
                && state.energy < config.maximumEnergy) {
            state.energy = Math.min(config.maximumEnergy,
                    state.energy + EnergyModifiers.modifyRecharge(player, config.idleRechargePerSecond / 20.0));
        }

        // A negative last value means nothing was sent yet. A drift of 0.05 triggers a resend, so
        // a drain of 0.02 per tick resends on every third tick (0.06), not the second (0.04).
        if (state.lastSyncedEnergy < -0.5
                || Math.abs(state.energy - state.lastSyncedEnergy) >= 0.05
                || state.lastSyncedIntangible != state.intangible
                || now >= state.nextHeartbeatTick) {
            sync(player, state);
            state.nextHeartbeatTick = now + STATE_HEARTBEAT_TICKS;
        }
    }

    /**
     * Only mob casters can start; a live locked target that passes both mob checks on it blocks
     * starting, as does already being intangible.
     */
    public static boolean canStart(PowerCaster caster) {
        if (caster == null
                || !(caster.entity() instanceof class_1308 mob)
                || !caster.alive()
                || !caster.has(ModPowers.INTANGIBILITY)
                || isIntangible(caster.entity())) return false;
        class_1309 target = caster.lockedTarget();
        if (target != null
                && target.method_5805()
                && mob.method_42150(target)
                && mob.method_6057(target)) return false;
        if (GeneralConfig.infiniteEnergy()) return true;
        IntangibilityConfig config = IntangibilityConfig.current();
        double firstTickCost = MobVSystemManager.adjustResourceCost(
                mob,
                config.intangibleEnergyPerSecond / 20.0
        );
        // The caster must cover both the activation threshold and one adjusted tick of cost; the
        // 0.000001 margin lets a resource of 4.9999999 pass a minimum of 5.
        double minimum = Math.max(config.minimumActivationEnergy, firstTickCost);
        return caster.resources().get(ModPowers.INTANGIBILITY.getId()) + 0.000001 >= minimum;
    }

    public static boolean start(PowerCaster caster) {
        if (!canStart(caster)) return false;
        State state = state(caster.uuid());
        return setIntangible(caster, state, true);
    }

    /**
     * Upper bound on how long a mob may stay intangible: ticks to drain a full bar at the
     * unadjusted cost, plus 240. With a maximum of 100 and 10 per second, that is 200 + 240 = 440.
     * The 0.001 cost floor avoids dividing by zero, and the result is never below 240.
     */
    public static int mobMaxTicks() {
        IntangibilityConfig config = IntangibilityConfig.current();
        double cost = Math.max(0.001, config.intangibleEnergyPerSecond / 20.0);
        return Math.max(240, (int) Math.min(
                Integer.MAX_VALUE - 1L,
                Math.ceil(config.maximumEnergy / cost) + 240.0
        ));
    }

    /**
     * Returns whether the mob's power should keep running, which is true while intangible or while
     * materialization is pending. The !setIntangible(...) returns mean that a blocked
     * materialization keeps the power alive so the attempt repeats next call.
     */
    public static boolean tick(PowerCaster caster) {
        if (caster == null || !(caster.entity() instanceof class_1308 mob)) return false;
        State state = state(caster.uuid());
        if (!caster.alive()) {
            release(caster);
            return state.intangible;
        }
        if (!caster.has(ModPowers.INTANGIBILITY)) {
            release(caster);
            return state.intangible;
        }
        if (state.materializationPending)
            return !setIntangible(caster, state, false);
        if (state.intangible) {
            class_1309 target = caster.lockedTarget();
            // Losing the target, a dead target or a target that is the mob itself ends the phase.
            if (target == null || !target.method_5805() || target == mob)
                return !setIntangible(caster, state, false);
            double cost = MobVSystemManager.adjustResourceCost(
                    mob,
                    IntangibilityConfig.current().intangibleEnergyPerSecond / 20.0
            );
            // With infinite energy nothing is charged and resources never force materialization.
            if (!GeneralConfig.infiniteEnergy()) {
                // Materialize when the remaining resource cannot cover this tick.
                if (cost > 0.000001
                        && caster.resources().get(ModPowers.INTANGIBILITY.getId()) <= cost + 0.000001
                        || cost > 0.000001 && !caster.resources().tryConsume(ModPowers.INTANGIBILITY.getId(), cost))
                    return !setIntangible(caster, state, false);
            }
            if (target != null) {
                // Materialize as soon as the two bounding boxes overlap.
                if (mob.method_5829().method_994(target.method_5829())) {
                    // A successful materialization next to the target returns false so the caller
                    // ends the power; if it is blocked, true keeps the mob ticking while pending.
                    if (setIntangible(caster, state, false)) {
                        state.meleeWindowConsumed = true;
                        return false;
                    }
                    return true;
                }
                // Only reached while the boxes are still apart.
                applyGroundedWalk(mob, target);
            }
        }
        // Also reached when solid and not pending, in which case this returns false.
        reassertMobPhase(mob, state);
        return state.intangible || state.materializationPending;
    }

    public static boolean isActive(PowerCaster caster) {
        return caster != null && isIntangible(caster.entity());
    }

    /**
     * Mob melee is allowed only between two live entities in the same world, and only while the
     * mob is solid.
     */
    public static boolean prepareMobMelee(class_1308 mob, class_1309 target) {
        if (mob == null || target == null
                || !mob.method_5805()
                || !target.method_5805()
                || mob.method_37908() != target.method_37908()) return false;
        return !isIntangible(mob);
    }

    /**
     * Does nothing when no state exists, so no entry is created; a blocked materialization leaves
     * the state pending.
     */
    public static void release(PowerCaster caster) {
        if (caster == null) return;
        State state = STATES.get(caster.uuid());
        if (state != null) setIntangible(caster, state, false);
    }

    /**
     * Same as release; the aborted flag has no effect.
     */
    public static void stop(PowerCaster caster, boolean aborted) {
        release(caster);
    }

    /**
     * The entry is kept when materialization is refused, so the world tick can retry a pending
     * one; otherwise the state is dropped.
     */
    public static void depower(PowerCaster caster) {
        if (caster == null) return;
        State state = STATES.get(caster.uuid());
        if (state != null && state.intangible && !setIntangible(caster, state, false)) return;
        STATES.remove(caster.uuid());
    }

    /**
     * The cooldown is stamped before the energy check, so a refused activation also starts it: an
     * attempt at tick 500 blocks any other until tick 520.
     */
    public static void toggleIntangibility(class_3222 player) {
        if (!canUsePower(player)) return;
        State state = state(player);
        IntangibilityConfig config = IntangibilityConfig.current();
        long now = player.method_51469().method_8510();
        if (now < state.toggleCooldownUntilTick) {
            player.method_7353(
                    class_2561.method_43471("message.compoundv.ability_cooldown"),
                    true
            );
            // Resending on a rejected press refreshes the client's remaining-cooldown display.
            sync(player, state);
            return;
        }
        state.toggleCooldownUntilTick = now + TOGGLE_COOLDOWN_TICKS;

        if (state.intangible) {
            setIntangible(player, state, false);
            player.method_7353(
                    class_2561.method_43471("message.compoundv.intangibility.deactivated"),
                    true
            );
            player.method_51469().method_43128(
                    null,
                    player.method_23317(),
                    player.method_23318(),
                    player.method_23321(),
                    class_3417.field_19344,
                    class_3419.field_15248,
                    0.6F,
                    1.35F
            );
            return;
        }

        // Only activation needs minimumActivationEnergy; once intangible, the drain in tick()
        // decides how long it lasts.
        if (!EnergyModifiers.hasUnlimitedEnergy(player) && state.energy < config.minimumActivationEnergy) {
            player.method_7353(
                    class_2561.method_43471("message.compoundv.not_enough_energy"),
                    true
            );
            playFailureSound(player);
            sync(player, state);
            return;
        }

        setIntangible(player, state, true);
        player.method_7353(
                class_2561.method_43471("message.compoundv.intangibility.activated"),
                true
        );
        player.method_51469().method_43128(
                null,
                player.method_23317(),
                player.method_23318(),
                player.method_23321(),
                class_3417.field_14703,
                class_3419.field_15248,
                0.55F,
                1.6F
        );
    }

    /**
     * A pending materialization keeps the entity intangible even after it loses the power, so it
     * does not become solid inside a block. For players, canUsePower also requires not being
     * silenced.
     */
    public static boolean isIntangible(class_1297 entity) {
        if (!(entity instanceof class_1309 living)) return false;
        State state = STATES.get(living.method_5667());
        return state != null
                && state.intangible
                && (canUsePower(living) || state.materializationPending);
    }

    /**
     * Forces an entity solid from outside. Players always succeed; a mob is wrapped in a new
     * MobPowerCaster and can fail when no free spot exists or the host fee can't be paid. Living
     * entities of any other type return false.
     */
    public static boolean disruptIntangibility(class_1309 entity) {
        if (entity == null) return false;
        State state = STATES.get(entity.method_5667());
        if (state == null || !state.intangible) return false;

        if (entity instanceof class_3222 player) {
            return setIntangible(player, state, false);
        }

        if (entity instanceof class_1308 mob) {
            return setIntangible(
                    new MobPowerCaster(mob, mob.method_5968()),
                    state,
                    false
            );
        }

        return false;
    }

    /**
     * Collision-safe intangibility query.
     *
     * Client-side worlds read the synced state cache; the server reads the live state.
     */
    public static boolean isIntangibleForCollision(class_1297 entity) {
        // A null entity falls through to isIntangible, which returns false for it.
        return entity != null && entity.method_37908().method_8608()
                ? IntangibilityStateCache.isIntangible(entity)
                : isIntangible(entity);
    }

    /**
     * While intangible, every damage source is ignored except the listed types, which still apply.
     */
    public static boolean blocksDamage(class_1297 entity, class_1282 source) {
        if (!isIntangible(entity)) return false;
        return !source.method_49708(class_8111.field_42347)
                && !source.method_49708(class_8111.field_44869)
                && !source.method_49708(ModDamageTypes.GOLDEN_BOY_SELF_DETONATION)
                && !source.method_49708(ModDamageTypes.V_TOXICITY_FATAL)
                && !source.method_49708(ModDamageTypes.V_ONE_FATAL)
                && !source.method_49708(ModDamageTypes.RUINED_V_SAMPLE_FATAL)
                && !source.method_49708(ModDamageTypes.GODOLKIN_VIRUS);
    }

    /**
     * Afterwards the next state(player) call recreates the entry at full energy; watchers are only
     * told about solidity if the player was intangible.
     */
    public static void remove(class_3222 player) {
        updateEmpoweredFlight(player, false);
        State state = STATES.remove(player.method_5667());
        if (state != null && state.intangible) IntangibilityNetworking.broadcastState(player, false);
        float maximum = (float) IntangibilityConfig.current().maximumEnergy;
        IntangibilityNetworking.sendEnergy(player, maximum, maximum, false, 0);
    }

    /**
     * Grants the flag field_7478 only when the player lacks it and both method_7337 and
     * method_7325 are false, and only then records ownership. On revoke, ownership is removed
     * first in every case, but flags are cleared only if the player still fits those checks and
     * has neither flight passive.
     */
    private static void updateEmpoweredFlight(class_3222 player, boolean enabled) {
        UUID uuid = player.method_5667();
        if (enabled) {
            if (!player.method_31549().field_7478 && !player.method_7337() && !player.method_7325()) {
                player.method_31549().field_7478 = true;
                EMPOWERED_FLIGHT_OWNERS.add(uuid);
                player.method_7355();
            }
            return;
        }

        if (EMPOWERED_FLIGHT_OWNERS.remove(uuid)
                && !player.method_7337()
                && !player.method_7325()) {
            boolean hasOtherFlight = PassiveAccess.hasRuntime(player, PassiveRegistry.FLIGHT)
                    || PassiveAccess.hasRuntime(player, PassiveRegistry.STORM_FLIGHT);
            if (!hasOtherFlight) {
                player.method_31549().field_7478 = false;
                player.method_31549().field_7479 = false;
                player.field_6017 = 0.0F;
                player.method_7355();
            }
        }
    }

    /**
     * Two-argument removal deletes the entry only if it still holds the same State, so a
     * replacement created meanwhile survives.
     */
    public static void remove(PowerCaster caster) {
        if (caster == null) return;
        State state = STATES.get(caster.uuid());
        if (state == null) return;
        if (state != null && state.intangible && !setIntangible(caster, state, false))
            return;
        STATES.remove(caster.uuid(), state);
    }

    /**
     * Always returns true. When the flag is unchanged only flight is re-evaluated. When becoming
     * solid with live entities inside the player's box, the fee is 10 energy: with 25 energy, 15
     * remains and every host is damaged; with 7, a message and sound play, no host is hurt, and
     * the player still materializes.
     */
    private static boolean setIntangible(class_3222 player, State state, boolean intangible) {
        if (state.intangible == intangible) {
            updateEmpoweredFlight(player, intangible
                    && hasUsablePower(player)
                    && EmpoweredPowerModifiers.hasTrait(
                            player,
                            EmpoweredPowerModifiers.Trait.INTANGIBILITY_VANILLA_FLIGHT
                    ));
            return true;
        }
        state.intangible = intangible;
        updateEmpoweredFlight(player, intangible
                && hasUsablePower(player)
                && EmpoweredPowerModifiers.hasTrait(
                        player,
                        EmpoweredPowerModifiers.Trait.INTANGIBILITY_VANILLA_FLIGHT
                ));

        if (!intangible) {
            class_3218 world = player.method_51469();
            class_238 playerBox = player.method_5829();
            List<class_1309> hosts = world.method_8390(
                    class_1309.class,
                    playerBox,
                    entity -> entity != player && entity.method_5805()
            );
            if (!hosts.isEmpty()) {
                double explosionCost = 10.0;
                // Anything below 10 energy refuses the explosion unless energy is unlimited.
                if (!EnergyModifiers.hasUnlimitedEnergy(player) && !(state.energy >= explosionCost)) {
                    player.method_7353(
                            class_2561.method_43469(
                                    "message.compoundv.intangibility.host_explosion_energy",
                                    10
                            ),
                            true
                    );
                    playFailureSound(player);
                } else {
                    if (!EnergyModifiers.hasUnlimitedEnergy(player))
                    spendEnergy(player, state, explosionCost);
                    IntangibilityConfig config = IntangibilityConfig.current();
                    for (class_1309 host : hosts) {
                        host.method_5643(
                                ModDamageTypes.source(
                                        world,
                                        ModDamageTypes.INTANGIBILITY_INCORPORATION,
                                        player
                                ),
                                config.reincorporationDamage
                        );
                        BloodExplosionManager.playReincorporationExplosion(player, host);
                    }
                }
            }
        }

        // Watchers are told first, then the owner's energy display is synced with the new flag.
        IntangibilityNetworking.broadcastState(player, intangible);
        sync(player, state);
        return true;
    }

    /**
     * Returns false when materialization cannot finish: with no free spot the state turns pending;
     * with an unpaid host fee it stays intangible and not pending. Becoming intangible always
     * succeeds.
     */
    private static boolean setIntangible(PowerCaster caster, State state, boolean intangible) {
        class_1309 entity = caster.entity();
        if (state.intangible == intangible) {
            if (intangible && entity instanceof class_1308 mob) reassertMobPhase(mob, state);
            return true;
        }

        if (!intangible && entity.method_37908() instanceof class_3218 world) {
            class_238 box = entity.method_5829();
            // When this check finds anything in the current box, a nearby free position is
            // searched before materializing.
            if (world.method_20812(entity, box).iterator().hasNext()) {
                class_243 safe = findSafeMaterialization(world, entity);
                if (safe == null) {
                    // No free spot nearby; materializing is retried on later ticks.
                    state.materializationPending = true;
                    return false;
                }
                entity.method_5859(safe.field_1352, safe.field_1351, safe.field_1350);
            }
            List<class_1309> hosts = world.method_8390(
                    class_1309.class,
                    entity.method_5829(),
                    candidate -> candidate != entity && candidate.method_5805()
            );
            if (!hosts.isEmpty()) {
                // The host fee is 10, passed through the mob cost adjustment for mobs.
                double cost = entity instanceof class_1308 mob
                        ? MobVSystemManager.adjustResourceCost(mob, 10.0)
                        : 10.0;
                boolean paid = GeneralConfig.infiniteEnergy()
                        || caster.resources().tryConsume(ModPowers.INTANGIBILITY.getId(), cost);
                // An unpaid fee leaves the state untouched, so tick(caster) reports true and the
                // mob stays intangible.
                if (!paid) return false;
                for (class_1309 host : hosts) {
                    host.method_5643(
                            ModDamageTypes.source(
                                    world,
                                    ModDamageTypes.INTANGIBILITY_INCORPORATION,
                                    entity
                            ),
                            IntangibilityConfig.current().reincorporationDamage
                    );
                    BloodExplosionManager.playReincorporationExplosion(entity, host);
                }
            }
        }

        // Any completed change clears pending; entering resets meleeWindowConsumed and captures
        // the mob flags, leaving restores them.
        state.intangible = intangible;
        state.materializationPending = false;
        if (entity instanceof class_1308 mob) {
            if (intangible) {
                state.meleeWindowConsumed = false;
                reassertMobPhase(mob, state);
            } else {
                restoreMobPhase(mob, state);
            }
        }
        IntangibilityNetworking.broadcastState(entity, intangible);
        return true;
    }

    /**
     * Runs once per world at the end of its tick, across all entries, but acts only on mobs found
     * in this world; player entries are skipped here.
     */
    private static void tickWorld(class_3218 world) {
        for (var entry : STATES.entrySet()) {
            State state = entry.getValue();
            class_1297 entity = world.method_14190(entry.getKey());
            // Entries for entities in other worlds are left for that world's own pass.
            if (!(entity instanceof class_1308 mob) || mob.method_37908() != world) continue;
            if (!mob.method_5805()) {
                // Drop the state of dead mobs.
                STATES.remove(entry.getKey(), state);
                continue;
            }
            if (state.materializationPending) {
                PowerCaster caster = new MobPowerCaster(mob, mob.method_5968());
                // Retries a blocked materialization every world tick until a free spot appears or
                // the mob dies.
                if (caster != null) setIntangible(caster, state, false);
                continue;
            }
            if (state.intangible) reassertMobPhase(mob, state);
        }
    }

    /**
     * The first call stores field_5960 and the method_5740 result so restoreMobPhase brings back
     * the originals rather than the forced values; every call then forces both to false.
     */
    private static void reassertMobPhase(class_1308 mob, State state) {
        if (!state.mobFlagsCaptured) {
            state.previousNoClip = mob.field_5960;
            state.previousNoGravity = mob.method_5740();
            state.mobFlagsCaptured = true;
        }
        mob.field_5960 = false;
        mob.method_5875(false);
    }

    /**
     * Drives the mob straight toward the target's box center at its own speed, keeping vertical
     * velocity. A delta of (3, y, 4) has length 5, giving direction (0.6, 0, 0.8); at speed 0.25
     * the horizontal velocity becomes (0.15, 0.2). When method_24828 is false, or the target is
     * straight above or below, the inputs are only zeroed.
     */
    private static void applyGroundedWalk(class_1308 mob, class_1309 target) {
        mob.method_6100(false);
        mob.method_5976(0.0F);
        if (!mob.method_24828()) {
            mob.method_5930(0.0F);
            mob.method_5938(0.0F);
            return;
        }
        class_243 delta = target.method_5829().method_1005().method_1020(mob.method_5829().method_1005());
        double horizontalLength = Math.hypot(delta.field_1352, delta.field_1350);
        if (horizontalLength < 0.000001) {
            mob.method_5930(0.0F);
            mob.method_5938(0.0F);
            return;
        }
        // Speed comes from the mob's attribute value, floored at zero.
        double speed = Math.max(0.0, mob.method_26825(class_5134.field_23719));
        class_243 direction = new class_243(delta.field_1352 / horizontalLength, 0.0, delta.field_1350 / horizontalLength);
        class_243 velocity = mob.method_18798();
        mob.method_5728(false);
        mob.method_5930(0.0F);
        mob.method_5938(0.0F);
        mob.method_6125(0.0F);
        mob.method_18800(direction.field_1352 * speed, velocity.field_1351, direction.field_1350 * speed);
        mob.field_6037 = true;
    }

    /**
     * Clearing the captured flag lets the next intangible phase capture fresh values.
     */
    private static void restoreMobPhase(class_1308 mob, State state) {
        if (!state.mobFlagsCaptured) return;
        mob.field_5960 = state.previousNoClip;
        mob.method_5875(state.previousNoGravity);
        state.mobFlagsCaptured = false;
    }

    /**
     * Searches square rings around the entity with radius 0 to 3, trying y offsets from -2 to 2 in
     * each ring, and returns the first position whose shifted box passes both world checks. Rings
     * of 1, 8, 16 and 24 columns give at most 245 candidates; null means none was free.
     */
    private static class_243 findSafeMaterialization(class_3218 world, class_1309 entity) {
        for (int radius = 0; radius <= 3; radius++) {
            for (int y = -2; y <= 2; y++) {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        // Skips cells inside the ring, since a smaller radius already tried them.
                        if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                        class_243 position = entity.method_19538().method_1031(x, y, z);
                        // The candidate box is the entity's current box moved by the same (x, y,
                        // z) offset.
                        class_238 candidate = entity.method_5829().method_997(position.method_1020(entity.method_19538()));
                        if (world.method_20812(entity, candidate).iterator().hasNext()
                                || world.method_22345(candidate)) continue;
                        return position;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Recording what was sent is what tick() compares against to decide the next resend.
     */
    private static void sync(class_3222 player, State state) {
        IntangibilityConfig config = IntangibilityConfig.current();
        state.lastSyncedEnergy = state.energy;
        state.lastSyncedIntangible = state.intangible;
        IntangibilityNetworking.sendEnergy(
                player,
                (float) state.energy,
                (float) config.maximumEnergy,
                state.intangible,
                remainingCooldownTicks(player, state)
        );
    }

    /**
     * Clamps the remaining cooldown to the range from 0 to Integer.MAX_VALUE.
     */
    private static int remainingCooldownTicks(class_3222 player, State state) {
        return (int) Math.min(
                Integer.MAX_VALUE,
                Math.max(0L, state.toggleCooldownUntilTick - player.method_51469().method_8510())
        );
    }

    /**
     * New entries start with a full bar, and every access clamps energy to the current maximum.
     */
    private static State state(class_3222 player) {
        State state = STATES.computeIfAbsent(
                player.method_5667(),
                ignored -> new State(IntangibilityConfig.current().maximumEnergy)
        );
        state.energy = Math.min(state.energy, IntangibilityConfig.current().maximumEnergy);
        return state;
    }

    public static double passiveEnergy(class_3222 player) {
        return state(player).energy;
    }

    public static void setPassiveEnergy(class_3222 player, double value) {
        IntangibilityConfig config = IntangibilityConfig.current();
        // Clamps into range: with a maximum of 100, a value of 150 stores 100 and -5 stores 0.
        state(player).energy = Math.max(0.0, Math.min(config.maximumEnergy, value));
    }

    public static double passiveMaximumEnergy() { return IntangibilityConfig.current().maximumEnergy; }

    /**
     * Same creation and clamping rule, keyed directly by UUID for mob casters.
     */
    private static State state(UUID uuid) {
        State state = STATES.computeIfAbsent(
                uuid,
                ignored -> new State(IntangibilityConfig.current().maximumEnergy)
        );
        state.energy = Math.min(state.energy, IntangibilityConfig.current().maximumEnergy);
        return state;
    }

    /**
     * An adjusted cost of zero or less, or unlimited energy, refills the bar without stamping
     * lastEnergyUseTick, so the recharge delay is not restarted. Otherwise energy floors at 0 and
     * the tick is stamped.
     */
    private static void spendEnergy(class_3222 player, State state, double amount) {
        amount = VSystemManager.adjustResourceCost(player, amount);
        if (amount <= 0.0 || EnergyModifiers.hasUnlimitedEnergy(player)) {
            state.energy = IntangibilityConfig.current().maximumEnergy;
            return;
        }
        state.energy = Math.max(0.0, state.energy - amount);
        state.lastEnergyUseTick = player.method_51469().method_8510();
    }

    /**
     * Rate-limited per player; calling it also creates the player's state if it is missing.
     */
    private static void playFailureSound(class_3222 player) {
        State state = state(player);
        long now = player.method_51469().method_8510();
        if (now < state.nextFailureSoundTick) return;
        state.nextFailureSoundTick = now + FAILURE_SOUND_COOLDOWN_TICKS;
        player.method_51469().method_43128(
                null,
                player.method_23317(),
                player.method_23318(),
                player.method_23321(),
                class_3417.field_23117.comp_349(),
                class_3419.field_15248,
                0.85F,
                1.0F
        );
    }

    /**
     * Mobs need to be alive and hold the power; players must also not be silenced; any other
     * entity type returns false.
     */
    private static boolean canUsePower(class_1297 entity) {
        if (entity instanceof class_1308 mob) return mob.method_5805()
                && PowerAbilityAccess.has(mob, ModPowers.INTANGIBILITY);
        return hasUsablePower(entity) && entity instanceof class_3222 player
                && !PowerSilenceManager.isSilenced(player);
    }

    /**
     * True only for a living player who holds the power.
     */
    private static boolean hasUsablePower(class_1297 entity) {
        return entity instanceof class_3222 player && player.method_5805()
                && PowerAbilityAccess.has(player, ModPowers.INTANGIBILITY);
    }

    /**
     * Mutable per-entity record. Players use the energy, sync and cooldown fields; mobs use the
     * pending flag and the captured movement flags.
     */
    private static final class State {
        private double energy;
        private boolean intangible;
        private boolean materializationPending;
        private boolean meleeWindowConsumed;
        private boolean mobFlagsCaptured;
        private boolean previousNoClip;
        private boolean previousNoGravity;
        /**
         * -1 marks "never synced" and forces a send on the first tick.
         */
        private double lastSyncedEnergy = -1.0;
        private boolean lastSyncedIntangible;
        /**
         * Starts at 0, so recharge is allowed as soon as world time reaches rechargeDelayTicks.
         */
        private long lastEnergyUseTick;
        private long nextFailureSoundTick;
        private long nextHeartbeatTick;
        private long toggleCooldownUntilTick;

        private State(double energy) {
            this.energy = energy;
        }
    }
}
