package lorvalin.compoundv.power.type;

import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.sistersage.SisterSageManager;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Lifecycle adapter for Sister Sage. State lives in {@link SisterSageManager};
 * this power only forwards grant and revoke hooks to that manager.
 */
public final class SisterSagePower implements Power {
	private final class_2960 id;

	public SisterSagePower(class_2960 id) {
		this.id = id;
	}

	@Override
	public class_2960 getId() {
		return this.id;
	}

	@Override
	public String getTranslationKey() {
		return "power.compoundv.sister_sage";
	}

	@Override
	public void onGranted(class_3222 player) {
		// Grant only calls restoreCooldown; nothing else is set up here.
		SisterSageManager.restoreCooldown(player);
	}

	@Override
	public void onRevoked(class_3222 player) {
		// Revoke goes through onPowerRevoked; copy and tick keep the Power defaults.
		SisterSageManager.onPowerRevoked(player);
	}
}
