package lorvalin.compoundv.effect;

import net.minecraft.class_1291;
import net.minecraft.class_4081;

/**
 * Marker effect with no per-tick mechanical behaviour of its own.
 */
public final class GodolkinVirusEffect extends class_1291 {
    /**
     * Adds nothing beyond the super constructor, so the effect only acts as a marker.
     */
    public GodolkinVirusEffect() {
        super(class_4081.field_18272, 0x3F6B2A);
    }
}
