// Stand-in for the game's SummonCommand (Minecraft 1.20.1, yarn name net.minecraft.server.command.SummonCommand; its intermediary name is not in mc-names.tsv): /summon <entity> [x y z].
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class SummonCommand {
    private static final SimpleCommandExceptionType FAILED = new SimpleCommandExceptionType(class_2561.method_43471("commands.summon.failed"));

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("summon").requires(source -> source.method_9259(2))
                .then(class_2170.method_9244("entity", IdentifierArgumentType.identifier())
                        .executes(context -> execute(context.getSource(), IdentifierArgumentType.getIdentifier(context, "entity"), context.getSource().method_9222()))
                        .then(class_2170.method_9244("pos", Vec3ArgumentType.vec3())
                                .executes(context -> execute(context.getSource(), IdentifierArgumentType.getIdentifier(context, "entity"), Vec3ArgumentType.getVec3(context, "pos"))))));
    }

    /** Creates the entity in the source's world at the position, runs a mob's spawn initialisation (spawn reason COMMAND), and adds it there. */
    private static int execute(class_2168 source, class_2960 id, class_243 pos) throws CommandSyntaxException {
        class_1299<?> type = IdentifierArgumentType.lookUp(class_7923.field_41177, id, "argument.entity.id.invalid");
        class_1297 entity = type.method_5883(source.method_9225());
        if (entity == null) throw FAILED.create();
        entity.method_5808(pos.field_1352, pos.field_1351, pos.field_1350, entity.method_36454(), entity.method_36455());
        if (entity instanceof class_1308 mob) {
            mob.method_5943(source.method_9225(), source.method_9225().method_8404(entity.method_24515()), class_3730.field_16462, null, null);
        }
        if (!source.method_9225().method_8649(entity)) throw FAILED.create();
        source.method_9226(() -> class_2561.method_43469("commands.summon.success", new Object[]{entity.method_5476()}), true);
        return 1;
    }
}
