/*
 * Holds the mob power tunables and loads them from mobpowers.json, filling missing values from the
 * older general.json. The loaded instance is kept in a static current field, which the sync, set
 * and reset methods edit and then save when needed. Loading merges the two JSON trees before Gson
 * binds them, fills the internal chance, validates, and rewrites the file so migrated keys end up
 * in mobpowers.json. The public mobPowerChance follows internalMobPowerChance until someone sets
 * it to a different value; after that, syncs change only the internal value until a reset copies
 * it back.
 */
package lorvalin.compoundv.config;

import lorvalin.compoundv.TheBoysMod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

public final class MobPowersConfig implements LivePowerConfig {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path CONFIG_DIRECTORY = FabricLoader.getInstance().getConfigDir().resolve("compoundv");
	private static final Path PATH = CONFIG_DIRECTORY.resolve("mobpowers.json");
	private static final Path LEGACY_GENERAL_PATH = CONFIG_DIRECTORY.resolve("general.json");
	/**
	 * These are old spellings with a lower-case i. migrateRenamedFields derives each new key by
	 * replacing mobAi with mobAI, so mobAiEnabled becomes mobAIEnabled.
	 */
	private static final List<String> RENAMED_FIELDS = List.of(
			"mobAiEnabled",
			"mobAiDamageMultiplier",
			"mobAiCooldownMultiplier",
			"mobAiGlobalRecoveryTicks",
			"mobAiATrainTurnDegreesPerTick",
			"mobAiOutOfCombatRecoveryDelayTicks",
			"mobAiManualResourceRecoveryPercentPerSecond",
			"mobAiRecoveryMultiplier",
			"mobAiKimikoReviveChance",
			"mobAiAggroRetentionRange",
			"mobAiAcquisitionRange"
	);

	/**
	 * Each load call replaces this, and the static edit methods act on whichever instance is here
	 * at the time.
	 */
	private static MobPowersConfig current = new MobPowersConfig();

	public boolean mobPowerSafeMode = true;
	public boolean mobInsanity = true;
	public double naturalMobPowerBossMultiplier = 3.0D;
	public double mobPowerChance = 1.0D;
	public double naturalMobVOneAbilityChance = 10.0D;
	public double naturalMobEmpoweredChance = 50.0D;

	/**
	 * PowerConfigRegistry leaves this field out of resets, so it survives a reset and is the value
	 * the public chance resets to.
	 */
	@ConfigInternal
	public double internalMobPowerChance = 1.0D;

	public boolean mobAIEnabled = true;
	public double mobAICooldownMultiplier = 1.0D;
	public double mobAIManualResourceRecoveryPercentPerSecond = 0.10D;
	public double mobAIRecoveryMultiplier = 1.0D;
	public double mobAIAggroRetentionRange = 192.0D;
	public double mobAIAcquisitionRange = 24.0D;
	public double mobFlightHoverHeight = 4.0D;
	public double mobFlightMinimumHoverHeight = 1.5D;
	public double mobFlightSpeedMultiplier = 0.9D;

	public static MobPowersConfig load() {
		MobPowersConfig config = new MobPowersConfig();
		try {
			Files.createDirectories(PATH.getParent());
			// A missing file starts from an empty tree, so each field keeps its constructor
			// default unless general.json supplies it.
			JsonObject source = Files.exists(PATH) ? readObject(PATH) : new JsonObject();
			JsonObject legacy = new JsonObject();
			try {
				if (Files.exists(LEGACY_GENERAL_PATH)) {
					legacy = readObject(LEGACY_GENERAL_PATH);
				}
			} catch (IOException | RuntimeException exception) {
				TheBoysMod.LOGGER.warn("Could not read legacy configuration from {}. Skipping it.", LEGACY_GENERAL_PATH, exception);
			}
			// Both steps only add keys that source lacks, so values already in mobpowers.json
			// always win over general.json.
			migrateRenamedFields(source, legacy);
			copyMissingFields(source, legacy);
			MobPowersConfig loaded = GSON.fromJson(source, MobPowersConfig.class);
			if (loaded != null) {
				config = loaded;
			}
			// If no internal chance is stored, a file that has a public chance seeds the internal
			// one from it (mobPowerChance 5 gives internal 5); otherwise the internal chance is 1.
			// validate then range-checks both.
			if (!source.has("internalMobPowerChance")) {
				config.internalMobPowerChance = source.has("mobPowerChance")
						? config.mobPowerChance
						: 1.0D;
			}
			// Replace the older default flight speed with the current one.
			if (Math.abs(config.mobFlightSpeedMultiplier - 0.65D) < 1.0E-9D) {
				config.mobFlightSpeedMultiplier = 0.9D;
			}
			config.validate();
		} catch (IOException | RuntimeException exception) {
			// On failure the defaults replace the in-memory config; mobpowers.json is left as it is.
			TheBoysMod.LOGGER.warn("Could not load mob powers configuration from {}. Using defaults.", PATH, exception);
			config = new MobPowersConfig();
			current = config;
			return config;
		}
		current = config;
		// Saving after a successful load writes the migrated, validated values back under their
		// new key spellings.
		config.save();
		return config;
	}

	public static MobPowersConfig current() {
		return current;
	}

