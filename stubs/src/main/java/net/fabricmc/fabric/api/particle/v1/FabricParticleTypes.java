// Stand-in for Fabric API's FabricParticleTypes: makes particle types that carry no parameters.
package net.fabricmc.fabric.api.particle.v1;

import net.minecraft.class_2400;

public final class FabricParticleTypes {
    private FabricParticleTypes() {
    }

    /** A particle type shown only within the normal particle distance. */
    public static class_2400 simple() {
        return new class_2400(false);
    }
}
