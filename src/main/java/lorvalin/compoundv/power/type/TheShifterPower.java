/*
 * Connects the Shifter power to ShifterManager. Revoke reports the power as unavailable, and a
 * copy notifies the manager whatever the alive flag holds. There is no grant or tick hook here.
 */
package lorvalin.compoundv.power.type;

import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.shifter.ShifterManager;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class TheShifterPower implements Power {
    private final class_2960 id;

    public TheShifterPower(class_2960 id) {
        this.id = id;
    }

    public class_2960 getId() {
        return this.id;
    }

    public String getTranslationKey() {
        return "power.compoundv.the_shifter";
    }

    public void onRevoked(class_3222 player) {
        ShifterManager.onPowerUnavailable(player);
    }

    public void onCopied(class_3222 player, boolean alive) {
        ShifterManager.onCopied(player);
    }
}
