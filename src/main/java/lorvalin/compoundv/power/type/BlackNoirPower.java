/*
 * Runs the Black Noir power through two managers. Each server tick hands the player to
 * BlackNoirManager. Revoking first clears BlackNoirGrabManager, passing true, and then removes the
 * player's BlackNoirManager state.
 */
package lorvalin.compoundv.power.type;

import lorvalin.compoundv.blacknoir.BlackNoirGrabManager;
import lorvalin.compoundv.blacknoir.BlackNoirManager;
import lorvalin.compoundv.power.Power;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Black Noir power.
 *
 * <p>Runtime state lives in {@link BlackNoirManager}; this class only forwards lifecycle hooks.</p>
 */
public final class BlackNoirPower implements Power {
    /**
     * Set only by the constructor and returned unchanged by getId. The class keeps no per-player
     * data.
     */
    private final class_2960 id;

    public BlackNoirPower(class_2960 id) {
        this.id = id;
    }

    @Override
    public class_2960 getId() {
        return id;
    }

    @Override
    public String getTranslationKey() {
        return "power.compoundv.black_noir";
    }

    @Override
    public void serverTick(class_3222 player) {
        BlackNoirManager.tick(player);
    }

    @Override
    public void onRevoked(class_3222 player) {
        // The grab is cleared first, while the player's BlackNoirManager entry still exists.
        BlackNoirGrabManager.clear(player, true);
        BlackNoirManager.remove(player);
    }
}
