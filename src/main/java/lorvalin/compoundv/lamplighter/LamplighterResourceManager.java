/*
 * Tracks per-player lamplighter energy and fire on the server in a map keyed by player UUID, and
 * mirrors the same resources for non-player casters through their resource store. Players get
 * state when the power is granted or on first lookup, spend energy through tryConsume, and regain
 * it each server tick once the recharge delay has passed since the last spend. The tick handler
 * also prunes stale entries and pushes energy to the client through sync, which throttles updates
 * unless forced. Fire is a separate pool that the idle recharge never raises; addFire fills it and
 * tryConsumeFire drains it.
 */
package lorvalin.compoundv.lamplighter;

import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.passive.energy.EnergyModifiers;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.caster.PowerCaster;
import lorvalin.compoundv.power.mob.MobResourceAccess;
import lorvalin.compoundv.power.mob.MobVSystemManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1308;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

public final class LamplighterResourceManager {
    /**
     * Entries are removed on disconnect, on revoke, or when the tick finds the player gone or
     * without the power.
     */
    private static final Map<UUID, ResourceState> STATES = new HashMap<>();

    private LamplighterResourceManager() {
    }

    public static void register() {
        // Dropping the entry on disconnect means a returning player starts again from a
        // full-energy state created by state() or onGranted.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> STATES.remove(handler.field_14140.method_5667()));
        ServerTickEvents.END_SERVER_TICK.register(LamplighterResourceManager::tick);
    }

    public static void onGranted(class_3222 player) {
        // Granting replaces any existing entry, so energy refills to the configured maximum and
        // fire starts at zero; lastUseTick is set to now so idle recharge waits the full delay.
        ResourceState state = new ResourceState(LamplighterConfig.current().maximumEnergy);
        state.lastUseTick = player.method_51469().method_8510();
        STATES.put(player.method_5667(), state);
        sync(player, state, true);
    }

    public static void onCopied(class_3222 player) {
        // Treated exactly like a fresh grant, so no previous energy or fire carries over.
        onGranted(player);
    }

    public static void onRevoked(class_3222 player) {
        STATES.remove(player.method_5667());
    }

    public static boolean tryConsume(class_3222 player, double rawAmount) {
        // Non-positive amounts always succeed, even without the power; a positive amount without
        // the power fails without touching any state.
        if (!PowerAbilityAccess.has(player, ModPowers.LAMPLIGHTER) || rawAmount <= 0.0D) {
            return rawAmount <= 0.0D;
        }

        LamplighterConfig config = LamplighterConfig.current();
        ResourceState state = state(player);
        // Unlimited energy refills the pool and clears depletion instead of charging anything.
        if (EnergyModifiers.hasUnlimitedEnergy(player)) {
            state.energy = config.maximumEnergy;
            state.depleted = false;
            state.depletionNotified = false;
            sync(player, state, true);
            return true;
        }

        // Small tolerance so floating-point rounding doesn't cause a false depletion.
        double cost = VSystemManager.adjustResourceCost(player, rawAmount);
        // E.g. energy 4.9999995 against cost 5.0 passes, then the subtraction below clamps to 0
        // and marks the player depleted.
        if (state.energy + 0.000001D < cost) {
            // A refused spend flags depleted only when the pool is actually empty, but the message
            // still fires once when some energy remains and is too little.
            state.depleted = state.energy <= 0.0D;
            if (!state.depletionNotified) {
                state.depletionNotified = true;
                notifyDepleted(player, state);
            }
            return false;
        }
        state.energy = Math.max(0.0D, state.energy - cost);
        // Only successful spends reset lastUseTick, which restarts the recharge delay.
        state.lastUseTick = player.method_51469().method_8510();
        state.depleted = state.energy <= 0.0D;
        // When a spend empties the pool, the client update arrives through notifyDepleted, and
        // only the first time; later spends that leave it empty send nothing here.
        if (state.depleted) {
            if (!state.depletionNotified) {
                state.depletionNotified = true;
                notifyDepleted(player, state);
            }
        } else {
            // Any spend that leaves energy above zero re-arms the depletion message.
            state.depletionNotified = false;
            sync(player, state, true);
        }
        return true;
    }

    public static double energy(class_3222 player) {
        return state(player).energy;
    }

    public static double fire(class_3222 player) {
        return state(player).fire;
    }

