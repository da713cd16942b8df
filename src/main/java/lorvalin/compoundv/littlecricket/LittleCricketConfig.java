/*
 * Holds the tunable Little Cricket values as public fields that Gson reads from and writes to a
 * pretty-printed UTF-8 JSON file. load() reads the file if it exists, validates the result,
 * publishes it as the shared instance that current() returns, and writes it back. Any I/O or
 * runtime failure inside load() falls back to a fresh default instance and skips the save. save()
 * always calls validate() before writing, so a successful load and every save write only
 * normalized values.
 */
package lorvalin.compoundv.littlecricket;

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
 * Persisted Little Cricket configuration, stored as JSON in the mod's config directory.
 */
public final class LittleCricketConfig implements LivePowerConfig {
    public int resistanceLevel = 3;
    public int strengthLevel = 3;
    public int regenerationLevel = 3;
    public int instantToggleTransitionTicks = 10;
    public double empoweredMinimumScale = 0.01D;
    public double empoweredMaximumScale = 10.0D;
    public int mobGiantDurationTicks = 160;
    public int mobGiantCooldownTicks = 140;
    public double mobGiantMinimumEnergy = 75.0D;
    public double mobGiantApproachSpeed = 0.9D;

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .create();

    /**
     * Shared instance that other classes read through current(); it holds the defaults until
     * load() replaces it.
     */
    private static LittleCricketConfig current = new LittleCricketConfig();

    public static LittleCricketConfig load() {
        LittleCricketConfig loaded = new LittleCricketConfig();
        Path path = path();

        try {
            Files.createDirectories(path.getParent());
            if (Files.exists(path)) {
                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    // Gson returns null for an empty file, and the defaults built above are then
                    // kept; keys missing from the JSON keep their field initializer values because
                    // the class has a no-arg constructor.
                    LittleCricketConfig parsed = GSON.fromJson(reader, LittleCricketConfig.class);
                    if (parsed != null) {
                        loaded = parsed;
                    }
                }
            }
            // validate() runs inside the try, so a RuntimeException it throws also leads to the
            // default fallback.
            loaded.validate();
        } catch (IOException | RuntimeException exception) {
            TheBoysMod.LOGGER.warn("Could not load Little Cricket configuration from {}. Using defaults.", path, exception);
            // On failure the existing file is neither rewritten nor replaced, so a malformed file
            // stays on disk as it was.
            loaded = new LittleCricketConfig();
            current = loaded;
            return loaded;
        }

        current = loaded;
        // A successful load rewrites the file so it holds the normalized values.
        loaded.save();
        return loaded;
    }

    public static LittleCricketConfig current() {
        return current;
    }

    @Override
    public void validate() {
        this.resistanceLevel = PassiveEffectConfig.level(this.resistanceLevel, 3);
        this.strengthLevel = PassiveEffectConfig.level(this.strengthLevel, 3);
        this.regenerationLevel = PassiveEffectConfig.level(this.regenerationLevel, 3);
        // Zero or negative transition lengths become 1 tick.
        this.instantToggleTransitionTicks = Math.max(1, this.instantToggleTransitionTicks);
        // Older default values are migrated to the current defaults.
        if (Math.abs(this.empoweredMinimumScale - 0.05D) < 0.000000001D) {
            this.empoweredMinimumScale = 0.01D;
        }
        if (Math.abs(this.empoweredMaximumScale - 15.0D) < 0.000000001D) {
            this.empoweredMaximumScale = 10.0D;
        }
        // Out-of-range values are replaced with the fallback, not clamped: a minimum of 2.0
        // becomes 0.01 and a maximum of 40.0 becomes 10.0. The migration above runs first, so 15.0
        // is reset to 10.0 even though it lies inside 1..32.
        this.empoweredMinimumScale = validScale(this.empoweredMinimumScale, 0.01D, 0.01D, 1.0D);
        this.empoweredMaximumScale = validScale(this.empoweredMaximumScale, 10.0D, 1.0D, 32.0D);
        // Stomp duration is floored at 40 ticks and cooldown at 20, so a configured 5 becomes 40
        // and 20 respectively.
        this.mobGiantDurationTicks = Math.max(40, this.mobGiantDurationTicks);
        this.mobGiantCooldownTicks = Math.max(20, this.mobGiantCooldownTicks);
        if (Math.abs(this.mobGiantMinimumEnergy - 24.0D) < 0.000000001D) {
            this.mobGiantMinimumEnergy = 75.0D;
        }
        // A negative, NaN or infinite energy floor becomes 75, for example -5 becomes 75.
        this.mobGiantMinimumEnergy = validNonNegative(this.mobGiantMinimumEnergy, 75.0D);
        this.mobGiantApproachSpeed = validScale(this.mobGiantApproachSpeed, 0.9D, 0.1D, 2.0D);
    }

    @Override
    public void save() {
        // Callers may edit the public fields directly, and validating here keeps out-of-range
        // edits out of the file.
        validate();
        Path path = path();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                // Only instance fields are written, because Gson skips static fields such as GSON
                // and current.
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            // A failed write is only logged, and the in-memory values stay in use.
            TheBoysMod.LOGGER.warn("Could not save Little Cricket configuration to {}.", path, exception);
        }
    }

    private static Path path() {
        // Resolves to compoundv/little_cricket.json inside the loader's config directory.
        return FabricLoader.getInstance().getConfigDir().resolve("compoundv").resolve("little_cricket.json");
    }

    /**
     * Bounds are inclusive, and NaN or infinite values always take the fallback.
     */
    private static double validScale(double value, double fallback, double minimum, double maximum) {
        return Double.isFinite(value) && value >= minimum && value <= maximum ? value : fallback;
    }

    private static double validNonNegative(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0D ? value : fallback;
    }
}
