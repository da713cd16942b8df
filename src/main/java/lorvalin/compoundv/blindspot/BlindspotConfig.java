/*
 * Holds the Blindspot tuning values as public fields that Gson maps to a pretty-printed JSON file
 * under the loader's config folder. load starts from defaults, overlays the file, corrects the
 * values with validate, publishes the result as the shared current instance and writes it back.
 * current returns whatever load last published.
 */
package lorvalin.compoundv.blindspot;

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

public final class BlindspotConfig implements LivePowerConfig {
	/**
	 * Gson builds instances through the implicit no-argument constructor, so any key missing from
	 * the file keeps the initializer shown here.
	 */
	public int resistanceLevel = 1;
	public int strengthLevel = 1;
	public int regenerationLevel = 1;
	public double blockCounterDamageBoost = 5.0D;
	public double blockDamageLimit = 30.0D;
	public int blockPressureResetTicks = 10;
	public int swordBlockBreakCooldownTicks = 60;
	public int dodgeDurationTicks = 6;
	public double dodgeSpeed = 1.0D;
	public double dodgeVerticalVelocity = 0.546D;
	public double swordBlockDamageMultiplier = 0.5D;
	public boolean empoweredNormalVision = true;

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Starts as an unvalidated default instance and is replaced on every call to load, including
	 * its failure path.
	 */
	private static BlindspotConfig current = new BlindspotConfig();

	public static BlindspotConfig load() {
		BlindspotConfig config = new BlindspotConfig();
		Path path = path();
		try {
			Files.createDirectories(path.getParent());
			if (Files.exists(path)) {
				try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
					BlindspotConfig loaded = GSON.fromJson(reader, BlindspotConfig.class);
					// fromJson can return null, for example for an empty file; the defaults then
					// stay in place.
					if (loaded != null) config = loaded;
				}
			}
			config.validate();
		} catch (IOException | RuntimeException exception) {
			TheBoysMod.LOGGER.warn("Could not load Blindspot configuration from {}. Using defaults.", path, exception);
			config = new BlindspotConfig();
			current = config;
			return config;
		}
		current = config;
		// A successful load rewrites the file, which adds missing keys and stores the corrected values.
		config.save();
		return config;
	}

	public static BlindspotConfig current() {
		return current;
	}

	@Override
	public void validate() {
		resistanceLevel = PassiveEffectConfig.level(resistanceLevel, 1);
		strengthLevel = PassiveEffectConfig.level(strengthLevel, 1);
		regenerationLevel = PassiveEffectConfig.level(regenerationLevel, 1);
		blockCounterDamageBoost = range(blockCounterDamageBoost, 5.0D, 0.0D, 100.0D);
		blockDamageLimit = range(blockDamageLimit, 30.0D, 0.0D, 1000.0D);
		// Tick counts are clamped rather than reset: 0 or -5 becomes 1.
		blockPressureResetTicks = Math.max(1, blockPressureResetTicks);
		swordBlockBreakCooldownTicks = Math.max(1, swordBlockBreakCooldownTicks);
		dodgeDurationTicks = Math.max(1, dodgeDurationTicks);
		// range resets an out-of-bounds value to its default instead of clamping it: a dodgeSpeed
		// of 12.0 becomes 1.0, not 10.0.
		dodgeSpeed = range(dodgeSpeed, 1.0D, 0.0D, 10.0D);
		dodgeVerticalVelocity = range(dodgeVerticalVelocity, 0.546D, 0.0D, 4.0D);
		swordBlockDamageMultiplier = range(swordBlockDamageMultiplier, 0.5D, 0.0D, 1.0D);
	}

	@Override
	public void save() {
		// Validating first means the written file never holds a value that validate would change,
		// even after fields were edited directly.
		validate();
		Path path = path();
		try {
			Files.createDirectories(path.getParent());
			try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
				GSON.toJson(this, writer);
			}
		} catch (IOException exception) {
			TheBoysMod.LOGGER.warn("Could not save Blindspot configuration to {}.", path, exception);
		}
	}

	private static Path path() {
		return FabricLoader.getInstance().getConfigDir().resolve("compoundv").resolve("blindspot.json");
	}

	/**
	 * NaN, infinities and values outside the closed interval all yield the fallback.
	 */
	private static double range(double value, double fallback, double minimum, double maximum) {
		return Double.isFinite(value) && value >= minimum && value <= maximum ? value : fallback;
	}
}
