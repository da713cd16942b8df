/*
 * Shows a short-lived immunoblocker message centred in its HUD bounds. showNotice stores the
 * message and an expiry time in static fields that renderRuntime reads each frame; once that time
 * passes, renderRuntime clears the message. renderPreview draws a fixed sample message inside an
 * outline. Both paths go through render, which scales the text to fit and draws it white over a
 * black outline.
 */
package lorvalin.compoundv.client.hud;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class ImmunoblockerHud {
	private static class_2561 notice;
	private static long expiresAtMillis;

	private ImmunoblockerHud() {
	}

	/**
	 * Type 1 shows the expired message for ten seconds. Every other type shows the applied message
	 * for five seconds, with the amount clamped at zero and given one decimal (-1 becomes "0.0").
	 * A new call replaces any notice still showing.
	 */
	public static void showNotice(int type, double amount) {
		if (type == 1) {
			notice = class_2561.method_43471("hud.compoundv.immunoblocker.expired");
			expiresAtMillis = class_156.method_658() + 10_000L;
		} else {
			notice = class_2561.method_43469("hud.compoundv.immunoblocker.applied", String.format(Locale.ROOT, "%.1f", Math.max(0.0, amount)));
			expiresAtMillis = class_156.method_658() + 5_000L;
		}
	}

	public static void renderPreview(class_332 context, HudElementDefinition.RenderContext renderContext, HudElementDefinition.Bounds bounds) {
		render(context, renderContext.client(), bounds,
				class_2561.method_43471("hud.compoundv.immunoblocker.expired"),
				true);
	}

	public static void renderRuntime(class_332 context, HudElementDefinition.RenderContext renderContext, HudElementDefinition.Bounds bounds) {
		class_310 client = renderContext.client();
		// The expiry check is skipped in these cases, so a notice can lapse without ever being
		// drawn.
		if (client.field_1724 == null || client.field_1690.field_1842 || notice == null) {
			return;
		}
		if (class_156.method_658() >= expiresAtMillis) {
			// Clearing the notice makes later frames stop at the null check above.
			notice = null;
			return;
		}
		render(context, client, bounds, notice, false);
	}

	private static void render(class_332 context, class_310 client, HudElementDefinition.Bounds bounds, class_2561 text, boolean preview) {
		if (preview) {
			HudElementRegistry.drawOutline(context, bounds.x(), bounds.y(), bounds.width(), bounds.height(), 0x9060e8ff);
		}

		// Flooring the width at 1 keeps the division below from being by zero.
		int textWidth = Math.max(1, client.field_1772.method_27525(text));
		float availableWidth = Math.max(1.0f, bounds.width() - 12.0f);
		float availableHeight = Math.max(1.0f, bounds.height() - 8.0f);
		// The scale is the smaller of the width fit and the height fit, floored at 0.25. For
		// example, bounds 112 by 24 with text 50 wide and 9 high give min(100/50, 16/9), about
		// 1.78.
		float scale = Math.max(0.25f, Math.min(availableWidth / textWidth, availableHeight / (float) client.field_1772.field_2000));

		context.method_51448().method_22903();
		// Translating to the centre before scaling makes the text grow or shrink around that
		// centre.
		context.method_51448().method_46416(bounds.x() + bounds.width() * 0.5f, bounds.y() + bounds.height() * 0.5f, 0.0f);
		context.method_51448().method_22905(scale, scale, 1.0f);
		// Offsetting by half the unscaled text size puts the middle of the text on the centre.
		int x = Math.round(-textWidth * 0.5f);
		int y = Math.round(-client.field_1772.field_2000 * 0.5f);
		// Four offset black copies form an outline behind the white text
		for (int[] offset : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
			context.method_51439(client.field_1772, text, x + offset[0], y + offset[1], 0xff000000, false);
		}
		context.method_51439(client.field_1772, text, x, y, 0xffffffff, false);
		// Popping the matrix pushed above keeps the translation and scale from leaking into later
		// drawing.
		context.method_51448().method_22909();
	}
}
