/*
 * Hooks a hidden power into several ability managers. Granting starts NaqibManager state, and each
 * server tick drives StormfrontManager. Revoking tears down Homelander ability, laser, Stormfront
 * and Naqib state in that order. Stored energy is wiped only when no power that checks it remains.
 */
package lorvalin.compoundv.power.type;

import lorvalin.compoundv.homelander.HomelanderAbilityManager;
import lorvalin.compoundv.laser.LaserVisionManager;
import lorvalin.compoundv.naqib.NaqibManager;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.stormfront.StormfrontManager;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class SixSevenPower implements Power {
    private final class_2960 id;

    public SixSevenPower(class_2960 id) {
        this.id = id;
    }

    public class_2960 getId() {
        return this.id;
    }

    public String getTranslationKey() {
        return "power.compoundv.sixseven";
    }

    /**
     * Returning true marks this power as hidden to any acquisition code that checks this flag.
     */
    public boolean isHiddenFromAcquisition() {
        return true;
    }

    public void onGranted(class_3222 player) {
        NaqibManager.onGranted(player);
    }

    public void serverTick(class_3222 player) {
        StormfrontManager.tick(player);
    }

    public void onRevoked(class_3222 player) {
        HomelanderAbilityManager.clear(player, true);
        LaserVisionManager.stopAll(player);
        StormfrontManager.stop(player);
        NaqibManager.cancel(player);
        // Energy survives while the player still holds any of these three powers. Only when
        // PowerManager reports all three absent is it cleared.
        if (!PowerManager.has(player, ModPowers.NAQIB) && !PowerManager.has(player, ModPowers.GOLDEN_BOY) && !PowerManager.has(player, ModPowers.SIXSEVEN)) {
            NaqibManager.clearEnergy(player);
        }
    }
}
