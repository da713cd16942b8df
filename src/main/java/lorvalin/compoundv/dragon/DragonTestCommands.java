/*
 * Registers a "/dg" command that forces Ender Dragon encounter attacks for testing. Each
 * subcommand looks up the End world on the server and passes it to DragonEncounterManager. The
 * source gets an error when that fails, and success feedback otherwise.
 */
package lorvalin.compoundv.dragon;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3218;

public final class DragonTestCommands {
    private DragonTestCommands() {
    }

    public static void register() {
        // The callback supplies the dispatcher; the registry access and environment arguments are
        // not used.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> DragonTestCommands.register(dispatcher));
    }

    private static void register(CommandDispatcher<class_2168> dispatcher) {
        // The level-2 check on the root covers every subcommand. "fireballs" and "fireball_volley"
        // run the same attack, as do "granite" and "granite_homing", and the usage text lists only
        // the short names.
        dispatcher.register(class_2170.method_9247("dg")
                .requires(source -> source.method_9259(2))
                .executes(context -> usage(context.getSource()))
                .then(class_2170.method_9247("thunderstorm").executes(context -> force(context.getSource(), DragonEncounterManager.Attack.THUNDERSTORM, "thunderstorm")))
                .then(class_2170.method_9247("fireballs").executes(context -> force(context.getSource(), DragonEncounterManager.Attack.FIREBALL_VOLLEY, "fireball volley")))
                .then(class_2170.method_9247("fireball_volley").executes(context -> force(context.getSource(), DragonEncounterManager.Attack.FIREBALL_VOLLEY, "fireball volley")))
                .then(class_2170.method_9247("granite").executes(context -> force(context.getSource(), DragonEncounterManager.Attack.GRANITE_VOLLEY, "granite volley")))
                .then(class_2170.method_9247("granite_homing").executes(context -> force(context.getSource(), DragonEncounterManager.Attack.GRANITE_VOLLEY, "granite volley")))
                .then(class_2170.method_9247("roar").executes(context -> roar(context.getSource()))));
    }

    private static int usage(class_2168 source) {
        // The false flag sends this text to the source only, and the returned 1 is the command's
        // success result.
        source.method_9226(() -> class_2561.method_43470("Dragon tests: /dg thunderstorm, /dg fireballs, /dg granite, /dg roar"), false);
        return 1;
    }

    /**
     * Returns 0 when the End world is not loaded or forceAttack reports failure, and both cases
     * show the same error. On success the true flag also broadcasts the feedback to other
     * operators.
     */
    private static int force(class_2168 source, DragonEncounterManager.Attack attack, String name) {
        class_3218 end = source.method_9211().method_3847(class_1937.field_25181);
        if (end == null || !DragonEncounterManager.forceAttack(end, attack)) {
            source.method_9213(class_2561.method_43470("No living Ender Dragon was found in the End."));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470("Forced Ender Dragon attack: " + name), true);
        return 1;
    }

    /**
     * Differs from force in passing the source's entity to forceRoar as the target, so the error
     * covers a missing target as well as a missing dragon.
     */
    private static int roar(class_2168 source) {
        class_3218 end = source.method_9211().method_3847(class_1937.field_25181);
        if (end == null || !DragonEncounterManager.forceRoar(end, source.method_9228())) {
            source.method_9213(class_2561.method_43470("No living Ender Dragon or target was found in the End."));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470("Forced Ender Dragon defensive roar."), true);
        return 1;
    }

}
