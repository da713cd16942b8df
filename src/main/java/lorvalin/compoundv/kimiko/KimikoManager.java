/*
 * Keeps one State per entity UUID in a shared map and drives the KIMIKO power from it. The power
 * has an energy pool with delayed recharge, regeneration that spends energy each tick, radiation
 * pulses that damage nearby class_1309 entities, chest-charge costs and refunds, and a downed
 * phase that pins an entity in place for a countdown before it is revived or killed. Two parallel
 * paths use the same map. The class_3222 overloads keep energy inside State and sync it through
 * KimikoNetworking, while the PowerCaster overloads need a class_1308 entity and draw from
 * caster.resources(). Fabric events from register() reset flags on copy, settle downed state on
 * disconnect and resend downed status to newly tracking players.
 */
package lorvalin.compoundv.kimiko;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.passive.energy.EnergyModifiers;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.ability.AbilityRequirementRegistry;
import lorvalin.compoundv.power.caster.PowerCaster;
import lorvalin.compoundv.power.mob.MobVSystemManager;
import lorvalin.compoundv.soldierboy.SoldierBoyManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1282;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_238;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5134;
import net.minecraft.class_8103;
import net.minecraft.class_8111;

import org.joml.Vector3f;

public final class KimikoManager {
    /**
     * Fixed id, so applyMaximumHealth can find its own modifier on each call and replace it
     * instead of stacking a second one, and removeMaximumHealth removes exactly that modifier.
     */
    private static final UUID MAX_HEALTH_MODIFIER_ID = UUID.fromString("47724860-bc68-4c48-baa8-6452fa772dd9");
    /**
     * A hold counted below this many ticks is treated as a tap by setRadiationActive; at or above
     * it, the tick methods start firing held pulses.
     */
    private static final int TAP_THRESHOLD_TICKS = 6;
    private static final int FULL_HEALTH_MESSAGE_INTERVAL_TICKS = 20;
    /**
     * Recharge resumes only once now minus lastUseTick reaches this value, so every successful
     * spendEnergy restarts the wait.
     */
    private static final int RECHARGE_DELAY_TICKS = 40;
    /**
     * Divided by 20 in tick, giving 0.25 energy per call before EnergyModifiers.modifyRecharge
     * adjusts it.
     */
    private static final double RECHARGE_PER_SECOND = 5.0D;
    private static final class_2390 RADIATION_PARTICLE = new class_2390(new Vector3f(0.42F, 0.9F, 0.16F), 0.8F);
    /**
     * Keyed by method_5667 for class_3222 entries and by caster.uuid() for PowerCaster entries.
     * Entries are created lazily by state() and dropped by clear, stopCopiedRuntime and depower.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private KimikoManager() {
    }

    public static void register() {
        // State survives the copy because it is keyed by UUID. Only the death bookkeeping is reset
        // here, and when alive is false the downed fields are also wiped so the new entity does
        // not start downed.
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
            State state = STATES.get(newPlayer.method_5667());
            if (state == null) {
                return;
            }
            state.actualDeathProcessed = false;
            state.finalizingDeath = false;
            if (!alive) {
                state.downed = false;
                state.downedTicks = 0;
                state.downedPosition = null;
                state.lethalSource = null;
            }
        });
        // On disconnect a downed player dies first, then the state is dropped.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            State disconnecting = STATES.get(handler.field_14140.method_5667());
            if (disconnecting != null && disconnecting.downed) {
                finalizeDeath(handler.field_14140, disconnecting);
            }
            // With notifyClient false no downed packets are sent; when the player was downed,
            // finalizeDeath above has already sent them.
            clear(handler.field_14140, false);
        });
        // A player that starts tracking a downed entity gets one packet with its method_5628 id,
        // its UUID and true, since it was not tracking when broadcastDownedState went out.
        EntityTrackingEvents.START_TRACKING.register((trackedEntity, trackingPlayer) -> {
            if (trackedEntity instanceof class_1309 trackedLiving) {
                State state = STATES.get(trackedLiving.method_5667());
                if (state != null && state.downed) {
                    class_2540 buffer = PacketByteBufs.create();
                    buffer.method_10804(trackedLiving.method_5628());
                    buffer.method_10797(trackedLiving.method_5667());
                    buffer.writeBoolean(true);
                    ServerPlayNetworking.send(trackingPlayer, KimikoNetworking.DOWNED_SYNC_PACKET, buffer);
                }
            }
        });
    }

    /**
     * Clamps energy into 0 to maximumEnergy, which matters when an existing State was created
     * under a different maximum, then forces a sync so the client shows the value at once.
     */
    public static void onGranted(class_3222 player) {
        applyMaximumHealth(player);
        State state = state(player);
        state.energy = Math.min(KimikoConfig.current().maximumEnergy, Math.max(0.0D, state.energy));
        sendEnergy(player, state, true);
    }

    /**
     * The hold flags and the maximum-health modifier are dropped in every case. If
     * PowerAbilityAccess still reports KIMIKO the method stops there and keeps the State;
     * otherwise a downed player goes through finalizeDeath before the State is removed and clients
     * are told it is no longer downed.
     */
    public static void onRevoked(class_3222 player) {
        State state = STATES.get(player.method_5667());
        SoldierBoyManager.stop(player);
        if (state != null) {
            state.regenerating = false;
            state.radiationHeld = false;
        }
        removeMaximumHealth(player);
        if (PowerAbilityAccess.has(player, ModPowers.KIMIKO)) {
            return;
        }
        if (state != null && state.downed) {
            finalizeDeath(player, state);
        }
        clear(player, true);
    }

    /**
     * Removes the State without finalizeDeath, so a downed entry is simply dropped; downed-false
     * packets go out only when a State existed.
     */
    public static void stopCopiedRuntime(class_3222 player) {
        State state = STATES.remove(player.method_5667());
        SoldierBoyManager.stop(player);
        if (state != null) {
            state.regenerating = false;
            state.radiationHeld = false;
            KimikoNetworking.sendDowned(player, false, 0);
            KimikoNetworking.broadcastDownedState(player, false);
        }
    }

