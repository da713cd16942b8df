/*
 * Loads, corrects and saves the Blood Manipulation tuning values as JSON and keeps one shared
 * current instance. load parses the file into a raw JsonObject and lets Gson fill the visible
 * fields. It then takes values from older key names for visible settings the file lacks, and swaps
 * known old default numbers for current ones. validate clamps or resets each visible setting and
 * copies it into the transient fields that carry older names, so those fields agree with the file
 * only after validate has run.
 */
package lorvalin.compoundv.blood;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.config.LivePowerConfig;
import lorvalin.compoundv.power.PassiveEffectConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class BloodManipulationConfig implements LivePowerConfig {
	public int resistanceLevel = 3;
	public int strengthLevel = 1;
	public int regenerationLevel = 4;

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Until load or validate runs, this default instance keeps every initializer;
	 * bloodExplosionTapCooldownTicks reads 100 here although explosionTargetCooldown is 200, and
	 * validate would make both 200.
	 */
	private static BloodManipulationConfig current = new BloodManipulationConfig();

	// Settings written to the config file.
	public double tendrilCost = 40.0D;
	public double tendrilRange = 12.6D;
	public double tendrilDamage = 10.0D;
	public double ripDamage = 45.0D;
	public double explosionDamage = 30.0D;
	public double fullExplosionDamage = 60.0D;
	public int concentrationDuration = 100;
	public double explosionRange = 15.0D;
	public int explosionTargetCooldown = 200;
	public double shardCost = 5.0D;
	public double shardDamage = 10.0D;
	public double shardSpeed = 4.2D;
	public double shardRange = 60.0D;
	public boolean shardHoming = true;
	public double empoweredShardCreationSpeedMultiplier = 2.0D;
	public int compressionTime = 100;
	public int beamDuration = 160;
	public double beamDamage = 4.5D;
	public double weakBeamDamage = 25.0D;
	public boolean doSelfDamage = true;
	public double selfDamage = 4.0D;

	// Transient fields are not saved; some of them mirror the settings above under older names.
	public transient double summonCost = 40.0D;
	public transient double bloodPerDamage = 2.0D;
	public transient double deathBonus = 20.0D;
	public transient double gainRadius = 16.0D;
	public transient double sacrificeBlood = 20.0D;
	public transient double sacrificeHealth = 4.0D;
	public transient double lashDamage = 10.0D;
	public transient double ripCost = 30.0D;

	/**
	 * Of the transient fields, only those that validate assigns follow the file; the rest, such as
	 * holdThresholdTicks or shardCap, keep these initializers after every load, since Gson neither
	 * reads nor writes transient fields.
	 */
	public transient int holdThresholdTicks = 6;
	public transient int tapCooldownTicks = 10;
	public transient double travelSpeed = 0.675D;
	public transient double lashSpeed = 2.1D;
	public transient double retractSpeed = 0.9D;
	public transient int spawnTicks = 12;
	public transient int pointTicks = 4;
	public transient double heldDistance = 4.0D;
	public transient double heldCorrection = 0.32D;
	public transient int shardCap = 15;
	public transient int shardFormationIntervalTicks = 3;
	public transient int shardMaterializationTicks = 10;
	public transient int shardCooldownTicks = 3;
	public transient double shardWaterMultiplier = 0.5D;
	public transient double shardHomingRadius = 1.0D;
	public transient double shardHomingTurnDegrees = 180.0D;
	public transient int shardEmbeddingTicks = 40;
	public transient int shardVolleyLaunchRate = 2;
	public transient double bloodExplosionTapDamage = 30.0D;
	public transient double bloodExplosionLethalDamage = 60.0D;
	public transient double bloodExplosionBossHealthFraction = 0.40D;
	public transient double bloodExplosionRange = 15.0D;
	public transient int bloodExplosionHoldThresholdTicks = 6;
	public transient int bloodExplosionConcentrationTicks = 100;
	public transient int bloodExplosionAimGraceTicks = 20;
	public transient double bloodExplosionDecayPercentPerSecond = 5.0D;
	public transient int bloodExplosionTapCooldownTicks = 100;
	public transient int bloodExplosionCompletionCooldownTicks = 200;
	public transient int bloodExplosionCasterSlownessAmplifier = 1;
	public transient double bloodExplosionTargetSlowThresholdOne = 0.50D;
	public transient double bloodExplosionTargetSlowThresholdTwo = 0.80D;
	public transient double bloodExplosionTargetSlowThresholdThree = 0.95D;
	public transient double bloodExplosionWarningIntensity = 1.0D;

	public transient int piercingBloodHoldThresholdTicks = 6;
	public transient double piercingBloodMinimumReserve = 50.0D;
	public transient int piercingBloodCompressionTicks = 100;
	public transient double piercingBloodTotalCost = 100.0D;
	public transient double piercingBloodPulseThreshold = 0.50D;
	public transient double piercingBloodSustainedThreshold = 0.90D;
	public transient double piercingBloodRange = 90.0D;
	public transient double piercingBloodExtensionSpeed = 2.7D;
	public transient double piercingBloodPulseDamage = 25.0D;
	public transient int piercingBloodBeamDurationTicks = 160;
	public transient double piercingBloodBeamDamagePerTick = 4.5D;
	public transient double piercingBloodBeamRadius = 0.0525D;
	public transient double piercingBloodClashStrength = 1.25D;
	public transient int piercingBloodSlownessAmplifier = 4;
	public transient double piercingBloodMouseMultiplier = 0.08D;
	public transient double piercingBloodOrbForwardOffset = 0.55D;
	public transient double piercingBloodOrbHeightFraction = 0.75D;

	public static BloodManipulationConfig load() {
		BloodManipulationConfig config = new BloodManipulationConfig();
		Path path = path();
		try {
			java.nio.file.Files.createDirectories(path.getParent());
			if (java.nio.file.Files.exists(path)) {
				try (Reader reader = java.nio.file.Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
					// The raw tree is kept because legacy keys such as summonCost match transient
					// fields, which Gson skips, so only this tree still sees them; a top-level
					// value that is not an object throws here and ends in the defaults branch.
					JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
					BloodManipulationConfig loaded = GSON.fromJson(json, BloodManipulationConfig.class);
					if (loaded != null) {
						// Migration runs before the old-default swap, so a legacy value equal to
						// an old default is swapped too.
						migrateRetainedLegacySettings(loaded, json);
						// Replace exact old default values with the current defaults.
						if (loaded.ripDamage == 20.0D || loaded.ripDamage == 25.0D) loaded.ripDamage = 45.0D;
						if (loaded.explosionDamage == 20.0D || loaded.explosionDamage == 25.0D) {
							loaded.explosionDamage = 30.0D;
						}
						if (loaded.fullExplosionDamage == 95.0D) loaded.fullExplosionDamage = 60.0D;
						if (loaded.weakBeamDamage == 20.0D) loaded.weakBeamDamage = 25.0D;
						config = loaded;
					}
				}
			}
			config.validate();
		} catch (IOException | RuntimeException exception) {
			TheBoysMod.LOGGER.warn("Could not load Blood Manipulation configuration from {}. Using defaults.", path, exception);
			config = new BloodManipulationConfig();
			config.validate();
			current = config;
			return config;
		}
		current = config;
		// Saving writes current key names only, since the legacy names are transient or not fields
		// at all, so a file's legacy keys disappear after its first successful load.
		config.save();
		return config;
	}

	// Older internal names may be present; their values are adopted only for missing visible fields.
	static void migrateRetainedLegacySettings(BloodManipulationConfig config, JsonObject json) {
		// Each fallback is the value Gson already stored, which for an absent key is the
		// initializer; a current key present even as JSON null blocks its legacy key and leaves
		// that fallback in place.
		config.tendrilCost = legacyDouble(json, "tendrilCost", "summonCost", config.tendrilCost);
		config.tendrilDamage = legacyDouble(json, "tendrilDamage", "lashDamage", config.tendrilDamage);
		config.explosionDamage = legacyDouble(json, "explosionDamage", "bloodExplosionTapDamage", config.explosionDamage);
		config.fullExplosionDamage = legacyDouble(json, "fullExplosionDamage", "bloodExplosionLethalDamage", config.fullExplosionDamage);
		config.concentrationDuration = legacyInt(json, "concentrationDuration", "bloodExplosionConcentrationTicks", config.concentrationDuration);
		config.explosionRange = legacyDouble(json, "explosionRange", "bloodExplosionRange", config.explosionRange);
		// fullExplosionCooldown exists only as a JSON key; no field of this class carries it.
		config.explosionTargetCooldown = legacyInt(json, "explosionTargetCooldown", "fullExplosionCooldown", config.explosionTargetCooldown);
		config.compressionTime = legacyInt(json, "compressionTime", "piercingBloodCompressionTicks", config.compressionTime);
		config.beamDuration = legacyInt(json, "beamDuration", "piercingBloodBeamDurationTicks", config.beamDuration);
		config.beamDamage = legacyDouble(json, "beamDamage", "piercingBloodBeamDamagePerTick", config.beamDamage);
		config.weakBeamDamage = legacyDouble(json, "weakBeamDamage", "piercingBloodPulseDamage", config.weakBeamDamage);
		config.selfDamage = legacyDouble(json, "selfDamage", "sacrificeHealth", config.selfDamage);
		// Self-damage follows the migrated amount: sacrificeHealth 0 with no selfDamage key gives
		// selfDamage 0 and so doSelfDamage false.
		if (!json.has("doSelfDamage") && json.has("sacrificeHealth")) {
			config.doSelfDamage = config.selfDamage > 0.0D;
		}
		if (!json.has("shardHoming") && json.has("shardHomingRadius")) {
			// A non-numeric radius falls back to 1.0 and turns homing on; a radius of 0 turns it
			// off.
			config.shardHoming = primitiveDouble(json.get("shardHomingRadius"), 1.0D) > 0.0D;
		}
	}

	public static BloodManipulationConfig current() {
		return current;
	}

	@Override
	public void validate() {
		resistanceLevel = PassiveEffectConfig.level(resistanceLevel, 3);
		strengthLevel = PassiveEffectConfig.level(strengthLevel, 1);
		regenerationLevel = PassiveEffectConfig.level(regenerationLevel, 4);
		// nonNegative replaces NaN and infinities with the default but clamps negatives to zero,
		// so a tendrilCost of -3 becomes 0.0 rather than 40.0.
		tendrilCost = nonNegative(tendrilCost, 40.0D);
		// positive resets zero, negative and non-finite values to the default: a tendrilRange of 0
		// becomes 12.6.
		tendrilRange = positive(tendrilRange, 12.6D);
		tendrilDamage = nonNegative(tendrilDamage, 10.0D);
		ripDamage = nonNegative(ripDamage, 45.0D);
		explosionDamage = nonNegative(explosionDamage, 30.0D);
		fullExplosionDamage = nonNegative(fullExplosionDamage, 60.0D);
		concentrationDuration = Math.max(1, concentrationDuration);
		explosionRange = positive(explosionRange, 15.0D);
		// A cooldown of 0 is allowed, while the durations here are raised to at least 1 tick.
		explosionTargetCooldown = Math.max(0, explosionTargetCooldown);
		shardCost = nonNegative(shardCost, 5.0D);
		shardDamage = nonNegative(shardDamage, 10.0D);
		shardSpeed = positive(shardSpeed, 4.2D);
		shardRange = positive(shardRange, 60.0D);
		// Non-finite or non-positive multipliers reset to 2.0, while large ones are capped: 15.0
		// becomes 10.0.
		empoweredShardCreationSpeedMultiplier = Double.isFinite(empoweredShardCreationSpeedMultiplier)
			&& empoweredShardCreationSpeedMultiplier > 0.0D
			? Math.min(10.0D, empoweredShardCreationSpeedMultiplier)
			: 2.0D;
		compressionTime = Math.max(1, compressionTime);
		beamDuration = Math.max(1, beamDuration);
		beamDamage = nonNegative(beamDamage, 4.5D);
		weakBeamDamage = nonNegative(weakBeamDamage, 25.0D);
		// With self-damage on, 0 or less resets to 4.0; with it off, 0 is kept and negatives clamp
		// to 0.
		selfDamage = doSelfDamage ? positive(selfDamage, 4.0D) : nonNegative(selfDamage, 4.0D);

		// The mirrors are copied after the corrections above so they receive validated values;
		// both explosion cooldowns take the single explosionTargetCooldown, and the homing radius
		// becomes 1.0 or 0.0 from the switch.
		summonCost = tendrilCost;
		lashDamage = tendrilDamage;
		sacrificeHealth = selfDamage;
		shardHomingRadius = shardHoming ? 1.0D : 0.0D;
		shardHomingTurnDegrees = 180.0D;
		bloodExplosionTapDamage = explosionDamage;
		bloodExplosionLethalDamage = fullExplosionDamage;
		bloodExplosionConcentrationTicks = concentrationDuration;
		bloodExplosionRange = explosionRange;
		bloodExplosionTapCooldownTicks = explosionTargetCooldown;
		bloodExplosionCompletionCooldownTicks = explosionTargetCooldown;
		piercingBloodCompressionTicks = compressionTime;
		piercingBloodBeamDurationTicks = beamDuration;
		piercingBloodBeamDamagePerTick = beamDamage;
		piercingBloodPulseDamage = weakBeamDamage;
	}

	@Override
	public void save() {
		// Running validate first corrects both the written values and the mirrors, even when
		// fields were changed directly since the last load.
		validate();
		Path path = path();
		try {
			java.nio.file.Files.createDirectories(path.getParent());
			try (Writer writer = java.nio.file.Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
				GSON.toJson(this, writer);
			}
		} catch (IOException exception) {
			TheBoysMod.LOGGER.warn("Could not save Blood Manipulation configuration to {}.", path, exception);
		}
	}

	private static Path path() {
		return FabricLoader.getInstance().getConfigDir().resolve("compoundv").resolve("blood_manipulation.json");
	}

	/**
	 * The current key wins whenever it is present, even when its value is unusable; then the
	 * fallback is returned and the legacy key is ignored.
	 */
	private static double legacyDouble(JsonObject json, String currentName, String legacyName, double fallback) {
		if (json.has(currentName)) return primitiveDouble(json.get(currentName), fallback);
		return primitiveDouble(json.get(legacyName), fallback);
	}

	private static int legacyInt(JsonObject json, String currentName, String legacyName, int fallback) {
		// Missing, non-primitive or unparsable elements, such as a boolean or text, yield the
		// fallback, because parse errors are caught rather than thrown.
		com.google.gson.JsonElement element = json.has(currentName) ? json.get(currentName) : json.get(legacyName);
		try {
			return element == null || !element.isJsonPrimitive() ? fallback : element.getAsInt();
		} catch (RuntimeException exception) {
			return fallback;
		}
	}

	/**
	 * Exceptions from text that is not a number are caught, so malformed values fall back quietly
	 * instead of failing the whole load.
	 */
	private static double primitiveDouble(com.google.gson.JsonElement element, double fallback) {
		try {
			return element == null || !element.isJsonPrimitive() ? fallback : element.getAsDouble();
		} catch (RuntimeException exception) {
			return fallback;
		}
	}

	private static double finite(double value, double fallback) {
		return Double.isFinite(value) ? value : fallback;
	}

	private static double nonNegative(double value, double fallback) {
		return Math.max(0.0D, finite(value, fallback));
	}

	private static double positive(double value, double fallback) {
		value = finite(value, fallback);
		return value > 0.0D ? value : fallback;
	}
}
