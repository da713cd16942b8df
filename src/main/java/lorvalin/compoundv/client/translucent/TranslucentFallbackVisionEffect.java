/*
 * Keeps an active flag and a pulse value that eases toward 1 while a pulse is on and toward 0
 * otherwise; init and overlay drawing do nothing.
 */
package lorvalin.compoundv.client.translucent;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
final class TranslucentFallbackVisionEffect implements TranslucentVisionEffect {
	private boolean active;
	private float pulse;

	public void init() {
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void tick(float energyFraction, boolean pulseActive) {
		float target = pulseActive ? 1.0F : 0.0F;
		// Closes 18% of the remaining gap per tick, e.g. starting at 0 with the pulse on: 0.18,
		// then 0.3276.
		pulse += (target - pulse) * 0.18F;
	}

	public void renderFallbackOverlay(class_332 context) {
	}
}
