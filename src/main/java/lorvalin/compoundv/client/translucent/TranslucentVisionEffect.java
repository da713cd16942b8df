/*
 * Contract shared by vision effects: set up once, switched on and off, advanced each tick with
 * energy and pulse input, and given an overlay hook.
 */
package lorvalin.compoundv.client.translucent;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
interface TranslucentVisionEffect {
	void init();

	void setActive(boolean active);

	void tick(float energyFraction, boolean pulseActive);

	void renderFallbackOverlay(class_332 context);

	/**
	 * Effects drawing through a post shader override this; otherwise nothing is drawn that way.
	 */
	default boolean rendersPostShader() {
		return false;
	}
}
