/*
 * Holds the speed power's settings, stored as pretty-printed JSON under the config directory, and
 * keeps one current instance. load reads the primary file, or the older file name when the primary
 * is missing, and rewrites two specific values. It then validates, makes the result current and
 * saves it to the primary path, so a legacy file's contents move to the new name. Any IO or
 * runtime failure while loading leaves fresh defaults as current and nothing is saved. Transient
 * fields are skipped by Gson and either keep their initial values or are copied from persisted
 * fields in validate.
 */
package lorvalin.compoundv.speed;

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

public final class SuperSpeedConfig implements LivePowerConfig {
    public int resistanceLevel = 2;
    public int strengthLevel = 3;
    public int regenerationLevel = 2;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("compoundv").resolve("a_train.json");
    private static final Path LEGACY_PATH = PATH.resolveSibling("super_speed.json");
    /**
     * Until load runs, current() returns this default instance.
     */
    private static SuperSpeedConfig current = new SuperSpeedConfig();
    public double collisionDamage = 30.0D;
    public double shockwaveMinimumDamage = 1.0D;
    public double shockwaveMaximumDamage = 4.0D;
    public double afterimageFrequency = 1.0D;
    public double speedMultiplier = 1.2D;
    public double sandevistanFieldRadius = 48.0D;
    public int sandevistanSlowdownPercent = 90;
    public boolean sandevistanToxicity = true;
    public boolean blockBreaking = true;
    public boolean hasSuperStrength = true;
    public int empoweredMaximumSpeedPercent = 150;
    public boolean empoweredReentryEffects = true;
    public boolean empoweredFireImmunity = true;
    // Internal tuning values; transient, so they are never written to the config file.
    public transient double maximumAddedMovementSpeed = 2.0D;
    public transient double sprintStepHeight = 3.0D;
    public transient double collisionDamageAtFullSpeed = 30.0D;
    public transient double fullDamageRunUpDistance = 8.0D;
    public transient double collisionPathPadding = 0.35D;
    public transient double minimumCollisionSpeed = 0.2D;
    public transient int collisionCooldownTicks = 10;
    public transient boolean breakBlocksWhileSprinting = true;
    public transient int minimumBlockBreakSpeedLevel = 7;
    public transient double blockBreakReach = 2.25D;
    public transient int maximumBlocksBrokenPerTick = 3;
    public transient double maximumEnergy = 200.0D;
    public transient double minimumSprintEnergyPerSecond = 1.0D;
    public transient double maximumSprintEnergyPerSecond = 5.0D;
    public transient double hungerEnergyLossPerSecond = 1.0D;
    public transient double foodNourishmentEnergyMultiplier = 1.0D;
    public transient double shockwaveSize = 5.0D;
    public transient int shockwaveFrequency = 20;

    public static SuperSpeedConfig load() {
        SuperSpeedConfig config = new SuperSpeedConfig();
        try {
            Files.createDirectories(PATH.getParent());
            // The legacy file is read only when the primary is absent; if neither exists, defaults
            // are validated and saved.
            Path sourcePath = Files.exists(PATH) ? PATH : LEGACY_PATH;
            if (Files.exists(sourcePath)) {
                try (Reader reader = Files.newBufferedReader(sourcePath, StandardCharsets.UTF_8)) {
                    SuperSpeedConfig loaded = GSON.fromJson(reader, SuperSpeedConfig.class);
                    // Gson returns null for an empty file, and in that case the defaults are kept.
                    if (loaded != null) {
                        config = loaded;
                        // A stored frequency within 1e-6 of 2.0 becomes 1.0, and a radius of 24.0
                        // becomes 48.0; any other value passes through unchanged.
                        if (Math.abs(config.afterimageFrequency - 2.0D) < 1.0E-6D) {
                            config.afterimageFrequency = 1.0D;
                        }
                        if (Math.abs(config.sandevistanFieldRadius - 24.0D) < 1.0E-6D) {
                            config.sandevistanFieldRadius = 48.0D;
                        }
                    }
                }
            }
            // Malformed JSON makes Gson throw a runtime exception, which is caught below just like
            // an IO error.
            config.validate();
        } catch (IOException | RuntimeException exception) {
            TheBoysMod.LOGGER.warn(
                    "Could not load super speed configuration from {}. Using defaults.", PATH, exception);
            // The fallback is not saved, so an unreadable file is left on disk as it was.
            config = new SuperSpeedConfig();
            current = config;
            return config;
        }
        current = config;
        // save runs validate again and always writes to the primary path, never to the legacy one.
        config.save();
        return config;
    }

