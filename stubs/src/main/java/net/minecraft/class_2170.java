// Stand-in for the game's CommandManager (Minecraft 1.20.1, intermediary name class_2170).
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

public class class_2170 {
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    /** The game's own commands (the plain forms the host needs), then the mods' through Fabric's callback. */
    public class_2170(class_2170.class_5364 environment, class_7157 registryAccess) {
        // Only these ten built-in commands exist here; the game registers its full set.
        GiveCommand.register(dispatcher);
        SummonCommand.register(dispatcher);
        SetBlockCommand.register(dispatcher);
        TeleportCommand.register(dispatcher);
        KillCommand.register(dispatcher);
        DamageCommand.register(dispatcher);
        GameModeCommand.register(dispatcher);
        ExecuteCommand.register(dispatcher);
        OpCommand.register(dispatcher);
        DeOpCommand.register(dispatcher);
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, registryAccess, environment);
    }

    public CommandDispatcher<class_2168> method_9235() { return dispatcher; }

    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Runs a command line (with or without its slash); a failure goes to the source as an error. */
    public int method_44252(class_2168 source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        return this.method_9249(dispatcher.parse(line, source), line);
    }

    public int method_9249(ParseResults<class_2168> parse, String command) {
        class_2168 source = parse.getContext().getSource();
        try {
            return dispatcher.execute(parse);
        } catch (CommandSyntaxException exception) {
            // Brigadier's getMessage already includes the position and input context. The game
            // sends the raw message and then a separate context line.
            source.method_9213(class_2561.method_43470(exception.getMessage()));
            return 0;
        } catch (RuntimeException exception) {
            String message = exception.getMessage() == null ? exception.getClass().getName() : exception.getMessage();
            source.method_9213(class_2561.method_43469("command.failed", new Object[]{message}));
            return 0;
        }
    }

    public static enum class_5364 {
        field_25419, field_25420, field_25421;
    }
}
