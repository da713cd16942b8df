/*
 * Connects the Oh Father power to OhFatherManager. Revoking calls stop for the player and each
 * server tick calls tick. Grant and copy are left to the Power interface.
 */
package lorvalin.compoundv.power.type;

import lorvalin.compoundv.ohfather.OhFatherManager;
import lorvalin.compoundv.power.Power;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Oh Father power.
 *
 * <p>Runtime state lives in {@link OhFatherManager}; this class only forwards lifecycle
 * hooks.</p>
 */
public final class OhFatherPower implements Power {
    private final class_2960 id;

    public OhFatherPower(class_2960 id) {
        this.id = id;
    }

    @Override
    public class_2960 getId() {
        return id;
    }

    @Override
    public String getTranslationKey() {
        return "power.compoundv.oh_father";
    }

    @Override
    public void onRevoked(class_3222 player) {
        // Only stop is called on revoke; this class has no separate state-removal step.
        OhFatherManager.stop(player);
    }

    @Override
    public void serverTick(class_3222 player) {
        OhFatherManager.tick(player);
    }
}
