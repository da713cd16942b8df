/*
 * Holds the tuning values for stealth decoys as public fields, stored as pretty-printed JSON in a
 * compoundv folder under the loader's config directory. load() parses the file, runs validate() to
 * replace out-of-range values, stores the result in a static field that current() returns, and
 * saves it back. Until load() runs, current() returns a default instance.
 */
package lorvalin.compoundv.stealth;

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

public final class StealthDecoyConfig implements LivePowerConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("compoundv").resolve("stealth_decoys.json");
    /**
     * Replaced by every call to load(), whether loading succeeds or fails.
     */
    private static StealthDecoyConfig current = new StealthDecoyConfig();
    public boolean enabled = true;
    public int maxDecoysPerObserver = 8;
    public int minimumDecoysPerObserver = 1;
    public int ownerDecoyBudget = 64;
    public double observerRange = 128.0;
    public int behaviorSwitchMinTicks = 40;
    public int behaviorSwitchMaxTicks = 100;
    public int movementUpdateIntervalTicks = 1;
    public double minimumMovementSpeed = 0.08;
    public double maximumMovementSpeed = 0.22;
    public double minimumSpawnRadius = 10.0;
    public double maximumSpawnRadius = 48.0;

    /**
     * An empty file gives defaults. Any read, parse or validation failure discards the whole file
     * for defaults and leaves the file as it is. A loaded result is written back, so out-of-range
     * values on disk are replaced.
     */
    public static StealthDecoyConfig load() {
        StealthDecoyConfig config = new StealthDecoyConfig();
        try {
            Files.createDirectories(PATH.getParent());
            if (Files.exists(PATH)) {
                try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
                    // Gson builds the object through the implicit no-argument constructor, so keys
                    // missing from the file keep the defaults set on the fields.
                    StealthDecoyConfig loaded = GSON.fromJson(reader, StealthDecoyConfig.class);
                    if (loaded != null) config = loaded;
                }
            }
            config.validate();
        } catch (IOException | RuntimeException exception) {
            TheBoysMod.LOGGER.warn("Could not load stealth-decoy configuration from {}. Using defaults.", PATH, exception);
            config = new StealthDecoyConfig();
            current = config;
            return config;
        }
        current = config;
        config.save();
        return config;
    }

    public static StealthDecoyConfig current() {
        return current;
    }

    @Override
    public void validate() {
        // Order matters because each lower bound reads a field already checked above: a max of 8
        // and a minimum of 10 gives a minimum of 1, and ownerDecoyBudget must then be at least
        // that minimum.
        maxDecoysPerObserver = clamp(maxDecoysPerObserver, 1, 32, 8);
        minimumDecoysPerObserver = clamp(minimumDecoysPerObserver, 1, maxDecoysPerObserver, 1);
        ownerDecoyBudget = clamp(ownerDecoyBudget, minimumDecoysPerObserver, 512, 64);
        observerRange = validRange(observerRange, 128.0, 8.0, 512.0);
        behaviorSwitchMinTicks = clamp(behaviorSwitchMinTicks, 1, 1200, 40);
        // The fallback is never below the validated minimum, so it stays inside its own range: a
        // minimum of 200 with a maximum of 50 yields 200.
        behaviorSwitchMaxTicks = clamp(behaviorSwitchMaxTicks, behaviorSwitchMinTicks, 2400, Math.max(100, behaviorSwitchMinTicks));
        movementUpdateIntervalTicks = clamp(movementUpdateIntervalTicks, 1, 20, 1);
        minimumMovementSpeed = validRange(minimumMovementSpeed, 0.08, 0.01, 1.0);
        maximumMovementSpeed = validRange(maximumMovementSpeed, Math.max(0.22, minimumMovementSpeed), minimumMovementSpeed, 1.0);
        minimumSpawnRadius = validRange(minimumSpawnRadius, 10.0, 2.0, 128.0);
        maximumSpawnRadius = validRange(maximumSpawnRadius, Math.max(48.0, minimumSpawnRadius), minimumSpawnRadius, 256.0);
    }

    @Override
    public void save() {
        // Validating again here keeps out-of-range values that were set directly on the public
        // fields from reaching the file.
        validate();
        try {
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            TheBoysMod.LOGGER.warn("Could not save stealth-decoy configuration to {}.", PATH, exception);
        }
    }

    /**
     * Does not clamp: an out-of-range value is replaced by the fallback rather than moved to the
     * nearest bound, so 40 for maxDecoysPerObserver becomes 8, not 32.
     */
    private static int clamp(int value, int minimum, int maximum, int fallback) {
        return value >= minimum && value <= maximum ? value : fallback;
    }

    /**
     * Takes the fallback before the bounds, unlike clamp. NaN and infinities fail Double.isFinite
     * and also get the fallback.
     */
    private static double validRange(double value, double fallback, double minimum, double maximum) {
        return Double.isFinite(value) && value >= minimum && value <= maximum ? value : fallback;
    }

}
