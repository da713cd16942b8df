package lorvalin.compoundv.power.type;

import lorvalin.compoundv.firecracker.FirecrackerManager;
import lorvalin.compoundv.power.Power;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Firecracker power.
 *
 * <p>Runtime state lives in {@link FirecrackerManager}; this class only clears it on revoke.</p>
 */
public final class FirecrackerPower implements Power {
    /**
     * Sole field; the power has no per-player state.
     */
    private final class_2960 id;

    public FirecrackerPower(class_2960 id) {
        this.id = id;
    }

    @Override
    public class_2960 getId() {
        return id;
    }

    @Override
    public String getTranslationKey() {
        return "power.compoundv.firecracker";
    }

    /**
     * Revoke is the only hook overridden here, so grant, copy and tick keep the Power defaults.
     */
    @Override
    public void onRevoked(class_3222 player) {
        FirecrackerManager.clear(player, true);
    }
}
