package lorvalin.compoundv.power;

import lorvalin.compoundv.copy.CopyManager;
import lorvalin.compoundv.harper.HarperManager;
import lorvalin.compoundv.passive.PassiveDefinition;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.power.mob.MobPowerData;
import lorvalin.compoundv.power.mob.MobPowerManager;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;

/**
 * Access to borrowed (copied) powers of players and mobs.
 */
public final class CopiedPowerAccess {

    private CopiedPowerAccess() {
    }

    public static Power getCopiedPower(class_1657 player) {

        // CopyManager wins when both managers report a copy; null means the player has no copied
        // power.
        Power copy = CopyManager.getCopiedPower(player);
        return copy != null ? copy : HarperManager.getCopiedPower(player);
    }

    public static boolean hasCopiedPower(class_1657 player, Power power) {

        // A null power never matches; without the check a player with no copy would compare null
        // == null and return true.
        return power != null && getCopiedPower(player) == power;
    }

    /**
     * Mobs resolve through their own manager, players prefer a copy over the active power, and any
     * other entity yields null.
     */
    public static Power effectivePower(class_1309 entity) {

        if (entity instanceof class_1308 mob) {
            return MobPowerManager.getEffectivePower(mob);
        }

        if (entity instanceof class_1657 player) {
            Power copy = getCopiedPower(player);
            // A copied power takes precedence over the player's active power.
            return copy != null ? copy : PowerManager.getActivePower(player);
        }

        return null;
    }


    /**
     * Returns true if the given power is the entity's copied power.
     */
    public static boolean isBorrowedPower(class_1309 entity, Power power) {

        // For players this is a plain identity check against the copy; for mobs the comparison
        // goes by power id, so power must be non-null there.
        if (entity instanceof class_1657 player) {
            return getCopiedPower(player) == power;
        }

        if (entity instanceof class_1308 mob) {
            MobPowerData data = MobPowerManager.getData(mob);
            return data != null
                    && data.hasCopiedPower()
                    && PowerRegistry.samePower(data.getCopiedPower(), power.getId());
        }

        return false;
    }

    /**
     * Whether a passive may come with a borrowed power; strength, durability, regeneration, empowered and
     * Bad Omen passives are excluded.
     */
    public static boolean allowsBorrowedPassive(PassiveDefinition passive) {

        // Compared by identity, so only these registry instances are excluded; every other passive
        // is allowed.
        return passive != PassiveRegistry.SUPER_STRENGTH
                && passive != PassiveRegistry.SUPER_DURABILITY
                && passive != PassiveRegistry.SUPER_STRENGTH_EFFECT
                && passive != PassiveRegistry.SUPER_REGENERATION
                && passive != PassiveRegistry.EMPOWERED
                && passive != PassiveRegistry.BAD_OMEN;
    }
}
