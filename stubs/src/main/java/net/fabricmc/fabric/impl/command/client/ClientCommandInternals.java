// Stand-in for Fabric API's client command internals: the host's hook for building and running client-side commands.
package net.fabricmc.fabric.impl.command.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_7157;

public final class ClientCommandInternals {
    /** Feedback goes to the local player's chat, as the game's client commands do. */
    private static final FabricClientCommandSource SOURCE = new FabricClientCommandSource() {
        @Override
        public void sendFeedback(class_2561 message) {
            class_310.method_1551().field_1724.method_7353(message, false);
        }

        @Override
        public void sendError(class_2561 message) {
            sendFeedback(class_2561.method_43473().method_10852(message).method_27692(class_124.field_1061));
        }
    };

    private static CommandDispatcher<FabricClientCommandSource> dispatcher;

    private ClientCommandInternals() {
    }

    /** Host-facing: builds a new client dispatcher and fires ClientCommandRegistrationCallback; call when the client joins. */
    public static CommandDispatcher<FabricClientCommandSource> reload(class_7157 registryAccess) {
        CommandDispatcher<FabricClientCommandSource> fresh = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(fresh, registryAccess);
        dispatcher = fresh;
        return fresh;
    }

    /**
     * Host-facing: runs a command typed without its slash when its first word is a client command,
     * reporting errors in chat. Returns false when it is not one, so the host sends it to the server.
     */
    public static boolean executeCommand(String command) {
        if (dispatcher == null || dispatcher.getRoot().getChild(command.split(" ", 2)[0]) == null) {
            return false;
        }
        try {
            dispatcher.execute(command, SOURCE);
        } catch (CommandSyntaxException exception) {
            SOURCE.sendError(class_2561.method_43470(exception.getMessage()));
        }
        return true;
    }
}
