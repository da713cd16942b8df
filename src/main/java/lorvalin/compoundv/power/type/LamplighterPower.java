/*
 * Splits Lamplighter work between two managers. LamplighterResourceManager receives grant, revoke
 * and copy. LamplighterManager is only cleared, on revoke and on copy, and always before the
 * resource manager is told.
 */
package lorvalin.compoundv.power.type;

import lorvalin.compoundv.lamplighter.LamplighterManager;
import lorvalin.compoundv.lamplighter.LamplighterResourceManager;
import lorvalin.compoundv.power.Power;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Lamplighter power.
 *
 * <p>Runtime state lives in {@link LamplighterManager} and resources in
 * {@link LamplighterResourceManager}; this class only forwards lifecycle hooks.</p>
 */
public final class LamplighterPower implements Power {
    private final class_2960 id;

    public LamplighterPower(class_2960 id) {
        this.id = id;
    }

    @Override
    public class_2960 getId() {
        return id;
    }

    @Override
    public String getTranslationKey() {
        return "power.compoundv.lamplighter";
    }

    @Override
    public void onGranted(class_3222 player) {
        // Grant touches only the resource manager; LamplighterManager gets no call here.
        LamplighterResourceManager.onGranted(player);
    }

    @Override
    public void onRevoked(class_3222 player) {
        LamplighterManager.clear(player);
        LamplighterResourceManager.onRevoked(player);
    }

    @Override
    public void onCopied(class_3222 player, boolean alive) {
        // A copy clears runtime state the same way revoke does, and the alive flag is ignored.
        LamplighterManager.clear(player);
        LamplighterResourceManager.onCopied(player);
    }
}
