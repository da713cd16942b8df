/*
 * Registers a badomen command tree with apply, remove and clear subcommands, each taking a player
 * selector. Each executor loops over the selected players, delegates to DeepManager, counts what
 * changed, sends a translated feedback message with that count and returns the count as the
 * command result.
 */
package lorvalin.compoundv.deep;

import java.util.Collection;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Operator commands for Bad Omen: apply and remove the administrator's mark, or clear every
 * mark a player carries, whoever set it.
 */
public final class DeepBadOmenCommands {
    /**
     * Checked once, on the root literal, so it guards all three subcommands.
     */
    private static final int REQUIRED_PERMISSION_LEVEL = 2;

    private DeepBadOmenCommands() {
    }

    public static void register() {
        // The tree is added whenever the callback fires, not when register() itself is called.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                dispatcher.register(class_2170.method_9247("badomen")
                        .requires(source -> source.method_9259(REQUIRED_PERMISSION_LEVEL))
                        .then(class_2170.method_9247("apply")
                                .then(class_2170.method_9244("targets", class_2186.method_9308())
                                        .executes(context -> apply(context.getSource(), class_2186.method_9312(context, "targets")))))
                        .then(class_2170.method_9247("remove")
                                .then(class_2170.method_9244("targets", class_2186.method_9308())
                                        .executes(context -> remove(context.getSource(), class_2186.method_9312(context, "targets")))))
                        .then(class_2170.method_9247("clear")
                                .then(class_2170.method_9244("targets", class_2186.method_9308())
                                        .executes(context -> clear(context.getSource(), class_2186.method_9312(context, "targets")))))));
    }

    /**
     * Returns the number of targets that newly received the administrator's mark.
     */
    private static int apply(class_2168 source, Collection<class_3222> targets) {
        int changed = 0;
        for (class_3222 target : targets) {
            // Players who already carry the administrator's mark return false and are not counted.
            if (DeepManager.applyBadOmen(target, DeepManager.ADMIN_BAD_OMEN_SOURCE)) {
                changed++;
            }
        }
        // The counter is copied to an effectively final local because the feedback lambda cannot
        // capture a variable that changes in the loop.
        int result = changed;
        source.method_9226(() -> class_2561.method_43469("command.compoundv.bad_omen.applied", result), true);
        // The count is the command's result, so it is zero when no target changed.
        return changed;
    }

    /**
     * Removes only the administrator's mark, so marks set by The Deep or by sea reputation stay.
     */
    private static int remove(class_2168 source, Collection<class_3222> targets) {
        int changed = 0;
        for (class_3222 target : targets) {
            if (DeepManager.removeBadOmen(target, DeepManager.ADMIN_BAD_OMEN_SOURCE)) {
                changed++;
            }
        }
        int result = changed;
        source.method_9226(() -> class_2561.method_43469("command.compoundv.bad_omen.removed", result), true);
        return changed;
    }

    /**
     * Returns the number of marks removed across all targets.
     */
    private static int clear(class_2168 source, Collection<class_3222> targets) {
        int removed = 0;
        for (class_3222 target : targets) {
            // Counts marks rather than players, so the sum can exceed the target count: two
            // players with two marks each give 4 for 2 targets, and the message shows both
            // numbers.
            removed += DeepManager.clearBadOmen(target);
        }
        int result = removed;
        source.method_9226(() -> class_2561.method_43469("command.compoundv.bad_omen.cleared", result, targets.size()), true);
        return removed;
    }
}
