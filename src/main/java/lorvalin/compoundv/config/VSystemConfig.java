/*
 * Holds the Compound V toxicity, detox and empowered-state numbers, loaded from v_system.json into
 * a static current instance that callers read. load replaces a few known older default values,
 * validates, and rewrites the file. A missing file produces the defaults and saves them. A read
 * failure leaves the in-memory config at defaults and writes nothing.
 */
package lorvalin.compoundv.config;

import lorvalin.compoundv.TheBoysMod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** Runtime-tunable Compound V toxicity, detox, penalty, and empowered-state rules. */
public final class VSystemConfig implements LivePowerConfig {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path PATH =
			FabricLoader.getInstance().getConfigDir().resolve("compoundv").resolve("v_system.json");

	private static VSystemConfig current = new VSystemConfig();

	/**
	 * Durations are in ticks; the percent fields below are checked against 0 to 100.
	 */
	public int temporaryDurationTicks = 24_000;
	public double deathVLoss = 10.0D;
	public double temporaryVRestore = 50.0D;
	public double compoundVToxicity = 10.0D;
	public double v24Toxicity = 20.0D;
	public double ruinedVToxicity = 50.0D;
	public double antiVToxicityReduction = 10.0D;
	public double antiVSyringeToxicityReduction = 15.0D;
	public double weakenedEffectsThreshold = 30.0D;
	public double disabledEffectsThreshold = 50.0D;
	public double abilityPenaltyThreshold = 70.0D;
	public double severePenaltyThreshold = 90.0D;
	public double lethalToxicityThreshold = 100.0D;
	public double abilityDamageMultiplier = 0.5D;
	public double resourceCostMultiplier = 2.0D;
	public double empoweredDamageReduction = 0.20D;
	public double empoweredDamageMultiplier = 1.2D;
	public int empoweredRegenerationLockoutTicks = 50;

	public static VSystemConfig load() {
		VSystemConfig config = new VSystemConfig();
		try {
			Files.createDirectories(PATH.getParent());
			// A missing file skips reading; the defaults are then validated and saved, which
			// creates the file.
			if (Files.exists(PATH)) {
				try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
					VSystemConfig loaded = GSON.fromJson(reader, VSystemConfig.class);
					if (loaded != null) {
						config = loaded;
						// Replace values left over from older defaults with the current ones.
						if (config.temporaryDurationTicks == 12_000) {
							config.temporaryDurationTicks = 24_000;
						}
						// The comparison is exact: only a stored value equal to the old default,
						// like 15, is rewritten, while 14.9 is kept.
						if (config.antiVToxicityReduction == 15.0D) {
							config.antiVToxicityReduction = 10.0D;
						}
						if (config.empoweredDamageMultiplier == 1.5D) {
							config.empoweredDamageMultiplier = 1.2D;
						}
					}
				}
			}
			config.validate();
		} catch (IOException | RuntimeException exception) {
			// On failure, current becomes fresh defaults and the file on disk is not rewritten.
			TheBoysMod.LOGGER.warn("Could not load V system configuration from {}. Using defaults.", PATH, exception);
			config = new VSystemConfig();
			current = config;
			return config;
		}
		current = config;
		config.save();
		return config;
	}

	public static VSystemConfig current() {
		return current;
	}

	@Override
	public void validate() {
		// Each invalid value falls back to its default rather than being clamped.
		// temporaryDurationTicks must be strictly positive, while the lockout may be 0.
		this.temporaryDurationTicks = this.temporaryDurationTicks > 0 ? this.temporaryDurationTicks : 24_000;
		this.deathVLoss = percent(this.deathVLoss, 10.0D);
		this.temporaryVRestore = percent(this.temporaryVRestore, 50.0D);
		this.compoundVToxicity = percent(this.compoundVToxicity, 10.0D);
		this.v24Toxicity = percent(this.v24Toxicity, 20.0D);
		this.ruinedVToxicity = percent(this.ruinedVToxicity, 50.0D);
		this.antiVToxicityReduction = percent(this.antiVToxicityReduction, 10.0D);
		this.antiVSyringeToxicityReduction = percent(this.antiVSyringeToxicityReduction, 15.0D);
		this.weakenedEffectsThreshold = percent(this.weakenedEffectsThreshold, 30.0D);
		// Each threshold is raised to at least the one before it, keeping weakened, disabled,
		// ability, severe and lethal in non-decreasing order. Example: weakened 60 with disabled
		// 40 gives disabled 60; disabled 150 falls back to 50 and then rises to 60.
		this.disabledEffectsThreshold = Math.max(this.weakenedEffectsThreshold, percent(this.disabledEffectsThreshold, 50.0D));
		this.abilityPenaltyThreshold = Math.max(this.disabledEffectsThreshold, percent(this.abilityPenaltyThreshold, 70.0D));
		this.severePenaltyThreshold = Math.max(this.abilityPenaltyThreshold, percent(this.severePenaltyThreshold, 90.0D));
		this.lethalToxicityThreshold = Math.max(this.severePenaltyThreshold, percent(this.lethalToxicityThreshold, 100.0D));
		this.abilityDamageMultiplier = nonNegative(this.abilityDamageMultiplier, 0.5D);
		this.resourceCostMultiplier = nonNegative(this.resourceCostMultiplier, 2.0D);
		// The damage reduction is a fraction capped at 0.95, so 1.0 or above falls back to 0.20.
		this.empoweredDamageReduction = range(this.empoweredDamageReduction, 0.20D, 0.0D, 0.95D);
		this.empoweredDamageMultiplier = nonNegative(this.empoweredDamageMultiplier, 1.2D);
		this.empoweredRegenerationLockoutTicks = this.empoweredRegenerationLockoutTicks >= 0
				? this.empoweredRegenerationLockoutTicks
				: 50;
	}

	@Override
	public void save() {
		// Validates before writing and recreates the folder, so a save still works if the folder
		// was removed; write errors are only logged.
		validate();
		try {
			Files.createDirectories(PATH.getParent());
			try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
				GSON.toJson(this, writer);
			}
		} catch (IOException exception) {
			TheBoysMod.LOGGER.warn("Could not save V system configuration to {}.", PATH, exception);
		}
	}

	private static double percent(double value, double fallback) {
		return range(value, fallback, 0.0D, 100.0D);
	}

	private static double range(double value, double fallback, double minimum, double maximum) {
		return Double.isFinite(value) && value >= minimum && value <= maximum ? value : fallback;
	}

	private static double nonNegative(double value, double fallback) {
		return Double.isFinite(value) && value >= 0.0D ? value : fallback;
	}
}
