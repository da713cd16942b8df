/*
 * Connects the Harper power to HarperManager. Every server tick passes the player to
 * HarperManager.tick, and revoking calls HarperManager.onRevoked. No grant or copy hook is
 * overridden, so this class forwards neither event.
 */
package lorvalin.compoundv.power.type;

import lorvalin.compoundv.harper.HarperManager;
import lorvalin.compoundv.power.Power;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Harper power.
 *
 * <p>Runtime state lives in {@link HarperManager}; this class only forwards lifecycle hooks.</p>
 */
public final class HarperPower implements Power {
    private final class_2960 id;

    public HarperPower(class_2960 id) {
        this.id = id;
    }

    @Override
    public class_2960 getId() {
        return id;
    }

    @Override
    public String getTranslationKey() {
        // The key is a constant and does not depend on id.
        return "power.compoundv.harper";
    }

    @Override
    public void serverTick(class_3222 player) {
        HarperManager.tick(player);
    }

    @Override
    public void onRevoked(class_3222 player) {
        HarperManager.onRevoked(player);
    }
}
