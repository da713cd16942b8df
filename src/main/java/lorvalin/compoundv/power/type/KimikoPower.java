package lorvalin.compoundv.power.type;

import lorvalin.compoundv.kimiko.KimikoManager;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.soldierboy.SoldierBoyManager;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Kimiko power.
 *
 * <p>Kimiko's runtime lives in {@link KimikoManager}. The server tick also drives
 * {@link SoldierBoyManager}.</p>
 */
public final class KimikoPower implements Power {
    private final class_2960 id;

    public KimikoPower(class_2960 id) {
        this.id = id;
    }

    @Override
    public class_2960 getId() {
        return id;
    }

    @Override
    public String getTranslationKey() {
        return "power.compoundv.kimiko";
    }

    /**
     * Grant reaches only KimikoManager, even though the tick also drives SoldierBoyManager. No
     * copy hook is overridden.
     */
    @Override
    public void onGranted(class_3222 player) {
        KimikoManager.onGranted(player);
    }

    @Override
    public void serverTick(class_3222 player) {
        KimikoManager.tick(player);
        // Kimiko also drives the Soldier Boy manager's tick.
        SoldierBoyManager.tick(player);
    }

    /**
     * Revoke only notifies KimikoManager; the SoldierBoyManager runtime ticked above is not
     * stopped here.
     */
    @Override
    public void onRevoked(class_3222 player) {
        KimikoManager.onRevoked(player);
    }
}
