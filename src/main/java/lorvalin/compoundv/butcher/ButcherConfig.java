/*
 * Holds the tuning values for the tentacle power and keeps one shared instance loaded from a JSON
 * file under the config directory. load reads the file with Gson, replaces some older default
 * values, runs validate and stores the result as current. On a read or parse failure it falls back
 * to a fresh default instance and does not write anything. Gson skips transient fields, so they
 * start at their declared values and only validate changes them, some by copying persisted fields.
 */
package lorvalin.compoundv.butcher;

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

public final class ButcherConfig implements LivePowerConfig {
    public int resistanceLevel = 2;
    public int strengthLevel = 4;
    public int regenerationLevel = 2;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("compoundv").resolve("butcher.json");
    /**
     * This starts as a default instance, so current() returns usable values before load has run.
     * load replaces it on both the success path and the failure path.
     */
    private static ButcherConfig current = new ButcherConfig();

    public int maximumTentacles = 10;
    public double tentacleHealth = 30.0;
    public double tentacleRange = 12.6;
    public int empoweredMaximumTentacles = 15;
    public double empoweredTentacleHealthMultiplier = 2.0;
    public double lashDamage = 15.0;
    public double ripDamage = 45.0;
    public double minimumControlDistance = 1.5;
    public double controlScrollStep = 1.0;

    /**
     * validate sets this from maximumTentacles, so any other value assigned here is overwritten.
     */
    public transient int maximumActiveTentacles = 10;
    public transient int tentaclesPerHoldUse = 6;
    public transient int maximumTargetsPerHoldUse = 3;
    public transient int tentaclesPerCapturedTarget = 2;
    public transient double tentacleTravelSpeed = 1.35;
    public transient double grabTravelSpeed = 0.675;
    public transient double lashKnockback = 1.65;
    public transient int lashSteerTicks = 24;
    public transient int lashHoldTicks = 20;
    public transient int ripHits = 1;
    /**
     * validate replaces this with ripDamage, so after validation the per-hit damage follows the
     * saved ripDamage.
     */
    public transient double ripDamagePerHit = 45.0;
    public transient int tapCooldownTicks = 10;
    public transient double retractSpeed = 0.90;
    public transient int holdThresholdTicks = 6;
    public transient double captureHoldDistance = 4.0;
    public transient double captureLiftHeight = 2.5;
    public transient double captureMoveCorrection = 0.42;
    public transient double reelSpeed = 0.25;
    public transient double retractDespawnDistance = 0.04;
    public transient int reelHoldThresholdTicks = 5;

