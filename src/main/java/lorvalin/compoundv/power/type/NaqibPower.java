package lorvalin.compoundv.power.type;

import lorvalin.compoundv.naqib.NaqibManager;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Naqib power.
 *
 * <p>Runtime state lives in {@link NaqibManager}; this class only forwards lifecycle hooks.</p>
 */
public final class NaqibPower implements Power {
    private final class_2960 id;

    public NaqibPower(class_2960 id) {
        this.id = id;
    }

    @Override
    public class_2960 getId() {
        return id;
    }

    @Override
    public String getTranslationKey() {
        return "power.compoundv.naqib";
    }

    /**
     * No tick or copy hook is overridden; NaqibManager gets only grant and revoke.
     */
    @Override
    public void onGranted(class_3222 player) {
        NaqibManager.onGranted(player);
    }

    @Override
    public void onRevoked(class_3222 player) {
        // Active runtime is cancelled whether or not the power is still held.
        NaqibManager.cancel(player);
        // Energy is only cleared once the player no longer holds this power.
        if (!PowerManager.has(player, this)) {
            NaqibManager.clearEnergy(player);
        }
    }
}