    /**
     * Returns the amount actually added after capping at maximumFire, e.g. fire 95, max 100,
     * amount 10 gives 100 and returns 5.
     */
    public static double addFire(class_3222 player, double amount) {
        if (amount <= 0.0D || !PowerAbilityAccess.has(player, ModPowers.LAMPLIGHTER)) {
            return 0.0D;
        }
        ResourceState state = state(player);
        double before = state.fire;
        state.fire = Math.min(LamplighterConfig.current().maximumFire, state.fire + amount);
        return state.fire - before;
    }

    public static boolean hasFire(class_3222 player, double amount) {
        // Global infinite energy bypasses the check, negative amounts count as zero, and the same
        // tolerance as energy spends applies; no power check is made here.
        return GeneralConfig.infiniteEnergy() || state(player).fire + 0.000001D >= Math.max(0.0D, amount);
    }

    public static boolean tryConsumeFire(class_3222 player, double amount) {
        if (amount <= 0.0D) {
            return true;
        }
        ResourceState state = state(player);
        // Under global infinite energy the pool is topped up instead of drained.
        if (GeneralConfig.infiniteEnergy()) {
            state.fire = LamplighterConfig.current().maximumFire;
            return true;
        }
        if (state.fire + 0.000001D < amount) {
            return false;
        }
        state.fire = Math.max(0.0D, state.fire - amount);
        return true;
    }

    public static boolean tryConsume(PowerCaster caster, double rawAmount) {
        // Same convention as the player overload: non-positive amounts succeed, while null casters
        // or casters without the power fail for positive amounts.
        if (caster == null || rawAmount <= 0.0D || !caster.has(ModPowers.LAMPLIGHTER)) {
            return rawAmount <= 0.0D;
        }
        // Only class_1308 entities are charged, after MobVSystemManager adjusts the cost; any
        // other entity type is refused.
        if (caster.entity() instanceof class_1308 mob) {
            double cost = MobVSystemManager.adjustResourceCost(mob, rawAmount);
            // Caster energy lives under the power's id, while fire and wetness use the
            // MobResourceAccess keys.
            return caster.resources().tryConsume(ModPowers.LAMPLIGHTER.getId(), cost);
        }
        return false;
    }

    public static double energy(PowerCaster caster) {
        return caster == null ? 0.0D : caster.resources().get(ModPowers.LAMPLIGHTER.getId());
    }

    public static double fire(PowerCaster caster) {
        return caster == null ? 0.0D : caster.resources().get(MobResourceAccess.LAMPLIGHTER_FIRE);
    }

    public static double addFire(PowerCaster caster, double amount) {
        if (caster == null || amount <= 0.0D || !caster.has(ModPowers.LAMPLIGHTER)) {
            return 0.0D;
        }
        // Reads back after set so the returned delta reflects what the resource store actually
        // kept.
        double before = fire(caster);
        caster.resources().set(
                MobResourceAccess.LAMPLIGHTER_FIRE,
                Math.min(LamplighterConfig.current().maximumFire, before + amount));
        return fire(caster) - before;
    }

    public static boolean hasFire(PowerCaster caster, double amount) {
        return GeneralConfig.infiniteEnergy()
                || fire(caster) + 0.000001D >= Math.max(0.0D, amount);
    }

    public static boolean tryConsumeFire(PowerCaster caster, double amount) {
        if (amount <= 0.0D) {
            return true;
        }
        if (GeneralConfig.infiniteEnergy()) {
            caster.resources().set(
                    MobResourceAccess.LAMPLIGHTER_FIRE,
                    LamplighterConfig.current().maximumFire);
            return true;
        }
        // hasFire applies the same tolerance, which is why the subtraction below is clamped at
        // zero.
        if (!hasFire(caster, amount)) {
            return false;
        }
        caster.resources().set(
                MobResourceAccess.LAMPLIGHTER_FIRE,
                Math.max(0.0D, fire(caster) - amount));
        return true;
    }

    public static boolean updateWetness(PowerCaster caster) {
        if (caster == null) {
            return false;
        }
        boolean wet = LamplighterFireSource.isWet(caster.entity());
        // Wetness is stored as either 100 or 0, never an in-between value, and the boolean is
        // returned to the caller.
        caster.resources().set(
                MobResourceAccess.LAMPLIGHTER_WETNESS,
                wet ? 100.0D : 0.0D);
        return wet;
    }

