/*
 * Registers a ptest command behind a permission check. The bare form and the on subcommand enable
 * the ShifterMobManager player-copy test rule, off disables it, and status reports it. Both
 * handlers get the server from the command source and send feedback text.
 */
package lorvalin.compoundv.shifter;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

/** Operator command that toggles the shifter player-copy test rule. */
public final class ShifterTestCommands {
    private ShifterTestCommands() {
    }

    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> register(dispatcher));
    }

    private static void register(CommandDispatcher<class_2168> dispatcher) {
        // The bare command does the same as ptest on.
        dispatcher.register(class_2170.method_9247("ptest")
                .requires(source -> source.method_9259(2))
                .executes(context -> set(context.getSource(), true))
                .then(class_2170.method_9247("on")
                        .executes(context -> set(context.getSource(), true)))
                .then(class_2170.method_9247("off")
                        .executes(context -> set(context.getSource(), false)))
                .then(class_2170.method_9247("status")
                        .executes(context -> status(context.getSource()))));
    }

    private static int set(class_2168 source, boolean enabled) {
        // The rule is stored per server, taken from the command source.
        ShifterMobManager.setPlayerTestRule(source.method_9211(), enabled);
        source.method_9226(() -> class_2561.method_43470(enabled
                ? "Shifter player-copy test rule ON: mobs select their tracked player through normal AI and transition."
                : "Shifter player-copy test rule OFF: ordinary disguise selection restored."), true);
        return 1;
    }

    private static int status(class_2168 source) {
        boolean enabled = ShifterMobManager.playerTestRule(source.method_9211());
        source.method_9226(() -> class_2561.method_43470("Shifter player-copy test rule: " + (enabled ? "ON" : "OFF")), false);
        // The result is 1 when the rule is on and 0 when it is off, while set always returns 1.
        return enabled ? 1 : 0;
    }
}
