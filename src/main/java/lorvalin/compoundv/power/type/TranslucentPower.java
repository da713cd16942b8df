/*
 * Ties the translucent power to TranslucentManager. It ticks the manager on each server tick and
 * removes the player's state on revoke; granting needs no setup.
 */
package lorvalin.compoundv.power.type;

import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.translucent.TranslucentManager;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class TranslucentPower implements Power {
    private final class_2960 id;

    public TranslucentPower(class_2960 id) {
        this.id = id;
    }

    public class_2960 getId() {
        return this.id;
    }

    public String getTranslationKey() {
        return "power.compoundv.translucent";
    }

    public void serverTick(class_3222 player) {
        TranslucentManager.tick(player);
    }

    public void onRevoked(class_3222 player) {
        TranslucentManager.remove(player);
    }
}
