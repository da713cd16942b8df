package lorvalin.compoundv.deep;

import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.power.ModPowers;

import net.minecraft.class_1657;
import net.minecraft.class_3222;

/**
 * The Deep's aquatic adaptation: endless air under water, no push from water currents and full
 * mining speed while submerged. The server keeps the player's tracked flag in step with the
 * passive; the mixins read the flag on both sides.
 */
public final class DeepPassives {
    /**
     * Vanilla divides mining speed by this under water without Aqua Affinity, and again when not
     * standing on ground.
     */
    private static final float VANILLA_MINING_PENALTY = 5.0F;

    private DeepPassives() {
    }

    public static void activate(class_3222 player) {
        update(player);
    }

    public static void deactivate(class_3222 player) {
        ((DeepPassiveHolder) player).compoundv$setDeepPassivesActive(false);
    }

    /**
     * The flag follows the aquatic adaptation The Deep grants, so disabling or suppressing that
     * passive switches the effects off.
     */
    public static void tick(class_3222 player) {
        update(player);
    }

    public static boolean isActive(class_1657 player) {
        return player instanceof DeepPassiveHolder holder && holder.compoundv$areDeepPassivesActive();
    }

    /**
     * Undoes the vanilla under-water penalties on the given speed: the one for missing Aqua
     * Affinity and the one for not standing on ground. Out of water, or without the passive, the
     * speed is returned unchanged.
     */
    public static float restoreMiningSpeed(class_1657 player, float baseSpeed, boolean submerged,
                                           boolean aquaAffinity, boolean onGround) {
        if (!submerged || !isActive(player)) {
            return baseSpeed;
        }
        float speed = baseSpeed;
        if (!aquaAffinity) {
            speed *= VANILLA_MINING_PENALTY;
        }
        if (!onGround) {
            speed *= VANILLA_MINING_PENALTY;
        }
        return speed;
    }

    private static void update(class_3222 player) {
        boolean active = PassiveAccess.hasForPower(player, PassiveRegistry.AQUATIC_ADAPTATION, ModPowers.THE_DEEP);
        if (active != isActive(player)) {
            ((DeepPassiveHolder) player).compoundv$setDeepPassivesActive(active);
        }
    }
}
