/*
 * Delegates the Termite power's lifecycle to TermiteManager. Grant, revoke (reported as power
 * loss) and copy each map to one call, and no per-tick work is done here.
 */
package lorvalin.compoundv.power.type;

import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.termite.TermiteManager;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class TermitePower implements Power {
    private final class_2960 id;

    public TermitePower(class_2960 id) {
        this.id = id;
    }

    public class_2960 getId() {
        return this.id;
    }

    public String getTranslationKey() {
        return "power.compoundv.termite";
    }

    public void onGranted(class_3222 player) {
        TermiteManager.onGranted(player);
    }

    public void onRevoked(class_3222 player) {
        TermiteManager.onPowerLost(player);
    }

    public void onCopied(class_3222 player, boolean alive) {
        // The alive flag is not passed on, so both copy cases take the same path.
        TermiteManager.onCopied(player);
    }
}