    private static void tick(MinecraftServer server) {
        LamplighterConfig config = LamplighterConfig.current();
        // An explicit iterator lets stale entries be removed while looping.
        Iterator<Map.Entry<UUID, ResourceState>> iterator = STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ResourceState> entry = iterator.next();
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            // Entries whose player cannot be looked up, fails method_5805, or lacks the power are
            // dropped; a later state() call recreates them at full energy.
            if (player == null || !player.method_5805() || !PowerAbilityAccess.has(player, ModPowers.LAMPLIGHTER)) {
                iterator.remove();
                continue;
            }

            ResourceState state = entry.getValue();
            long now = player.method_51469().method_8510();
            if (EnergyModifiers.hasUnlimitedEnergy(player)) {
                state.energy = config.maximumEnergy;
                // Energy is topped up here; fire is topped up only when the global infinite-energy
                // setting is also on.
                if (GeneralConfig.infiniteEnergy()) state.fire = config.maximumFire;
                state.depleted = false;
                state.depletionNotified = false;
            } else if (now - state.lastUseTick >= config.rechargeDelayTicks
                    && state.energy < config.maximumEnergy) {
                // Recharge runs each tick once rechargeDelayTicks have passed since the last
                // spend; the per-second rate is split over 20 ticks before EnergyModifiers adjusts
                // it, e.g. 10 per second gives 0.5 per tick before modification.
                state.energy = Math.min(
                        config.maximumEnergy,
                        state.energy + EnergyModifiers.modifyRecharge(
                                player, config.idleRechargePerSecond / 20.0D));
                // Any positive energy clears depletion and re-arms the depletion message.
                if (state.energy > 0.0D) {
                    state.depleted = false;
                    state.depletionNotified = false;
                }
            }
            // Re-clamped every tick so a lowered configured maximum takes effect even without
            // recharge.
            state.energy = Math.min(state.energy, config.maximumEnergy);
            state.fire = Math.min(state.fire, config.maximumFire);
            // Unforced, so sync only sends on a meaningful change or when the heartbeat is due.
            sync(player, state, false);
        }
    }

    private static ResourceState state(class_3222 player) {
        LamplighterConfig config = LamplighterConfig.current();
        // Creates a full-energy state for players with no entry, e.g. after the tick pruned it;
        // the clamping below applies config changes on every read.
        ResourceState state = STATES.computeIfAbsent(
                player.method_5667(),
                ignored -> new ResourceState(config.maximumEnergy));
        state.energy = Math.min(state.energy, config.maximumEnergy);
        state.fire = Math.min(state.fire, config.maximumFire);
        return state;
    }

    /** Sets the current energy, clamped between zero and the configured maximum. */
    public static void setPassiveEnergy(class_3222 player, double value) {
        LamplighterConfig config = LamplighterConfig.current();
        // Leaves lastUseTick, the depletion flags and the client untouched; the next tick's sync
        // sends the value if it moved by 0.05 or more or the heartbeat is due.
        state(player).energy = Math.max(0.0D, Math.min(config.maximumEnergy, value));
    }

    public static double passiveMaximumEnergy() {
        return LamplighterConfig.current().maximumEnergy;
    }

    private static void notifyDepleted(class_3222 player, ResourceState state) {
        // Every caller guards this with depletionNotified, so message and sound play once per
        // depletion; the forced sync then delivers the depleted flag.
        player.method_7353(class_2561.method_43471("message.compoundv.energy_depleted"), true);
        player.method_51469().method_43128(
                null,
                player.method_23317(),
                player.method_23318(),
                player.method_23321(),
                class_3417.field_23117.comp_349(),
                class_3419.field_15248,
                0.85F,
                1.0F);
        sync(player, state, true);
    }

    private static void sync(class_3222 player, ResourceState state, boolean force) {
        long now = player.method_51469().method_8510();
        // Unforced syncs are skipped while a value has been sent before, energy moved less than
        // 0.05, and the heartbeat tick is not yet reached; e.g. 50.00 synced at tick 100, then
        // 50.03 at tick 110 is skipped while tick 120 sends.
        if (!force && state.lastSyncedEnergy >= 0.0D
                && Math.abs(state.energy - state.lastSyncedEnergy) < 0.05D
                && now < state.nextHeartbeatTick) {
            return;
        }
        state.lastSyncedEnergy = state.energy;
        // Each send pushes the next heartbeat 20 ticks out.
        state.nextHeartbeatTick = now + 20L;
        LamplighterResourceNetworking.sendEnergy(
                player,
                (float) state.energy,
                (float) LamplighterConfig.current().maximumEnergy,
                state.depleted);
    }

    private static final class ResourceState {
        private double energy;
        private double fire;
        private long lastUseTick;
        private long nextHeartbeatTick;
        /**
         * -1 marks a state that was never synced, so its first unforced sync always sends.
         */
        private double lastSyncedEnergy = -1.0D;
        private boolean depleted;
        private boolean depletionNotified;

        private ResourceState(double energy) {
            this.energy = energy;
        }
    }
}
