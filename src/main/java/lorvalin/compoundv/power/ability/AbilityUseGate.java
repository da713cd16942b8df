/*
 * Combines availability and cooldown into one READY, COOLDOWN or BLOCKED result, and tryStart also
 * starts the cooldown when the ability is ready.
 */
package lorvalin.compoundv.power.ability;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class AbilityUseGate {
    private AbilityUseGate() {
    }

    public static Result evaluate(class_3222 player, AbilityKey key) {
        class_2960 blockedReason = AbilityAvailabilityManager.blockedReason(player, key);
        int cooldownTicks = AbilityCooldownManager.remainingTicks(player, key);
        // A block wins over a cooldown, but the result still reports the remaining cooldown ticks.
        if (blockedReason != null) {
            return new Result(State.BLOCKED, cooldownTicks, blockedReason);
        }
        if (cooldownTicks > 0) {
            return new Result(State.COOLDOWN, cooldownTicks, null);
        }
        return new Result(State.READY, 0, null);
    }

    public static Result tryStart(class_3222 player, AbilityKey key, int cooldownTicks) {
        Result result = evaluate(player, key);
        // Only a READY result with a positive duration sets a cooldown, and the returned result
        // describes the state before it was set.
        if (result.allowed() && cooldownTicks > 0) {
            AbilityCooldownManager.set(player, key, cooldownTicks);
        }
        return result;
    }

    public enum State {
        READY,
        COOLDOWN,
        BLOCKED
    }

    public record Result(State state, int cooldownTicks, class_2960 reasonId) {
        public boolean allowed() {
            return state == State.READY;
        }
    }
}
