package lorvalin.compoundv.power.type;

import lorvalin.compoundv.blacknoir.BlackNoirGrabManager;
import lorvalin.compoundv.blindspot.BlindspotCombatManager;
import lorvalin.compoundv.power.Power;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Blindspot power.
 *
 * <p>Runtime state lives in {@link BlindspotCombatManager} and {@link BlackNoirGrabManager};
 * this class only forwards lifecycle hooks.</p>
 */
public final class BlindspotPower implements Power {
    /**
     * Held only to answer getId; the power keeps no per-player fields.
     */
    private final class_2960 id;

    public BlindspotPower(class_2960 id) {
        this.id = id;
    }

    @Override
    public class_2960 getId() {
        return id;
    }

    @Override
    public String getTranslationKey() {
        return "power.compoundv.blindspot";
    }

    @Override
    public void serverTick(class_3222 player) {
        // Only the combat manager is ticked here; the shared grab manager is touched only on
        // revoke.
        BlindspotCombatManager.tick(player);
    }

    @Override
    public void onRevoked(class_3222 player) {
        // Release any active grab before removing the combat state.
        BlackNoirGrabManager.clear(player, true);
        BlindspotCombatManager.remove(player);
    }
}
