/*
 * create returns a new CompoundMenuPostBackdropEffect on each call. Falling back when that effect
 * fails is left to CompoundMenuBackdrop.
 */
package lorvalin.compoundv.client.controls.backdrop;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class CompoundMenuBackdropEffectFactory {
	private CompoundMenuBackdropEffectFactory() {}

	static CompoundMenuBackdropEffect create() {
		return new CompoundMenuPostBackdropEffect();
	}
}
