/*
 * Sends every read and write of passive state to the right data store: PowerManager data for
 * class_1657 and MobPowerManager data for class_1308. A mob with no power data reads as disabled
 * false and tier 0, and any write to it returns false with nothing stored.
 */
package lorvalin.compoundv.passive;

import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.mob.MobPowerData;
import lorvalin.compoundv.power.mob.MobPowerManager;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2960;

/**
 * Reads and writes the persistent passive state of players and mobs.
 *
 * <p>For a null entity, or one that is neither a player nor a mob, all
 * methods return false or zero.</p>
 */
public final class PassiveStateAccess {
    private PassiveStateAccess() {
    }

    /**
     * The lookup is by passive id, so any definition with the same id reads the same entry.
     */
    public static boolean isDisabled(class_1309 wearer, PassiveDefinition passive) {
        if (wearer == null || passive == null) {
            return false;
        }
        class_2960 id = passive.id();
        if (wearer instanceof class_1657 player) {
            return PowerManager.getData(player).getDisabledPassives().contains(id);
        }
        if (wearer instanceof class_1308 mob) {
            MobPowerData data = MobPowerManager.getData(mob);
            return data != null && data.getDisabledPassives().contains(id);
        }
        return false;
    }

    /**
     * Only a positive return counts as an override for PassiveStatEffects, so 0 means no override
     * is set.
     */
    public static int tierOverride(class_1309 wearer, PassiveDefinition passive) {
        if (wearer == null || passive == null) {
            return 0;
        }
        if (wearer instanceof class_1657 player) {
            return PowerManager.getData(player).getPassiveTier(passive.id());
        }
        if (wearer instanceof class_1308 mob) {
            MobPowerData data = MobPowerManager.getData(mob);
            return data == null ? 0 : data.getPassiveTier(passive.id());
        }
        return 0;
    }

    /**
     * The boolean comes straight from the data object's disablePassive; unlike the readers, there
     * is no null guard on id here.
     */
    public static boolean disable(class_1309 wearer, class_2960 id) {
        if (wearer instanceof class_1657 player) {
            return PowerManager.getData(player).disablePassive(id);
        }
        if (wearer instanceof class_1308 mob) {
            MobPowerData data = MobPowerManager.getData(mob);
            return data != null && data.disablePassive(id);
        }
        return false;
    }

    public static boolean enable(class_1309 wearer, class_2960 id) {
        if (wearer instanceof class_1657 player) {
            return PowerManager.getData(player).enablePassive(id);
        }
        if (wearer instanceof class_1308 mob) {
            MobPowerData data = MobPowerManager.getData(mob);
            return data != null && data.enablePassive(id);
        }
        return false;
    }

    /**
     * The tier is stored unclamped; PassiveStatEffects clamps it to the passive's range when
     * reading it back through tierOverride.
     */
    public static boolean setTier(class_1309 wearer, class_2960 id, int tier) {
        if (wearer instanceof class_1657 player) {
            return PowerManager.getData(player).setPassiveTier(id, tier);
        }
        if (wearer instanceof class_1308 mob) {
            MobPowerData data = MobPowerManager.getData(mob);
            return data != null && data.setPassiveTier(id, tier);
        }
        return false;
    }
}
