/*
 * Names the three meter shapes. serializedName writes the lowercase constant name, which fromName
 * reads back along with a few aliases; null or unknown text falls back to CURVED.
 */
package lorvalin.compoundv.client.hud;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum ChargeProgressMode {
	CURVED,
	CURVED_FLIPPED,
	SIMPLE_BAR;

	public String serializedName() {
		return name().toLowerCase(Locale.ROOT);
	}

	public static ChargeProgressMode fromName(String value) {
		if (value == null) {
			return CURVED;
		}
		return switch (value.trim().toLowerCase(Locale.ROOT)) {
			case "simple", "simple_bar", "bar" -> SIMPLE_BAR;
			case "curved_flipped", "flipped", "curved_left" -> CURVED_FLIPPED;
			default -> CURVED;
		};
	}
}
