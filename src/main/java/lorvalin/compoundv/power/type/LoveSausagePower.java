/*
 * Runs the Love Sausage power on ButcherManager. Each server tick forwards the player to
 * ButcherManager.tick, and revoking calls retractAll.
 */
package lorvalin.compoundv.power.type;

import lorvalin.compoundv.butcher.ButcherManager;
import lorvalin.compoundv.power.Power;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Love Sausage power.
 *
 * <p>Runtime state lives in {@link ButcherManager}.</p>
 */
public final class LoveSausagePower implements Power {
    private final class_2960 id;

    public LoveSausagePower(class_2960 id) {
        this.id = id;
    }

    @Override
    public class_2960 getId() {
        return id;
    }

    @Override
    public String getTranslationKey() {
        return "power.compoundv.love_sausage";
    }

    @Override
    public void serverTick(class_3222 player) {
        // ButcherPower makes these same two calls, so only the id and the translation key tell the
        // two powers apart.
        ButcherManager.tick(player);
    }

    @Override
    public void onRevoked(class_3222 player) {
        ButcherManager.retractAll(player);
    }
}
