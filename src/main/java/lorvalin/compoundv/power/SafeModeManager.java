/*
 * Decides whether safe mode blocks a player or mob from modifying blocks. For players, a global
 * config flag or the player's own flag turns it on; for mobs, the mob must have an effective power
 * and its data must report safe mode with the configured default. canModifyBlocks is the negation,
 * and any other entity may always modify blocks.
 */
package lorvalin.compoundv.power;

import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.config.MobPowersConfig;
import lorvalin.compoundv.power.mob.MobPowerData;
import lorvalin.compoundv.power.mob.MobPowerManager;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1657;

public final class SafeModeManager {
    private SafeModeManager() {
    }

    public static boolean isEnabled(class_1657 player) {
        return player != null
                && (isGloballyForced()
                || PowerManager.getData(player).isSafeModeEnabled());
    }

    /**
     * Reads the current config on every call, so config changes apply at once.
     */
    public static boolean isGloballyForced() {
        return GeneralConfig.current().globalSafeMode;
    }

    /**
     * A mob without an effective power is never in safe mode, whatever its stored flag says.
     */
    public static boolean isEnabled(class_1308 mob) {
        return mob != null
                && MobPowerManager.getEffectivePower(mob) != null
                && isConfiguredEnabled(mob);
    }

    /**
     * Passes the config's mobPowerSafeMode value into the data check; a mob without power data is
     * never enabled.
     */
    public static boolean isConfiguredEnabled(class_1308 mob) {
        MobPowerData data = MobPowerManager.getData(mob);
        return data != null
                && data.isSafeModeEnabled(
                MobPowersConfig.current().mobPowerSafeMode
        );
    }

    /**
     * Returns the new value, so false comes back both when the mob has no data and when safe mode
     * is being turned off.
     */
    public static boolean set(class_1308 mob, boolean enabled) {
        MobPowerData data = MobPowerManager.getData(mob);
        if (data == null) {
            return false;
        }
        data.setSafeModeEnabled(enabled);
        return enabled;
    }

    /**
     * Flips the configured state, which does not depend on whether the mob currently has an
     * effective power.
     */
    public static boolean toggle(class_1308 mob) {
        return set(mob, !isConfiguredEnabled(mob));
    }

    public static boolean canModifyBlocks(class_1657 player) {
        return !isEnabled(player);
    }

    public static boolean canModifyBlocks(class_1308 mob) {
        return !isEnabled(mob);
    }

    /**
     * Players and mobs use their own rules; any other owner, including null, returns true.
     */
    public static boolean canModifyBlocks(class_1297 owner) {
        if (owner instanceof class_1657 player) {
            return canModifyBlocks(player);
        }
        if (owner instanceof class_1308 mob) {
            return canModifyBlocks(mob);
        }
        return true;
    }

    /**
     * While the global rule is on, the stored flag is left unchanged and true is returned.
     */
    public static boolean toggle(class_1657 player) {
        if (isGloballyForced()) {
            return true;
        }
        PlayerPowerData data = PowerManager.getData(player);
        data.setSafeModeEnabled(!data.isSafeModeEnabled());
        return data.isSafeModeEnabled();
    }
}
