/*
 * Keeps per-player Malchemical energy in a static UUID map, spends it on ability use, recharges it
 * on each server tick after an idle delay, and pushes values to the client through
 * MalchemicalResourceNetworking. Mob casters bypass the map and spend from caster.resources()
 * instead. A map entry is created on grant, or lazily through state(). It is removed on disconnect
 * or revoke, or when the tick finds the player missing, dead or without the power. Sends are
 * throttled by sync unless a caller forces them.
 */
package lorvalin.compoundv.malchemical;

import lorvalin.compoundv.passive.energy.EnergyModifiers;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.caster.PowerCaster;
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
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

/** Server-owned Malchemical energy state and resource access. */
public final class MalchemicalResourceManager {
    /**
     * Keyed by player UUID.
     */
    private static final Map<UUID, ResourceState> STATES = new HashMap<>();

    private MalchemicalResourceManager() {
    }

    public static void register() {
        // Drops the disconnecting player's entry so the map does not grow with departed players.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> STATES.remove(handler.field_14140.method_5667()));
        ServerTickEvents.END_SERVER_TICK.register(MalchemicalResourceManager::tick);
    }

    public static void onGranted(class_3222 player) {
        // Granting, and copying through onCopied, always replaces any existing state with full
        // energy.
        ResourceState state = new ResourceState(MalchemicalConfig.current().maximumEnergy);
        STATES.put(player.method_5667(), state);
        sync(player, state, true);
    }

    public static void onCopied(class_3222 player) {
        onGranted(player);
    }

    public static void onRevoked(class_3222 player) {
        STATES.remove(player.method_5667());
    }

    public static boolean tryConsume(class_3222 player, double amount) {
        if (!PowerAbilityAccess.has(player, ModPowers.MALCHEMICAL)) {
            // Without the power, only a zero or negative request succeeds.
            return amount <= 0.0D;
        }
        if (amount <= 0.0D) {
            return true;
        }
        MalchemicalConfig config = MalchemicalConfig.current();
        ResourceState state = state(player);
        // Unlimited energy refills to the maximum and forces a sync on every consume call.
        if (EnergyModifiers.hasUnlimitedEnergy(player)) {
            state.energy = config.maximumEnergy;
            state.depleted = false;
            sync(player, state, true);
            return true;
        }
        // The requested cost is adjusted by VSystemManager before it is compared with stored
        // energy.
        double effectiveAmount = VSystemManager.adjustResourceCost(player, amount);
        // The 0.000001 tolerance lets rounding residue pass: 9.9999999 stored energy still pays a
        // cost of 10, and the Math.max below floors the result at 0.
        if (state.energy + 0.000001D < effectiveAmount) {
            // A failed spend marks depleted only when energy is already at or below zero, but it
            // always notifies and force-syncs.
            state.depleted = state.energy <= 0.0D;
            notifyDepleted(player, state);
            return false;
        }

        state.energy = Math.max(0.0D, state.energy - effectiveAmount);
        // Only a successful spend records the use tick, which restarts the recharge delay.
        state.lastUseTick = player.method_51469().method_8510();
        state.depleted = state.energy <= 0.0D;
        if (state.depleted) {
            notifyDepleted(player, state);
        } else {
            sync(player, state, true);
        }
        return true;
    }

    public static double energy(class_3222 player) {
        return state(player).energy;
    }

    public static boolean tryConsume(PowerCaster caster, double amount) {
        // A null caster, like a non-positive amount, returns true only for a non-positive amount.
        if (caster == null || amount <= 0.0D) {
            return amount <= 0.0D;
        }
        if (!caster.has(ModPowers.MALCHEMICAL)) {
            return false;
        }
        // Only mob entities spend through caster resources; any other caster entity gets false.
        if (caster.entity() instanceof class_1308 mob) {
            double effectiveAmount = MobVSystemManager.adjustResourceCost(mob, amount);
            return caster.resources().tryConsume(ModPowers.MALCHEMICAL.getId(), effectiveAmount);
        }
        return false;
    }

