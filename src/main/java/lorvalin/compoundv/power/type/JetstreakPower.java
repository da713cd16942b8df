package lorvalin.compoundv.power.type;

import lorvalin.compoundv.jetstreak.JetstreakGrabManager;
import lorvalin.compoundv.jetstreak.JetstreakManager;
import lorvalin.compoundv.power.Power;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Jetstreak power.
 *
 * <p>Runtime state lives in {@link JetstreakManager} and {@link JetstreakGrabManager}; this
 * class only forwards lifecycle hooks.</p>
 */
public final class JetstreakPower implements Power {
    /**
     * Sole field; per-player state sits in the two managers.
     */
    private final class_2960 id;

    public JetstreakPower(class_2960 id) {
        this.id = id;
    }

    @Override
    public class_2960 getId() {
        return id;
    }

    @Override
    public String getTranslationKey() {
        return "power.compoundv.jetstreak";
    }

    /**
     * Grant starts the manager; revoke below stops it after releasing grabs.
     */
    @Override
    public void onGranted(class_3222 player) {
        JetstreakManager.onGranted(player);
    }

    @Override
    public void onRevoked(class_3222 player) {
        // Release any active grab before stopping the rest of the runtime.
        JetstreakGrabManager.clear(player, true);
        JetstreakManager.stop(player, true);
    }

    /**
     * Only JetstreakManager is ticked; the grab manager is reached only from revoke.
     */
    @Override
    public void serverTick(class_3222 player) {
        JetstreakManager.tick(player);
    }
}
