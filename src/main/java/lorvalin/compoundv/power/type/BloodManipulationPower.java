/*
 * Ties the Blood Manipulation power to four managers. On grant, copy and revoke, the explosion,
 * shard and piercing managers are cancelled first, in that order, and only then does
 * BloodManipulationManager get the matching hook. Every server tick runs all four managers' tick
 * methods in a fixed order, starting with BloodManipulationManager and ending with
 * BloodPiercingManager.
 */
package lorvalin.compoundv.power.type;

import lorvalin.compoundv.blood.BloodExplosionManager;
import lorvalin.compoundv.blood.BloodManipulationManager;
import lorvalin.compoundv.blood.BloodPiercingManager;
import lorvalin.compoundv.blood.BloodShardManager;
import lorvalin.compoundv.power.Power;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Blood Manipulation power.
 *
 * <p>Grant, copy, revoke and tick hooks are forwarded to each of the blood sub-system
 * managers.</p>
 */
public final class BloodManipulationPower implements Power {
    private final class_2960 id;

    public BloodManipulationPower(class_2960 id) {
        this.id = id;
    }

    @Override
    public class_2960 getId() {
        return id;
    }

    @Override
    public String getTranslationKey() {
        return "power.compoundv.blood_manipulation";
    }

    @Override
    public void onGranted(class_3222 player) {
        // A re-grant must not inherit any pre-existing runtime.
        BloodExplosionManager.cancel(player);
        BloodShardManager.cancel(player);
        BloodPiercingManager.cancel(player);
        BloodManipulationManager.onGranted(player);
    }

    /**
     * Copying follows the same cancel-then-forward order as granting. Only
     * BloodManipulationManager receives the alive flag.
     */
    @Override
    public void onCopied(class_3222 player, boolean alive) {
        BloodExplosionManager.cancel(player);
        BloodShardManager.cancel(player);
        BloodPiercingManager.cancel(player);
        BloodManipulationManager.onCopied(player, alive);
    }

    @Override
    public void serverTick(class_3222 player) {
        BloodManipulationManager.tick(player);
        BloodShardManager.tick(player);
        BloodExplosionManager.tick(player);
        BloodPiercingManager.tick(player);
    }

    /**
     * Revoking also cancels the three sub-managers before BloodManipulationManager.onRevoked runs,
     * so none of them is left running once the main manager is told.
     */
    @Override
    public void onRevoked(class_3222 player) {
        BloodExplosionManager.cancel(player);
        BloodShardManager.cancel(player);
        BloodPiercingManager.cancel(player);
        BloodManipulationManager.onRevoked(player);
    }
}
