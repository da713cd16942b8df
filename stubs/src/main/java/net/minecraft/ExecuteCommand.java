// Stand-in for the game's ExecuteCommand (Minecraft 1.20.1, yarn name net.minecraft.server.command.ExecuteCommand; its intermediary name is not in mc-names.tsv): only /execute in <dimension> run <command>.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class ExecuteCommand {
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("execute").requires(source -> source.method_9259(2))
                .then(class_2170.method_9247("in")
                        .then(class_2170.method_9244("dimension", IdentifierArgumentType.identifier())
                                .then(class_2170.method_9247("run")
                                        .then(class_2170.method_9244("command", StringArgumentType.greedyString())
                                                .executes(context -> execute(context.getSource(), IdentifierArgumentType.getIdentifier(context, "dimension"),
                                                        StringArgumentType.getString(context, "command"))))))));
    }

    /** Runs the command with the source moved into that dimension's world (same position). */
    private static int execute(class_2168 source, class_2960 dimension, String command) throws CommandSyntaxException {
        for (class_3218 world : source.method_9211().method_3738()) {
            if (world.method_27983().method_29177().equals(dimension)) return source.method_9211().method_3734().method_44252(source.method_9227(world), command);
        }
        throw new SimpleCommandExceptionType(class_2561.method_43469("argument.dimension.invalid", new Object[]{dimension.toString()})).create();
    }
}
