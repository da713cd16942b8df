package lorvalin.compoundv.client.hud;

import lorvalin.compoundv.TheBoysMod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;

/**
 * The player's HUD layout: one HudElementLayout per registered element, positions and sizes as
 * fractions of the screen. It is kept in config/compoundv/hud_layout.json; elements missing from
 * the file use their defaults (HudElementLayout.defaults), and the charge meter is always kept in
 * its own limits (ChargeProgressHud.sanitize).
 */
@Environment(EnvType.CLIENT)
public final class HudLayoutStore {
	private static final int VERSION = 1;
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path PATH = FabricLoader.getInstance().getConfigDir()
			.resolve("compoundv").resolve("hud_layout.json");
	private static final Map<class_2960, HudElementLayout> LAYOUTS = new HashMap<>();

	private HudLayoutStore() {
	}

	/**
	 * Loads the file once the element definitions are registered. An absent or unreadable file
	 * leaves every element at its defaults; a single bad value falls back to that value's default.
	 */
	public static void initialize() {
		LAYOUTS.clear();
		if (!Files.exists(PATH)) {
			return;
		}
		try {
			JsonObject root = JsonParser.parseString(Files.readString(PATH, StandardCharsets.UTF_8)).getAsJsonObject();
			JsonObject elements = root.has("elements") && root.get("elements").isJsonObject()
					? root.getAsJsonObject("elements") : new JsonObject();
			for (HudElementDefinition definition : HudElementRegistry.definitions()) {
				JsonElement entry = elements.get(definition.id().toString());
				if (entry != null && entry.isJsonObject()) {
					LAYOUTS.put(definition.id(), normalize(definition.id(),
							read(entry.getAsJsonObject(), HudElementLayout.defaults(definition))));
				}
			}
		} catch (Exception exception) {
			LAYOUTS.clear();
			TheBoysMod.LOGGER.warn("Could not read the HUD layout from {}. Defaults will be used.", PATH, exception);
		}
	}

	/**
	 * Returns null only for an id with no registered definition.
	 */
	public static HudElementLayout get(class_2960 id) {
		HudElementLayout layout = LAYOUTS.get(id);
		if (layout != null) {
			return layout;
		}
		HudElementDefinition definition = HudElementRegistry.get(id);
		if (definition == null) {
			return null;
		}
		layout = normalize(id, HudElementLayout.defaults(definition));
		LAYOUTS.put(id, layout);
		return layout;
	}

	/**
	 * With persistNow false the change stays in memory until the next save(), as during a drag.
	 */
	public static void update(class_2960 id, HudElementLayout layout, boolean persistNow) {
		if (id == null || layout == null) {
			return;
		}
		LAYOUTS.put(id, normalize(id, layout));
		if (persistNow) {
			save();
		}
	}

	public static void reset(class_2960 id) {
		HudElementDefinition definition = HudElementRegistry.get(id);
		if (definition == null) {
			return;
		}
		LAYOUTS.put(id, normalize(id, HudElementLayout.defaults(definition)));
		save();
	}

	public static void resetAll() {
		LAYOUTS.clear();
		for (HudElementDefinition definition : HudElementRegistry.definitions()) {
			LAYOUTS.put(definition.id(), normalize(definition.id(), HudElementLayout.defaults(definition)));
		}
		save();
	}

	/**
	 * Pixel bounds on a screen of the given size. The charge meter is anchored by its own rules;
	 * every other element is its fractions scaled to the screen, at least one pixel each way.
	 */
	public static HudElementDefinition.Bounds toBounds(class_2960 id, HudElementLayout layout, int screenWidth, int screenHeight) {
		if (HudElementRegistry.CHARGE_PROGRESS.equals(id)) {
			return ChargeProgressHud.bounds(layout, screenWidth, screenHeight);
		}
		return new HudElementDefinition.Bounds(
				(int) Math.round(layout.x() * screenWidth),
				(int) Math.round(layout.y() * screenHeight),
				Math.max(1, (int) Math.round(layout.width() * screenWidth)),
				Math.max(1, (int) Math.round(layout.height() * screenHeight)));
	}

	/**
	 * Writes every registered element's current layout. A failed write is only logged; the layout
	 * in memory still applies until the game exits.
	 */
	public static void save() {
		JsonObject elements = new JsonObject();
		for (HudElementDefinition definition : HudElementRegistry.definitions()) {
			elements.add(definition.id().toString(), write(get(definition.id())));
		}
		JsonObject root = new JsonObject();
		root.addProperty("version", VERSION);
		root.add("elements", elements);
		try {
			Files.createDirectories(PATH.getParent());
			// The previous file stays whole until the finished temporary file is moved over it.
			Path temporary = PATH.resolveSibling(PATH.getFileName() + ".tmp");
			Files.writeString(temporary, GSON.toJson(root), StandardCharsets.UTF_8);
			try {
				Files.move(temporary, PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException ignored) {
				Files.move(temporary, PATH, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException exception) {
			TheBoysMod.LOGGER.warn("Could not save the HUD layout to {}.", PATH, exception);
		}
	}

	private static HudElementLayout normalize(class_2960 id, HudElementLayout layout) {
		return HudElementRegistry.CHARGE_PROGRESS.equals(id) ? ChargeProgressHud.sanitize(layout) : layout;
	}

	private static HudElementLayout read(JsonObject json, HudElementLayout defaults) {
		return new HudElementLayout(
				number(json, "x", defaults.x()),
				number(json, "y", defaults.y()),
				number(json, "width", defaults.width()),
				number(json, "height", defaults.height()),
				flag(json, "visible", defaults.visible()),
				flag(json, "locked", defaults.locked()),
				json.has("charge_mode") ? ChargeProgressMode.fromName(text(json, "charge_mode")) : defaults.chargeMode(),
				json.has("resource_bar_mode") ? ResourceBarMode.fromName(text(json, "resource_bar_mode")) : defaults.resourceBarMode(),
				json.has("resource_text_mode") ? ResourceTextMode.fromName(text(json, "resource_text_mode")) : defaults.resourceTextMode(),
				json.has("ability_hud_mode") ? AbilityHudMode.fromName(text(json, "ability_hud_mode")) : defaults.abilityHudMode());
	}

	private static JsonObject write(HudElementLayout layout) {
		JsonObject json = new JsonObject();
		json.addProperty("x", layout.x());
		json.addProperty("y", layout.y());
		json.addProperty("width", layout.width());
		json.addProperty("height", layout.height());
		json.addProperty("visible", layout.visible());
		json.addProperty("locked", layout.locked());
		json.addProperty("charge_mode", layout.chargeMode().serializedName());
		json.addProperty("resource_bar_mode", layout.resourceBarMode().serializedName());
		json.addProperty("resource_text_mode", layout.resourceTextMode().serializedName());
		json.addProperty("ability_hud_mode", layout.abilityHudMode().serializedName());
		return json;
	}

	private static double number(JsonObject json, String key, double fallback) {
		JsonElement value = json.get(key);
		if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
			return fallback;
		}
		double number = value.getAsDouble();
		return Double.isFinite(number) ? number : fallback;
	}

	private static boolean flag(JsonObject json, String key, boolean fallback) {
		JsonElement value = json.get(key);
		return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
				? value.getAsBoolean() : fallback;
	}

	private static String text(JsonObject json, String key) {
		JsonElement value = json.get(key);
		return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
	}
}
