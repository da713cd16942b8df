/*
 * Adds an operator-only /thirdimpact command whose start and stop subcommands hand the source's
 * server to ThirdImpactManager. Each reports the outcome to the sender and returns 1 on success or
 * 0 when the manager refuses.
 */
package lorvalin.compoundv.thirdimpact;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

/**
 * Operator commands {@code /thirdimpact start} and {@code /thirdimpact stop}.
 */
public final class ThirdImpactCommands {
    private static final int REQUIRED_PERMISSION_LEVEL = 2;

    private ThirdImpactCommands() {
    }

    public static void register() {
        // The permission check sits on the root literal, so both subcommands need level 2.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                dispatcher.register(class_2170.method_9247("thirdimpact")
                        .requires(source -> source.method_9259(REQUIRED_PERMISSION_LEVEL))
                        .then(class_2170.method_9247("start").executes(context -> start(context.getSource())))
                        .then(class_2170.method_9247("stop").executes(context -> stop(context.getSource())))));
    }

    private static int start(class_2168 source) {
        // The manager returns false while an event is already active; the error message and result
        // 0 mark the command as failed.
        if (!ThirdImpactManager.start(source.method_9211())) {
            source.method_9213(class_2561.method_43470("Third Impact is already under way."));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470("Third Impact has begun."), true);
        return 1;
    }

    private static int stop(class_2168 source) {
        // False here means no event is running, so there is nothing to stop.
        if (!ThirdImpactManager.stop(source.method_9211())) {
            source.method_9213(class_2561.method_43470("Third Impact is not under way."));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470("Third Impact has been stopped."), true);
        return 1;
    }
}
