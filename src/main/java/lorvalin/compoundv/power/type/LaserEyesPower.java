/*
 * Handles revocation of the Homelander power. Ability state is cleared, LaserVisionManager stops,
 * and the player's flight flags are switched off unless the player is exempt. Grant and tick are
 * overridden with empty bodies.
 */
package lorvalin.compoundv.power.type;

import lorvalin.compoundv.homelander.HomelanderAbilityManager;
import lorvalin.compoundv.laser.LaserVisionManager;
import lorvalin.compoundv.power.Power;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Homelander power. Ability state lives in {@link HomelanderAbilityManager}.
 */
public final class LaserEyesPower implements Power {
	private final class_2960 id;

	public LaserEyesPower(class_2960 id) {
		this.id = id;
	}

	@Override
	public class_2960 getId() {
		return this.id;
	}

	@Override
	public String getTranslationKey() {
		return "power.compoundv.homelander";
	}

	@Override
	public void onGranted(class_3222 player) {
	}

	@Override
	public void serverTick(class_3222 player) {
	}

	@Override
	public void onRevoked(class_3222 player) {
		HomelanderAbilityManager.clear(player, true);
		LaserVisionManager.stopAll(player);
		disableVanillaFlight(player);
	}

	// Creative and spectator players keep their flight.
	private static void disableVanillaFlight(class_3222 player) {
		// Exempt players return before any flag changes, so method_7355 is not called for them
		// either.
		if (player.method_31549().field_7477 || player.method_7325()) return;
		player.method_31549().field_7479 = false;
		player.method_31549().field_7478 = false;
		// Called only after both flags are cleared, so it acts on the final state.
		player.method_7355();
	}
}