    /**
     * Order matters: the downed branch runs before the liveness check and returns, so a downed
     * player neither regenerates, pulses nor recharges while the countdown runs.
     */
    public static void tick(class_3222 player) {
        if (PowerManager.has(player, ModPowers.KIMIKO)) {
            applyMaximumHealth(player);
        }

        State state = state(player);
        KimikoConfig config = KimikoConfig.current();

        if (state.downed) {
            tickDowned(player, state);
            return;
        }

        if (!player.method_5805()) {
            return;
        }

        long now = player.method_51469().method_8510();
        // Automatic regeneration stays on only while the empowered trait is present. Losing the
        // trait switches it off, but manual regeneration (automaticRegeneration false) is
        // untouched.
        if (state.automaticRegeneration
                && !EmpoweredPowerModifiers.hasTrait(player, EmpoweredPowerModifiers.Trait.KIMIKO_AUTOMATIC_REGENERATION)) {
            state.regenerating = false;
            state.automaticRegeneration = false;
        }
        // Passing 0.0 means the hit-size test passes only if
        // empoweredAutomaticRegenerationHitDamage is 0 or less, so this call normally starts
        // regeneration through the low-health test alone.
        tryStartAutomaticRegeneration(player, state, 0.0D);
        // While SoldierBoyManager holds a reserved charge, regeneration and holds are cancelled
        // here and recharge is skipped further down.
        boolean reservedCharge = SoldierBoyManager.hasKimikoReservedCharge(player);
        if (reservedCharge) {
            state.regenerating = false;
            state.radiationHeld = false;
            state.radiationHeldTicks = 0;
        }

        // Each call spends enhancedRegenerationEnergyPerSecond/20 and passes
        // enhancedRegenerationPerSecond/20 to method_6025; for config values of 10 and 4 that is
        // 0.5 energy for 0.2 per call. Running out turns regeneration off and plays the failure
        // sound once.
        if (state.regenerating && !PowerSilenceManager.isSilenced(player)) {
            if (player.method_6032() >= player.method_6063()) {
                // The full_health message is throttled to once every
                // FULL_HEALTH_MESSAGE_INTERVAL_TICKS. Regeneration stays on and costs nothing
                // while method_6032 is not below method_6063.
                if (now >= state.nextFullHealthMessageTick) {
                    player.method_7353(class_2561.method_43471("message.compoundv.full_health"), true);
                    state.nextFullHealthMessageTick = now + FULL_HEALTH_MESSAGE_INTERVAL_TICKS;
                }
            } else if (spendEnergy(player, state, config.enhancedRegenerationEnergyPerSecond / 20.0D)) {
                player.method_6025((float) (config.enhancedRegenerationPerSecond / 20.0D));
            } else {
                state.regenerating = false;
                player.method_7353(class_2561.method_43471("message.compoundv.not_enough_energy"), true);
                player.method_51469().method_8396(null, player.method_24515(), class_3417.field_23117.comp_349(), class_3419.field_15248, 0.8F, 1.0F);
            }
        }

        if (state.radiationHeld && !PowerSilenceManager.isSilenced(player)) {
            // The counter rises before the test, so with holdRadiationIntervalTicks of 10 the
            // values 6, 16 and 26 each fire a pulse, the first on the sixth tick after the press.
            state.radiationHeldTicks++;
            // Held radiation pulses once the tap window has passed, then every configured interval.
            if (state.radiationHeldTicks >= TAP_THRESHOLD_TICKS
                    && (state.radiationHeldTicks - TAP_THRESHOLD_TICKS)
                    % config.holdRadiationIntervalTicks == 0) {
                double cost = config.holdRadiationEnergyPerPulse;
                if (spendEnergy(player, state, cost)) {
                    radiationPulse(player, config.activeRadiationRadius,
                            config.holdRadiationDamage, true);
                } else {
                    // A pulse that cannot be paid ends the hold entirely; a new press is needed to
                    // resume.
                    state.radiationHeld = false;
                    player.method_7353(class_2561.method_43471("message.compoundv.not_enough_energy"), true);
                    player.method_51469().method_8396(null, player.method_24515(), class_3417.field_23117.comp_349(), class_3419.field_15248, 0.8F, 1.0F);
                }
            }
        }

        // Unlimited energy pins the pool at maximum. Otherwise recharge needs no reserved charge,
        // the RECHARGE_DELAY_TICKS wait since lastUseTick, and room below maximumEnergy, and the
        // result is capped at maximumEnergy.
        if (EnergyModifiers.hasUnlimitedEnergy(player)) {
            state.energy = config.maximumEnergy;
        } else if (!reservedCharge && now - state.lastUseTick >= RECHARGE_DELAY_TICKS
                && state.energy < config.maximumEnergy) {
            state.energy = Math.min(config.maximumEnergy,
                    state.energy + EnergyModifiers.modifyRecharge(player, RECHARGE_PER_SECOND / 20.0D));
        }
        // Unforced, so a packet goes out only after energy has moved at least 0.05 since the last
        // sync.
        sendEnergy(player, state, false);
    }

    /**
     * Gate for the PowerCaster path: only a living class_1308 that has KIMIKO and is not downed
     * qualifies. The "regeneration" variation then needs method_6032 below method_6063 and ignores
     * energy; any other variation needs unlimited energy or a positive KIMIKO resource.
     */
    public static boolean canStart(PowerCaster caster, String variation) {
        if (caster == null || !(caster.entity() instanceof class_1308) || !caster.alive()
                || !caster.has(ModPowers.KIMIKO) || isDowned(caster.entity())) {
            return false;
        }
        if ("regeneration".equals(variation)) {
            return caster.entity().method_6032() < caster.entity().method_6063();
        }
        return EnergyModifiers.hasUnlimitedEnergy(caster.entity())
                || caster.resources().get(ModPowers.KIMIKO.getId()) > 0.0D;
    }

    /**
     * Starting by hand clears automaticRegeneration; the spending and healing happen in
     * tick(PowerCaster).
     */
    public static boolean startRegeneration(PowerCaster caster) {
        if (!canStart(caster, "regeneration")) {
            return false;
        }
        State state = state(caster.uuid());
        state.regenerating = true;
        state.automaticRegeneration = false;
        return true;
    }

    /**
     * A held start only arms the counter for tick(PowerCaster). A tap pays tapRadiationEnergyCost,
     * adjusted by MobVSystemManager, and pulses at once; when tryConsume fails it returns false
     * with no pulse, leaving radiationHeld false and the counter at 0.
     */
    public static boolean startRadiation(PowerCaster caster, boolean held) {
        if (!canStart(caster, "radiation")
                || !AbilityRequirementRegistry.isUnlocked(caster.entity(), AbilityRequirementRegistry.KIMIKO_RADIATION)) {
            return false;
        }
        State state = state(caster.uuid());
        state.radiationHeld = held;
        state.radiationHeldTicks = 0;
        if (!held) {
            KimikoConfig config = KimikoConfig.current();
            double cost = MobVSystemManager.adjustResourceCost((class_1308) caster.entity(), config.tapRadiationEnergyCost);
            if (!EnergyModifiers.hasUnlimitedEnergy(caster.entity())
                    && !caster.resources().tryConsume(ModPowers.KIMIKO.getId(), cost)) {
                return false;
            }
            radiationPulse(caster.entity(), config.activeRadiationRadius,
                    config.tapRadiationDamage, true);
        }
        return true;
    }

