package lorvalin.compoundv.power.type;

import lorvalin.compoundv.laser.LaserVisionManager;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.soldierboy.SoldierBoyAbilityManager;
import lorvalin.compoundv.soldierboy.SoldierBoyManager;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Lifecycle adapter for the Bombsight power. Real work lives in
 * {@link SoldierBoyAbilityManager} and {@link SoldierBoyManager}; this class
 * only forwards lifecycle hooks to those managers.
 */
public final class BombsightPower implements Power {
	private final class_2960 id;

	public BombsightPower(class_2960 id) {
		this.id = id;
	}

	@Override
	public class_2960 getId() {
		return this.id;
	}

	@Override
	public String getTranslationKey() {
		return "power.compoundv.bombsight";
	}

	@Override
	public void onGranted(class_3222 player) {
		// Grant reaches only SoldierBoyManager; SoldierBoyAbilityManager is touched only on
		// revoke.
		SoldierBoyManager.onGranted(player);
	}

	@Override
	public void serverTick(class_3222 player) {
		SoldierBoyManager.tick(player);
	}

	/**
	 * Abilities, manager state and laser beams are stopped unconditionally. Only the energy reset
	 * depends on whether the power is still held.
	 */
	@Override
	public void onRevoked(class_3222 player) {
		SoldierBoyAbilityManager.clear(player, true);
		SoldierBoyManager.stop(player);
		LaserVisionManager.stopAll(player);
		// Energy is only cleared once the player no longer holds this power.
		if (!PowerManager.has(player, this)) {
			SoldierBoyManager.clearEnergy(player);
		}
	}
}
