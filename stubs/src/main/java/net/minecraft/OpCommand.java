// Stand-in for the game's OpCommand (Minecraft 1.20.1, yarn name net.minecraft.server.dedicated.command.OpCommand; its intermediary name is not in mc-names.tsv): /op <targets>, at the server's operator level.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;

public class OpCommand {
    private static final SimpleCommandExceptionType ALREADY_OP = new SimpleCommandExceptionType(class_2561.method_43471("commands.op.failed"));

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // Targets here are online players only; the game's /op takes game profiles, so it can also
        // make offline players operators.
        dispatcher.register(class_2170.method_9247("op").requires(source -> source.method_9259(3))
                .then(class_2170.method_9244("targets", class_2186.method_9308())
                        .executes(context -> execute(context.getSource(), class_2186.method_9312(context, "targets")))));
    }

    private static int execute(class_2168 source, Collection<class_3222> targets) throws CommandSyntaxException {
        class_3324 players = source.method_9211().method_3760();
        int count = 0;
        for (class_3222 player : targets) {
            if (players.method_14569(player.method_7334())) continue;
            players.method_14582(player.method_7334());
            count++;
            source.method_9226(() -> class_2561.method_43469("commands.op.success", new Object[]{player.method_5476()}), true);
        }
        if (count == 0) throw ALREADY_OP.create();
        return count;
    }
}