    public static ButcherConfig load() {
        // Starts from defaults, so a missing file, or the null Gson returns for empty input,
        // leaves the default values in place.
        ButcherConfig config = new ButcherConfig();
        try {
            Files.createDirectories(PATH.getParent());
            if (Files.exists(PATH)) {
                try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
                    ButcherConfig loaded = GSON.fromJson(reader, ButcherConfig.class);
                    if (loaded != null) {
                        // Replace old default values with the current defaults.
                        if (loaded.ripDamage == 20.0 || loaded.ripDamage == 25.0) loaded.ripDamage = 45.0;
                        if (loaded.lashDamage == 10.0) loaded.lashDamage = 15.0;
                        if (loaded.tentacleHealth == 20.0) loaded.tentacleHealth = 30.0;
                        config = loaded;
                    }
                }
            }
            // Validation runs for both loaded and default configs, so out-of-range file values are
            // corrected before they become current. For example, a stored maximumTentacles of 2
            // becomes 4, and empoweredMaximumTentacles is raised to at least 4.
            config.validate();
        } catch (IOException | RuntimeException exception) {
            // RuntimeException also catches Gson's malformed-JSON and type-mismatch errors, so a
            // broken file does not stop loading. Because this path returns before save, the broken
            // file is left as it is.
            TheBoysMod.LOGGER.warn("Could not load Butcher configuration from {}. Using defaults.", PATH, exception);
            config = new ButcherConfig();
            current = config;
            return config;
        }
        // current is assigned before save, so it already holds this config if the write fails,
        // which only logs a warning.
        current = config;
        // Saving after every successful load creates the file on first run. It also rewrites the file with
        // clamped and replaced values.
        config.save();
        return config;
    }

    public static ButcherConfig current() {
        return current;
    }

    @Override
    public void validate() {
        // Effect levels go through PassiveEffectConfig.level, with each level's declared default
        // passed as the fallback.
        resistanceLevel = PassiveEffectConfig.level(resistanceLevel, 2);
        strengthLevel = PassiveEffectConfig.level(strengthLevel, 4);
        regenerationLevel = PassiveEffectConfig.level(regenerationLevel, 2);
        maximumTentacles = Math.max(4, maximumTentacles);
        // This must run after the maximumTentacles clamp so the empowered count is compared with
        // the corrected value. With 10 and 8 stored, the empowered count becomes 10.
        empoweredMaximumTentacles = Math.max(maximumTentacles, empoweredMaximumTentacles);
        empoweredTentacleHealthMultiplier = validPositive(empoweredTentacleHealthMultiplier, 2.0);
        // Copying the clamped count keeps maximumActiveTentacles equal to maximumTentacles after
        // every validate.
        maximumActiveTentacles = maximumTentacles;
        tentaclesPerHoldUse = Math.max(1, tentaclesPerHoldUse);
        maximumTargetsPerHoldUse = Math.max(1, maximumTargetsPerHoldUse);
        tentaclesPerCapturedTarget = Math.max(1, tentaclesPerCapturedTarget);
        tentacleHealth = validPositive(tentacleHealth, 30.0);
        tentacleRange = validPositive(tentacleRange, 12.6);
        tentacleTravelSpeed = validPositive(tentacleTravelSpeed, 1.35);
        // The fallback is half of tentacleTravelSpeed, which was validated on the line before, so
        // the fallback is finite and positive too. With the default 1.35 it is 0.675.
        grabTravelSpeed = validPositive(grabTravelSpeed, tentacleTravelSpeed * 0.5);
        lashDamage = validNonNegative(lashDamage, 15.0);
        lashKnockback = validNonNegative(lashKnockback, 1.65);
        lashSteerTicks = Math.max(1, lashSteerTicks);
        lashHoldTicks = Math.max(0, lashHoldTicks);
        ripHits = Math.max(1, ripHits);
        ripDamage = validNonNegative(ripDamage, 45.0);
        ripDamagePerHit = ripDamage;
        tapCooldownTicks = Math.max(0, tapCooldownTicks);
        retractSpeed = validPositive(retractSpeed, 0.90);
        holdThresholdTicks = Math.max(1, holdThresholdTicks);
        captureHoldDistance = validPositive(captureHoldDistance, 4.0);
        minimumControlDistance = validPositive(minimumControlDistance, 1.5);
        controlScrollStep = validPositive(controlScrollStep, 1.0);
        captureLiftHeight = validNonNegative(captureLiftHeight, 2.5);
        captureMoveCorrection = validPositive(captureMoveCorrection, 0.42);
        reelSpeed = validPositive(reelSpeed, 0.25);
        retractDespawnDistance = validPositive(retractDespawnDistance, 0.04);
        reelHoldThresholdTicks = Math.max(1, reelHoldThresholdTicks);
    }

    @Override
    public void save() {
        // Validating first means runtime changes are clamped both in memory and in the written
        // JSON. Transient fields are left out of the file.
        validate();
        try {
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            TheBoysMod.LOGGER.warn("Could not save Butcher configuration to {}.", PATH, exception);
        }
    }

    /**
     * NaN, infinities and negatives all return the fallback. Zero passes here, unlike in
     * validPositive.
     */
    private static double validNonNegative(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0 ? value : fallback;
    }

    private static double validPositive(double value, double fallback) {
        return Double.isFinite(value) && value > 0.0 ? value : fallback;
    }
}
