/*
 * Holds the tunable numbers for the dragon fight as public fields, read from and written back to
 * compoundv/dragon.json in the Fabric config directory through Gson. load reads the file, rewrites
 * values still at an older default, binds the JSON to fields, validates every field and publishes
 * the result as the shared static instance that current returns. validate swaps each out-of-range
 * value for its built-in default and raises the maximum of every minimum/maximum pair to at least
 * the minimum. save validates again before writing, so each write stores only values that passed
 * these checks.
 */
package lorvalin.compoundv.dragon;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.config.LivePowerConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class DragonOverhaulConfig implements LivePowerConfig {
	/**
	 * Pretty printing puts one key per line in the written file.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Starts as a defaults instance, so current() returns usable values before load runs. load
	 * replaces it on both success and failure.
	 */
	private static DragonOverhaulConfig current = new DragonOverhaulConfig();

	/**
	 * Each initializer is the value Gson keeps for a key absent from the file. It should match the
	 * fallback given for the same field in validate, or a missing key and a rejected value would
	 * end up at different numbers.
	 */
	public double maximumHealth = 2000.0;
	public double movementSpeedMultiplier = 2.0;
	public double lungeDamage = 40.0;
	public double arenaRadius = 192.0;
	public double crystalHealingPerPulse = 10.0;
	public int crystalRespawnIntervalTicks = 300;
	public int fireballVolleyCooldownTicks = 200;
	public int thunderstormCooldownTicks = 400;
	public int graniteVolleyCooldownTicks = 500;
	public int specialAttackRecoveryTicks = 80;
	public int fireballSelectionWeight = 6;
	public int thunderstormSelectionWeight = 1;
	public int graniteSelectionWeight = 2;
	public double thunderstormCastingHeight = 45.0;
	public double thunderstormArrivalDistance = 12.0;
	public int thunderstormTravelTimeoutTicks = 100;
	public int thunderstormCountdownTicks = 200;
	/**
	 * With minimum and maximum both at 200, each thunderstorm cooldown range collapses to the
	 * single value 200.
	 */
	public int thunderstormInitialCooldownMinimumTicks = 200;
	public int thunderstormInitialCooldownMaximumTicks = 200;
	public int thunderstormCooldownMinimumTicks = 200;
	public int thunderstormCooldownMaximumTicks = 200;
	public int thunderstormRandomStrikeMinimumIntervalTicks = 2;
	public int thunderstormRandomStrikeMaximumIntervalTicks = 10;
	public double thunderstormFinalDamage = 50.0;
	public int thunderstormFinalBarrageCount = 30;
	public int thunderstormFinalBarrageMaximumDelayTicks = 6;
	public double fireballVolleyMinimumRadius = 35.0;
	public double fireballVolleyMaximumRadius = 70.0;
	public double fireballVolleyMinimumHeight = 55.0;
	public double fireballVolleyMaximumHeight = 75.0;
	public double fireballVolleyArrivalDistance = 12.0;
	public int fireballVolleyTravelTimeoutTicks = 300;
	public int fireballVolleyDurationTicks = 160;
	public int fireballVolleyIntervalTicks = 10;
	public double fireballVolleyInaccuracy = 0.075;
	public int graniteVolleyShotCount = 10;
	public int graniteVolleyIntervalTicks = 4;
	/**
	 * validate keeps roarTriggerChance between 0 and 1 inclusive, and falls back to 0.4 outside
	 * that range.
	 */
	public double roarTriggerChance = 0.4;
	public double roarTriggerRadius = 18.0;
	public int roarCooldownTicks = 60;

	/**
	 * Reads the file, moves old default values to new ones, binds the JSON, then validates. Any
	 * I/O or parse failure gives a full defaults instance instead. After a successful load the file
	 * is rewritten, so missing keys are filled in and rejected values are replaced on disk; after a
	 * failure, the old contents are left as they are.
	 */
	public static DragonOverhaulConfig load() {
		// Starting from defaults means a missing file, or JSON that binds to null, still yields a
		// full instance.
		DragonOverhaulConfig config = new DragonOverhaulConfig();
		Path path = path();

		try {
			// Creating the compoundv directory here also lets the save at the end succeed on a
			// first run.
			Files.createDirectories(path.getParent());
			if (Files.isRegularFile(path)) {
				try (var reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
					// getAsJsonObject throws if the top-level value is not an object, such as an
					// array. The catch below turns that into defaults.
					var root = JsonParser.parseReader(reader).getAsJsonObject();
					// Runs on the parsed tree before binding, so only keys actually present in the
					// file are compared with old defaults. Absent keys already get current
					// defaults from the field initializers.
					migratePreviousDefaults(root);
					DragonOverhaulConfig loaded = GSON.fromJson(root, DragonOverhaulConfig.class);
					if (loaded != null) {
						config = loaded;
					}
				}
			}
			// validate runs inside the try, so a RuntimeException thrown from it also ends in
			// defaults.
			config.validate();
		} catch (IOException | RuntimeException exception) {
			TheBoysMod.LOGGER.warn("Could not load Ender Dragon configuration from {}. Using defaults.", path, exception);
			config = new DragonOverhaulConfig();
			current = config;
			return config;
		}

		// Publishing before save means current() sees the validated values even if the write
		// fails, because save only logs an IOException.
		current = config;
		config.save();
		return config;
	}

	/**
	 * Returns the instance from the last load, or the initial defaults if load has not run. Every
	 * caller shares this one mutable object.
	 */
	public static DragonOverhaulConfig current() {
		return current;
	}

	/**
	 * Replaces each field in place with its fallback when out of range, resolving each pair
	 * minimum first. Example: cooldown minimum 300 and maximum 100 gives nonNegative(100) = 100,
	 * then Math.max(300, 100) = 300, so the range collapses to 300.
	 */
	@Override
	public void validate() {
		maximumHealth = positiveFinite(maximumHealth, 2000.0);
		movementSpeedMultiplier = positiveFinite(movementSpeedMultiplier, 2.0);
		lungeDamage = nonNegativeFinite(lungeDamage, 40.0);
		arenaRadius = positiveFinite(arenaRadius, 192.0);
		crystalHealingPerPulse = nonNegativeFinite(crystalHealingPerPulse, 10.0);
		crystalRespawnIntervalTicks = positive(crystalRespawnIntervalTicks, 300);

		fireballVolleyCooldownTicks = positive(fireballVolleyCooldownTicks, 200);
		thunderstormCooldownTicks = positive(thunderstormCooldownTicks, 400);
		graniteVolleyCooldownTicks = positive(graniteVolleyCooldownTicks, 500);
		specialAttackRecoveryTicks = nonNegative(specialAttackRecoveryTicks, 80);
		fireballSelectionWeight = positive(fireballSelectionWeight, 6);
		thunderstormSelectionWeight = positive(thunderstormSelectionWeight, 1);
		graniteSelectionWeight = positive(graniteSelectionWeight, 2);

		thunderstormCastingHeight = positiveFinite(thunderstormCastingHeight, 45.0);
		thunderstormArrivalDistance = positiveFinite(thunderstormArrivalDistance, 12.0);
		thunderstormTravelTimeoutTicks = positive(thunderstormTravelTimeoutTicks, 100);
		thunderstormCountdownTicks = positive(thunderstormCountdownTicks, 200);
		thunderstormInitialCooldownMinimumTicks = nonNegative(thunderstormInitialCooldownMinimumTicks, 200);
		// A negative maximum first falls back to 200 and is then raised to the minimum. With
		// minimum 500 and maximum -1 the result is 500.
		thunderstormInitialCooldownMaximumTicks = Math.max(thunderstormInitialCooldownMinimumTicks,
				nonNegative(thunderstormInitialCooldownMaximumTicks, 200));
		thunderstormCooldownMinimumTicks = nonNegative(thunderstormCooldownMinimumTicks, 200);
		thunderstormCooldownMaximumTicks = Math.max(thunderstormCooldownMinimumTicks,
				nonNegative(thunderstormCooldownMaximumTicks, 200));
		// Strike intervals use positive, not nonNegative, so 0 falls back to 2 and 10, while the
		// cooldowns above accept 0.
		thunderstormRandomStrikeMinimumIntervalTicks = positive(thunderstormRandomStrikeMinimumIntervalTicks, 2);
		thunderstormRandomStrikeMaximumIntervalTicks = Math.max(thunderstormRandomStrikeMinimumIntervalTicks,
				positive(thunderstormRandomStrikeMaximumIntervalTicks, 10));
		thunderstormFinalDamage = nonNegativeFinite(thunderstormFinalDamage, 50.0);
		thunderstormFinalBarrageCount = positive(thunderstormFinalBarrageCount, 30);
		// A maximum delay of 0 is allowed here, unlike the barrage count, which must be at least
		// 1.
		thunderstormFinalBarrageMaximumDelayTicks = nonNegative(thunderstormFinalBarrageMaximumDelayTicks, 6);

		// Same pairing as the cooldowns: radius 80 with maximum 70 gives a maximum of 80.
		fireballVolleyMinimumRadius = positiveFinite(fireballVolleyMinimumRadius, 35.0);
		fireballVolleyMaximumRadius = Math.max(fireballVolleyMinimumRadius,
				positiveFinite(fireballVolleyMaximumRadius, 70.0));
		fireballVolleyMinimumHeight = positiveFinite(fireballVolleyMinimumHeight, 55.0);
		fireballVolleyMaximumHeight = Math.max(fireballVolleyMinimumHeight,
				positiveFinite(fireballVolleyMaximumHeight, 75.0));
		fireballVolleyArrivalDistance = positiveFinite(fireballVolleyArrivalDistance, 12.0);
		fireballVolleyTravelTimeoutTicks = positive(fireballVolleyTravelTimeoutTicks, 300);
		fireballVolleyDurationTicks = positive(fireballVolleyDurationTicks, 160);
		fireballVolleyIntervalTicks = positive(fireballVolleyIntervalTicks, 10);
		fireballVolleyInaccuracy = nonNegativeFinite(fireballVolleyInaccuracy, 0.075);

		graniteVolleyShotCount = positive(graniteVolleyShotCount, 10);
		graniteVolleyIntervalTicks = positive(graniteVolleyIntervalTicks, 4);

		roarTriggerChance = unitFinite(roarTriggerChance, 0.4);
		roarTriggerRadius = positiveFinite(roarTriggerRadius, 18.0);
		roarCooldownTicks = nonNegative(roarCooldownTicks, 60);
	}

	/**
	 * Validates first, so the JSON never carries a rejected value. Only IOException is caught and
	 * logged, and the in-memory instance is kept as it is.
	 */
	@Override
	public void save() {
		validate();
		Path path = path();
		try {
			Files.createDirectories(path.getParent());
			try (var writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
				// Gson writes every non-static, non-transient field, so all settings appear in the
				// file, including ones the user never set. The static GSON and current fields are
				// skipped.
				GSON.toJson(this, writer);
			}
		} catch (IOException exception) {
			TheBoysMod.LOGGER.warn("Could not save Ender Dragon configuration to {}.", path, exception);
		}
	}

	private static Path path() {
		// load and save both use this path, and each creates the parent directory before touching
		// the file.
		return FabricLoader.getInstance().getConfigDir().resolve("compoundv").resolve("dragon.json");
	}

	// Values still at an older default are moved to the current default.
	private static void migratePreviousDefaults(JsonObject root) {
		// Each call gives the key, its old default and its current default. Only an exact old
		// value moves: maximumHealth 1000 becomes 2000, while 1200 is kept.
		replaceExactDefault(root, "maximumHealth", 1000.0, 2000.0);
		replaceExactDefault(root, "fireballVolleyMinimumHeight", 28.0, 55.0);
		replaceExactDefault(root, "fireballVolleyMaximumHeight", 45.0, 75.0);
		replaceExactDefault(root, "fireballVolleyInaccuracy", 0.1, 0.075);
		replaceExactDefault(root, "thunderstormInitialCooldownMaximumTicks", 400.0, 200.0);
		replaceExactDefault(root, "thunderstormCooldownMinimumTicks", 700.0, 200.0);
		replaceExactDefault(root, "thunderstormCooldownMaximumTicks", 1000.0, 200.0);
		replaceExactDefault(root, "thunderstormCountdownTicks", 100.0, 200.0);
		replaceExactDefault(root, "crystalRespawnIntervalTicks", 600.0, 300.0);
		replaceExactDefault(root, "thunderstormTravelTimeoutTicks", 300.0, 100.0);
	}

	private static void replaceExactDefault(JsonObject root, String key, double previous,
			double replacement) {
		// Missing or non-numeric values are left for Gson and validate to handle. The check
		// compares the parsed double within 1e-9, so 300, 300.0 and 3e2 all match an old default
		// of 300.
		JsonElement value = root.get(key);
		if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
				&& Math.abs(value.getAsDouble() - previous) < 0.000000001) {
			// addProperty overwrites the existing key with the replacement as a JSON number.
			root.addProperty(key, replacement);
		}
	}

	/**
	 * Zero and negatives are rejected: positive(0, 300) gives 300.
	 */
	private static int positive(int value, int fallback) {
		return value > 0 ? value : fallback;
	}

	private static int nonNegative(int value, int fallback) {
		return value >= 0 ? value : fallback;
	}

	/**
	 * Double.isFinite rejects NaN and both infinities, so positiveFinite(NaN, 12.0) and
	 * positiveFinite(0.0, 12.0) both give 12.0.
	 */
	private static double positiveFinite(double value, double fallback) {
		return Double.isFinite(value) && value > 0.0 ? value : fallback;
	}

	private static double nonNegativeFinite(double value, double fallback) {
		return Double.isFinite(value) && value >= 0.0 ? value : fallback;
	}

	/**
	 * Both ends are kept: 1.0 stays, 1.01 becomes the fallback.
	 */
	private static double unitFinite(double value, double fallback) {
		return Double.isFinite(value) && value >= 0.0 && value <= 1.0 ? value : fallback;
	}
}
