package lorvalin.compoundv.harper;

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

/**
 * Settings for Harper's power copy, saved as compoundv/harper.json. Times are in ticks, at 20
 * ticks per second.
 */
public final class HarperConfig implements LivePowerConfig {
	public int resistanceLevel = 2;
	public int strengthLevel = 2;
	public int regenerationLevel = 2;
	/**
	 * 1200 ticks, the 60 seconds the controls screen promises for a copy.
	 */
	public int copyDurationTicks = 20 * 60;
	/**
	 * Starts when a copy expires; one minute, as for the Copy power.
	 */
	public int copyCooldownTicks = 20 * 60;
	/**
	 * Empowered copies last this many times as long.
	 */
	public double empoweredCopyDurationMultiplier = 2.0;

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path PATH = FabricLoader.getInstance().getConfigDir()
			.resolve("compoundv").resolve("harper.json");
	/**
	 * Holds defaults until load() runs, so current() never returns null.
	 */
	private static HarperConfig current = new HarperConfig();

	/**
	 * Any read, parse or validation error falls back to defaults. A successful load is saved, so a
	 * missing file is written; a broken file is left as it is.
	 */
	public static HarperConfig load() {
		HarperConfig config = new HarperConfig();
		try {
			Files.createDirectories(PATH.getParent());
			if (Files.exists(PATH)) {
				try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
					HarperConfig loaded = GSON.fromJson(reader, HarperConfig.class);
					// Gson returns null for an empty file; the defaults are kept in that case.
					if (loaded != null) {
						config = loaded;
					}
				}
			}
			config.validate();
		} catch (IOException | RuntimeException exception) {
			TheBoysMod.LOGGER.warn("Could not load Harper configuration from {}. Using defaults.", PATH, exception);
			config = new HarperConfig();
			current = config;
			return config;
		}
		current = config;
		config.save();
		return config;
	}

	public static HarperConfig current() {
		return current;
	}

	@Override
	public void validate() {
		resistanceLevel = PassiveEffectConfig.level(resistanceLevel, 2);
		strengthLevel = PassiveEffectConfig.level(strengthLevel, 2);
		regenerationLevel = PassiveEffectConfig.level(regenerationLevel, 2);
		// A copy lasts at least one tick; a zero cooldown is allowed.
		copyDurationTicks = Math.max(1, copyDurationTicks);
		copyCooldownTicks = Math.max(0, copyCooldownTicks);
		// Non-finite or non-positive multipliers reset to the default.
		empoweredCopyDurationMultiplier = Double.isFinite(empoweredCopyDurationMultiplier) && empoweredCopyDurationMultiplier > 0.0
				? empoweredCopyDurationMultiplier : 2.0;
	}

	@Override
	public void save() {
		// Validated first, so the file never holds a value validate() would replace.
		validate();
		try {
			Files.createDirectories(PATH.getParent());
			try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
				GSON.toJson(this, writer);
			}
		} catch (IOException exception) {
			TheBoysMod.LOGGER.warn("Could not save Harper configuration to {}.", PATH, exception);
		}
	}
}