    /**
     * Returns true while regeneration or a hold is still running after this tick's work.
     */
    public static boolean tick(PowerCaster caster) {
        if (caster == null || !(caster.entity() instanceof class_1308 mob)
                || !caster.alive() || !caster.has(ModPowers.KIMIKO)) {
            return false;
        }

        State state = state(caster.uuid());
        long now = caster.world().method_8510();
        // idleTick also calls this method, so a second call with the same method_8510 value
        // returns the stored flags without spending again. lastMobTick starts at Long.MIN_VALUE,
        // so the first call goes on.
        if (state.lastMobTick == now) {
            return state.regenerating || state.radiationHeld || state.downed;
        }
        state.lastMobTick = now;

        KimikoConfig config = KimikoConfig.current();
        // While downed, tickDowned decides the outcome, and the return value reports whether the
        // caster is still downed.
        if (state.downed) {
            tickDowned(caster, state);
            return state.downed;
        }

        // Unlike the class_3222 path, reaching method_6063 here switches regeneration off instead
        // of idling with a message.
        if (state.regenerating) {
            double cost = MobVSystemManager.adjustResourceCost(mob, config.enhancedRegenerationEnergyPerSecond / 20.0D);
            if (caster.entity().method_6032() >= caster.entity().method_6063()) {
                state.regenerating = false;
            } else if (!EnergyModifiers.hasUnlimitedEnergy(caster.entity())
                    && !caster.resources().tryConsume(ModPowers.KIMIKO.getId(), cost)) {
                state.regenerating = false;
            } else {
                caster.entity().method_6025((float) (config.enhancedRegenerationPerSecond / 20.0D));
            }
        }

        // Same pulse timing as tick(class_3222): the first pulse comes when the counter reaches
        // TAP_THRESHOLD_TICKS and then one every holdRadiationIntervalTicks. Each is paid from
        // caster.resources() after MobVSystemManager adjusts the cost.
        if (state.radiationHeld) {
            state.radiationHeldTicks++;
            if (state.radiationHeldTicks >= TAP_THRESHOLD_TICKS
                    && (state.radiationHeldTicks - TAP_THRESHOLD_TICKS) % config.holdRadiationIntervalTicks == 0) {
                double cost = MobVSystemManager.adjustResourceCost(mob, config.holdRadiationEnergyPerPulse);
                if (!EnergyModifiers.hasUnlimitedEnergy(caster.entity())
                        && !caster.resources().tryConsume(ModPowers.KIMIKO.getId(), cost)) {
                    state.radiationHeld = false;
                } else {
                    radiationPulse(caster.entity(), config.activeRadiationRadius,
                            config.holdRadiationDamage, true);
                }
            }
        }
        return state.regenerating || state.radiationHeld;
    }

    /**
     * Only reads the map and never creates a State, so an unknown caster reports false.
     */
    public static boolean isActive(PowerCaster caster) {
        if (caster == null) {
            return false;
        }
        State state = STATES.get(caster.uuid());
        return state != null && (state.regenerating || state.radiationHeld || state.downed);
    }

    /**
     * Ends regeneration and any hold but leaves downed state and energy alone.
     */
    public static void release(PowerCaster caster) {
        if (caster == null) {
            return;
        }
        State state = STATES.get(caster.uuid());
        if (state != null) {
            state.regenerating = false;
            state.radiationHeld = false;
            state.radiationHeldTicks = 0;
        }
    }

    public static void stop(PowerCaster caster, boolean aborted) {
        release(caster);
    }

    /**
     * Drops the caster's State; if it was downed, clients are sent downed false.
     */
    public static void depower(PowerCaster caster) {
        if (caster == null) {
            return;
        }
        State state = STATES.remove(caster.uuid());
        if (state != null && state.downed) {
            KimikoNetworking.broadcastDownedState(caster.entity(), false);
        }
    }

    /**
     * Runs the normal mob tick. The checks come before state(), so a caster that does not qualify
     * gets no State created here.
     */
    public static void idleTick(PowerCaster caster) {
        if (caster == null || !(caster.entity() instanceof class_1308) || !caster.alive()
                || !caster.has(ModPowers.KIMIKO)) {
            return;
        }
        State state = state(caster.uuid());
        tick(caster);
        if (state.downed) {
            return;
        }
        KimikoConfig config = KimikoConfig.current();
        long now = caster.world().method_8510();
    }

    /**
     * Entering the downed phase fails on any of these: a death already being finalized, already
     * downed, a revive within reviveCooldownTicks, or incomingDamage below method_6032 plus
     * method_6067. For 10 and 4, a 13-point hit returns false and a 14-point hit downs the mob. A
     * lastReviveTick of 0 means never revived, so the cooldown is skipped.
     */
    public static boolean tryEnterDowned(PowerCaster caster, class_1282 source, float incomingDamage) {
        if (caster == null || !(caster.entity() instanceof class_1308) || !caster.has(ModPowers.KIMIKO) || isHardDeath(source)) {
            return false;
        }
        State state = state(caster.uuid());
        long now = caster.world().method_8510();
        if (state.finalizingDeath || state.downed
                || (state.lastReviveTick > 0L
                && now - state.lastReviveTick < KimikoConfig.current().reviveCooldownTicks)
                || incomingDamage < caster.entity().method_6032() + caster.entity().method_6067()) {
            return false;
        }
        // downedTicks starts at reviveWindowTicks, and the current position is stored so
        // tickDowned can pin the entity there.
        state.downed = true;
        state.actualDeathProcessed = false;
        state.downedTicks = KimikoConfig.current().reviveWindowTicks;
        state.lethalSource = source;
        state.downedPosition = caster.entity().method_19538();
        state.regenerating = false;
        state.radiationHeld = false;
        caster.entity().method_18799(class_243.field_1353);
        KimikoNetworking.broadcastDownedState(caster.entity(), true);
        return true;
    }

    /**
     * A null entity gives false without touching the map.
     */
    public static boolean isDowned(class_1309 entity) {
        State state = entity == null ? null : STATES.get(entity.method_5667());
        return state != null && state.downed;
    }

