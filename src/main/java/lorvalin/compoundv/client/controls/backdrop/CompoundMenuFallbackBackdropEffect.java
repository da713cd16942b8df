/*
 * No-op backdrop put in place when the real effect is unavailable or has failed. Every call does
 * nothing and isAvailable returns false, so isBlurAvailable reports no blur.
 */
package lorvalin.compoundv.client.controls.backdrop;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class CompoundMenuFallbackBackdropEffect implements CompoundMenuBackdropEffect {
	@Override
	public void initialize() {}

	@Override
	public void activate() {}

	@Override
	public void render(float tickDelta) {}

	@Override
	public void deactivate() {}

	@Override
	public boolean isAvailable() {
		return false;
	}
}
