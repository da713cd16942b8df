// Stand-in for the game's KillCommand (Minecraft 1.20.1, yarn name net.minecraft.server.command.KillCommand; its intermediary name is not in mc-names.tsv): /kill <targets>.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import java.util.Collection;

public class KillCommand {
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("kill").requires(source -> source.method_9259(2))
                .then(class_2170.method_9244("targets", class_2186.method_9306())
                        .executes(context -> execute(context.getSource(), class_2186.method_9317(context, "targets")))));
    }

    /** Each target's kill: living targets die of the kill damage (so death and its events run), others are removed. */
    private static int execute(class_2168 source, Collection<? extends class_1297> targets) {
        for (class_1297 target : targets) target.method_5768();
        if (targets.size() == 1) {
            source.method_9226(() -> class_2561.method_43469("commands.kill.success.single", new Object[]{targets.iterator().next().method_5476()}), true);
        } else {
            source.method_9226(() -> class_2561.method_43469("commands.kill.success.multiple", new Object[]{targets.size()}), true);
        }
        return targets.size();
    }
}