    /**
     * A revive leaves the entity at half of method_6063 and starts the revive cooldown by
     * recording lastReviveTick, then plays a sound and spawns 45 particles.
     */
    public static boolean requestRevive(PowerCaster caster) {
        if (caster == null || !isDowned(caster.entity()) || !caster.has(ModPowers.KIMIKO)) {
            return false;
        }
        State state = state(caster.uuid());
        state.downed = false;
        state.lethalSource = null;
        state.lastReviveTick = caster.world().method_8510();
        caster.entity().method_6033(caster.entity().method_6063() / 2.0F);
        caster.entity().method_18799(class_243.field_1353);
        KimikoNetworking.broadcastDownedState(caster.entity(), false);
        class_3218 world = caster.world();
        world.method_8396(null, caster.entity().method_24515(), class_3417.field_23116,
                class_3419.field_15248, 1.0F, 1.35F);
        world.method_14199(RADIATION_PARTICLE, caster.entity().method_23317(),
                caster.entity().method_23323(0.5D), caster.entity().method_23321(),
                45, 0.6D, 0.9D, 0.6D, 0.08D);
        return true;
    }

    /**
     * The mob countdown decrements before it tests, so with reviveWindowTicks of 100 the hundredth
     * call reaches 0. At zero, autoRevive revives. Otherwise downed is cleared and finalizingDeath
     * is raised around method_5643 with Float.MAX_VALUE, so tryEnterDowned refuses to down the mob
     * again during that damage.
     */
    private static void tickDowned(PowerCaster caster, State state) {
        caster.entity().method_18799(class_243.field_1353);
        if (state.downedPosition != null) {
            caster.entity().method_5859(state.downedPosition.field_1352,
                    state.downedPosition.field_1351, state.downedPosition.field_1350);
        }
        if (--state.downedTicks > 0) {
            return;
        }
        if (KimikoConfig.current().autoRevive) {
            requestRevive(caster);
            return;
        }
        if (state.finalizingDeath) {
            return;
        }
        state.downed = false;
        state.finalizingDeath = true;
        // Without a stored source, the fallback comes from method_48923().method_51847().
        class_1282 source = state.lethalSource == null
                ? caster.entity().method_48923().method_51847() : state.lethalSource;
        state.lethalSource = null;
        caster.entity().method_5643(source, Float.MAX_VALUE);
        state.finalizingDeath = false;
    }

    /**
     * When the player cannot use the power, a request to turn on is ignored. A request to turn off
     * clears the flag only on an existing State and creates none.
     */
    public static void setRegenerating(class_3222 player, boolean active) {
        if (!isUsable(player)) {
            State held = active ? null : STATES.get(player.method_5667());
            if (held != null) {
                held.regenerating = false;
            }
            return;
        }
        // Turning on is refused while SoldierBoyManager reserves a charge; turning off always
        // passes.
        if (active && SoldierBoyManager.hasKimikoReservedCharge(player)) {
            return;
        }
        State state = state(player);
        state.regenerating = active;
        state.automaticRegeneration = false;
    }

    /**
     * Press and release make up a tap-or-hold choice: a press resets the counter that
     * tick(class_3222) advances, and the release decides what happened.
     */
    public static void setRadiationActive(class_3222 player, boolean active) {
        if (!isUsable(player)) {
            State held = active ? null : STATES.get(player.method_5667());
            if (held != null) {
                held.radiationHeld = false;
                held.radiationHeldTicks = 0;
            }
            return;
        }
        if (active && !AbilityRequirementRegistry.isUnlocked(player, AbilityRequirementRegistry.KIMIKO_RADIATION)) {
            return;
        }
        if (active && SoldierBoyManager.hasKimikoReservedCharge(player)) {
            return;
        }
        State state = state(player);
        if (active) {
            state.radiationHeld = true;
            state.radiationHeldTicks = 0;
            return;
        }

        // A release before TAP_THRESHOLD_TICKS is a tap. Released after 3 ticks, it fires one tap
        // pulse if nextTapRadiationTick has passed and the cost is paid, then sets the cooldown.
        // Released after 8 ticks, it just ends the hold, because tick has already fired the held
        // pulse at 6. The not_enough_energy message shows only when the cooldown is over and
        // payment failed, so a tap during cooldown does nothing.
        if (state.radiationHeld && state.radiationHeldTicks < TAP_THRESHOLD_TICKS) {
            KimikoConfig config = KimikoConfig.current();
            long now = player.method_51469().method_8510();
            if (now >= state.nextTapRadiationTick
                    && spendEnergy(player, state, config.tapRadiationEnergyCost)) {
                radiationPulse(player, config.activeRadiationRadius,
                        config.tapRadiationDamage, true);
                state.nextTapRadiationTick = now + config.tapRadiationCooldownTicks;
            } else if (now >= state.nextTapRadiationTick) {
                player.method_7353(class_2561.method_43471("message.compoundv.not_enough_energy"), true);
            }
        }
        // Every release, tap or not, ends the hold and resets the counter.
        state.radiationHeld = false;
        state.radiationHeldTicks = 0;
    }

    /**
     * Fires one pulse at twice activeRadiationRadius and twice tapRadiationDamage; no energy is
     * spent and no cooldown is checked or set.
     */
    public static void fireUncontrolledRadiation(class_3222 player) {
        if (!isUsable(player)
                || !AbilityRequirementRegistry.isUnlocked(player, AbilityRequirementRegistry.KIMIKO_RADIATION)) {
            return;
        }
        KimikoConfig config = KimikoConfig.current();
        radiationPulse(player, config.activeRadiationRadius * 2.0D,
                config.tapRadiationDamage * 2.0D, true);
    }

    /**
     * By operator precedence, the unlock check applies only to a fresh charge (existingChargeTicks
     * of 0 or less); continuing a charge needs only isUsable.
     */
    public static boolean canStartChestCharge(class_3222 player, double existingChargeTicks) {
        if (!isUsable(player) || existingChargeTicks <= 0.0D
                && !AbilityRequirementRegistry.isUnlocked(player, AbilityRequirementRegistry.KIMIKO_CHEST_BLAST)) {
            return false;
        }
        if (EnergyModifiers.hasUnlimitedEnergy(player)) {
            return true;
        }
        State state = state(player);
        // A fresh charge needs 100 energy; the 0.0001 tolerance lets a pool a rounding error
        // short, such as 99.99995, still qualify.
        if (existingChargeTicks <= 0.0D && state.energy + 0.0001D < 100.0D) {
            player.method_7353(class_2561.method_43469("message.compoundv.energy_required", 100), true);
            return false;
        }
        return true;
    }

    /**
     * Only positive damage on a player with the automatic-regeneration trait is passed on, along
     * with the amount so the hit-size test can pass.
     */
    public static void onDamageApplied(class_3222 player, double appliedDamage) {
        if (player == null || appliedDamage <= 0.0D
                || !EmpoweredPowerModifiers.hasTrait(player, EmpoweredPowerModifiers.Trait.KIMIKO_AUTOMATIC_REGENERATION)) {
            return;
        }
        tryStartAutomaticRegeneration(player, state(player), appliedDamage);
    }