    public static SuperSpeedConfig current() {
        return current;
    }

    @Override
    public void validate() {
        resistanceLevel = PassiveEffectConfig.level(resistanceLevel, 2);
        strengthLevel = PassiveEffectConfig.level(strengthLevel, 3);
        regenerationLevel = PassiveEffectConfig.level(regenerationLevel, 2);
        collisionDamage = validNonNegative(collisionDamage, 30.0D);
        shockwaveMinimumDamage = validNonNegative(shockwaveMinimumDamage, 1.0D);
        // The maximum is raised to at least the minimum; for example, a minimum of 5 and a maximum
        // of 4 give a maximum of 5.
        shockwaveMaximumDamage = Math.max(shockwaveMinimumDamage,
                validNonNegative(shockwaveMaximumDamage, 4.0D));
        afterimageFrequency = validPositive(afterimageFrequency, 1.0D);
        speedMultiplier = validNonNegative(speedMultiplier, 1.2D);
        // Integer division truncates to a multiple of ten before the value is clamped to
        // 100..1000. For example, 157 becomes 150, 95 becomes 90 and then 100, and 2000 becomes
        // 1000.
        empoweredMaximumSpeedPercent = Math.max(100,
                Math.min(1000, empoweredMaximumSpeedPercent / 10 * 10));
        sandevistanFieldRadius = validNonNegative(sandevistanFieldRadius, 48.0D);
        // Out-of-range values fall back to the default instead of being clamped; 120 becomes 90,
        // not 100.
        sandevistanSlowdownPercent = validRange(sandevistanSlowdownPercent, 90, 0, 100);
        // These transient fields are copied from persisted fields that were validated above, so
        // the file controls them indirectly.
        maximumAddedMovementSpeed = speedMultiplier;
        sprintStepHeight = validNonNegative(sprintStepHeight, 3.0D);
        collisionDamageAtFullSpeed = collisionDamage;
        breakBlocksWhileSprinting = blockBreaking;
        fullDamageRunUpDistance = validNonNegative(fullDamageRunUpDistance, 8.0D);
        collisionPathPadding = validNonNegative(collisionPathPadding, 0.35D);
        minimumCollisionSpeed = validNonNegative(minimumCollisionSpeed, 0.2D);
        collisionCooldownTicks = validPositive(collisionCooldownTicks, 10);
        minimumBlockBreakSpeedLevel = validRange(minimumBlockBreakSpeedLevel, 7, 0, 10);
        blockBreakReach = validNonNegative(blockBreakReach, 2.25D);
        maximumBlocksBrokenPerTick = validPositive(maximumBlocksBrokenPerTick, 3);
        // A stored 0 passes the non-negative check, and the outer max then raises it to 1.
        maximumEnergy = Math.max(1.0D, validNonNegative(maximumEnergy, 200.0D));
        minimumSprintEnergyPerSecond =
                validNonNegative(minimumSprintEnergyPerSecond, 1.0D);
        // As with shockwave damage, the maximum drain is raised to at least the minimum.
        maximumSprintEnergyPerSecond = Math.max(minimumSprintEnergyPerSecond,
                validNonNegative(maximumSprintEnergyPerSecond, 5.0D));
        hungerEnergyLossPerSecond =
                validNonNegative(hungerEnergyLossPerSecond, 1.0D);
        foodNourishmentEnergyMultiplier =
                validNonNegative(foodNourishmentEnergyMultiplier, 1.0D);
        shockwaveSize = validNonNegative(shockwaveSize, 5.0D);
        shockwaveFrequency = validPositive(shockwaveFrequency, 20);
    }

    @Override
    public void save() {
        validate();
        try {
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            TheBoysMod.LOGGER.warn("Could not save super speed configuration to {}.", PATH, exception);
        }
    }

    /**
     * NaN and infinite values fail isFinite and fall back to the default.
     */
    private static double validNonNegative(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0D ? value : fallback;
    }

    /**
     * Zero counts as invalid for counts and tick intervals.
     */
    private static int validPositive(int value, int fallback) {
        return value > 0 ? value : fallback;
    }

    private static double validPositive(double value, double fallback) {
        return Double.isFinite(value) && value > 0.0D ? value : fallback;
    }

    private static int validRange(int value, int fallback, int minimum, int maximum) {
        return value >= minimum && value <= maximum ? value : fallback;
    }
}
