/*
 * Handles revocation of the heat vision power. It clears the player's HomelanderAbilityManager
 * state, passing true, and then calls LaserVisionManager.stopAll for that player.
 */
package lorvalin.compoundv.power.type;

import lorvalin.compoundv.homelander.HomelanderAbilityManager;
import lorvalin.compoundv.laser.LaserVisionManager;
import lorvalin.compoundv.power.Power;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class HeatVisionPower implements Power {
	private final class_2960 id;

	public HeatVisionPower(class_2960 id) {
		this.id = id;
	}

	@Override
	public class_2960 getId() {
		return this.id;
	}

	@Override
	public String getTranslationKey() {
		return "power.compoundv.heat_vision";
	}

	@Override
	public void onRevoked(class_3222 player) {
		// LaserEyesPower revokes with these same two calls in the same order.
		HomelanderAbilityManager.clear(player, true);
		LaserVisionManager.stopAll(player);
	}
}