    /**
     * Regeneration starts when the hit reached empoweredAutomaticRegenerationHitDamage, or
     * method_6032 is at most method_6063 times empoweredAutomaticRegenerationHealthFraction. It
     * also needs method_6032 below method_6063 and some energy left; with a fraction of 0.3 and
     * method_6063 of 40, the low-health test passes at 12 or less. automaticRegeneration marks it
     * so tick can end it if the trait is lost.
     */
    private static void tryStartAutomaticRegeneration(class_3222 player, State state, double appliedDamage) {
        if (!isUsable(player) || state.downed
                || SoldierBoyManager.hasKimikoReservedCharge(player)
                || PowerSilenceManager.isSilenced(player)
                || !EmpoweredPowerModifiers.hasTrait(player, EmpoweredPowerModifiers.Trait.KIMIKO_AUTOMATIC_REGENERATION)) {
            return;
        }
        KimikoConfig config = KimikoConfig.current();
        boolean substantialHit = appliedDamage >= config.empoweredAutomaticRegenerationHitDamage;
        boolean lowHealth = player.method_6032()
                <= player.method_6063() * config.empoweredAutomaticRegenerationHealthFraction;
        boolean hasEnergy = EnergyModifiers.hasUnlimitedEnergy(player) || state.energy > 0.0D;
        if ((substantialHit || lowHealth) && player.method_6032() < player.method_6063() && hasEnergy) {
            state.regenerating = true;
            state.automaticRegeneration = true;
        }
    }

    /**
     * Counterpart of the class_3222 overload for a living class_1308 caster: a continuing charge
     * or unlimited energy passes, and a fresh charge needs the KIMIKO resource at 100 within the
     * same 0.0001 tolerance.
     */
    public static boolean canStartChestCharge(PowerCaster caster, double existingChargeTicks) {
        return caster != null && caster.entity() instanceof class_1308 && caster.alive()
                && caster.has(ModPowers.KIMIKO) && !isDowned(caster.entity())
                && (EnergyModifiers.hasUnlimitedEnergy(caster.entity()) || existingChargeTicks > 0.0D
                || caster.resources().get(ModPowers.KIMIKO.getId()) + 0.0001D >= 100.0D);
    }

    /**
     * The cost scales with the share of the maximum charge reached: 30 of 60 ticks costs 50
     * energy. Math.max keeps the divisor at least 1, so a maximum of 0 or less divides by 1.
     */
    public static boolean spendChestCharge(class_3222 player, double chargeTicks, int maximumChargeTicks) {
        if (chargeTicks <= 0.0D || EnergyModifiers.hasUnlimitedEnergy(player)) {
            return true;
        }
        return spendEnergy(player, state(player), chargeTicks * 100.0D / Math.max(1, maximumChargeTicks));
    }

    /**
     * Same formula as the class_3222 overload, with the raw cost passed through MobVSystemManager
     * before tryConsume; a caster whose entity is not a class_1308 gets false.
     */
    public static boolean spendChestCharge(PowerCaster caster, double chargeTicks, int maximumChargeTicks) {
        if (caster == null || !(caster.entity() instanceof class_1308 mob)) {
            return false;
        }
        if (chargeTicks <= 0.0D || EnergyModifiers.hasUnlimitedEnergy(caster.entity())) {
            return true;
        }
        double rawCost = chargeTicks * 100.0D / Math.max(1, maximumChargeTicks);
        double cost = MobVSystemManager.adjustResourceCost(mob, rawCost);
        return caster.resources().tryConsume(ModPowers.KIMIKO.getId(), cost);
    }

    /**
     * Gives back what spendChestCharge would take for these chargeTicks, capped at maximumEnergy,
     * and forces an energy sync.
     */
    public static void refundChestCharge(class_3222 player, double chargeTicks, int maximumChargeTicks) {
        if (chargeTicks <= 0.0D || EnergyModifiers.hasUnlimitedEnergy(player)) {
            return;
        }
        State state = state(player);
        state.energy = Math.min(KimikoConfig.current().maximumEnergy,
                state.energy + chargeTicks * 100.0D / Math.max(1, maximumChargeTicks));
        sendEnergy(player, state, true);
    }

    /**
     * Writes the refund straight into caster.resources() with set, with no cap applied here.
     */
    public static void refundChestCharge(PowerCaster caster, double chargeTicks, int maximumChargeTicks) {
        if (caster == null || chargeTicks <= 0.0D || EnergyModifiers.hasUnlimitedEnergy(caster.entity())) {
            return;
        }
        double refund = chargeTicks * 100.0D / Math.max(1, maximumChargeTicks);
        caster.resources().set(ModPowers.KIMIKO.getId(), caster.resources().get(ModPowers.KIMIKO.getId()) + refund);
    }

    /**
     * Returns true when the player is or becomes downed; unlike the PowerCaster overload, a player
     * already downed also gets true. finalizingDeath, a revive within reviveCooldownTicks, or
     * incomingDamage below method_6032 plus method_6067 give false.
     */
    public static boolean tryEnterDowned(class_3222 player, class_1282 source, float incomingDamage) {
        if (!PowerAbilityAccess.has(player, ModPowers.KIMIKO) || isHardDeath(source)) {
            return false;
        }
        State state = state(player);
        if (state.finalizingDeath) {
            return false;
        }
        if (state.downed) {
            return true;
        }
        if (state.lastReviveTick > 0L && player.method_51469().method_8510()
                - state.lastReviveTick < KimikoConfig.current().reviveCooldownTicks) {
            return false;
        }
        if (incomingDamage < player.method_6032() + player.method_6067()) {
            return false;
        }
        state.downed = true;
        state.actualDeathProcessed = false;
        state.downedTicks = KimikoConfig.current().reviveWindowTicks;
        state.lethalSource = source;
        state.downedPosition = player.method_19538();
        state.regenerating = false;
        state.radiationHeld = false;
        player.method_6075();
        player.method_18799(class_243.field_1353);
        SoldierBoyManager.stop(player);
        // The owning player gets the remaining ticks through sendDowned, while trackers only get
        // the flag through broadcastDownedState.
        KimikoNetworking.sendDowned(player, true, state.downedTicks);
        KimikoNetworking.broadcastDownedState(player, true);
        // Every class_1308 within 128 whose method_5968 is this player lets go of it.
        clearMobAttackers(player);
        return true;
    }

