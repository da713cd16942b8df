// Stand-in for the game's GiveCommand (Minecraft 1.20.1, yarn name net.minecraft.server.command.GiveCommand; its intermediary name is not in mc-names.tsv): /give <targets> <item> [count].
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;

public class GiveCommand {
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("give").requires(source -> source.method_9259(2))
                .then(class_2170.method_9244("targets", class_2186.method_9308())
                        .then(class_2170.method_9244("item", IdentifierArgumentType.identifier())
                                .executes(context -> execute(context.getSource(), class_2186.method_9312(context, "targets"), IdentifierArgumentType.getIdentifier(context, "item"), 1))
                                .then(class_2170.method_9244("count", IntegerArgumentType.integer(1))
                                        .executes(context -> execute(context.getSource(), class_2186.method_9312(context, "targets"),
                                                IdentifierArgumentType.getIdentifier(context, "item"), IntegerArgumentType.getInteger(context, "count")))))));
    }

    /** Each target gets the stacks in its inventory; what does not fit drops at its feet. */
    private static int execute(class_2168 source, Collection<class_3222> targets, class_2960 id, int count) throws CommandSyntaxException {
        class_1792 item = IdentifierArgumentType.lookUp(class_7923.field_41178, id, "argument.item.id.invalid");
        for (class_3222 player : targets) {
            for (int left = count; left > 0; ) {
                int size = Math.min(left, new class_1799(item).method_7914());
                player.method_31548().method_7398(new class_1799(item, size));
                left -= size;
            }
        }
        if (targets.size() == 1) {
            // The game names the item by its hoverable text; here it is the id string.
            source.method_9226(() -> class_2561.method_43469("commands.give.success.single", new Object[]{count, id.toString(), targets.iterator().next().method_5476()}), true);
        } else {
            source.method_9226(() -> class_2561.method_43469("commands.give.success.multiple", new Object[]{count, id.toString(), targets.size()}), true);
        }
        return targets.size();
    }
}
