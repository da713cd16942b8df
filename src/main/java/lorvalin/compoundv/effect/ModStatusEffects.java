/*
 * Registers one status effect in the status-effect registry as soon as the class is initialized;
 * register() only logs, so calling it forces that initialization at a known point during startup.
 */
package lorvalin.compoundv.effect;

import lorvalin.compoundv.TheBoysMod;

import net.minecraft.class_1291;
import net.minecraft.class_2378;
import net.minecraft.class_7923;

public final class ModStatusEffects {
    public static final class_1291 GODOLKIN_VIRUS = class_2378.method_10230(
        class_7923.field_41174,
        TheBoysMod.id("godolkin_virus"),
        new GodolkinVirusEffect()
    );

    private ModStatusEffects() {
    }

    public static void register() {
        TheBoysMod.LOGGER.info("Registering status effects for {}.", "compoundv");
    }
}
