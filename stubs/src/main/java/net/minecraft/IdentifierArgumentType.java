// Stand-in for the game's IdentifierArgumentType (Minecraft 1.20.1, yarn name net.minecraft.command.argument.IdentifierArgumentType; its intermediary name is not in mc-names.tsv): an id such as minecraft:stone.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class IdentifierArgumentType implements ArgumentType<class_2960> {
    private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(new LiteralMessage("Invalid ID"));

    public static IdentifierArgumentType identifier() { return new IdentifierArgumentType(); }

    public static class_2960 getIdentifier(CommandContext<class_2168> context, String name) {
        return context.getArgument(name, class_2960.class);
    }

    @Override
    public class_2960 parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && (StringReader.isAllowedInUnquotedString(reader.peek()) || reader.peek() == ':' || reader.peek() == '/')) reader.skip();
        class_2960 id = class_2960.method_12829(reader.getString().substring(start, reader.getCursor()));
        if (id == null) {
            reader.setCursor(start);
            throw INVALID.createWithContext(reader);
        }
        return id;
    }

    /** The registry's entry under the id, or an error naming the id with this translation key. */
    static <T> T lookUp(class_2378<T> registry, class_2960 id, String errorKey) throws CommandSyntaxException {
        if (!registry.method_10250(id)) throw new SimpleCommandExceptionType(class_2561.method_43469(errorKey, new Object[]{id.toString()})).create();
        return registry.method_10223(id);
    }
}
