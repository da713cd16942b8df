/*
 * Keeps one process-wide Firecracker settings object. load() fills it from a pretty-printed JSON
 * file in the config directory, and other code reads it through current(). load() parses the file,
 * clamps the values with validate(), publishes the result and saves it, so the file is rewritten
 * in clamped form. On any read or parse failure it publishes fresh defaults and leaves the file
 * untouched.
 */
package lorvalin.compoundv.firecracker;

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
 * Firecracker configuration, stored as JSON in the mod's config directory.
 * Invalid values are clamped or reset to their defaults on load and save.
 */
public final class FirecrackerConfig implements LivePowerConfig {
    public int resistanceLevel = 2;
    public int strengthLevel = 2;
    public int regenerationLevel = 2;
    public double sparkRange = 5.0d;
    public boolean empoweredIgniteEntities = true;
    public boolean empoweredMeleeFireAspect = true;
    public int empoweredIgnitionSeconds = 4;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("compoundv").resolve("firecracker.json");
    /**
     * Holds defaults until load() runs, so current() never returns null.
     */
    private static FirecrackerConfig current = new FirecrackerConfig();

    public static FirecrackerConfig load() {
        FirecrackerConfig config = new FirecrackerConfig();
        try {
            Files.createDirectories(PATH.getParent());
            if (Files.exists(PATH)) {
                try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
                    FirecrackerConfig loaded = GSON.fromJson(reader, FirecrackerConfig.class);
                    // Gson returns null for an empty file, and the defaults are kept in that case.
                    // Fields absent from the JSON keep their initializer values, because Gson
                    // builds the object through the no-argument constructor.
                    if (loaded != null) config = loaded;
                }
            }
            config.validate();
        } catch (IOException | RuntimeException exception) {
            TheBoysMod.LOGGER.warn("Could not load Firecracker configuration from {}. Using defaults.", PATH, exception);
            config = new FirecrackerConfig();
            current = config;
            return config;
        }
        current = config;
        config.save();
        return config;
    }

    public static FirecrackerConfig current() { return current; }

    @Override public void validate() {
        resistanceLevel = PassiveEffectConfig.level(resistanceLevel, 2); strengthLevel = PassiveEffectConfig.level(strengthLevel, 2); regenerationLevel = PassiveEffectConfig.level(regenerationLevel, 2);
        // A non-finite, zero or negative range resets to 5, and larger values cap at 32: 40
        // becomes 32 and -1 becomes 5.
        sparkRange = Double.isFinite(sparkRange) && sparkRange > 0.0d ? Math.min(32.0d, sparkRange) : 5.0d;
        // Clamped to 1..30 seconds: 0 becomes 1 and 45 becomes 30.
        empoweredIgnitionSeconds = Math.max(1, Math.min(30, empoweredIgnitionSeconds));
    }

    @Override
    public void save() {
        validate();
        try {
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) { GSON.toJson(this, writer); }
        } catch (IOException exception) {
            TheBoysMod.LOGGER.warn("Could not save Firecracker configuration to {}.", PATH, exception);
        }
    }
}
