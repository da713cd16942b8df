/*
 * Binds the Soldier Boy power to its managers. Granting and each server tick go to
 * SoldierBoyManager. Revoking clears ability state, stops the manager and then, only if the power
 * is gone, clears energy.
 */
package lorvalin.compoundv.power.type;

import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.soldierboy.SoldierBoyAbilityManager;
import lorvalin.compoundv.soldierboy.SoldierBoyManager;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class SoldierBoyPower implements Power {
    private final class_2960 id;

    public SoldierBoyPower(class_2960 id) {
        this.id = id;
    }

    public class_2960 getId() {
        return this.id;
    }

    public String getTranslationKey() {
        return "power.compoundv.soldier_boy";
    }

    public void onGranted(class_3222 player) {
        SoldierBoyManager.onGranted(player);
    }

    public void serverTick(class_3222 player) {
        SoldierBoyManager.tick(player);
    }

    public void onRevoked(class_3222 player) {
        SoldierBoyAbilityManager.clear(player, true);
        SoldierBoyManager.stop(player);
        // Energy is cleared only when PowerManager no longer reports this power for the player. A
        // revoke while it is still reported keeps the stored energy.
        if (!PowerManager.has(player, this)) {
            SoldierBoyManager.clearEnergy(player);
        }
    }
}
