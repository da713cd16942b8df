/*
 * Holds the Shifter's effect levels and mob-scan settings, stored with Gson as the_shifter.json in
 * a compoundv folder of the config directory. load starts from defaults, replaces them with the
 * file's contents when the file exists, validates, writes the result back and publishes it as the
 * shared current instance. validate replaces each out-of-range value with its default rather than
 * clamping it. save validates and writes this instance but doesn't change current.
 */
package lorvalin.compoundv.shifter;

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

public final class ShifterConfig implements LivePowerConfig {
    public int resistanceLevel = 3;
    public int strengthLevel = 3;
    public int regenerationLevel = 3;
    public double mobScanRange = 160.0D;
    public double mobPlayerGroupRadius = 32.0D;
    public int mobScanIntervalTicks = 60;
    public int mobPathFailureMemoryTicks = 200;
    public double mobPreferredApproachDistance = 7.0D;
    public double empoweredDisguiseDrainMultiplier = 0.5D;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Shared instance holding defaults until load runs; load replaces it even when it falls back
     * to defaults.
     */
    private static ShifterConfig current = new ShifterConfig();

    public static ShifterConfig current() {
        return current;
    }

    public static ShifterConfig load() {
        ShifterConfig config = new ShifterConfig();
        Path path = FabricLoader.getInstance().getConfigDir()
                .resolve("compoundv").resolve("the_shifter.json");
        try {
            Files.createDirectories(path.getParent());
            if (Files.exists(path)) {
                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    // Gson returns null for an empty file, and then the defaults are kept.
                    ShifterConfig loaded = GSON.fromJson(reader, ShifterConfig.class);
                    if (loaded != null) config = loaded;
                }
            }
            config.validate();
            // Writing back after validation replaces invalid values in the file with their
            // defaults.
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(config, writer);
            }
        } catch (IOException | RuntimeException exception) {
            TheBoysMod.LOGGER.warn("Could not load The Shifter configuration from {}. Using defaults.",
                    path, exception);
            // Any failure, including a failed write after a good read, discards the loaded values
            // in favour of fresh defaults.
            config = new ShifterConfig();
        }
        current = config;
        return config;
    }

    @Override
    public void validate() {
        resistanceLevel = PassiveEffectConfig.level(resistanceLevel, 3);
        strengthLevel = PassiveEffectConfig.level(strengthLevel, 3);
        regenerationLevel = PassiveEffectConfig.level(regenerationLevel, 3);
        // Example: a scan range of 300 is above 256, so it becomes the default 160, not 256.
        mobScanRange = range(mobScanRange, 160.0D, 32.0D, 256.0D);
        mobPlayerGroupRadius = range(mobPlayerGroupRadius, 32.0D, 8.0D, 64.0D);
        mobScanIntervalTicks = range(mobScanIntervalTicks, 60, 20, 400);
        mobPathFailureMemoryTicks = range(mobPathFailureMemoryTicks, 200, 40, 1_200);
        mobPreferredApproachDistance = range(mobPreferredApproachDistance, 7.0D, 3.0D, 20.0D);
        empoweredDisguiseDrainMultiplier = range(empoweredDisguiseDrainMultiplier, 0.5D, 0.0D, 1.0D);
    }

    @Override
    public void save() {
        validate();
        Path path = FabricLoader.getInstance().getConfigDir()
                .resolve("compoundv").resolve("the_shifter.json");
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            TheBoysMod.LOGGER.warn("Could not save The Shifter configuration to {}.", path, exception);
        }
    }

    /**
     * Both bounds are inclusive, and a value outside them gets the fallback.
     */
    private static int range(int value, int fallback, int min, int max) {
        return value >= min && value <= max ? value : fallback;
    }

    /**
     * NaN and infinities also get the fallback.
     */
    private static double range(double value, double fallback, double min, double max) {
        return Double.isFinite(value) && value >= min && value <= max ? value : fallback;
    }
}
