package lorvalin.compoundv.lovesausage;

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
 * Love Sausage's settings, saved as compoundv/love_sausage.json. The single tentacle runs on the
 * Butcher tentacle code, which takes its count, range and health from ButcherConfig; the values
 * here replace Butcher's own hit values and start from the same numbers.
 */
public final class LoveSausageConfig implements LivePowerConfig {
	public int resistanceLevel = 1;
	public int strengthLevel = 1;
	public int regenerationLevel = 1;
	public double lashDamage = 15.0;
	public double lashKnockback = 1.65;
	public double ripDamage = 45.0;
	/**
	 * Speed of the tentacle while it carries a captured target.
	 */
	public double grabTravelSpeed = 0.675;
	public double empoweredTentacleHealthMultiplier = 2.0;
	public double empoweredTentacleRangeMultiplier = 1.5;

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path PATH = FabricLoader.getInstance().getConfigDir()
			.resolve("compoundv").resolve("love_sausage.json");
	/**
	 * Holds defaults until load() runs, so current() never returns null.
	 */
	private static LoveSausageConfig current = new LoveSausageConfig();

	/**
	 * Any read, parse or validation error falls back to defaults. A successful load is saved, so a
	 * missing file is written; a broken file is left as it is.
	 */
	public static LoveSausageConfig load() {
		LoveSausageConfig config = new LoveSausageConfig();
		try {
			Files.createDirectories(PATH.getParent());
			if (Files.exists(PATH)) {
				try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
					LoveSausageConfig loaded = GSON.fromJson(reader, LoveSausageConfig.class);
					// Gson returns null for an empty file; the defaults are kept in that case.
					if (loaded != null) {
						config = loaded;
					}
				}
			}
			config.validate();
		} catch (IOException | RuntimeException exception) {
			TheBoysMod.LOGGER.warn("Could not load Love Sausage configuration from {}. Using defaults.", PATH, exception);
			config = new LoveSausageConfig();
			current = config;
			return config;
		}
		current = config;
		config.save();
		return config;
	}

	public static LoveSausageConfig current() {
		return current;
	}

	/**
	 * Invalid values are reset to their default rather than clamped.
	 */
	@Override
	public void validate() {
		resistanceLevel = PassiveEffectConfig.level(resistanceLevel, 1);
		strengthLevel = PassiveEffectConfig.level(strengthLevel, 1);
		regenerationLevel = PassiveEffectConfig.level(regenerationLevel, 1);
		lashDamage = validNonNegative(lashDamage, 15.0);
		lashKnockback = validNonNegative(lashKnockback, 1.65);
		ripDamage = validNonNegative(ripDamage, 45.0);
		grabTravelSpeed = validPositive(grabTravelSpeed, 0.675);
		empoweredTentacleHealthMultiplier = validPositive(empoweredTentacleHealthMultiplier, 2.0);
		empoweredTentacleRangeMultiplier = validPositive(empoweredTentacleRangeMultiplier, 1.5);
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
			TheBoysMod.LOGGER.warn("Could not save Love Sausage configuration to {}.", PATH, exception);
		}
	}

	private static double validNonNegative(double value, double fallback) {
		return Double.isFinite(value) && value >= 0.0 ? value : fallback;
	}

	private static double validPositive(double value, double fallback) {
		return Double.isFinite(value) && value > 0.0 ? value : fallback;
	}
}
