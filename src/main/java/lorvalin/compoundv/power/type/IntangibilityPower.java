/*
 * Connects the Intangibility power to IntangibilityManager. Each server tick passes the player to
 * tick, and revoking calls remove for that player. Unlike the other power types here, the class is
 * not final, so a subclass can override these hooks.
 */
package lorvalin.compoundv.power.type;

import lorvalin.compoundv.intangibility.IntangibilityManager;
import lorvalin.compoundv.power.Power;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Intangibility power.
 *
 * <p>Runtime state lives in {@link IntangibilityManager}; this class only forwards lifecycle
 * hooks.</p>
 */
public class IntangibilityPower implements Power {
    private final class_2960 id;

    public IntangibilityPower(class_2960 id) {
        this.id = id;
    }

    @Override
    public class_2960 getId() {
        return id;
    }

    @Override
    public String getTranslationKey() {
        return "power.compoundv.intangibility";
    }

    @Override
    public void serverTick(class_3222 player) {
        IntangibilityManager.tick(player);
    }

    @Override
    public void onRevoked(class_3222 player) {
        IntangibilityManager.remove(player);
    }
}
