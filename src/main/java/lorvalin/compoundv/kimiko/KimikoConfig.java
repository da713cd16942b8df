/*
 * Holds the tunable numbers for the Kimiko power and keeps them in a pretty-printed JSON file
 * under the config directory. load starts from defaults, overlays the file if one exists and
 * clamps every numeric field through validate. It then stores the result as the shared current
 * instance and writes it back, so the file holds validated values. Any read or parse failure falls
 * back to fresh defaults without rewriting the file. save re-validates before writing, so values
 * changed at run time are clamped before they reach disk.
 */
package lorvalin.compoundv.kimiko;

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

public final class KimikoConfig implements LivePowerConfig {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path PATH = FabricLoader.getInstance().getConfigDir()
			.resolve("compoundv").resolve("kimiko.json");
	/**
	 * Holds the built-in defaults until load replaces it; current() returns whatever was last
	 * assigned here.
	 */
	private static KimikoConfig current = new KimikoConfig();

	public int resistanceLevel = 2;
	public int strengthLevel = 2;
	public int regenerationLevel = 10;

	public double maximumHealthMultiplier = 2.0D;
	public double enhancedRegenerationPerSecond = 40.0D;
	public double enhancedRegenerationEnergyPerSecond = 20.0D;
	public double maximumEnergy = 100.0D;

	public double passiveRadiationRadius = 5.0D;
	public double passiveRadiationDamage = 10.0D;
	public int passiveRadiationMinimumIntervalTicks = 100;
	public int passiveRadiationMaximumIntervalTicks = 200;
	public double activeRadiationRadius = 10.0D;
	public double tapRadiationDamage = 25.0D;
	public int tapRadiationCooldownTicks = 12;
	public double holdRadiationDamage = 10.0D;
	public int holdRadiationIntervalTicks = 2;
	public double tapRadiationEnergyCost = 20.0D;
	public double holdRadiationEnergyPerPulse = 10.0D;

	public int chestBlastChargeTicks = 200;
	public int chestBlastDurationTicks = 120;
	public double chestBlastDamagePerTick = 4.0D;
	public double chestBlastBeamSize = 28.0D;
	public double chestBlastRange = 120.0D;
	public boolean chestBlastDepowers = true;
	public double chestBlastMouseTurnMultiplier = 0.08D;
	public double chargeDecayPercentPerSecond = 5.0D;

	public int reviveWindowTicks = 100;
	public int reviveCooldownTicks = 1200;
	public boolean autoRevive = true;
	public boolean empoweredAutomaticRegeneration = true;
	public double empoweredAutomaticRegenerationHitDamage = 6.0D;
	public double empoweredAutomaticRegenerationHealthFraction = 0.50D;

