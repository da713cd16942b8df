/*
 * Decides whether an entity's laser counts as Heat Vision and derives the resource power, drain
 * multiplier and default color from that. The check reads the effective power from HarperManager
 * for a class_1657 and from MobPowerManager for a class_1308. Any other entity, or null, is
 * treated as not Heat Vision.
 */
package lorvalin.compoundv.heatvision;

import lorvalin.compoundv.harper.HarperManager;
import lorvalin.compoundv.laser.LaserColor;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.caster.PowerCaster;
import lorvalin.compoundv.power.mob.MobPowerManager;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;

public final class HeatVisionAccess {
    /**
     * Heat Vision beams drain at twice the 1.0 rate used for other laser sources.
     */
    public static final double BEAM_DRAIN_MULTIPLIER = 2.0;
    public static final int DEFAULT_COLOR_RGB = LaserColor.GOLD.rgb();

    private HeatVisionAccess() {}

    /**
     * True for any of the three laser-capable powers, not only Heat Vision; null gives false.
     */
    public static boolean hasLaserVision(class_1309 entity) {
        return entity != null
                && (PowerAbilityAccess.has(entity, ModPowers.LASER_EYES)
                || PowerAbilityAccess.has(entity, ModPowers.HEAT_VISION)
                || PowerAbilityAccess.has(entity, ModPowers.SIXSEVEN));
    }

    public static boolean isHeatVisionSource(class_1309 entity) {
        return activePower(entity) == ModPowers.HEAT_VISION;
    }

    /**
     * A null caster becomes a null entity, which falls back to LASER_EYES.
     */
    public static Power resourcePower(PowerCaster caster) {
        return resourcePower(caster == null ? null : caster.entity());
    }

    public static Power resourcePower(class_1309 entity) {
        return isHeatVisionSource(entity) ? ModPowers.HEAT_VISION : ModPowers.LASER_EYES;
    }

    public static double beamDrainMultiplier(class_1309 entity) {
        return isHeatVisionSource(entity) ? BEAM_DRAIN_MULTIPLIER : 1.0;
    }

    /**
     * Heat Vision always gets GOLD; any other source gets the caller's fallback color.
     */
    public static int defaultColorRgb(class_1309 entity, int homelanderFallback) {
        return isHeatVisionSource(entity) ? DEFAULT_COLOR_RGB : homelanderFallback;
    }

    private static Power activePower(class_1309 entity) {
        if (entity instanceof class_1657 player) return HarperManager.getEffectivePower(player);
        if (entity instanceof class_1308 mob) return MobPowerManager.getEffectivePower(mob);
        return null;
    }
}