    /**
     * Differs from tryEnterDowned: there is no incomingDamage test and method_6033 is set to 1.0.
     * When the player is already downed, the running countdown is kept and the downed packets are
     * sent again.
     */
    public static boolean tryEnterDownedFromDeath(class_3222 player, class_1282 source) {
        if (!PowerAbilityAccess.has(player, ModPowers.KIMIKO) || isHardDeath(source)) {
            return false;
        }
        State state = state(player);
        if (state.finalizingDeath) {
            return false;
        }
        if (state.lastReviveTick > 0L && player.method_51469().method_8510()
                - state.lastReviveTick < KimikoConfig.current().reviveCooldownTicks) {
            return false;
        }
        if (!state.downed) {
            state.downed = true;
            state.actualDeathProcessed = false;
            state.downedTicks = KimikoConfig.current().reviveWindowTicks;
            state.lethalSource = source;
            state.downedPosition = player.method_19538();
            state.regenerating = false;
            state.radiationHeld = false;
            state.radiationHeldTicks = 0;
            SoldierBoyManager.stop(player);
        }
        player.method_6033(1.0F);
        player.method_18799(class_243.field_1353);
        player.method_6075();
        KimikoNetworking.sendDowned(player, true, state.downedTicks);
        KimikoNetworking.broadcastDownedState(player, true);
        clearMobAttackers(player);
        return true;
    }

    public static boolean isDowned(class_3222 player) {
        State state = STATES.get(player.method_5667());
        return state != null && state.downed;
    }

    /**
     * Does nothing unless the player is downed and PowerAbilityAccess still reports KIMIKO.
     * Otherwise it clears the downed and death flags, restores half of method_6063 and starts the
     * revive cooldown.
     */
    public static void requestRevive(class_3222 player) {
        State state = STATES.get(player.method_5667());
        if (state == null || !state.downed || !PowerAbilityAccess.has(player, ModPowers.KIMIKO)) {
            return;
        }
        state.downed = false;
        state.actualDeathProcessed = false;
        state.lethalSource = null;
        state.lastReviveTick = player.method_51469().method_8510();
        player.method_6033(player.method_6063() / 2.0F);
        player.method_18799(class_243.field_1353);
        KimikoNetworking.sendDowned(player, false, 0);
        KimikoNetworking.broadcastDownedState(player, false);
        player.method_51469().method_8396(null, player.method_24515(),
                class_3417.field_23116, class_3419.field_15248, 1.0F, 1.35F);
        player.method_51469().method_14199(RADIATION_PARTICLE, player.method_23317(), player.method_23323(0.5D), player.method_23321(), 45, 0.6D, 0.9D, 0.6D, 0.08D);
    }

    /**
     * Action blocking is exactly the downed flag.
     */
    public static boolean blocksAction(class_3222 player) {
        return isDowned(player);
    }

    /**
     * A downed entity of any type is excluded, and a class_3222 stays excluded after
     * beginActualDeath until COPY_FROM resets the flag or the State is removed.
     */
    public static boolean blocksMobTargeting(class_1309 target) {
        if (target == null) {
            return false;
        }
        State state = STATES.get(target.method_5667());
        return state != null && (state.downed || target instanceof class_3222 && state.actualDeathProcessed);
    }

    public static boolean isActualDeathProcessed(class_3222 player) {
        State state = STATES.get(player.method_5667());
        return state != null && state.actualDeathProcessed;
    }

    /**
     * Wipes the downed fields so tick no longer pins the player, sets actualDeathProcessed so
     * blocksMobTargeting holds, and clears attackers.
     */
    public static void beginActualDeath(class_3222 player) {
        State state = STATES.get(player.method_5667());
        if (state == null) {
            return;
        }
        state.actualDeathProcessed = true;
        state.downed = false;
        state.downedTicks = 0;
        state.downedPosition = null;
        state.lethalSource = null;
        clearMobAttackers(player);
    }

    /**
     * Clears downed and the stored source but, unlike beginActualDeath, leaves downedTicks,
     * downedPosition and actualDeathProcessed as they are; SoldierBoyManager.stop runs even
     * without a State.
     */
    public static void onActualDeath(class_3222 player) {
        State state = STATES.get(player.method_5667());
        if (state != null) {
            state.downed = false;
            state.lethalSource = null;
        }
        SoldierBoyManager.stop(player);
    }

    /**
     * Each call pins the player at downedPosition through method_5814 and counts down. Packets go
     * out only when downedTicks is a multiple of 5: with reviveWindowTicks of 100 they go at 95,
     * 90 and so on down to 0, where finalizeDeath also runs. There is no autoRevive branch on this
     * path.
     */
    private static void tickDowned(class_3222 player, State state) {
        player.method_6075();
        player.method_18799(class_243.field_1353);
        if (state.downedPosition != null) {
            player.method_5814(state.downedPosition.field_1352,
                    state.downedPosition.field_1351, state.downedPosition.field_1350);
        }
        state.downedTicks--;
        if (state.downedTicks % 5 == 0) {
            KimikoNetworking.sendDowned(player, true, state.downedTicks);
            KimikoNetworking.broadcastDownedState(player, true);
        }
        if (state.downedTicks <= 0) {
            finalizeDeath(player, state);
        }
    }

    /**
     * finalizingDeath guards re-entry: while method_5643 with Float.MAX_VALUE runs, tryEnterDowned
     * and tryEnterDownedFromDeath both see the flag and return false, so this damage does not
     * start a new downed phase. downed is cleared and clients are told before the damage.
     */
    private static void finalizeDeath(class_3222 player, State state) {
        if (state.finalizingDeath) {
            return;
        }
        state.downed = false;
        state.finalizingDeath = true;
        KimikoNetworking.sendDowned(player, false, 0);
        KimikoNetworking.broadcastDownedState(player, false);
        class_1282 source = state.lethalSource == null
                ? player.method_48923().method_51847() : state.lethalSource;
        state.lethalSource = null;
        player.method_5643(source, Float.MAX_VALUE);
        state.finalizingDeath = false;
    }

    /**
     * A source matching any of these three checks makes every downed-entry method return false.
     */
    private static boolean isHardDeath(class_1282 source) {
        return source.method_48789(class_8103.field_42242)
                || source.method_49708(class_8111.field_42347)
                || source.method_49708(class_8111.field_44869);
    }

    /**
     * Candidates come from the box grown by radius and are kept only if method_5858 to the player
     * is within radius*radius. For each one, field_6008 is zeroed before the hit, the value from
     * method_18798 is saved and written back with method_18799 afterward, and field_6037 is set.
     */
    private static void radiationPulse(class_3222 player, double radius, double damage, boolean active) {
        if (radius <= 0.0D) {
            return;
        }
        class_3218 world = player.method_51469();
        class_238 box = player.method_5829().method_1014(radius);
        for (class_1309 target : world.method_8390(class_1309.class, box,
                entity -> entity != player && entity.method_5805() && !entity.method_7325()
                        && entity.method_5858(player) <= radius * radius)) {
            class_243 velocityBeforeDamage = target.method_18798();
            target.field_6008 = 0;
            target.method_5643(ModDamageTypes.source(world, ModDamageTypes.KIMIKO_RADIATION, player), (float) damage);
            target.method_18799(velocityBeforeDamage);
            target.field_6037 = true;
        }
        if (active) {
            // The burst count is 10 plus method_43048(6), sent to clients through
            // spawnRadiationBurst.
            spawnRadiationBurst(player, 10 + player.method_6051().method_43048(6), radius);
        }
        if (active) {
            world.method_8396(null, player.method_24515(), class_3417.field_23116,
                    class_3419.field_15248, 0.65F, 0.65F);
        }
    }

