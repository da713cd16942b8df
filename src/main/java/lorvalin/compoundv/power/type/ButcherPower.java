/*
 * Drives the Butcher power through ButcherManager. Each server tick forwards the player to
 * ButcherManager.tick, and revoking calls retractAll for that player.
 */
package lorvalin.compoundv.power.type;

import lorvalin.compoundv.butcher.ButcherManager;
import lorvalin.compoundv.power.Power;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Butcher power.
 *
 * <p>Runtime state lives in {@link ButcherManager}; this class only forwards lifecycle hooks.</p>
 */
public final class ButcherPower implements Power {
    private final class_2960 id;

    public ButcherPower(class_2960 id) {
        this.id = id;
    }

    @Override
    public class_2960 getId() {
        return id;
    }

    @Override
    public String getTranslationKey() {
        return "power.compoundv.butcher";
    }

    @Override
    public void serverTick(class_3222 player) {
        ButcherManager.tick(player);
    }

    @Override
    public void onRevoked(class_3222 player) {
        // LoveSausagePower makes these same two ButcherManager calls, so changing either manager
        // method affects both powers.
        ButcherManager.retractAll(player);
    }
}
