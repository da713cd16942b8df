/*
 * Backdrop lifecycle: initialize, activate, a render on each frame, then deactivate. isAvailable
 * says whether it can still draw.
 */
package lorvalin.compoundv.client.controls.backdrop;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public interface CompoundMenuBackdropEffect {
	void initialize();

	void activate();

	void render(float tickDelta);

	void deactivate();

	boolean isAvailable();
}