    public static double energy(PowerCaster caster) {
        return caster == null ? 0.0D : caster.resources().get(ModPowers.MALCHEMICAL.getId());
    }

    private static void tick(MinecraftServer server) {
        MalchemicalConfig config = MalchemicalConfig.current();
        Iterator<Map.Entry<UUID, ResourceState>> iterator = STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ResourceState> entry = iterator.next();
            // Entries whose player cannot be found by UUID are removed rather than kept for later.
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            if (player == null || !player.method_5805() || !PowerAbilityAccess.has(player, ModPowers.MALCHEMICAL)) {
                iterator.remove();
                continue;
            }

            ResourceState state = entry.getValue();
            long now = player.method_51469().method_8510();
            if (EnergyModifiers.hasUnlimitedEnergy(player)) {
                state.energy = config.maximumEnergy;
                state.depleted = false;
            } else if (now - state.lastUseTick >= config.rechargeDelayTicks && state.energy < config.maximumEnergy) {
                state.energy = Math.min(config.maximumEnergy, state.energy + EnergyModifiers.modifyRecharge(player, config.idleRechargePerSecond / 20.0D));
                // depleted clears as soon as any energy returns.
                if (state.energy > 0.0D) {
                    state.depleted = false;
                }
            }
            // Clamps again in case a config reload lowered the maximum below the stored energy.
            state.energy = Math.min(state.energy, config.maximumEnergy);
            // Unforced, so the throttle in sync decides whether a packet is sent this tick.
            sync(player, state, false);
        }
    }

    private static ResourceState state(class_3222 player) {
        MalchemicalConfig config = MalchemicalConfig.current();
        // A state created on demand starts full, and stored energy is cut to the current maximum
        // on every lookup.
        ResourceState state = STATES.computeIfAbsent(player.method_5667(), ignored -> new ResourceState(config.maximumEnergy));
        state.energy = Math.min(state.energy, config.maximumEnergy);
        return state;
    }

    public static void setPassiveEnergy(class_3222 player, double energy) {
        MalchemicalConfig config = MalchemicalConfig.current();
        // Clamps into [0, maximum] without changing depleted or the last use tick.
        state(player).energy = Math.max(0.0D, Math.min(config.maximumEnergy, energy));
    }

    public static double passiveMaximumEnergy() {
        return MalchemicalConfig.current().maximumEnergy;
    }

    private static void notifyDepleted(class_3222 player, ResourceState state) {
        player.method_7353(class_2561.method_43471("message.compoundv.energy_depleted"), true);
        // Plays the depletion sound at the player's position in the player's world.
        player.method_51469().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(), class_3417.field_23117.comp_349(), class_3419.field_15248, 0.85F, 1.0F);
        sync(player, state, true);
    }

    private static void sync(class_3222 player, ResourceState state, boolean force) {
        MalchemicalConfig config = MalchemicalConfig.current();
        long now = player.method_51469().method_8510();
        // Skips only when a value was sent before, the change is under 0.05 and the heartbeat tick
        // has not been reached. Example: stored 50.02 against 50.0 sent, at tick 105 with
        // heartbeat 110, is skipped; at tick 110 it is sent.
        if (!force && state.lastSyncedEnergy >= 0.0D
                && Math.abs(state.energy - state.lastSyncedEnergy) < 0.05D
                && now < state.nextHeartbeatTick) {
            return;
        }
        state.lastSyncedEnergy = state.energy;
        // An unforced update therefore goes out at least every 20 ticks while the entry exists.
        state.nextHeartbeatTick = now + 20L;
        MalchemicalResourceNetworking.sendEnergy(player, (float) state.energy, (float) config.maximumEnergy, state.depleted);
    }

    private static final class ResourceState {
        private double energy;
        private long lastUseTick;
        private long nextHeartbeatTick;
        /**
         * -1 marks "never sent", so the first unforced sync always goes through.
         */
        private double lastSyncedEnergy = -1.0D;
        private boolean depleted;

        private ResourceState(double energy) {
            this.energy = energy;
        }
    }
}
