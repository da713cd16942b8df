/*
 * Adds an operator command tree that reads and edits the necromancer souls a player has stored in
 * PlayerPowerData. Every branch resolves the target player, then turns the category and entity
 * arguments into a NecromancerCategory and a registry id. Bad input is reported to the command
 * source, and the branch returns 0. The add and remove branches change the data and then send the
 * whole soul list to that player's client through NecromancerNetworking; the count branches only
 * read. Each branch returns the number of souls it affected or found as the command result.
 */
package lorvalin.compoundv.necromancer;

import lorvalin.compoundv.power.PlayerPowerData;
import lorvalin.compoundv.power.PowerManager;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/**
 * Operator commands that edit a player's stored souls directly:
 * {@code /necromancer souls add|remove|count <player> <category> <entity> [count] [slime size]}.
 * The entity is a quoted id ("othermod:mob") or, for vanilla mobs, the bare name (zombie).
 */
public final class NecromancerSoulCommands {
    /**
     * Checked by the requires predicate on the root literal, so it gates every subcommand below
     * it.
     */
    private static final int REQUIRED_PERMISSION_LEVEL = 2;

    private NecromancerSoulCommands() {
    }

    public static void register() {
        // register() must run before the callback fires; the tree is built inside the listener.
        // Optional arguments are nested nodes, and each node has its own executes with defaults:
        // "add p basic zombie" runs add(context, 1, -1), and adding a count of 3 runs add(context,
        // 3, -1).
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                dispatcher.register(class_2170.method_9247("necromancer")
                        .requires(source -> source.method_9259(REQUIRED_PERMISSION_LEVEL))
                        .then(class_2170.method_9247("souls")
                                .then(class_2170.method_9247("add")
                                        .then(target()
                                                .then(class_2170.method_9244("category", StringArgumentType.word())
                                                        .then(class_2170.method_9244("entity", StringArgumentType.string())
                                                                .executes(context -> add(context, 1, -1))
                                                                .then(class_2170.method_9244("count", IntegerArgumentType.integer(1))
                                                                        .executes(context -> add(context,
                                                                                IntegerArgumentType.getInteger(context, "count"), -1))
                                                                        .then(class_2170.method_9244("slimeSize", IntegerArgumentType.integer(1))
                                                                                .executes(context -> add(context,
                                                                                        IntegerArgumentType.getInteger(context, "count"),
                                                                                        IntegerArgumentType.getInteger(context, "slimeSize")))))))))
                                .then(class_2170.method_9247("remove")
                                        .then(target()
                                                .then(class_2170.method_9244("category", StringArgumentType.word())
                                                        .then(class_2170.method_9244("entity", StringArgumentType.string())
                                                                .executes(context -> remove(context, 1))
                                                                .then(class_2170.method_9244("count", IntegerArgumentType.integer(1))
                                                                        .executes(context -> remove(context,
                                                                                IntegerArgumentType.getInteger(context, "count"))))))))
                                .then(class_2170.method_9247("count")
                                        .then(target()
                                                .then(class_2170.method_9244("category", StringArgumentType.word())
                                                        .executes(NecromancerSoulCommands::countCategory)
                                                        .then(class_2170.method_9244("entity", StringArgumentType.string())
                                                                .executes(NecromancerSoulCommands::countType))))))));
    }

    /**
     * One builder shared by all three branches, so each handler can read the player under the same
     * argument name.
     */
    private static RequiredArgumentBuilder<class_2168, ?> target() {
        return class_2170.method_9244("player", class_2186.method_9305());
    }

    /**
     * A slime size of -1 stores ordinary souls. The player's client gets the new soul list.
     */
    private static int add(CommandContext<class_2168> context, int count, int slimeSize) throws CommandSyntaxException {
        class_2168 source = context.getSource();
        class_3222 player = class_2186.method_9315(context, "player");
        NecromancerCategory category = category(context);
        class_2960 type = entityType(context);
        // category and entityType each send their own error message before returning null. Both
        // run before this check, so a bad category and a bad entity are both reported in one call.
        if (category == null || type == null) {
            return 0;
        }
        PlayerPowerData data = PowerManager.getData(player);
        // The shorter forms pass -1, and the slimeSize argument has a minimum of 1, so a given
        // size always takes the sized overload.
        if (slimeSize > 0) {
            data.addNecromancerSoul(category, type, count, slimeSize);
        } else {
            data.addNecromancerSoul(category, type, count);
        }
        // Sends the full list rather than the change, so the client copy is replaced wholesale.
        NecromancerNetworking.syncSouls(player, data.getNecromancerSouls());
        source.method_9226(() -> class_2561.method_43470("Added " + count + " " + type + " soul(s) to "
                + player.method_7334().getName() + "'s " + category.displayName() + " souls."), true);
        return count;
    }

    /**
     * Nothing is removed unless the player holds at least count souls of that type.
     */
    private static int remove(CommandContext<class_2168> context, int count) throws CommandSyntaxException {
        class_2168 source = context.getSource();
        class_3222 player = class_2186.method_9315(context, "player");
        NecromancerCategory category = category(context);
        class_2960 type = entityType(context);
        if (category == null || type == null) {
            return 0;
        }
        PlayerPowerData data = PowerManager.getData(player);
        // On refusal the count in the message is read after the failed call, which the method
        // comment says changed nothing. Example: with 2 zombie souls, removing 5 reports "has only
        // 2" and returns 0. No sync is sent in that case.
        if (!data.removeNecromancerSoul(category, type, count)) {
            source.method_9213(class_2561.method_43470(player.method_7334().getName() + " has only "
                    + data.getNecromancerSoulCount(category, type) + " " + type + " soul(s) in "
                    + category.displayName() + "."));
            return 0;
        }
        // The client is only synced after a successful removal.
        NecromancerNetworking.syncSouls(player, data.getNecromancerSouls());
        source.method_9226(() -> class_2561.method_43470("Removed " + count + " " + type + " soul(s) from "
                + player.method_7334().getName() + "'s " + category.displayName() + " souls."), true);
        return count;
    }

    /**
     * Read-only, so it never syncs. Its feedback passes false where add and remove pass true, so
     * the read is not broadcast to other operators.
     */
    private static int countCategory(CommandContext<class_2168> context) throws CommandSyntaxException {
        class_3222 player = class_2186.method_9315(context, "player");
        NecromancerCategory category = category(context);
        if (category == null) {
            return 0;
        }
        // This is the total across every entity type in the category. As the command result, 0
        // means either that no souls are held or that the category was unknown.
        int count = PowerManager.getData(player).getNecromancerSoulCount(category);
        context.getSource().method_9226(() -> class_2561.method_43470(player.method_7334().getName() + " has "
                + count + " " + category.displayName() + " soul(s)."), false);
        return count;
    }

    private static int countType(CommandContext<class_2168> context) throws CommandSyntaxException {
        class_3222 player = class_2186.method_9315(context, "player");
        NecromancerCategory category = category(context);
        class_2960 type = entityType(context);
        if (category == null || type == null) {
            return 0;
        }
        // The count for one type within one category; for example, zombie souls stored under basic
        // are not counted under heavy.
        int count = PowerManager.getData(player).getNecromancerSoulCount(category, type);
        context.getSource().method_9226(() -> class_2561.method_43470(player.method_7334().getName() + " has "
                + count + " " + type + " soul(s) in " + category.displayName() + "."), false);
        return count;
    }

    private static NecromancerCategory category(CommandContext<class_2168> context) {
        String name = StringArgumentType.getString(context, "category");
        try {
            // Locale.ROOT keeps the case mapping independent of the server locale, so "basic" or
            // "Basic" both become BASIC. An unknown name makes valueOf throw
            // IllegalArgumentException, which is caught below.
            return NecromancerCategory.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            context.getSource().method_9213(class_2561.method_43470("Unknown soul category: " + name
                    + " (swarm, basic, heavy or boss)."));
            return null;
        }
    }

    /**
     * A bare name takes the minecraft namespace. Ids missing from the entity registry are refused.
     */
    private static class_2960 entityType(CommandContext<class_2168> context) {
        // The argument is StringArgumentType.string(), because Brigadier's unquoted strings reject
        // ':', so a namespaced id must arrive quoted.
        String value = StringArgumentType.getString(context, "entity");
        // Parsing returns null for text that is not a valid identifier, such as "Zombie" with an
        // uppercase letter.
        class_2960 id = class_2960.method_12829(value);
        // A malformed id and a well-formed id with no registered entity type get the same error.
        if (id == null || !class_7923.field_41177.method_10250(id)) {
            context.getSource().method_9213(class_2561.method_43470("Unknown entity type: " + value + "."));
            return null;
        }
        return id;
    }
}