	public static KimikoConfig load() {
		KimikoConfig config = new KimikoConfig();
		try {
			Files.createDirectories(PATH.getParent());
			if (Files.exists(PATH)) {
				try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
					// Fields absent from the JSON keep the values set by the no-arg constructor,
					// which Gson uses when one exists.
					KimikoConfig loaded = GSON.fromJson(reader, KimikoConfig.class);
					// An empty file parses to null, in which case the defaults stay.
					if (loaded != null) {
						if (loaded.tapRadiationDamage == 20.0D) {
							// A stored tap damage of 20 is raised to the current default.
							loaded.tapRadiationDamage = 25.0D;
						}
						config = loaded;
					}
				}
			}
			// validate runs on both loaded and default instances. A RuntimeException from parsing,
			// such as malformed JSON, or from validation lands in the catch below.
			config.validate();
		} catch (IOException | RuntimeException exception) {
			TheBoysMod.LOGGER.warn("Could not load Kimiko configuration from {}. Using defaults.", PATH, exception);
			// The failure path leaves the file untouched; only the success path below calls save.
			config = new KimikoConfig();
			current = config;
			return config;
		}
		current = config;
		// Writing back fills in any fields the file lacked and replaces out-of-range values with
		// their clamped versions.
		config.save();
		return config;
	}

	public static KimikoConfig current() {
		return current;
	}

	@Override
	public void validate() {
		resistanceLevel = PassiveEffectConfig.level(resistanceLevel, 2);
		strengthLevel = PassiveEffectConfig.level(strengthLevel, 2);
		regenerationLevel = PassiveEffectConfig.level(regenerationLevel, 10);
		maximumHealthMultiplier = positive(maximumHealthMultiplier, 2.0D);
		enhancedRegenerationPerSecond = nonNegative(enhancedRegenerationPerSecond, 40.0D);
		enhancedRegenerationEnergyPerSecond = nonNegative(enhancedRegenerationEnergyPerSecond, 20.0D);
		// Forced to at least 100. For example, 50 passes positive unchanged and max then raises it
		// to 100, while 0 or NaN falls back to 100.
		maximumEnergy = Math.max(100.0D, positive(maximumEnergy, 100.0D));
		passiveRadiationRadius = nonNegative(passiveRadiationRadius, 5.0D);
		passiveRadiationDamage = nonNegative(passiveRadiationDamage, 10.0D);
		passiveRadiationMinimumIntervalTicks = positive(passiveRadiationMinimumIntervalTicks, 100);
		// Evaluated after the minimum is fixed, so the maximum is never below it: a minimum of 300
		// with a maximum of 200 gives a maximum of 300.
		passiveRadiationMaximumIntervalTicks = Math.max(
				passiveRadiationMinimumIntervalTicks,
				positive(passiveRadiationMaximumIntervalTicks, 200));
		activeRadiationRadius = nonNegative(activeRadiationRadius, 10.0D);
		tapRadiationDamage = nonNegative(tapRadiationDamage, 25.0D);
		tapRadiationCooldownTicks = positive(tapRadiationCooldownTicks, 12);
		holdRadiationDamage = nonNegative(holdRadiationDamage, 10.0D);
		holdRadiationIntervalTicks = positive(holdRadiationIntervalTicks, 2);
		tapRadiationEnergyCost = nonNegative(tapRadiationEnergyCost, 20.0D);
		holdRadiationEnergyPerPulse = nonNegative(holdRadiationEnergyPerPulse, 10.0D);
		chestBlastChargeTicks = positive(chestBlastChargeTicks, 200);
		chestBlastDurationTicks = positive(chestBlastDurationTicks, 120);
		chestBlastDamagePerTick = nonNegative(chestBlastDamagePerTick, 4.0D);
		chestBlastBeamSize = nonNegative(chestBlastBeamSize, 28.0D);
		chestBlastRange = nonNegative(chestBlastRange, 120.0D);
		// Kept between 0.01 and 1: 0 becomes 0.01 and 5 becomes 1.
		chestBlastMouseTurnMultiplier = unitMultiplier(chestBlastMouseTurnMultiplier, 0.08D);
		chargeDecayPercentPerSecond = nonNegative(chargeDecayPercentPerSecond, 5.0D);
		reviveWindowTicks = positive(reviveWindowTicks, 100);
		// Zero is allowed here, unlike reviveWindowTicks, which must be positive.
		reviveCooldownTicks = nonNegative(reviveCooldownTicks, 1200);
		empoweredAutomaticRegenerationHitDamage = positive(empoweredAutomaticRegenerationHitDamage, 6.0D);
		empoweredAutomaticRegenerationHealthFraction = unitMultiplier(
				empoweredAutomaticRegenerationHealthFraction, 0.50D);
	}

	@Override
	public void save() {
		// Validating first means any values set since load are clamped before they are written.
		validate();
		try {
			Files.createDirectories(PATH.getParent());
			try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
				GSON.toJson(this, writer);
			}
		} catch (IOException exception) {
			// Write failures are only logged, and the in-memory values stay in use.
			TheBoysMod.LOGGER.warn("Could not save Kimiko configuration to {}.", PATH, exception);
		}
	}

	private static boolean finite(double value) {
		// Rejects NaN and both infinities, so every double check sends them to the fallback.
		return Double.isFinite(value);
	}

	private static double nonNegative(double value, double fallback) {
		return finite(value) && value >= 0.0D ? value : fallback;
	}

	private static double positive(double value, double fallback) {
		return finite(value) && value > 0.0D ? value : fallback;
	}

	private static double unitMultiplier(double value, double fallback) {
		// Non-finite values take the fallback, and finite ones are clamped to the range 0.01 to 1;
		// for example, -3 becomes 0.01.
		return finite(value) ? Math.max(0.01D, Math.min(1.0D, value)) : fallback;
	}

	/**
	 * The int overloads need no finiteness test; a negative value is replaced by the fallback.
	 */
	private static int nonNegative(int value, int fallback) {
		return value >= 0 ? value : fallback;
	}

	private static int positive(int value, int fallback) {
		return value > 0 ? value : fallback;
	}
}
