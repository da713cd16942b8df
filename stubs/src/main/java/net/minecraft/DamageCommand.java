// Stand-in for the game's DamageCommand (Minecraft 1.20.1, yarn name net.minecraft.server.command.DamageCommand; its intermediary name is not in mc-names.tsv): /damage <target> <amount> [by <entity>].
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class DamageCommand {
    private static final SimpleCommandExceptionType INVULNERABLE = new SimpleCommandExceptionType(class_2561.method_43471("commands.damage.invulnerable"));

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // Unlike the game's, this command takes no damage type and no at or from part; by <entity>
        // comes straight after the amount.
        dispatcher.register(class_2170.method_9247("damage").requires(source -> source.method_9259(2))
                .then(class_2170.method_9244("target", class_2186.method_9309())
                        .then(class_2170.method_9244("amount", DoubleArgumentType.doubleArg(0.0, Float.MAX_VALUE))
                                .executes(context -> execute(context.getSource(), class_2186.method_9313(context, "target"), (float) DoubleArgumentType.getDouble(context, "amount"), null))
                                .then(class_2170.method_9247("by")
                                        .then(class_2170.method_9244("entity", class_2186.method_9309())
                                                .executes(context -> execute(context.getSource(), class_2186.method_9313(context, "target"),
                                                        (float) DoubleArgumentType.getDouble(context, "amount"), class_2186.method_9313(context, "entity"))))))));
    }

    /** Generic damage, or a player's or mob's attack when it is by one. */
    private static int execute(class_2168 source, class_1297 target, float amount, class_1297 attacker) throws CommandSyntaxException {
        class_8109 sources = target.method_48923();
        // The type comes from the attacker here, not from an argument as in the game.
        class_1282 damage = attacker instanceof class_1657 player ? sources.method_48802(player)
                : attacker instanceof class_1309 living ? sources.method_48812(living) : sources.method_48830();
        if (!target.method_5643(damage, amount)) throw INVULNERABLE.create();
        source.method_9226(() -> class_2561.method_43469("commands.damage.success", new Object[]{amount, target.method_5476()}), true);
        return 1;
    }
}
