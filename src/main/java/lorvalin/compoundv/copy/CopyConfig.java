/*
 * Holds the tunable numbers for the Copy power and persists them as pretty-printed JSON at
 * compoundv/copy.json under the Fabric config directory. load reads the file with Gson, clamps
 * every value through validate, publishes the result as the static current instance and writes it
 * back. current returns whatever the last load set, or a default instance before any load. save
 * also clamps before writing, so the file it writes never holds values outside the validated
 * ranges.
 */
package lorvalin.compoundv.copy;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.config.LivePowerConfig;
import lorvalin.compoundv.power.PassiveEffectConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class CopyConfig implements LivePowerConfig {
	/**
	 * On validate, the three levels pass through PassiveEffectConfig.level, with these same
	 * defaults given as the fallbacks.
	 */
	public int resistanceLevel = 3;
	public int strengthLevel = 3;
	public int regenerationLevel = 5;
	/**
	 * Clamped to 1 through 5 on validate, so 0 becomes 1 and 9 becomes 5.
	 */
	public int storageCapacity = 5;
	/**
	 * All durations are server ticks at 20 per second: 6000 ticks is five minutes active, 1200 is
	 * a one-minute cooldown, 200 is ten seconds to confirm, and 600 is thirty seconds cut from a
	 * cooldown.
	 */
	public int activeDurationTicks = 20 * 300;
	public int cooldownTicks = 20 * 60;
	public int captureConfirmationTicks = 20 * 10;
	public int empoweredCooldownReductionTicks = 30 * 20;

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path PATH = FabricLoader.getInstance().getConfigDir()
			.resolve("compoundv").resolve("copy.json");
	/**
	 * Starts as a default instance so current() is usable before load runs.
	 */
	private static CopyConfig current = new CopyConfig();

	/**
	 * Any read, parse or validation error falls back to defaults. A successful load is saved, so a
	 * missing file gets written; a broken file is left as it is.
	 */
	public static CopyConfig load() {
		CopyConfig config = new CopyConfig();
		try {
			Files.createDirectories(PATH.getParent());
			if (Files.exists(PATH)) {
				try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
					// Gson builds the object through the no-argument constructor, so any field
					// missing from the JSON keeps its initializer default.
					CopyConfig loaded = GSON.fromJson(reader, CopyConfig.class);
					// An empty file makes fromJson return null, which keeps the default instance.
					if (loaded != null) {
						config = loaded;
					}
				}
			}
			config.validate();
		} catch (IOException | RuntimeException exception) {
			TheBoysMod.LOGGER.warn("Could not load Copy configuration from {}. Using defaults.", PATH, exception);
			config = new CopyConfig();
			current = config;
			return config;
		}
		current = config;
		config.save();
		return config;
	}

	public static CopyConfig current() { return current; }

	@Override
	public void validate() {
		resistanceLevel = PassiveEffectConfig.level(resistanceLevel, 3);
		strengthLevel = PassiveEffectConfig.level(strengthLevel, 3);
		regenerationLevel = PassiveEffectConfig.level(regenerationLevel, 5);
		storageCapacity = Math.max(1, Math.min(5, storageCapacity));
		// Active time must be at least one tick, while the cooldown and the reduction may be zero.
		activeDurationTicks = Math.max(1, activeDurationTicks);
		cooldownTicks = Math.max(0, cooldownTicks);
		captureConfirmationTicks = Math.max(1, captureConfirmationTicks);
		empoweredCooldownReductionTicks = Math.max(0, empoweredCooldownReductionTicks);
	}

	@Override
	public void save() {
		validate();
		try {
			Files.createDirectories(PATH.getParent());
			try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
				GSON.toJson(this, writer);
			}
		} catch (IOException exception) {
			TheBoysMod.LOGGER.warn("Could not save Copy configuration to {}.", PATH, exception);
		}
	}
}
