/*
 * Combines the global disabled list, V-system penalties and ownership to gate power use. A player
 * passes if the power is enabled, the player has no severe penalty, and they hold the power
 * directly or through a copy; mobs are checked through the mob managers instead.
 */
package lorvalin.compoundv.power;

import lorvalin.compoundv.power.mob.MobPowerManager;
import lorvalin.compoundv.power.mob.MobVSystemManager;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_3222;

/** Decides whether a player or mob can currently use a power. */
public final class PowerAbilityAccess {
    private PowerAbilityAccess() {}

    public static boolean has(class_1657 player, Power power) {
        if (!PowerAvailabilityManager.isEnabled(power)) return false;
        // The severe-penalty check runs only for server-side player instances; any other player
        // object goes straight to the ownership check.
        if (player instanceof class_3222 && VSystemManager.hasSeverePenalty(player)) return false;
        return PowerManager.has(player, power) || CopiedPowerAccess.hasCopiedPower(player, power);
    }

    public static boolean has(class_1309 entity, Power power) {
        if (entity instanceof class_1657 player) return has(player, power);
        if (entity instanceof class_1308 mob) {
            return MobPowerManager.hasEffectivePower(mob, power) && !MobVSystemManager.hasSeverePenalty(mob);
        }
        return false;
    }
}
