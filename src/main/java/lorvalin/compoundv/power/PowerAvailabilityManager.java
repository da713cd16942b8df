/*
 * Keeps a server-wide set of disabled power ids in memory, mirrored into a persistent State kept
 * with the world. register wires the lifecycle: the set is loaded on server start and cleared on
 * stop, and players are reconciled on join and when copied to a new player instance. setDisabled
 * updates memory first, then overwrites the stored set, and on disabling strips the power from
 * every loaded player and mob. Reconciling a player removes disabled powers held directly, copied
 * through CopyManager, or held through HarperManager.
 */
package lorvalin.compoundv.power;

import lorvalin.compoundv.copy.CopyManager;
import lorvalin.compoundv.harper.HarperManager;
import lorvalin.compoundv.power.mob.MobPowerManager;

import java.util.LinkedHashSet;
import java.util.Set;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Tracks which powers are disabled and strips them from players and mobs. */
public final class PowerAvailabilityManager {
    private static final String SAVE_KEY = "compoundv_disabled_powers";
    /**
     * Holds canonical ids only; because it is static, it is refilled from State on each server
     * start.
     */
    private static final Set<class_2960> DISABLED = new LinkedHashSet<>();

    private PowerAvailabilityManager() {}

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(PowerAvailabilityManager::load);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> DISABLED.clear());
        // server.execute defers the reconcile into a queued server task instead of running it
        // inside the connection callback.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> reconcile(handler.field_14140)));
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> reconcile(newPlayer));
    }

    public static boolean isEnabled(Power power) {
        return power != null && isEnabled(power.getId());
    }

    public static boolean isEnabled(class_2960 powerId) {
        // A null id counts as not enabled, so isDisabled(null) returns true.
        return powerId != null && !DISABLED.contains(PowerRegistry.canonicalize(powerId));
    }

    public static boolean isDisabled(class_2960 powerId) {
        return !isEnabled(powerId);
    }

    /**
     * Returns an immutable snapshot, so callers cannot change DISABLED through it.
     */
    public static Set<class_2960> disabledPowers() { return Set.copyOf(DISABLED); }

    public static boolean setDisabled(MinecraftServer server, class_2960 powerId, boolean disabled) {
        Power power = PowerRegistry.get(powerId);
        // Unknown ids and powers hidden from acquisition cannot be toggled; the id is
        // canonicalized so that aliases share one entry.
        if (server == null || power == null || power.isHiddenFromAcquisition()) return false;
        class_2960 canonical = PowerRegistry.canonicalize(power.getId());
        boolean changed = disabled ? DISABLED.add(canonical) : DISABLED.remove(canonical);
        // A toggle that changes nothing, such as disabling an already disabled power, returns
        // false and skips the State update.
        if (!changed) return false;

        State state = State.get(server);
        state.replace(DISABLED);
        // Only disabling triggers a sweep; re-enabling does not give stripped powers back.
        if (disabled) reconcileAllLoaded(server, canonical);
        return true;
    }

    public static void reconcile(class_3222 player) {
        if (player == null) return;
        // Iterates over a copy because revoking changes the player's power set during the loop.
        for (class_2960 id : Set.copyOf(PowerManager.getData(player).getPowers())) {
            if (isDisabled(id)) {
                Power power = PowerRegistry.get(id);
                if (power != null) PowerManager.revoke(player, power);
            }
        }
        CopyManager.removeDisabledPowers(player);
        HarperManager.removeDisabledPower(player);
    }

    public static void reconcile(class_1308 mob) {
        if (mob == null || mob.method_37908().method_8608()) return;
        MobPowerManager.removeDisabledPowers(mob);
    }

    private static void reconcileAllLoaded(MinecraftServer server, class_2960 disabledPower) {
        // Reconciles online players first, then walks every entity in each world and reconciles
        // those that are mobs.
        for (class_3222 player : server.method_3760().method_14571()) reconcile(player);
        for (class_3218 world : server.method_3738()) {
            for (class_1297 entity : world.method_27909()) {
                if (entity instanceof class_1308 mob) reconcile(mob);
            }
        }
    }

    /**
     * Replaces the in-memory set with the stored one, then reconciles the players online at
     * start-up.
     */
    private static void load(MinecraftServer server) {
        DISABLED.clear();
        DISABLED.addAll(State.get(server).values());
        server.method_3760().method_14571().forEach(PowerAvailabilityManager::reconcile);
    }

    private static final class State extends class_18 {
        private final Set<class_2960> values = new LinkedHashSet<>();

        private static State get(MinecraftServer server) {
            return server.method_30002().method_17983()
                    .method_17924(State::fromNbt, State::new, SAVE_KEY);
        }

        private Set<class_2960> values() { return Set.copyOf(values); }

        /**
         * Overwrites the whole stored set with the given contents instead of applying a single
         * change.
         */
        private void replace(Set<class_2960> updated) {
            values.clear();
            values.addAll(updated);
            method_80();
        }

        @Override
        public class_2487 method_75(class_2487 nbt) {
            class_2499 list = new class_2499();
            for (class_2960 id : values) list.add(class_2519.method_23256(id.toString()));
            nbt.method_10566("DisabledPowers", list);
            return nbt;
        }

        /**
         * Rebuilds the state from the DisabledPowers string list, dropping unparseable ids,
         * unknown powers and hidden powers, and canonicalizing the rest.
         */
        private static State fromNbt(class_2487 nbt) {
            State state = new State();
            class_2499 list = nbt.method_10554("DisabledPowers", 8);
            for (int i = 0; i < list.size(); i++) {
                class_2960 id = class_2960.method_12829(list.method_10608(i));
                Power power = id == null ? null : PowerRegistry.get(id);
                if (power != null && !power.isHiddenFromAcquisition()) {
                    state.values.add(PowerRegistry.canonicalize(power.getId()));
                }
            }
            return state;
        }
    }
}
