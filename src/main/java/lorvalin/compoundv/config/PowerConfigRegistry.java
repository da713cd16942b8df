/*
 * Keeps an ordered map from power id to an entry that pairs the live config with a freshly built
 * defaults instance and the public fields counted as settings. A reset copies each setting from
 * the defaults onto the live object by reflection, then validates and saves it.
 */
package lorvalin.compoundv.config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** Exposes the live set of per-power config files for reset discovery. */
public final class PowerConfigRegistry {
	private static final Map<String, Entry> CONFIGS = new LinkedHashMap<>();

	private PowerConfigRegistry() {
	}

	/**
	 * A repeated id replaces the earlier entry. The defaults come from a new instance, so the
	 * config class needs a no-argument constructor or registration throws IllegalStateException.
	 */
	public static void register(String powerId, String fileName, LivePowerConfig config) {
		try {
			LivePowerConfig defaults = config.getClass().getDeclaredConstructor().newInstance();
			CONFIGS.put(powerId, new Entry(powerId, fileName, config, defaults, collectSettings(config)));
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException("Power configs need an accessible no-argument constructor.", exception);
		}
	}

	/**
	 * Returns the live values view, not a copy, so later registrations show through it.
	 */
	public static Collection<Entry> entries() {
		return CONFIGS.values();
	}

	/**
	 * Returns the total number of fields reset across all entries.
	 */
	public static int resetAllToDefaults() {
		int reset = 0;
		for (Entry entry : CONFIGS.values()) {
			reset += resetToDefaults(entry);
		}
		return reset;
	}

	/**
	 * An unknown id resets nothing and returns 0.
	 */
	public static int resetToDefaults(String id) {
		Entry entry = CONFIGS.get(id);
		return entry == null ? 0 : resetToDefaults(entry);
	}

	private static int resetToDefaults(Entry entry) {
		int reset = 0;
		try {
			for (Field field : entry.settings().values()) {
				// The public mob power chance resets to the current internal chance, not the class default.
				if (entry.config() instanceof MobPowersConfig mobConfig
						&& field.getName().equals("mobPowerChance")) {
					field.set(entry.config(), mobConfig.internalMobPowerChance);
				} else {
					field.set(entry.config(), field.get(entry.defaults()));
				}
				reset++;
			}
		} catch (IllegalAccessException exception) {
			throw new IllegalStateException("Could not reset managed config " + entry.powerId(), exception);
		}
		entry.config().validate();
		entry.config().save();
		return reset;
	}

	private static Map<String, Field> collectSettings(LivePowerConfig config) {
		Map<String, Field> settings = new LinkedHashMap<>();
		for (Field field : config.getClass().getFields()) {
			if (!Modifier.isStatic(field.getModifiers())
					&& !Modifier.isTransient(field.getModifiers())
					&& !field.isAnnotationPresent(ConfigInternal.class)) {
				settings.put(field.getName(), field);
			}
		}
		return settings;
	}

	public record Entry(
			String powerId,
			String fileName,
			LivePowerConfig config,
			LivePowerConfig defaults,
			Map<String, Field> settings
	) {
	}
}
