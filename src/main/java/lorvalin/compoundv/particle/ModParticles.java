package lorvalin.compoundv.particle;

import lorvalin.compoundv.TheBoysMod;

import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.class_2378;
import net.minecraft.class_2400;
import net.minecraft.class_7923;

/**
 * The mod's particle types. Both are simple types without parameters; the client registers a
 * sprite-based factory for each.
 */
public final class ModParticles {
    /**
     * Each field registers its type when the class is initialized, so the first access to
     * ModParticles performs every registration.
     */
    public static final class_2400 YELLOW_FLASH = register("yellow_flash");
    public static final class_2400 FLAMETHROWER = register("flamethrower");

    private ModParticles() {
    }

    /**
     * Calling this forces the field initializers above to run; the body itself only logs.
     */
    public static void register() {
        TheBoysMod.LOGGER.info("Registering particles for {}.", "compoundv");
    }

    private static class_2400 register(String path) {
        return class_2378.method_10230(class_7923.field_41180, TheBoysMod.id(path), FabricParticleTypes.simple());
    }
}
