/*
 * Forwards the grant, revoke and copy hooks of the Golden Boy power to GoldenBoyManager. There is
 * no serverTick override, so this class adds no per-tick work.
 */
package lorvalin.compoundv.power.type;

import lorvalin.compoundv.goldenboy.GoldenBoyManager;
import lorvalin.compoundv.power.Power;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Lifecycle wrapper for The Golden Boy. Grant, revoke and copy hooks are
 * forwarded to {@link GoldenBoyManager}.
 */
public final class GoldenBoyPower implements Power {
	private final class_2960 id;

	public GoldenBoyPower(class_2960 id) {
		this.id = id;
	}

	@Override
	public class_2960 getId() {
		return this.id;
	}

	@Override
	public String getTranslationKey() {
		return "power.compoundv.golden_boy";
	}

	@Override
	public void onGranted(class_3222 player) {
		GoldenBoyManager.onGranted(player);
	}

	@Override
	public void onRevoked(class_3222 player) {
		GoldenBoyManager.onRevoked(player);
	}

	@Override
	public void onCopied(class_3222 player, boolean alive) {
		// The alive flag is dropped: GoldenBoyManager.onCopied receives only the player.
		GoldenBoyManager.onCopied(player);
	}
}
