/*
 * Two resource bar orientations, each with a lowercase string name.
 */
package lorvalin.compoundv.client.hud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum ResourceBarMode {
	HORIZONTAL("horizontal"),
	VERTICAL("vertical");

	private final String serializedName;

	ResourceBarMode(String serializedName) {
		this.serializedName = serializedName;
	}

	public String serializedName() {
		return serializedName;
	}

	public static ResourceBarMode fromName(String name) {
		// Only "vertical", in any letter case, gives VERTICAL; null or any other string falls back
		// to HORIZONTAL.
		return "vertical".equalsIgnoreCase(name) ? VERTICAL : HORIZONTAL;
	}
}
