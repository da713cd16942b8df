/*
 * Drives The Necromancer through NecromancerManager. Each server tick calls tick for the player,
 * and revoking calls onPowerRevoked. Grant and copy are not overridden here.
 */
package lorvalin.compoundv.power.type;

import lorvalin.compoundv.necromancer.NecromancerManager;
import lorvalin.compoundv.power.Power;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Lifecycle wrapper for The Necromancer. Runtime state lives in
 * {@link NecromancerManager}.
 */
public final class NecromancerPower implements Power {
	private final class_2960 id;

	public NecromancerPower(class_2960 id) {
		this.id = id;
	}

	@Override
	public class_2960 getId() {
		return this.id;
	}

	@Override
	public String getTranslationKey() {
		// The key is a constant, not derived from id.
		return "power.compoundv.necromancer";
	}

	@Override
	public void serverTick(class_3222 player) {
		NecromancerManager.tick(player);
	}

	@Override
	public void onRevoked(class_3222 player) {
		NecromancerManager.onPowerRevoked(player);
	}
}
