/*
 * Forwards the Little Cricket power's grant, revoke and copy hooks to TermiteManager's onGranted,
 * onPowerLost and onCopied. No server tick is overridden, so this class adds no per-tick work.
 */
package lorvalin.compoundv.power.type;

import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.termite.TermiteManager;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Little Cricket power.
 *
 * <p>Runtime state lives in {@link TermiteManager}; revocation goes through
 * {@link TermiteManager#onPowerLost}.</p>
 */
public final class LittleCricketPower implements Power {
    private final class_2960 id;

    public LittleCricketPower(class_2960 id) {
        this.id = id;
    }

    @Override
    public class_2960 getId() {
        return id;
    }

    @Override
    public String getTranslationKey() {
        return "power.compoundv.little_cricket";
    }

    @Override
    public void onGranted(class_3222 player) {
        TermiteManager.onGranted(player);
    }

    @Override
    public void onRevoked(class_3222 player) {
        TermiteManager.onPowerLost(player);
    }

    @Override
    public void onCopied(class_3222 player, boolean alive) {
        // The alive flag is not passed on; TermiteManager.onCopied sees only the player.
        TermiteManager.onCopied(player);
    }
}
