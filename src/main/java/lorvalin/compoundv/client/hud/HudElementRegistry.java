/*
 * Keeps a client-side table of HUD element definitions keyed by identifier, plus small drawing
 * helpers for cards, labels and outlines. registerDefaults fills the table with six built-in
 * elements, each pairing a translatable name, four default geometry values and two flags with a
 * preview renderer and a runtime renderer. register keeps the first definition seen for an id.
 * definitions() exposes the table read-only in registration order. The table is static and shared,
 * with no locking.
 */
package lorvalin.compoundv.client.hud;

import lorvalin.compoundv.TheBoysMod;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class HudElementRegistry {
	public static final class_2960 RESOURCE_BAR = TheBoysMod.id("resource_bar");
	public static final class_2960 RESOURCE_TEXT = TheBoysMod.id("resource_text");
	public static final class_2960 ABILITY_CONTROLS = TheBoysMod.id("ability_controls");
	public static final class_2960 COOLDOWNS = TheBoysMod.id("cooldowns");
	public static final class_2960 CHARGE_PROGRESS = TheBoysMod.id("charge_progress");
	public static final class_2960 SANDEVISTAN_TIMER = TheBoysMod.id("sandevistan_timer");
	public static final class_2960 IMMUNOBLOCKER_STATUS = TheBoysMod.id("immunoblocker_status");

	/**
	 * LinkedHashMap keeps entries in registration order, and definitions() passes that order on to
	 * callers.
	 */
	private static final Map<class_2960, HudElementDefinition> DEFINITIONS = new LinkedHashMap<>();

	private HudElementRegistry() {
	}

	public static void registerDefaults() {
		// This returns early once anything at all is registered, so repeat calls add nothing. If
		// some other definition was registered first, none of the defaults are added.
		if (!DEFINITIONS.isEmpty()) {
			return;
		}

		// Each default passes four geometry values, all between zero and one, then visible true
		// and locked false, then the preview and runtime render methods.
		register(new HudElementDefinition(
				RESOURCE_BAR,
				class_2561.method_43471("hud.compoundv.element.resource_bar"),
				0.0078125, 0.33611111111111114, 0.0203125, 0.3333333333333333,
				true,
				false,
				ResourceHud::renderBarPreview,
				ResourceHud::renderBarRuntime
		));
		register(new HudElementDefinition(
				RESOURCE_TEXT,
				class_2561.method_43471("hud.compoundv.element.resource_text"),
				0.00625, 0.28888888888888886, 0.1359375, 0.044444444444444446,
				true,
				false,
				ResourceHud::renderTextPreview,
				ResourceHud::renderTextRuntime
		));
		register(new HudElementDefinition(
				ABILITY_CONTROLS,
				class_2561.method_43471("hud.compoundv.element.ability_controls"),
				0.0390625, 0.3333333333333333, 0.0875, 0.3333333333333333,
				true,
				false,
				AbilityControlsHud::renderPreview,
				AbilityControlsHud::renderRuntime
		));
		register(new HudElementDefinition(
				CHARGE_PROGRESS,
				class_2561.method_43471("hud.compoundv.element.charge_progress"),
				0.4984375, 0.49722222222222223, 0.025, 0.16,
				true,
				false,
				ChargeProgressHud::renderPreview,
				ChargeProgressHud::renderRuntime
		));
		// This element is registered under the sandevistan_timer id but uses the ability_timer
		// translation key.
		register(new HudElementDefinition(
				SANDEVISTAN_TIMER,
				class_2561.method_43471("hud.compoundv.element.ability_timer"),
				0.4265625, 0.16666666666666666, 0.146875, 0.11666666666666667,
				true,
				false,
				TimerHud::renderPreview,
				TimerHud::renderRuntime
		));
		register(new HudElementDefinition(
				IMMUNOBLOCKER_STATUS,
				class_2561.method_43471("hud.compoundv.element.immunoblocker_status"),
				0.265625, 0.25555555555555554, 0.46875, 0.06666666666666667,
				true,
				false,
				ImmunoblockerHud::renderPreview,
				ImmunoblockerHud::renderRuntime
		));
	}

	public static void register(HudElementDefinition definition) {
		if (definition == null) {
			return;
		}
		// putIfAbsent keeps an existing entry, so the first registration for an id wins. A null
		// definition is dropped without any error.
		DEFINITIONS.putIfAbsent(definition.id(), definition);
	}

	public static HudElementDefinition get(class_2960 id) {
		// Returns null for an id that was never registered.
		return DEFINITIONS.get(id);
	}

	public static Collection<HudElementDefinition> definitions() {
		// The view is live: it shows later registrations but rejects changes made through it.
		return Collections.unmodifiableCollection(DEFINITIONS.values());
	}

	private static void drawCard(class_332 context, HudElementDefinition.Bounds bounds, int background, int border) {
		// The background fill comes first so the border drawn next sits on top of its edges.
		context.method_25294(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), background);
		drawOutline(context, bounds.x(), bounds.y(), bounds.width(), bounds.height(), border);
	}

	private static void drawLabel(class_332 context, class_310 client, HudElementDefinition.Bounds bounds, String label, int color) {
		// Bounds narrower than 20 or shorter than 12 get no label at all.
		if (bounds.width() < 20 || bounds.height() < 12) {
			return;
		}
		// The label's width budget is the card width minus 10 (a 5-pixel inset each side), floored
		// at 4; a card 60 wide gives a budget of 50.
		String trimmed = client.field_1772.method_27523(label, Math.max(4, bounds.width() - 10));
		context.method_25303(client.field_1772, trimmed, bounds.x() + 5, bounds.y() + 5, color);
	}

	/**
	 * Draws four one-pixel strips along the top, bottom, left and right edges inside the box, so
	 * the corners are covered twice and nothing spills outside x..x+width or y..y+height.
	 */
	public static void drawOutline(class_332 context, int x, int y, int width, int height, int color) {
		context.method_25294(x, y, x + width, y + 1, color);
		context.method_25294(x, y + height - 1, x + width, y + height, color);
		context.method_25294(x, y, x + 1, y + height, color);
		context.method_25294(x + width - 1, y, x + width, y + height, color);
	}
}
