/*
 * Registers a speech command tree through Fabric's CommandRegistrationCallback with add, remove,
 * clear and list branches. Each branch edits or reads the phrase set that PowerManager.getData
 * holds for the player, which is taken from the command source via method_9207. The add and remove
 * branches take the rest of the input as one greedy string, so a phrase may contain spaces. Every
 * branch reports back through method_9226 with a translation key and returns a count, which
 * becomes the command result.
 */
package lorvalin.compoundv.ohfather;

import lorvalin.compoundv.power.PowerManager;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Set;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class FatherSpeechCommands {
    private FatherSpeechCommands() {
    }

    /**
     * The tree is built inside the callback, so nothing reaches a dispatcher until the event
     * fires, and the same tree is added to each dispatcher the event supplies.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registries, environment) ->
                dispatcher.register(class_2170.method_9247("speech")
                        .then(class_2170.method_9247("add").then(class_2170.method_9244("text", StringArgumentType.greedyString())
                                .executes(context -> add(context.getSource(), StringArgumentType.getString(context, "text")))))
                        .then(class_2170.method_9247("remove").then(class_2170.method_9244("text", StringArgumentType.greedyString())
                                .suggests((context, builder) -> {
                                    class_3222 player = context.getSource().method_9207();
                                    PowerManager.getData(player).getFatherSpeechPhrases().forEach(builder::suggest);
                                    return builder.buildFuture();
                                })
                                .executes(context -> remove(context.getSource(), StringArgumentType.getString(context, "text")))))
                        .then(class_2170.method_9247("clear").executes(context -> clear(context.getSource())))
                        .then(class_2170.method_9247("list").executes(context -> list(context.getSource())))));
    }

    /**
     * Returns 1 when addFatherSpeechPhrase accepts the phrase and 0 when it refuses, and the same
     * flag picks the added or add_failed key.
     */
    private static int add(class_2168 source, String phrase) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        boolean added = PowerManager.getData(player).addFatherSpeechPhrase(phrase);
        source.method_9226(() -> class_2561.method_43471(added
                ? "command.compoundv.speech.added"
                : "command.compoundv.speech.add_failed"), false);
        return added ? 1 : 0;
    }

    /**
     * Mirrors add: 1 with the removed key when a phrase was taken out, 0 with not_found otherwise.
     */
    private static int remove(class_2168 source, String phrase) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        boolean removed = PowerManager.getData(player).removeFatherSpeechPhrase(phrase);
        source.method_9226(() -> class_2561.method_43471(removed
                ? "command.compoundv.speech.removed"
                : "command.compoundv.speech.not_found"), false);
        return removed ? 1 : 0;
    }

    private static int clear(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        // The count is read before clearing, so a player with 3 phrases gets 3 in the message and
        // as the result; reading it after the clear would always give 0.
        int count = PowerManager.getData(player).getFatherSpeechPhrases().size();
        PowerManager.getData(player).clearFatherSpeechPhrases();
        source.method_9226(() -> class_2561.method_43469("command.compoundv.speech.cleared", count), false);
        return count;
    }

    private static int list(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        Set<String> phrases = PowerManager.getData(player).getFatherSpeechPhrases();
        // An empty set ends early with the empty key and result 0 instead of showing a blank list.
        if (phrases.isEmpty()) {
            source.method_9226(() -> class_2561.method_43471("command.compoundv.speech.empty"), false);
            return 0;
        }
        // Phrases are joined with " | ", so a set holding hi and oh father shows "hi | oh father",
        // in the set's iteration order.
        source.method_9226(() -> class_2561.method_43469("command.compoundv.speech.list", String.join(" | ", phrases)), false);
        return phrases.size();
    }
}
