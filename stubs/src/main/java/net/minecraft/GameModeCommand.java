// Stand-in for the game's GameModeCommand (Minecraft 1.20.1, yarn name net.minecraft.server.command.GameModeCommand; its intermediary name is not in mc-names.tsv): /gamemode <mode> [targets].
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.util.Collection;
import java.util.List;

public class GameModeCommand {
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        LiteralArgumentBuilder<class_2168> command = class_2170.method_9247("gamemode").requires(source -> source.method_9259(2));
        for (class_1934 mode : class_1934.values()) {
            command.then(class_2170.method_9247(mode.method_8381())
                    .executes(context -> execute(context.getSource(), List.of(context.getSource().method_9207()), mode))
                    .then(class_2170.method_9244("target", class_2186.method_9308())
                            .executes(context -> execute(context.getSource(), class_2186.method_9312(context, "target"), mode))));
        }
        dispatcher.register(command);
    }

    private static int execute(class_2168 source, Collection<class_3222> targets, class_1934 mode) {
        int count = 0;
        for (class_3222 player : targets) {
            if (!player.method_7336(mode)) continue;
            count++;
            class_2561 modeName = class_2561.method_43471("gameMode." + mode.method_8381());
            if (source.method_9228() == player) {
                source.method_9226(() -> class_2561.method_43469("commands.gamemode.success.self", new Object[]{modeName}), true);
            } else {
                // The game also tells the changed player with gameMode.changed when command
                // feedback is on; this stub only reports to the source.
                source.method_9226(() -> class_2561.method_43469("commands.gamemode.success.other", new Object[]{player.method_5476(), modeName}), true);
            }
        }
        return count;
    }
}
