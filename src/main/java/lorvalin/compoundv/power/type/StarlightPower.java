/*
 * Drives the Starlight power through StarlightManager on each server tick. On revoke it first
 * releases any grab through StarlightGrabManager, then removes the player's Starlight state.
 * Nothing runs on grant.
 */
package lorvalin.compoundv.power.type;

import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.starlight.StarlightGrabManager;
import lorvalin.compoundv.starlight.StarlightManager;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class StarlightPower implements Power {
    private final class_2960 id;

    public StarlightPower(class_2960 id) {
        this.id = id;
    }

    public class_2960 getId() {
        return this.id;
    }

    public String getTranslationKey() {
        return "power.compoundv.starlight";
    }

    public void serverTick(class_3222 player) {
        StarlightManager.tick(player);
    }

    public void onRevoked(class_3222 player) {
        // The grab is released before the main Starlight state is removed.
        StarlightGrabManager.clear(player, true);
        StarlightManager.remove(player);
    }
}
