/*
 * Connects the Malchemical power to MalchemicalResourceManager with one call per hook: grant goes
 * to onGranted, revoke to onRevoked and copy to onCopied. No server tick is overridden.
 */
package lorvalin.compoundv.power.type;

import lorvalin.compoundv.malchemical.MalchemicalResourceManager;
import lorvalin.compoundv.power.Power;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Malchemical power.
 *
 * <p>Grant, revoke and copy hooks are forwarded to {@link MalchemicalResourceManager}.</p>
 */
public final class MalchemicalPower implements Power {
    /**
     * Set once by the constructor; the class holds no other state.
     */
    private final class_2960 id;

    public MalchemicalPower(class_2960 id) {
        this.id = id;
    }

    @Override
    public class_2960 getId() {
        return id;
    }

    @Override
    public String getTranslationKey() {
        return "power.compoundv.malchemical";
    }

    @Override
    public void onGranted(class_3222 player) {
        MalchemicalResourceManager.onGranted(player);
    }

    @Override
    public void onRevoked(class_3222 player) {
        MalchemicalResourceManager.onRevoked(player);
    }

    @Override
    public void onCopied(class_3222 player, boolean alive) {
        // The alive flag is dropped; onCopied receives only the player.
        MalchemicalResourceManager.onCopied(player);
    }
}
