/*
 * Runs Sister Sage's lobotomy on the server. Two static collections keyed by player UUID hold the
 * ticks left and the ids started through forceLobotomy. The cooldown lives in the player's power
 * data and is copied into AbilityCooldownManager on join, after a player copy, and when an
 * activation is refused. tickTimers counts down both the cooldown and the active time; the join,
 * disconnect and copy handlers reset per-session state.
 */
package lorvalin.compoundv.sistersage;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.passive.PassiveNetworking;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.ability.AbilityCooldownManager;
import lorvalin.compoundv.power.ability.AbilityKey;
import lorvalin.compoundv.power.ability.AbilityUseGate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1657;
import net.minecraft.class_3222;

/** Owns lobotomy timing, cancellation, cooldown persistence and client notification. */
public final class SisterSageManager {
    /**
     * A missing key means no lobotomy; the value is the number of ticks left.
     */
    private static final Map<UUID, Integer> ACTIVE_TICKS = new HashMap<>();
    private static final Set<UUID> FORCED_ACTIVE = new HashSet<>();

    private SisterSageManager() {
    }

    public static void register() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            restoreCooldown(handler.field_14140);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> remove(handler.field_14140));
        ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
            // Both collections are keyed by UUID, which the copied player shares, so this ends any
            // running lobotomy across the copy; sendStop tells the new client to end it too.
            remove(oldPlayer);
            restoreCooldown(newPlayer);
            SisterSageNetworking.sendStop(newPlayer);
        });
    }

    public static AbilityKey key() {
        return AbilityKey.of(ModPowers.SISTER_SAGE.getId(), "lobotomy");
    }

    public static boolean activate(class_3222 player) {
        if (!player.method_5805() || !PowerAbilityAccess.has(player, ModPowers.SISTER_SAGE)) {
            return false;
        }
        // The cooldown is stored in power data so death or relog cannot reset it.
        int persistentCooldown = PowerManager.getData(player).getSisterSageLobotomyCooldownTicks();
        if (persistentCooldown > 0) {
            // A refused activation still pushes the stored cooldown into the cooldown manager, so
            // the ability shows as cooling down.
            AbilityCooldownManager.set(player, key(), persistentCooldown);
            return false;
        }
        // The persistent cooldown is written only after the gate allows the use, so a refused
        // attempt leaves it unchanged.
        AbilityUseGate.Result gate = AbilityUseGate.tryStart(
                player,
                key(),
                SisterSageConfig.current().lobotomyCooldownTicks
        );
        if (!gate.allowed()) {
            return false;
        }
        PowerManager.getData(player).setSisterSageLobotomyCooldownTicks(SisterSageConfig.current().lobotomyCooldownTicks);
        // Clearing the forced mark makes this activation end on power revocation, even if it
        // replaces a running forced one.
        FORCED_ACTIVE.remove(player.method_5667());
        startLobotomy(player);
        return true;
    }

    /**
     * Starts a lobotomy without power checks or cooldown; a forced lobotomy
     * is not cancelled when the power is revoked.
     */
    public static boolean forceLobotomy(class_3222 player) {
        if (player == null || !player.method_5805()) {
            return false;
        }
        FORCED_ACTIVE.add(player.method_5667());
        startLobotomy(player);
        return true;
    }

    private static void startLobotomy(class_3222 player) {
        int duration = SisterSageConfig.current().lobotomyDurationTicks;
        ACTIVE_TICKS.put(player.method_5667(), duration);
        PassiveNetworking.sendSnapshot(player);
        // The client gets the duration and a random int as the seed before the damage below is
        // applied.
        SisterSageNetworking.sendStart(player, duration, player.method_6051().method_43054());
        // Starting a lobotomy deals immediate damage.
        player.method_5643(
                ModDamageTypes.source(player.method_51469(), ModDamageTypes.LOBOTOMY),
                2.0f
        );
    }

    public static void tickTimers(class_3222 player) {
        // The cooldown counts down before the active check, so it runs out whether or not a
        // lobotomy is running.
        int cooldown = PowerManager.getData(player).getSisterSageLobotomyCooldownTicks();
        if (cooldown > 0) {
            PowerManager.getData(player).setSisterSageLobotomyCooldownTicks(cooldown - 1);
        }

        Integer active = ACTIVE_TICKS.get(player.method_5667());
        if (active == null) {
            return;
        }
        boolean forced = FORCED_ACTIVE.contains(player.method_5667());
        // Ends on death, on loss of the power unless forced, or when one tick is left. Example:
        // duration 1200 stores 1200, each call subtracts one, and the call that finds 1 stops it,
        // which is the 1200th call; a duration of 1 stops on the first call.
        if (!player.method_5805() || !(forced || PowerAbilityAccess.has(player, ModPowers.SISTER_SAGE)) || active <= 1) {
            stop(player, true);
        } else {
            ACTIVE_TICKS.put(player.method_5667(), active - 1);
        }
    }

    public static void restoreCooldown(class_3222 player) {
        int remaining = PowerManager.getData(player).getSisterSageLobotomyCooldownTicks();
        if (remaining > 0) {
            AbilityCooldownManager.set(player, key(), remaining);
        }
    }

    public static boolean isLobotomyActive(class_1657 player) {
        // Absent players count as 0 ticks, so the result is false.
        return player != null && ACTIVE_TICKS.getOrDefault(player.method_5667(), 0) > 0;
    }

    public static void stop(class_3222 player, boolean notify) {
        FORCED_ACTIVE.remove(player.method_5667());
        // The forced mark is always cleared, but a player with no running lobotomy returns here
        // with no packets, so repeated calls are harmless.
        if (ACTIVE_TICKS.remove(player.method_5667()) == null) {
            return;
        }
        PassiveNetworking.sendSnapshot(player);
        if (notify) {
            SisterSageNetworking.sendStop(player);
        }
    }

    public static void onPowerRevoked(class_3222 player) {
        // A forced lobotomy keeps running after revocation and ends only by time, death or stop.
        if (!FORCED_ACTIVE.contains(player.method_5667())) {
            stop(player, true);
        }
    }

    /**
     * Unlike stop, this sends no snapshot or stop packet.
     */
    public static void remove(class_3222 player) {
        ACTIVE_TICKS.remove(player.method_5667());
        FORCED_ACTIVE.remove(player.method_5667());
    }
}