    /**
     * Searches a box grown by 128 around the player for class_1308 whose method_5968 is the
     * player, then calls method_5980(null) and method_5942().method_6340() on each.
     */
    private static void clearMobAttackers(class_3222 player) {
        class_238 area = player.method_5829().method_1014(128.0D);
        for (class_1308 mob : player.method_51469().method_8390(class_1308.class, area,
                candidate -> candidate.method_5968() == player)) {
            mob.method_5980(null);
            mob.method_5942().method_6340();
        }
    }

    /**
     * Same pulse for any class_1309 source; it does nothing unless the source's world is a
     * class_3218. triggerPassiveRadiation passes active false, so passive pulses deal damage with
     * no burst packet or sound.
     */
    private static void radiationPulse(class_1309 source, double radius, double damage, boolean active) {
        if (radius <= 0.0D || !(source.method_37908() instanceof class_3218 world)) {
            return;
        }
        class_238 box = source.method_5829().method_1014(radius);
        for (class_1309 target : world.method_8390(class_1309.class, box,
                entity -> entity != source && entity.method_5805() && !entity.method_7325()
                        && entity.method_5858(source) <= radius * radius)) {
            class_243 velocity = target.method_18798();
            target.field_6008 = 0;
            target.method_5643(ModDamageTypes.source(world, ModDamageTypes.KIMIKO_RADIATION, source), (float) damage);
            target.method_18799(velocity);
            target.field_6037 = true;
        }
        if (active) {
            class_243 center = new class_243(source.method_23317(), source.method_23323(0.5D), source.method_23321());
            KimikoNetworking.sendRadiationBurst(source, center, radius,
                    10 + source.method_6051().method_43048(6));
            world.method_8396(null, source.method_24515(), class_3417.field_23116,
                    class_3419.field_15248, 0.65F, 0.65F);
        }
    }

    private static void spawnRadiationBurst(class_3222 player, int count, double radius) {
        class_243 center = new class_243(player.method_23317(), player.method_23323(0.5D), player.method_23321());
        KimikoNetworking.sendRadiationBurst(player, center, radius, count);
    }

    /**
     * The maximum is raised to the minimum when configured lower, so the bound passed to
     * method_43048 is at least 1. For 40 and 100 the bound is 61, added to 40.
     */
    private static int randomPassiveDelay(class_3222 player, KimikoConfig config) {
        int minimum = config.passiveRadiationMinimumIntervalTicks;
        int maximum = Math.max(minimum, config.passiveRadiationMaximumIntervalTicks);
        return minimum + player.method_6051().method_43048(maximum - minimum + 1);
    }

    /**
     * Same draw as the class_3222 overload; randomPassiveRadiationDelay reaches it with the
     * current config.
     */
    private static int randomPassiveDelay(class_1309 entity, KimikoConfig config) {
        int minimum = config.passiveRadiationMinimumIntervalTicks;
        int maximum = Math.max(minimum, config.passiveRadiationMaximumIntervalTicks);
        return minimum + entity.method_6051().method_43048(maximum - minimum + 1);
    }

    public static int randomPassiveRadiationDelay(class_1309 entity) {
        return randomPassiveDelay(entity, KimikoConfig.current());
    }

    /**
     * Runs only when the RADIATION_AURA passive is unlocked for this entity; then one
     * passive-strength pulse and one particle follow.
     */
    public static void triggerPassiveRadiation(class_1309 entity) {
        if (!AbilityRequirementRegistry.isPassiveUnlocked(entity, ModPowers.KIMIKO.getId(),
                PassiveRegistry.RADIATION_AURA.id())) {
            return;
        }
        KimikoConfig config = KimikoConfig.current();
        radiationPulse(entity, config.passiveRadiationRadius, config.passiveRadiationDamage, false);
        spawnPassiveRadiationParticle(entity, config.passiveRadiationRadius);
    }

    /**
     * The point lies on a disc around the player: a random angle, and a distance of the square
     * root of a draw times radius, which spreads points evenly over the disc's area instead of
     * crowding the center. The height adds 0.15 plus a draw times the larger of 0.8 and
     * method_17682.
     */
    private static void spawnPassiveRadiationParticle(class_3222 player, double radius) {
        if (radius <= 0.0D) {
            return;
        }
        double angle = player.method_6051().method_43058() * Math.PI * 2.0D;
        double distance = Math.sqrt(player.method_6051().method_43058()) * radius;
        double x = player.method_23317() + Math.cos(angle) * distance;
        double z = player.method_23321() + Math.sin(angle) * distance;
        double y = player.method_23318() + 0.15D
                + player.method_6051().method_43058() * Math.max(0.8D, player.method_17682());
        player.method_51469().method_14199(RADIATION_PARTICLE, x, y, z, 1, 0.02D, 0.04D, 0.02D, 0.01D);
    }

    /**
     * Same placement as the class_3222 overload, skipped unless the entity's world is a
     * class_3218.
     */
    private static void spawnPassiveRadiationParticle(class_1309 entity, double radius) {
        if (radius <= 0.0D || !(entity.method_37908() instanceof class_3218 world)) {
            return;
        }
        double angle = entity.method_6051().method_43058() * Math.PI * 2.0D;
        double distance = Math.sqrt(entity.method_6051().method_43058()) * radius;
        double x = entity.method_23317() + Math.cos(angle) * distance;
        double z = entity.method_23321() + Math.sin(angle) * distance;
        double y = entity.method_23318() + 0.15D
                + entity.method_6051().method_43058() * Math.max(0.8D, entity.method_17682());
        world.method_14199(RADIATION_PARTICLE, x, y, z, 1, 0.02D, 0.04D, 0.02D, 0.01D);
    }

    /**
     * The amount is adjusted by VSystemManager first. An adjusted amount of 0 or less, or
     * unlimited energy, succeeds at no cost, refilling the pool in the unlimited case. The 0.00001
     * tolerance lets 4.999999 energy pay a cost of 5, with the result clamped at 0. Only a real
     * spend moves lastUseTick, which restarts the recharge delay, and forces a sync.
     */
    private static boolean spendEnergy(class_3222 player, State state, double amount) {
        amount = VSystemManager.adjustResourceCost(player, amount);
        if (amount <= 0.0D || EnergyModifiers.hasUnlimitedEnergy(player)) {
            if (EnergyModifiers.hasUnlimitedEnergy(player)) {
                state.energy = KimikoConfig.current().maximumEnergy;
            }
            return true;
        }
        if (state.energy + 0.00001D < amount) {
            return false;
        }
        state.energy = Math.max(0.0D, state.energy - amount);
        state.lastUseTick = player.method_51469().method_8510();
        sendEnergy(player, state, true);
        return true;
    }

