/*
 * Holds one tick's meter state: whether it is live or fading, its progress, the producing source,
 * an RGB color and the drawing opacity.
 */
package lorvalin.compoundv.client.hud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record ChargeProgressSnapshot(boolean active, float progress, Source source, int colorRgb, float alpha) {

	@Environment(EnvType.CLIENT)
	public enum Source {
		ADJUSTMENT,
		NAQIB,
		GRANITE,
		BLOOD,
		SOLDIER_BOY,
		KIMIKO,
		STARLIGHT,
		BUTCHER,
		STORMFRONT,
		SUPER_JUMP
	}
}
