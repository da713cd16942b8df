/*
 * Gives the Granite Blast power a fixed translation key and, when the power is revoked, stops the
 * player's GraniteBlastManager activity. It overrides no grant, copy or tick hook.
 */
package lorvalin.compoundv.power.type;

import lorvalin.compoundv.granite.GraniteBlastManager;
import lorvalin.compoundv.power.Power;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class GraniteBlastPower implements Power {
	private final class_2960 id;

	public GraniteBlastPower(class_2960 id) {
		this.id = id;
	}

	@Override
	public class_2960 getId() {
		return this.id;
	}

	@Override
	public String getTranslationKey() {
		return "power.compoundv.granite_blast";
	}

	@Override
	public void onRevoked(class_3222 player) {
		GraniteBlastManager.stop(player);
	}
}
