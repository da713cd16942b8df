package lorvalin.compoundv.jetstreak;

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
 * Jetstreak's flight and energy settings, saved as compoundv/jetstreak.json. Energy rates are per
 * second; the manager spends and recharges a twentieth of them each tick.
 */
public final class JetstreakConfig implements LivePowerConfig {
	public int resistanceLevel = 2;
	public int strengthLevel = 2;
	public int regenerationLevel = 2;
	public double flightSpeed = 5.0;
	public double flightEnergyPerSecond = 2.0;
	/**
	 * Damage at the centre of a landing slam; the edge of the ring takes 35% of it.
	 */
	public double flightSlamDamage = 10.0;
	public double slamEnergyCost = 10.0;
	public double maximumEnergy = 100.0;
	/**
	 * 20 per second refills one point a tick.
	 */
	public double idleRechargePerSecond = 20.0;
	public boolean empoweredInstantMaximumFlightSpeed = true;

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path PATH = FabricLoader.getInstance().getConfigDir()
			.resolve("compoundv").resolve("jetstreak.json");
	/**
	 * Holds defaults until load() runs, so current() never returns null.
	 */
	private static JetstreakConfig current = new JetstreakConfig();

	/**
	 * Any read, parse or validation error falls back to defaults. A successful load is saved, so a
	 * missing file is written; a broken file is left as it is.
	 */
	public static JetstreakConfig load() {
		JetstreakConfig config = new JetstreakConfig();
		try {
			Files.createDirectories(PATH.getParent());
			if (Files.exists(PATH)) {
				try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
					JetstreakConfig loaded = GSON.fromJson(reader, JetstreakConfig.class);
					// Gson returns null for an empty file; the defaults are kept in that case.
					if (loaded != null) {
						config = loaded;
					}
				}
			}
			config.validate();
		} catch (IOException | RuntimeException exception) {
			TheBoysMod.LOGGER.warn("Could not load Jetstreak configuration from {}. Using defaults.", PATH, exception);
			config = new JetstreakConfig();
			current = config;
			return config;
		}
		current = config;
		config.save();
		return config;
	}

	public static JetstreakConfig current() {
		return current;
	}

	/**
	 * Invalid values are reset to their default rather than clamped.
	 */
	@Override
	public void validate() {
		resistanceLevel = PassiveEffectConfig.level(resistanceLevel, 2);
		strengthLevel = PassiveEffectConfig.level(strengthLevel, 2);
		regenerationLevel = PassiveEffectConfig.level(regenerationLevel, 2);
		flightSpeed = validNonNegative(flightSpeed, 5.0);
		flightEnergyPerSecond = validNonNegative(flightEnergyPerSecond, 2.0);
		flightSlamDamage = validNonNegative(flightSlamDamage, 10.0);
		slamEnergyCost = validNonNegative(slamEnergyCost, 10.0);
		// A maximum of 0 would leave no energy to start flight with, so it is raised to 1.
		maximumEnergy = Math.max(1.0, validNonNegative(maximumEnergy, 100.0));
		idleRechargePerSecond = validNonNegative(idleRechargePerSecond, 20.0);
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
			TheBoysMod.LOGGER.warn("Could not save Jetstreak configuration to {}.", PATH, exception);
		}
	}

	private static double validNonNegative(double value, double fallback) {
		return Double.isFinite(value) && value >= 0.0 ? value : fallback;
	}
}
