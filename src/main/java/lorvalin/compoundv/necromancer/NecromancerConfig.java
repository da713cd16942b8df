/*
 * Holds the Necromancer power's tunable values and keeps one shared copy in current. load reads
 * the JSON file, migrates files older than version 2, validates every field and publishes the
 * result before writing it back. save validates and then writes. The per-category lookups map each
 * NecromancerCategory to its capacity, summon limit or energy cost; the switches have no default,
 * so adding a category requires a new case in all three.
 */
package lorvalin.compoundv.necromancer;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.config.ConfigInternal;
import lorvalin.compoundv.config.LivePowerConfig;
import lorvalin.compoundv.power.PassiveEffectConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class NecromancerConfig implements LivePowerConfig {
	public int resistanceLevel = 3;
	public int strengthLevel = 2;
	public int regenerationLevel = 1;

	private static final int CONFIG_VERSION = 2;
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Starts as defaults, so current() never returns null, even before load runs.
	 */
	private static NecromancerConfig current = new NecromancerConfig();

	@ConfigInternal
	public int configVersion = CONFIG_VERSION;

	public int swarmCapacity = 30;
	public int basicCapacity = 15;
	public int heavyCapacity = 10;
	public int bossCapacity = 3;
	public int swarmSummonLimit = 20;
	public int basicSummonLimit = 10;
	public int heavySummonLimit = 5;
	public int bossSummonLimit = 1;
	public int echoLifetimeTicks = 600;
	public boolean summonConsumesOnDeath = true;
	public boolean empoweredPoweredSummons = true;
	public boolean despawnSummonsOnPowerLoss = true;
	public boolean allowBossGriefing = true;
	public double summonFollowRange = 24.0;
	public double summonTeleportBackRange = 48.0;
	public double maximumEnergy = 100.0;
	public double passiveRechargePerSecond = 10.0;
	public int rechargeDelayTicks = 40;
	public double bossSummonEnergyCost = 50.0;
	public double heavySummonEnergyCost = 30.0;
	public double basicSummonEnergyCost = 15.0;
	public double swarmSummonEnergyCost = 7.0;
	public double blazeFlightSpeed = 0.55;
	public double blazeFlightSprintSpeed = 0.85;
	public double blazeFlightVerticalSpeed = 0.45;
	public double phantomGliderAcceleration = 0.09;
	public double phantomGliderMaximumSpeed = 1.8;
	public double wardenMountSpeedMultiplier = 1.75;

	public static NecromancerConfig load() {
		NecromancerConfig loaded = new NecromancerConfig();
		boolean loadFailed = false;
		Path path = path();
		try {
			// Creating the directory first means a missing config folder still ends with a
			// defaults file being written.
			Files.createDirectories(path.getParent());
			if (Files.exists(path)) {
				try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
					// A file whose top level is not a JSON object throws here, and the catch below
					// falls back to defaults.
					JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
					NecromancerConfig parsed = GSON.fromJson(json, NecromancerConfig.class);
					if (parsed != null) {
						// Older files stored the per-category limits under the capacity keys.
						// Those values become the summon limits, and the capacities reset to the
						// new defaults. For example, an old swarmCapacity of 12 becomes
						// swarmSummonLimit 12, with swarmCapacity set to 30.
						if (!json.has("configVersion") || parsed.configVersion < CONFIG_VERSION) {
							parsed.swarmSummonLimit = readLegacyLimit(json, "swarmCapacity", 10);
							parsed.basicSummonLimit = readLegacyLimit(json, "basicCapacity", 5);
							parsed.heavySummonLimit = readLegacyLimit(json, "heavyCapacity", 3);
							parsed.bossSummonLimit = readLegacyLimit(json, "bossCapacity", 1);
							parsed.swarmCapacity = 30;
							parsed.basicCapacity = 15;
							parsed.heavyCapacity = 10;
							parsed.bossCapacity = 3;
							parsed.configVersion = CONFIG_VERSION;
						}
						loaded = parsed;
					}
				}
			}
			// Validation also runs when no file exists, so the defaults pass through the same
			// checks.
			loaded.validate();
		} catch (IOException | RuntimeException exception) {
			// Any read, parse or validation failure discards partly parsed values and uses
			// defaults for everything.
			TheBoysMod.LOGGER.warn("Could not load Necromancer configuration from {}. Using defaults.", path, exception);
			loaded = new NecromancerConfig();
			loadFailed = true;
		}
		// Published before saving, so current() holds the loaded values even if the write fails.
		current = loaded;
		// Rewrites the file after a successful load, normalizing values and adding any new fields.
		// After a failed load the existing file is left untouched.
		if (!loadFailed) {
			loaded.save();
		}
		return loaded;
	}

	public static NecromancerConfig current() {
		return current;
	}

	@Override
	public void validate() {
		// Each passive effect level is checked through PassiveEffectConfig.level, with its default
		// as the fallback.
		resistanceLevel = PassiveEffectConfig.level(resistanceLevel, 3);
		strengthLevel = PassiveEffectConfig.level(strengthLevel, 2);
		regenerationLevel = PassiveEffectConfig.level(regenerationLevel, 1);
		configVersion = CONFIG_VERSION;
		swarmCapacity = validNonNegative(swarmCapacity, 30);
		basicCapacity = validNonNegative(basicCapacity, 15);
		heavyCapacity = validNonNegative(heavyCapacity, 10);
		bossCapacity = validNonNegative(bossCapacity, 3);
		swarmSummonLimit = validNonNegative(swarmSummonLimit, 20);
		basicSummonLimit = validNonNegative(basicSummonLimit, 10);
		heavySummonLimit = validNonNegative(heavySummonLimit, 5);
		bossSummonLimit = validNonNegative(bossSummonLimit, 1);
		// Lifetime must be above zero; 0 or a negative value reverts to 600.
		echoLifetimeTicks = validPositive(echoLifetimeTicks, 600);
		summonFollowRange = validNonNegative(summonFollowRange, 24.0);
		// The teleport-back range is never below the follow range: follow 24 with teleport 10
		// gives 24.
		summonTeleportBackRange = Math.max(summonFollowRange, validNonNegative(summonTeleportBackRange, 48.0));
		// Maximum energy is at least 1. A value of 0 becomes 1, while a negative or non-finite
		// value first reverts to 100.
		maximumEnergy = Math.max(1.0, validNonNegative(maximumEnergy, 100.0));
		passiveRechargePerSecond = validNonNegative(passiveRechargePerSecond, 10.0);
		rechargeDelayTicks = validNonNegative(rechargeDelayTicks, 40);
		bossSummonEnergyCost = validNonNegative(bossSummonEnergyCost, 50.0);
		heavySummonEnergyCost = validNonNegative(heavySummonEnergyCost, 30.0);
		basicSummonEnergyCost = validNonNegative(basicSummonEnergyCost, 15.0);
		swarmSummonEnergyCost = validNonNegative(swarmSummonEnergyCost, 7.0);
		blazeFlightSpeed = validNonNegative(blazeFlightSpeed, 0.55);
		// Sprint speed is raised to at least the normal flight speed.
		blazeFlightSprintSpeed = Math.max(blazeFlightSpeed, validNonNegative(blazeFlightSprintSpeed, 0.85));
		blazeFlightVerticalSpeed = validNonNegative(blazeFlightVerticalSpeed, 0.45);
		phantomGliderAcceleration = validNonNegative(phantomGliderAcceleration, 0.09);
		phantomGliderMaximumSpeed = validNonNegative(phantomGliderMaximumSpeed, 1.8);
		wardenMountSpeedMultiplier = validNonNegative(wardenMountSpeedMultiplier, 1.75);
	}

	@Override
	public void save() {
		// Validates first, so any out-of-range value set in memory is corrected before it reaches
		// disk.
		validate();
		Path path = path();
		try {
			Files.createDirectories(path.getParent());
			try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
				GSON.toJson(this, writer);
			}
		} catch (IOException exception) {
			// A failed write is only logged; the in-memory values stay in use.
			TheBoysMod.LOGGER.warn("Could not save Necromancer configuration to {}.", path, exception);
		}
	}

	private static Path path() {
		return FabricLoader.getInstance().getConfigDir().resolve("compoundv").resolve("necromancer.json");
	}

	public int capacity(NecromancerCategory category) {
		return switch (category) {
			case SWARM -> swarmCapacity;
			case BASIC -> basicCapacity;
			case HEAVY -> heavyCapacity;
			case BOSS -> bossCapacity;
		};
	}

	public double summonEnergyCost(NecromancerCategory category) {
		return switch (category) {
			case SWARM -> swarmSummonEnergyCost;
			case BASIC -> basicSummonEnergyCost;
			case HEAVY -> heavySummonEnergyCost;
			case BOSS -> bossSummonEnergyCost;
		};
	}

	public int summonLimit(NecromancerCategory category) {
		return switch (category) {
			case SWARM -> swarmSummonLimit;
			case BASIC -> basicSummonLimit;
			case HEAVY -> heavySummonLimit;
			case BOSS -> bossSummonLimit;
		};
	}

	private static int readLegacyLimit(JsonObject json, String key, int fallback) {
		try {
			// Negative legacy values clamp to 0, and a value that cannot be read as an int falls
			// back to the given default.
			return json.has(key) ? Math.max(0, json.get(key).getAsInt()) : fallback;
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	private static int validNonNegative(int value, int fallback) {
		// A negative value reverts to the default rather than clamping to zero; 0 itself is kept.
		return value >= 0 ? value : fallback;
	}

	private static int validPositive(int value, int fallback) {
		return value > 0 ? value : fallback;
	}

	private static double validNonNegative(double value, double fallback) {
		// NaN and infinities also fall back, since only finite, non-negative values pass.
		return Double.isFinite(value) && value >= 0.0 ? value : fallback;
	}
}
