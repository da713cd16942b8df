package lorvalin.compoundv.power.type;

import lorvalin.compoundv.deep.DeepManager;
import lorvalin.compoundv.deep.DeepPassives;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerSilenceManager;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Lifecycle wrapper for The Deep. Runtime state lives in {@link DeepManager};
 * passive effects live in {@link DeepPassives}.
 */
public final class DeepPower implements Power {
	private final class_2960 id;

	public DeepPower(class_2960 id) {
		this.id = id;
	}

	@Override
	public class_2960 getId() {
		return this.id;
	}

	@Override
	public String getTranslationKey() {
		return "power.compoundv.the_deep";
	}

	/**
	 * Grant only activates passives; the manager gets no grant hook.
	 */
	@Override
	public void onGranted(class_3222 player) {
		DeepPassives.activate(player);
	}

	@Override
	public void serverTick(class_3222 player) {
		// While silenced, passives and runtime are switched off as on revoke.
		if (PowerSilenceManager.isSilenced(player)) {
			DeepPassives.deactivate(player);
			DeepManager.onPowerRevoked(player);
			return;
		}
		// Passives tick before the manager, mirroring the deactivate-then-revoke order above.
		DeepPassives.tick(player);
		DeepManager.tick(player);
	}

	@Override
	public void onRevoked(class_3222 player) {
		DeepPassives.deactivate(player);
		DeepManager.onPowerRevoked(player);
	}

	/**
	 * A copy reactivates passives as a grant does, then lets the manager handle the copy. alive is
	 * not used.
	 */
	@Override
	public void onCopied(class_3222 player, boolean alive) {
		DeepPassives.activate(player);
		DeepManager.onCopied(player);
	}
}