    /**
     * The modifier value is method_6201 times (maximumHealthMultiplier minus 1): a base of 20 and
     * a multiplier of 2 give 20. When the existing modifier already matches within 0.00001 nothing
     * changes, so calling this every tick costs one lookup. Otherwise the ratio of method_6032 to
     * method_6063 is taken before the swap and applied after, floored at 1.0: a ratio of 0.5 and a
     * new method_6063 of 40 give 20.
     */
    private static void applyMaximumHealth(class_3222 player) {
        class_1324 attribute = player.method_5996(class_5134.field_23716);
        if (attribute == null) {
            return;
        }
        double desired = attribute.method_6201() * (KimikoConfig.current().maximumHealthMultiplier - 1.0D);
        class_1322 current = attribute.method_6199(MAX_HEALTH_MODIFIER_ID);
        if (current != null && Math.abs(current.method_6186() - desired) < 0.00001D) {
            return;
        }
        // A method_6063 of 0 or less uses a ratio of 1 instead of dividing by it.
        float ratio = player.method_6063() <= 0.0F ? 1.0F : player.method_6032() / player.method_6063();
        if (current != null) {
            attribute.method_6200(MAX_HEALTH_MODIFIER_ID);
        }
        attribute.method_26837(new class_1322(MAX_HEALTH_MODIFIER_ID, "Kimiko maximum health", desired,
                class_1322.class_1323.field_6328));
        player.method_6033(Math.max(1.0F, player.method_6063() * ratio));
    }

    /**
     * Does nothing when the modifier is absent; otherwise keeps the same ratio as
     * applyMaximumHealth, floored at 1.0.
     */
    private static void removeMaximumHealth(class_3222 player) {
        class_1324 attribute = player.method_5996(class_5134.field_23716);
        if (attribute == null || attribute.method_6199(MAX_HEALTH_MODIFIER_ID) == null) {
            return;
        }
        float ratio = player.method_6063() <= 0.0F ? 1.0F : player.method_6032() / player.method_6063();
        attribute.method_6200(MAX_HEALTH_MODIFIER_ID);
        player.method_6033(Math.max(1.0F, player.method_6063() * ratio));
    }

    /**
     * Gate for class_3222 input: method_5805 true, KIMIKO through PowerAbilityAccess, not silenced
     * and not downed.
     */
    private static boolean isUsable(class_3222 player) {
        return player.method_5805() && PowerAbilityAccess.has(player, ModPowers.KIMIKO)
                && !PowerSilenceManager.isSilenced(player) && !isDowned(player);
    }

    /**
     * A new State starts with a full pool of maximumEnergy as read when it is created.
     */
    private static State state(class_3222 player) {
        return STATES.computeIfAbsent(player.method_5667(),
                ignored -> new State(KimikoConfig.current().maximumEnergy));
    }

    /**
     * Reading creates a State if none exists, so the first read returns the full maximum.
     */
    public static double passiveEnergy(class_3222 player) {
        return state(player).energy;
    }

    /**
     * Clamps into 0 to maximumEnergy and sends nothing; the next tick's sendEnergy picks the
     * change up once it differs by 0.05.
     */
    public static void setPassiveEnergy(class_3222 player, double value) {
        KimikoConfig config = KimikoConfig.current();
        state(player).energy = Math.max(0.0D, Math.min(config.maximumEnergy, value));
    }

    public static double passiveMaximumEnergy() {
        return KimikoConfig.current().maximumEnergy;
    }

    /**
     * UUID form used by the PowerCaster path, with the same map and the same starting energy as
     * state(class_3222).
     */
    private static State state(UUID uuid) {
        return STATES.computeIfAbsent(uuid, ignored -> new State(KimikoConfig.current().maximumEnergy));
    }

    /**
     * Unforced calls send only after energy drifts 0.05 from the last synced value. Since
     * lastSyncedEnergy starts at -1, the first call sends whenever energy is 0 or more.
     */
    private static void sendEnergy(class_3222 player, State state, boolean force) {
        if (force || Math.abs(state.energy - state.lastSyncedEnergy) >= 0.05D) {
            state.lastSyncedEnergy = state.energy;
            KimikoNetworking.sendEnergy(player, state.energy, KimikoConfig.current().maximumEnergy);
        }
    }

    /**
     * Removing the State resets everything, including energy, which starts at maximumEnergy again
     * if the State is recreated.
     */
    private static void clear(class_3222 player, boolean notifyClient) {
        STATES.remove(player.method_5667());
        if (notifyClient) {
            KimikoNetworking.sendDowned(player, false, 0);
            KimikoNetworking.broadcastDownedState(player, false);
        }
    }

    /**
     * Per-entity record shared by both paths. PowerCaster entities keep their energy in
     * caster.resources(), so energy and the sync fields are used only on the class_3222 path.
     */
    private static final class State {
        private double energy;
        /**
         * Starts at -1 so the first unforced sendEnergy sees a difference.
         */
        private double lastSyncedEnergy = -1.0D;
        private long lastUseTick;
        private long lastReviveTick;
        private boolean regenerating;
        private boolean automaticRegeneration;
        private boolean radiationHeld;
        /**
         * Ticks since the press, compared against TAP_THRESHOLD_TICKS to tell taps from holds.
         */
        private int radiationHeldTicks;
        private boolean downed;
        /**
         * Remaining ticks in the downed countdown, set from reviveWindowTicks.
         */
        private int downedTicks;
        private class_243 downedPosition;
        private class_1282 lethalSource;
        /**
         * Raised only while finalizeDeath or the mob tickDowned deals the final damage.
         */
        private boolean finalizingDeath;
        /**
         * Set by beginActualDeath and cleared by COPY_FROM and by each downed entry.
         */
        private boolean actualDeathProcessed;
        private long nextPassiveRadiationTick;
        private long nextAmbientParticleTick;
        /**
         * Earliest tick at which setRadiationActive allows the next tap pulse.
         */
        private long nextTapRadiationTick;
        private long nextFullHealthMessageTick;
        /**
         * Long.MIN_VALUE, so the first tick(PowerCaster) call does not match and goes on.
         */
        private long lastMobTick = Long.MIN_VALUE;

        private State(double energy) {
            this.energy = energy;
        }
    }
}
