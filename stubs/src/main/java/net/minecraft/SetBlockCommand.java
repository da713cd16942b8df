// Stand-in for the game's SetBlockCommand (Minecraft 1.20.1, yarn name net.minecraft.server.command.SetBlockCommand; its intermediary name is not in mc-names.tsv): /setblock <x y z> <block>, with the block's default state.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class SetBlockCommand {
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("setblock").requires(source -> source.method_9259(2))
                .then(class_2170.method_9244("pos", Vec3ArgumentType.vec3())
                        .then(class_2170.method_9244("block", IdentifierArgumentType.identifier())
                                .executes(context -> execute(context.getSource(), Vec3ArgumentType.getBlockPos(context, "pos"), IdentifierArgumentType.getIdentifier(context, "block"))))));
    }

    private static int execute(class_2168 source, class_2338 pos, class_2960 id) throws CommandSyntaxException {
        class_2248 block = IdentifierArgumentType.lookUp(class_7923.field_41175, id, "argument.block.id.invalid");
        source.method_9225().method_8652(pos, block.method_9564(), 3);
        source.method_9226(() -> class_2561.method_43469("commands.setblock.success", new Object[]{pos.method_10263(), pos.method_10264(), pos.method_10260()}), true);
        return 1;
    }
}
