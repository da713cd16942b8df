/*
 * Ticks StormfrontManager for the player on each server tick. On revoke it clears grab state
 * through StormfrontGrabManager before stopping StormfrontManager. Granting needs no setup here.
 */
package lorvalin.compoundv.power.type;

import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.stormfront.StormfrontGrabManager;
import lorvalin.compoundv.stormfront.StormfrontManager;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class StormfrontPower implements Power {
    private final class_2960 id;

    public StormfrontPower(class_2960 id) {
        this.id = id;
    }

    public class_2960 getId() {
        return this.id;
    }

    public String getTranslationKey() {
        return "power.compoundv.stormfront";
    }

    /**
     * The grab is cleared first, so it is gone before the main Stormfront state stops.
     */
    public void onRevoked(class_3222 player) {
        StormfrontGrabManager.clear(player, true);
        StormfrontManager.stop(player);
    }

    public void serverTick(class_3222 player) {
        StormfrontManager.tick(player);
    }
}
