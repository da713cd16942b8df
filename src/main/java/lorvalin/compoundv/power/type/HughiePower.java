/*
 * Routes the Hughie power's grant, revoke and server tick hooks to HughieManager's onGranted,
 * onRevoked and tick. Each hook makes one call, with no checks or extra state in between.
 */
package lorvalin.compoundv.power.type;

import lorvalin.compoundv.hughie.HughieManager;
import lorvalin.compoundv.power.Power;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Hughie power.
 *
 * <p>Runtime state lives in {@link HughieManager}; this class only forwards lifecycle hooks.</p>
 */
public final class HughiePower implements Power {
    /**
     * This is the only field. All per-player data is left to HughieManager.
     */
    private final class_2960 id;

    public HughiePower(class_2960 id) {
        this.id = id;
    }

    @Override
    public class_2960 getId() {
        return id;
    }

    @Override
    public String getTranslationKey() {
        return "power.compoundv.hughie";
    }

    @Override
    public void onGranted(class_3222 player) {
        HughieManager.onGranted(player);
    }

    @Override
    public void onRevoked(class_3222 player) {
        HughieManager.onRevoked(player);
    }

    @Override
    public void serverTick(class_3222 player) {
        HughieManager.tick(player);
    }
}
