/*
 * Shared ARGB colour constants for the compound UI, with alpha in the top byte, so veils and
 * panels are partly see-through while text, focus and danger colours are opaque. The class only
 * holds constants.
 */
package lorvalin.compoundv.client.ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class CompoundUiStyle {
	public static final int SCREEN_VEIL = 0xB80A0D0E;
	public static final int PANEL = 0xD31D2424;
	public static final int PANEL_DEEP = 0xE313191A;
	public static final int PANEL_LIGHT = 0x9C39423E;
	public static final int EDGE = 0xB8D1C9B1;
	public static final int DIVIDER = 0x7A9E9B8F;
	public static final int TEXT = 0xFFF4EBDD;
	public static final int MUTED_TEXT = 0xFFB9C0B4;
	public static final int FOCUS = 0xFFE1B65A;
	public static final int FOCUS_LIGHT = 0xFFF6D98B;
	public static final int FOCUS_FILL = 0xB58A6A31;
	public static final int SHADOW = 0x65000000;
	public static final int DANGER = 0xFFD47462;
	public static final int DANGER_DARK = 0xB5472B27;

	/**
	 * Private so the class is never instantiated.
	 */
	private CompoundUiStyle() {
	}
}
