/*
 * Holds the Malchemical tunables, read from compoundv/malchemical.json in the loader's config
 * directory through Gson. A static instance, initialised to defaults, serves current() until load
 * replaces it. load reads, validates and stores the config, then saves it back. save also
 * validates first, so the file written never holds out-of-range values. The fields are public and
 * mutable so that Gson can fill them; keys absent from the file keep their initializer values.
 */
package lorvalin.compoundv.malchemical;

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

public final class MalchemicalConfig implements LivePowerConfig {
    public int resistanceLevel = 1;
    public int strengthLevel = 1;
    public int regenerationLevel = 1;
    public double maximumEnergy = 100.0D;
    public double idleRechargePerSecond = 10.0D;
    public int rechargeDelayTicks = 40;
    public double abilityOneEnergyCostPerSecond = 10.0D;
    public double toxicBreathRange = 5.0D;
    public double toxicBreathDamage = 3.0D;
    public int toxicBreathDamageIntervalTicks = 1;
    public double empoweredToxicBreathSpeedMultiplier = 2.0D;
    public double empoweredToxicBreathRangeMultiplier = 2.0D;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("compoundv").resolve("malchemical.json");
    /**
     * Starts as a default instance so current() returns usable values even before load is called.
     */
    private static MalchemicalConfig current = new MalchemicalConfig();

    /**
     * An IO error, a parse error or a validation error discards the whole file and uses full
     * defaults. An empty file parses to null and also keeps the defaults. A successful load is
     * written back, which fills in missing keys and stores the clamped values; a broken file is
     * left as it is.
     */
    public static MalchemicalConfig load() {
        MalchemicalConfig config = new MalchemicalConfig();
        try {
            // The directory is created even when the file is absent, so the save that follows can
            // write a fresh file.
            Files.createDirectories(PATH.getParent());
            if (Files.exists(PATH)) {
                try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
                    MalchemicalConfig loaded = GSON.fromJson(reader, MalchemicalConfig.class);
                    if (loaded != null) {
                        config = loaded;
                    }
                }
            }
            // Validation runs on defaults and loaded values alike; its clamping is what save later
            // writes back.
            config.validate();
        } catch (IOException | RuntimeException exception) {
            TheBoysMod.LOGGER.warn("Could not load Malchemical configuration from {}. Using defaults.", PATH, exception);
            config = new MalchemicalConfig();
            current = config;
            return config;
        }
        current = config;
        // current is assigned before saving, so a failed save only logs and the loaded values stay
        // in use.
        config.save();
        return config;
    }

    public static MalchemicalConfig current() {
        return current;
    }

    @Override
    public void validate() {
        resistanceLevel = PassiveEffectConfig.level(resistanceLevel, 1);
        strengthLevel = PassiveEffectConfig.level(strengthLevel, 1);
        regenerationLevel = PassiveEffectConfig.level(regenerationLevel, 1);
        // Example: 0 or NaN gives the default 100, 5000 is clamped to 1000, and 250 stays 250.
        maximumEnergy = positive(maximumEnergy, 100.0D, 1_000.0D);
        idleRechargePerSecond = nonNegative(idleRechargePerSecond, 10.0D, 100.0D);
        // Int overload: -5 becomes 40 and 2000 is clamped to 1200.
        rechargeDelayTicks = nonNegative(rechargeDelayTicks, 40, 1_200);
        abilityOneEnergyCostPerSecond = nonNegative(abilityOneEnergyCostPerSecond, 10.0D, 100.0D);
        toxicBreathRange = positive(toxicBreathRange, 5.0D, 32.0D);
        toxicBreathDamage = nonNegative(toxicBreathDamage, 3.0D, 50.0D);
        // Zero is accepted here because the check is non-negative, not positive.
        toxicBreathDamageIntervalTicks = nonNegative(toxicBreathDamageIntervalTicks, 1, 100);
        empoweredToxicBreathSpeedMultiplier = positive(empoweredToxicBreathSpeedMultiplier, 2.0D, 10.0D);
        empoweredToxicBreathRangeMultiplier = positive(empoweredToxicBreathRangeMultiplier, 2.0D, 10.0D);
    }

    @Override
    public void save() {
        // Validates again so that values changed at runtime are clamped before they reach disk.
        validate();
        try {
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            TheBoysMod.LOGGER.warn("Could not save Malchemical configuration to {}.", PATH, exception);
        }
    }

    /**
     * Invalid input falls back to the default rather than a minimum: zero, negatives, NaN and
     * infinities all give the fallback, and valid values are capped only from above.
     */
    private static double positive(double value, double fallback, double maximum) {
        return Double.isFinite(value) && value > 0.0D ? Math.min(maximum, value) : fallback;
    }

    private static double nonNegative(double value, double fallback, double maximum) {
        return Double.isFinite(value) && value >= 0.0D ? Math.min(maximum, value) : fallback;
    }

    private static int nonNegative(int value, int fallback, int maximum) {
        return value >= 0 ? Math.min(maximum, value) : fallback;
    }
}
