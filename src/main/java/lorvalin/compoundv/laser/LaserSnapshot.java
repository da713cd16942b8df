/*
 * Bundles the start, end and impact kind of the left and right beams, plus their shared color,
 * core profile and scaling values.
 */
package lorvalin.compoundv.laser;

import net.minecraft.class_243;

public record LaserSnapshot(
    class_243 leftStart,
    class_243 leftEnd,
    LaserImpactType leftImpact,
    class_243 rightStart,
    class_243 rightEnd,
    LaserImpactType rightImpact,
    int colorRgb,
    BeamCoreProfile coreProfile,
    float intensityFraction,
    float sizeMultiplier,
    float blockImpactParticleBudget,
    boolean glowOnly) {}