	/**
	 * progressionChance is a fraction and is stored as a percent, so 0.05 becomes 5; a result
	 * outside 0 to 100, such as 150 from 1.5, falls back to 1. Example: with public 1 and internal
	 * 1, input 0.05 sets both to 5 and saves once. With public 20, public stays 20 and only
	 * internal changes.
	 */
	public static void syncNaturalMobPowerChance(double progressionChance) {
		MobPowersConfig config = current;
		double next = range(progressionChance * 100.0D, 1.0D, 0.0D, 100.0D);
		// This must be read before internalMobPowerChance is overwritten below, because it decides
		// whether the public chance follows.
		boolean publicFollowsInternal = sameChance(config.mobPowerChance, config.internalMobPowerChance);
		boolean changed = !sameChance(config.internalMobPowerChance, next);
		config.internalMobPowerChance = next;
		if (publicFollowsInternal && !sameChance(config.mobPowerChance, next)) {
			config.mobPowerChance = next;
			changed = true;
		}
		// The file is written only when a value moved, so repeated syncs with the same input cause
		// no disk writes.
		if (changed) {
			config.save();
		}
	}

	/**
	 * Copying the internal value back also makes the public chance follow later syncs again.
	 */
	public static void resetMobPowerChance() {
		current.mobPowerChance = current.internalMobPowerChance;
		current.save();
	}

	/**
	 * The current public chance is the fallback, so an invalid input such as 150 leaves it
	 * unchanged, yet the file is still saved.
	 */
	public static void setMobPowerChance(double chancePercent) {
		current.mobPowerChance = range(chancePercent, current.mobPowerChance, 0.0D, 100.0D);
		current.save();
	}

	/**
	 * Out-of-range or non-finite values are replaced by the default, not clamped. An acquisition
	 * range of 100 becomes 24, not 64, and a NaN boss multiplier becomes 3.
	 */
	@Override
	public void validate() {
		this.naturalMobPowerBossMultiplier = nonNegative(this.naturalMobPowerBossMultiplier, 3.0D);
		this.mobPowerChance = range(this.mobPowerChance, 1.0D, 0.0D, 100.0D);
		this.internalMobPowerChance = range(this.internalMobPowerChance, 1.0D, 0.0D, 100.0D);
		this.naturalMobVOneAbilityChance = range(this.naturalMobVOneAbilityChance, 10.0D, 0.0D, 100.0D);
		this.naturalMobEmpoweredChance = range(this.naturalMobEmpoweredChance, 50.0D, 0.0D, 100.0D);
		this.mobAICooldownMultiplier = nonNegative(this.mobAICooldownMultiplier, 1.0D);
		this.mobAIManualResourceRecoveryPercentPerSecond = range(
				this.mobAIManualResourceRecoveryPercentPerSecond,
				0.10D,
				0.0D,
				1.0D
		);
		this.mobAIRecoveryMultiplier = nonNegative(this.mobAIRecoveryMultiplier, 1.0D);
		this.mobAIAggroRetentionRange = positive(this.mobAIAggroRetentionRange, 192.0D);
		this.mobAIAcquisitionRange = range(this.mobAIAcquisitionRange, 24.0D, 4.0D, 64.0D);
		this.mobFlightHoverHeight = nonNegative(this.mobFlightHoverHeight, 4.0D);
		this.mobFlightMinimumHoverHeight = nonNegative(this.mobFlightMinimumHoverHeight, 1.5D);
		this.mobFlightSpeedMultiplier = range(this.mobFlightSpeedMultiplier, 0.9D, 0.01D, 1.0D);
	}

	/**
	 * validate runs first, so the written file always holds checked values; a write failure is
	 * only logged and the in-memory values stay.
	 */
	@Override
	public void save() {
		validate();
		try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
			GSON.toJson(this, writer);
		} catch (IOException exception) {
			TheBoysMod.LOGGER.warn("Could not save mob powers configuration to {}.", PATH, exception);
		}
	}

	/**
	 * For each old name, a new-spelling key already in source wins, then the old key in source,
	 * then the old key in general.json. deepCopy keeps the source tree independent of the legacy
	 * tree.
	 */
	private static void migrateRenamedFields(JsonObject source, JsonObject legacy) {
		for (String oldName : RENAMED_FIELDS) {
			String newName = oldName.replace("mobAi", "mobAI");
			if (!source.has(newName)) {
				JsonElement value = source.has(oldName) ? source.get(oldName) : legacy.get(oldName);
				if (value != null) {
					source.add(newName, value.deepCopy());
				}
			}
		}
	}

	/**
	 * These six keys have the same name in general.json and are copied only when mobpowers.json
	 * lacks them.
	 */
	private static void copyMissingFields(JsonObject source, JsonObject legacy) {
		for (String name : List.of(
				"mobPowerSafeMode",
				"mobInsanity",
				"naturalMobPowerBossMultiplier",
				"mobFlightHoverHeight",
				"mobFlightMinimumHoverHeight",
				"mobFlightSpeedMultiplier"
		)) {
			if (!source.has(name) && legacy.has(name)) {
				source.add(name, legacy.get(name).deepCopy());
			}
		}
	}

	/**
	 * An empty file makes Gson return null, which becomes an empty object here; malformed JSON
	 * surfaces as a RuntimeException that load catches.
	 */
	private static JsonObject readObject(Path path) throws IOException {
		try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			JsonObject object = GSON.fromJson(reader, JsonObject.class);
			return object == null ? new JsonObject() : object;
		}
	}

	private static int nonNegative(int value, int fallback) {
		return value >= 0 ? value : fallback;
	}

	private static double nonNegative(double value, double fallback) {
		return Double.isFinite(value) && value >= 0.0D ? value : fallback;
	}

	private static double positive(double value, double fallback) {
		return Double.isFinite(value) && value > 0.0D ? value : fallback;
	}

	private static double range(double value, double fallback, double min, double max) {
		return Double.isFinite(value) && value >= min && value <= max ? value : fallback;
	}

	/**
	 * A 1e-9 tolerance keeps tiny floating-point differences from breaking the link between the
	 * public and internal chances.
	 */
	private static boolean sameChance(double first, double second) {
		return Math.abs(first - second) < 1.0E-9D;
	}
}
