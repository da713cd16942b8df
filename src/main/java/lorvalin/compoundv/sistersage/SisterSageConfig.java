/*
 * Holds Sister Sage tuning values as public fields that Gson maps to sister_sage.json in a
 * compoundv folder of the config directory. load reads the file if it exists, clamps every field
 * through validate, publishes the result as the static current instance and writes it back. On a
 * read or parse error it falls back to defaults and does not save. save validates before writing,
 * so values out of range are corrected before they reach the file.
 */
package lorvalin.compoundv.sistersage;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.config.LivePowerConfig;
import lorvalin.compoundv.power.PassiveEffectConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** Sister Sage settings stored as JSON in the config directory. */
public final class SisterSageConfig implements LivePowerConfig {
    public int resistanceLevel = 2;
    public int strengthLevel = 1;
    public int regenerationLevel = 3;
    /**
     * 1200 ticks, one minute at 20 ticks per second; the cooldown below is 6000 ticks, five
     * minutes.
     */
    public int lobotomyDurationTicks = 20 * 60;
    public int lobotomyCooldownTicks = 20 * 60 * 5;
    public double intelligenceRange = 8.0D;
    public int machineSpeedMultiplier = 2;
    public double compoundVSuccessChance = 0.90D;
    public double vOneReplacementChance = 0.01D;
    public double empoweredVOneReplacementChance = 0.015D;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("compoundv").resolve("sister_sage.json");
    /**
     * Starts as defaults, so anything that reads current before load sees the default values.
     */
    private static SisterSageConfig current = new SisterSageConfig();

    public static SisterSageConfig load() {
        SisterSageConfig config = new SisterSageConfig();
        try {
            Files.createDirectories(PATH.getParent());
            if (Files.exists(PATH)) {
                try (var reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
                    SisterSageConfig loaded = GSON.fromJson(reader, SisterSageConfig.class);
                    // Gson yields null for an empty file, in which case the defaults are kept.
                    if (loaded != null) {
                        config = loaded;
                    }
                }
            }
            config.validate();
        } catch (IOException | RuntimeException exception) {
            TheBoysMod.LOGGER.warn("Could not load Sister Sage configuration from {}. Using defaults.", PATH, exception);
            config = new SisterSageConfig();
            current = config;
            return config;
        }
        current = config;
        // Saving writes out missing fields without changing valid existing values.
        config.save();
        return config;
    }

    public static SisterSageConfig current() {
        return current;
    }

    @Override
    public void validate() {
        resistanceLevel = PassiveEffectConfig.level(resistanceLevel, 2);
        strengthLevel = PassiveEffectConfig.level(strengthLevel, 1);
        regenerationLevel = PassiveEffectConfig.level(regenerationLevel, 3);
        lobotomyDurationTicks = Math.max(1, lobotomyDurationTicks);
        lobotomyCooldownTicks = Math.max(0, lobotomyCooldownTicks);
        // NaN, infinity, zero or a negative value falls back to 8.0; a finite value above 32 is
        // capped, so 50 becomes 32.
        intelligenceRange = Double.isFinite(intelligenceRange) && intelligenceRange > 0.0D
                ? Math.min(32.0D, intelligenceRange)
                : 8.0D;
        // Clamped to 1..8, so 0 becomes 1 and 12 becomes 8.
        machineSpeedMultiplier = Math.max(1, Math.min(8, machineSpeedMultiplier));
        compoundVSuccessChance = chance(compoundVSuccessChance, 0.90D);
        vOneReplacementChance = chance(vOneReplacementChance, 0.01D);
        empoweredVOneReplacementChance = chance(empoweredVOneReplacementChance, 0.015D);
    }

    private static double chance(double value, double fallback) {
        // A value that is not finite takes the fallback; finite values are clamped to 0..1, so 1.5
        // becomes 1.0 and -0.2 becomes 0.0.
        return Double.isFinite(value) ? Math.max(0.0D, Math.min(1.0D, value)) : fallback;
    }

    @Override
    public void save() {
        // Validating first means a caller that changed fields directly cannot write values out of
        // range.
        validate();
        try {
            Files.createDirectories(PATH.getParent());
            try (var writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            TheBoysMod.LOGGER.warn("Could not save Sister Sage configuration to {}.", PATH, exception);
        }
    }
}
