/*
 * Holds the beam state for one Soldier Boy cast, which SoldierBoyNetworking writes field by field
 * into each state packet.
 */
package lorvalin.compoundv.soldierboy;

import lorvalin.compoundv.laser.BeamCoreProfile;
import lorvalin.compoundv.laser.LaserImpactType;

import net.minecraft.class_243;

public record SoldierBoySnapshot(class_243 start, class_243 end, LaserImpactType impact, int colorRgb, BeamCoreProfile coreProfile, float sizeMultiplier, double mouseTurnMultiplier) {
}
