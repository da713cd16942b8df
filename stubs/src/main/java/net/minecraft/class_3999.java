// Stand-in for the game's ParticleTextureSheet (Minecraft 1.20.1, intermediary name class_3999): how a particle batch is drawn.
package net.minecraft;

public interface class_3999 {
    /** PARTICLE_SHEET_TRANSLUCENT */
    class_3999 field_17829 = new class_3999() {
        @Override
        public String toString() {
            return "PARTICLE_SHEET_TRANSLUCENT";
        }
    };
}
