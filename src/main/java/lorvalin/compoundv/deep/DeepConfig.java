package lorvalin.compoundv.deep;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.config.LivePowerConfig;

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
 * The Deep's settings for commanded sea creatures and Bad Omen attacks, saved as
 * compoundv/deep.json. Distances are in blocks, intervals in ticks and damage in health points.
 */
public final class DeepConfig implements LivePowerConfig {
	/**
	 * Radius for claiming creatures, finding fight and Bad Omen targets, and aiming Bad Omen.
	 */
	public double commandRange = 32.0;
	public int maxControlled = 12;
	/**
	 * Multiplies all damage dealt by controlled creatures.
	 */
	public double damageMultiplier = 1.5;
	public double rallyArrivalDistance = 1.5;
	public int rallyFormationUpdateIntervalTicks = 20;
	public double fightArrivalDistance = 1.0;
	public double fishAttackDamage = 1.0;
	public int fishAttackIntervalTicks = 10;
	/**
	 * Dolphin hits land as exactly this much damage, whatever the damage multiplier.
	 */
	public double dolphinAttackDamage = 3.0;
	public double dolphinAttackRange = 2.5;
	public double meleeAttackDamage = 2.0;
	public int meleeAttackIntervalTicks = 20;
	public int inkAttackIntervalTicks = 40;
	/**
	 * Damage of a squid's ink shot, also taken exactly.
	 */
	public double inkAttackDamage = 3.0;
	/**
	 * Attack intervals are divided by this, so 2.0 attacks twice as often.
	 */
	public double attackSpeedMultiplier = 1.0;
	public double healthMultiplier = 1.5;
	public double movementSpeedMultiplier = 1.25;
	/**
	 * Upper bound of the steering speed in blocks per tick; the lower bound is 0.12.
	 */
	public double aquaticMaxSteeringSpeed = 0.45;
	/**
	 * Share of the gap between current and desired velocity closed each tick, from 0 to 1.
	 */
	public double aquaticSteeringStrength = 0.25;
	/**
	 * Scales a controlled guardian's beam warmup: 0.5 halves it.
	 */
	public double guardianWarmupMultiplier = 0.5;
	public boolean empoweredSuppressBadOmen = true;

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path PATH = FabricLoader.getInstance().getConfigDir()
			.resolve("compoundv").resolve("deep.json");
	/**
	 * Holds defaults until load() runs, so current() never returns null.
	 */
	private static DeepConfig current = new DeepConfig();

	/**
	 * Any read, parse or validation error falls back to defaults. A successful load is saved, so a
	 * missing file is written; a broken file is left as it is.
	 */
	public static DeepConfig load() {
		DeepConfig config = new DeepConfig();
		try {
			Files.createDirectories(PATH.getParent());
			if (Files.exists(PATH)) {
				try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
					DeepConfig loaded = GSON.fromJson(reader, DeepConfig.class);
					// Gson returns null for an empty file; the defaults are kept in that case.
					if (loaded != null) {
						config = loaded;
					}
				}
			}
			config.validate();
		} catch (IOException | RuntimeException exception) {
			TheBoysMod.LOGGER.warn("Could not load The Deep configuration from {}. Using defaults.", PATH, exception);
			config = new DeepConfig();
			current = config;
			return config;
		}
		current = config;
		config.save();
		return config;
	}

	public static DeepConfig current() {
		return current;
	}

	/**
	 * Invalid values are reset to their default rather than clamped, except where Math.max or
	 * Math.min appear.
	 */
	@Override
	public void validate() {
		commandRange = validPositive(commandRange, 32.0);
		maxControlled = Math.max(0, maxControlled);
		damageMultiplier = validNonNegative(damageMultiplier, 1.5);
		rallyArrivalDistance = validNonNegative(rallyArrivalDistance, 1.5);
		rallyFormationUpdateIntervalTicks = Math.max(1, rallyFormationUpdateIntervalTicks);
		fightArrivalDistance = validNonNegative(fightArrivalDistance, 1.0);
		fishAttackDamage = validNonNegative(fishAttackDamage, 1.0);
		fishAttackIntervalTicks = Math.max(1, fishAttackIntervalTicks);
		dolphinAttackDamage = validNonNegative(dolphinAttackDamage, 3.0);
		dolphinAttackRange = validNonNegative(dolphinAttackRange, 2.5);
		meleeAttackDamage = validNonNegative(meleeAttackDamage, 2.0);
		meleeAttackIntervalTicks = Math.max(1, meleeAttackIntervalTicks);
		inkAttackIntervalTicks = Math.max(1, inkAttackIntervalTicks);
		inkAttackDamage = validNonNegative(inkAttackDamage, 3.0);
		// Intervals are divided by this, so it must be positive.
		attackSpeedMultiplier = validPositive(attackSpeedMultiplier, 1.0);
		healthMultiplier = validPositive(healthMultiplier, 1.5);
		movementSpeedMultiplier = validPositive(movementSpeedMultiplier, 1.25);
		// The steering clamp needs an upper bound of at least its 0.12 lower bound.
		aquaticMaxSteeringSpeed = Math.max(0.12, validNonNegative(aquaticMaxSteeringSpeed, 0.45));
		aquaticSteeringStrength = Math.min(1.0, validNonNegative(aquaticSteeringStrength, 0.25));
		guardianWarmupMultiplier = validNonNegative(guardianWarmupMultiplier, 0.5);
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
			TheBoysMod.LOGGER.warn("Could not save The Deep configuration to {}.", PATH, exception);
		}
	}

	private static double validNonNegative(double value, double fallback) {
		return Double.isFinite(value) && value >= 0.0 ? value : fallback;
	}

	private static double validPositive(double value, double fallback) {
		return Double.isFinite(value) && value > 0.0 ? value : fallback;
	}
}
