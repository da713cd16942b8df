/*
 * Hooks the passive subcommands into Brigadier on each command registration and sends all three
 * branches into apply, which turns the typed word into a registered passive id, then calls
 * PassiveGrantService once per living target and reports each outcome. Grant and revoke suggest
 * manually grantable passives, and tier suggests tiered ones. The number of changed targets
 * becomes the command's result.
 */
package lorvalin.compoundv.passive;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

/**
 * Operator-only passive commands over PassiveGrantService, the command-line twin of the admin
 * panel's passive actions:
 * /compoundv passive grant|revoke targets passive and /compoundv passive tier targets passive tier.
 * Each living target gets its own result line; other entities are skipped.
 */
public final class PassiveCommands {
    /**
     * Checked on the compoundv literal node registered here, so each passive subcommand below it
     * needs this level.
     */
    private static final int REQUIRED_PERMISSION_LEVEL = 2;
    /**
     * The result enum's name in lower case is appended to this prefix, so TIER_CHANGED looks up
     * "...passive_result.tier_changed".
     */
    private static final String RESULT_KEY = "message.compoundv.admin_panel.passive_result.";

    /**
     * Thrown by passiveId before the target loop starts, so an unknown id aborts the command with
     * no target changed.
     */
    private static final SimpleCommandExceptionType UNKNOWN_PASSIVE = new SimpleCommandExceptionType(
            class_2561.method_43471(RESULT_KEY + "unknown_passive"));
    private static final SimpleCommandExceptionType INVALID_VALUE = new SimpleCommandExceptionType(
            class_2561.method_43471("command.compoundv.error.invalid_value"));

    /**
     * Picks the PassiveGrantService call in apply; GRANT and REVOKE pass a tier of 0, which is not
     * used on those branches.
     */
    private enum Action { GRANT, REVOKE, TIER }

    private PassiveCommands() {
    }

    public static void register() {
        // Suggestions are only hints: a typed word outside the suggested list still reaches
        // passiveId and the service, which decide the outcome.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                dispatcher.register(class_2170.method_9247("compoundv")
                        .requires(source -> source.method_9259(REQUIRED_PERMISSION_LEVEL))
                        .then(class_2170.method_9247("passive")
                                .then(class_2170.method_9247("grant")
                                        .then(class_2170.method_9244("targets", class_2186.method_9306())
                                                .then(class_2170.method_9244("passive", StringArgumentType.word())
                                                        .suggests((context, builder) -> suggest(builder, PassiveRegistry.manuallyGrantable()))
                                                        .executes(context -> apply(context.getSource(),
                                                                class_2186.method_9317(context, "targets"),
                                                                StringArgumentType.getString(context, "passive"), Action.GRANT, 0)))))
                                .then(class_2170.method_9247("revoke")
                                        .then(class_2170.method_9244("targets", class_2186.method_9306())
                                                .then(class_2170.method_9244("passive", StringArgumentType.word())
                                                        .suggests((context, builder) -> suggest(builder, PassiveRegistry.manuallyGrantable()))
                                                        .executes(context -> apply(context.getSource(),
                                                                class_2186.method_9317(context, "targets"),
                                                                StringArgumentType.getString(context, "passive"), Action.REVOKE, 0)))))
                                .then(class_2170.method_9247("tier")
                                        .then(class_2170.method_9244("targets", class_2186.method_9306())
                                                .then(class_2170.method_9244("passive", StringArgumentType.word())
                                                        .suggests((context, builder) -> suggest(builder, PassiveRegistry.values().stream()
                                                                .filter(PassiveStatEffects::isTiered).toList()))
                                                        .then(class_2170.method_9244("tier", StringArgumentType.word())
                                                                .executes(context -> apply(context.getSource(),
                                                                        class_2186.method_9317(context, "targets"),
                                                                        StringArgumentType.getString(context, "passive"), Action.TIER,
                                                                        tier(StringArgumentType.getString(context, "tier")))))))))));
    }

    /**
     * The passive is resolved once, before any target changes. Returns how many targets changed.
     */
    private static int apply(class_2168 source, Collection<? extends class_1297> targets, String rawId,
                             Action action, int tier) throws CommandSyntaxException {
        // Resolving before the loop means a bad id throws once instead of failing per target.
        class_2960 id = passiveId(rawId);
        int changed = 0;
        for (class_1297 entity : targets) {
            // Selectors can match non-living entities such as dropped items; those get no result
            // line and are not counted.
            if (!(entity instanceof class_1309 target)) continue;
            PassiveGrantService.Result result = switch (action) {
                case GRANT -> PassiveGrantService.grant(target, id);
                case REVOKE -> PassiveGrantService.revoke(target, id);
                case TIER -> PassiveGrantService.setTier(target, id, tier);
            };
            // Builds "<target name>: <translated result>" so each target's outcome can be told
            // apart in a multi-target run.
            class_2561 message = class_2561.method_43470("").method_10852(target.method_5476()).method_27693(": ")
                    .method_10852(class_2561.method_43471(RESULT_KEY + result.name().toLowerCase(Locale.ROOT)));
            // Only these three results count as a change; they are sent as feedback with broadcast
            // to other operators on, and every other result goes to the sender alone as an error
            // line.
            if (result == PassiveGrantService.Result.GRANTED || result == PassiveGrantService.Result.REVOKED
                    || result == PassiveGrantService.Result.TIER_CHANGED) {
                changed++;
                source.method_9226(() -> message, true);
            } else {
                source.method_9213(message);
            }
        }
        // Brigadier treats this as the command's result, so granting to three targets where two
        // succeed returns 2, and a run with no changes returns 0.
        return changed;
    }

    /**
     * The word argument takes no colon, so ids are read as paths in the compoundv namespace, the
     * only one that registers passives: "flight" means "compoundv:flight".
     */
    private static class_2960 passiveId(String rawId) throws CommandSyntaxException {
        // The namespace is forced, and a word that cannot form a valid id makes the parse return
        // null, which is reported the same way as an unregistered id.
        class_2960 id = class_2960.method_12829("compoundv:" + rawId);
        if (id == null || PassiveRegistry.get(id) == null) throw UNKNOWN_PASSIVE.create();
        return id;
    }

    /**
     * The tier arrives as a word and is parsed here, so "-1" becomes -1 and is left for setTier to
     * judge, while "two" or "3.5" throws INVALID_VALUE.
     */
    private static int tier(String rawTier) throws CommandSyntaxException {
        try {
            return Integer.parseInt(rawTier);
        } catch (NumberFormatException exception) {
            throw INVALID_VALUE.create();
        }
    }

    private static CompletableFuture<Suggestions> suggest(SuggestionsBuilder builder, List<PassiveDefinition> passives) {
        // Only the path is offered because passiveId adds the compoundv namespace itself, so a
        // suggested word feeds straight back in.
        passives.forEach(passive -> builder.suggest(passive.id().method_12832()));
        return builder.buildFuture();
    }
}
