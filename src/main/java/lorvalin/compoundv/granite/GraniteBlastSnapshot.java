package lorvalin.compoundv.granite;

import lorvalin.compoundv.laser.BeamCoreProfile;
import lorvalin.compoundv.laser.LaserImpactType;

import net.minecraft.class_243;

/** Immutable beam state sent to every player who needs to render a beam. */
public record GraniteBlastSnapshot(class_243 start,
                                   class_243 end,
                                   LaserImpactType impact,
                                   int colorRgb,
                                   BeamCoreProfile coreProfile,
                                   float intensityFraction,
                                   float sizeMultiplier,
                                   boolean anchoredToPlayer,
                                   GraniteVisualKind visualKind) {
}
