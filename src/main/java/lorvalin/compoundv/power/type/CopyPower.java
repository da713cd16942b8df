/*
 * Maps each Power hook of the Copy power to one CopyManager method. Grant, revoke and copy go to
 * onGranted, onRevoked and onPlayerCopied, and every server tick calls tickBorrowedPower.
 */
package lorvalin.compoundv.power.type;

import lorvalin.compoundv.copy.CopyManager;
import lorvalin.compoundv.power.Power;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Copy power.
 *
 * <p>All copy work lives in {@link CopyManager}; this class only forwards lifecycle hooks to
 * that manager.</p>
 */
public final class CopyPower implements Power {
    private final class_2960 id;

    public CopyPower(class_2960 id) {
        this.id = id;
    }

    @Override
    public class_2960 getId() {
        return this.id;
    }

    @Override
    public String getTranslationKey() {
        return "power.compoundv.copy";
    }

    @Override
    public void onGranted(class_3222 player) {
        CopyManager.onGranted(player);
    }

    @Override
    public void onRevoked(class_3222 player) {
        CopyManager.onRevoked(player);
    }

    @Override
    public void onCopied(class_3222 player, boolean alive) {
        // The alive flag is passed through untouched, so CopyManager alone decides what the flag
        // changes.
        CopyManager.onPlayerCopied(player, alive);
    }

    @Override
    public void serverTick(class_3222 player) {
        CopyManager.tickBorrowedPower(player);
    }
}
