/*
 * Registers the Godolkin firework recipe serializer in the static field initializer. register()
 * only logs, but calling it, as a static method, first initializes the class and so performs that
 * registration.
 */
package lorvalin.compoundv.godolkin;

import lorvalin.compoundv.TheBoysMod;

import net.minecraft.class_1865;
import net.minecraft.class_1866;
import net.minecraft.class_2378;
import net.minecraft.class_7923;

public final class ModGodolkinRecipes {
    public static final class_1865<GodolkinFireworkRecipe> GODOLKIN_FIREWORK =
            class_2378.method_10230(class_7923.field_41189,
                    TheBoysMod.id("godolkin_firework"),
                    new class_1866<>(GodolkinFireworkRecipe::new));

    private ModGodolkinRecipes() {
    }

    public static void register() {
        TheBoysMod.LOGGER.info("Registering Godolkin firework recipe.");
    }
}
