/*
 * Holds the tunable numbers for the Stormfront power and stores them as pretty-printed JSON at
 * compoundv/stormfront.json inside the loader's config directory. load() reads the file with Gson
 * and rewrites a few exact stored values. It then runs validate(), publishes the result as the
 * shared instance returned by current(), and saves it back. save() validates again before writing.
 * validate() replaces non-finite or negative values with defaults or clamps them, then copies
 * several saved fields into the transient alias fields, which Gson skips, so an instance's aliases
 * are only correct after validate() has run on it.
 */
package lorvalin.compoundv.stormfront;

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

public final class StormfrontConfig implements LivePowerConfig {
    /**
     * validate() passes these through PassiveEffectConfig.level, using these same numbers as the
     * fallbacks.
     */
    public int resistanceLevel = 3;
    public int strengthLevel = 4;
    public int regenerationLevel = 2;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("compoundv")
            .resolve("stormfront.json");
    /**
     * The shared instance returned by current(). It starts as an unvalidated default, so its alias
     * fields keep their initializers until load() replaces it.
     */
    private static StormfrontConfig current = new StormfrontConfig();

    public double tapLightningDamage = 25.0;
    public double chargedLightningDamage = 40.0;
    public double holdLightningDamage = 15.0;
    public double holdLightningFinalDamage = 8.0;
    public double holdLightningThrowDamage = 25.0;
    /**
     * validate() copies this value unchanged into chainDamageMultiplier.
     */
    public double redirectedLightningDamage = 0.65;
    public double hoverLightningDamage = 6.0;

    public double flightSpeed = 5.0;
    public double flightSlamDamage = 10.0;
    public double flightSlamLightningMinimumDamage = 15.0;

    /**
     * At 20 ticks per second this is 1200 ticks, one minute, and WEATHER_COOLDOWN_TICKS is 6000
     * ticks, five minutes. Both also serve as validate() fallbacks and as the targets of load()'s
     * rewrites.
     */
    public static final int WEATHER_DURATION_TICKS = 20 * 60;
    public static final int WEATHER_COOLDOWN_TICKS = 20 * 60 * 5;

    public int weatherDurationTicks = WEATHER_DURATION_TICKS;
    public int weatherCooldownTicks = WEATHER_COOLDOWN_TICKS;
    /**
     * validate() clamps this into 0..1: a negative or non-finite value becomes 0.5, and 1.7
     * becomes 1.0.
     */
    public double weatherThunderChance = 0.5;
    public double weatherBoltHeight = 32.0;

    public double tapEnergyCost = 5.0;
    public double chargedLightningEnergyCost = 10.0;

    public int tapCooldownTicks = 6;
    public int lightningChargeTicks = 40;
    public double chargedLightningVisualScale = 8.0;
    public double lightningStrikeRange = 256.0;
    public double lightningHoldRange = 60.0;
    public double chargedLightningExplosionPower = 2.0;
    public boolean empoweredLivingChains = true;

    // Backwards-compatible transient aliases for the rest of Stormfront.
    public transient double tapRange = 33.0;
    /**
     * Transient, like every field below, so Gson neither writes it to nor reads it from the JSON.
     * validate() overwrites it with lightningHoldRange and overwrites tapRange with
     * lightningStrikeRange, so tapRange's 33.0 only lasts until validation.
     */
    public transient double streamRange = 18.0;
    public transient double chainRange = 20.0;
    /**
     * validate() raises anything below 20 to 20 but sets no upper bound. chainRange likewise never
     * drops below 20.0.
     */
    public transient int maximumChains = 20;
    public transient double tapDamage = 25.0;
    public transient double streamDamagePerPulse = 2.5;
    public transient double tetherDamagePerPulse = 6.0;
    public transient double tetherFinalThirdDamagePerPulse = 8.0;
    public transient double holdThrowDamage = 25.0;
    public transient int streamPulseTicks = 4;
    public transient double chainDamageMultiplier = 0.65;
    public transient int stunTicks = 30;
    public transient double tapKnockback = 0.80;
    public transient double streamLift = 0.11;
    public transient double throwKnockback = 1.15;
    public transient int throwAfterTicks = 20;

    /**
     * These aliases keep their initializer unless validate() finds them negative or non-finite.
     * maximumFlightSpeed and landingSlamDamage are instead copied from flightSpeed and
     * flightSlamDamage.
     */
    public transient double flightUpwardAcceleration = 0.09;
    public transient double maximumFlightSpeed = 5.0;
    public transient double hoverHeight = 10.0;
    public transient double hoverDamping = 0.62;
    public transient double landingSlamRadius = 8.0;
    public transient double landingSlamDamage = 10.0;
    public transient double landingSlamKnockback = 1.65;
    public transient double landingSlamMinimumFall = 6.0;

    /**
     * validate() keeps maximumEnergy at 1.0 or more. The per-second rates and slamEnergyCost only
     * fall back to their defaults when negative or non-finite.
     */
    public transient double maximumEnergy = 100.0;
    public transient double holdEnergyPerSecond = 10.0;
    public transient double hoverEnergyPerSecond = 1.0;
    public transient double risingEnergyPerSecond = 2.0;
    public transient double flightEnergyPerSecond = 2.0;
    public transient double slamEnergyCost = 10.0;
    public transient double idleRechargePerSecond = 10.0;

    /**
     * Always returns a validated config, and writes a loaded one back to disk. A read, parse or
     * validation failure logs a warning and falls back to defaults, leaving the file as it is.
     */
    public static StormfrontConfig load() {
        // Stays in use when the file is absent or holds no JSON value, since fromJson then returns
        // null and the assignment below is skipped.
        StormfrontConfig config = new StormfrontConfig();
        try {
            // Creating the compoundv directory first lets the save() at the end write on a first
            // run.
            Files.createDirectories(PATH.getParent());
            if (Files.exists(PATH)) {
                try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
                    // Gson fills only the keys present in the file. Missing keys keep the
                    // initializers run by the no-argument constructor, and transient fields are
                    // ignored.
                    StormfrontConfig loaded = GSON.fromJson(reader, StormfrontConfig.class);
                    if (loaded != null) {
                        config = loaded;
                        // Each rewrite matches one exact stored value. A tapLightningDamage of
                        // 20.0 becomes 25.0, while 21.0 is kept. The weather lines turn 6000 into
                        // 1200 ticks and 7200 into 6000 ticks.
                        if (config.tapLightningDamage == 20.0) config.tapLightningDamage = 25.0;
                        if (config.holdLightningThrowDamage == 20.0) config.holdLightningThrowDamage = 25.0;
                        if (config.weatherDurationTicks == 20 * 60 * 5) config.weatherDurationTicks = WEATHER_DURATION_TICKS;
                        if (config.weatherCooldownTicks == 20 * 60 * 6) config.weatherCooldownTicks = WEATHER_COOLDOWN_TICKS;
                    }
                }
            }
            // Validation runs inside the try, so a RuntimeException from it also reaches the
            // fallback below.
            config.validate();
        } catch (IOException | RuntimeException exception) {
            // Any failure, including a JSON syntax error from Gson (a RuntimeException), discards
            // the partly read config in favour of fresh defaults. These defaults are published but
            // not saved, so the file on disk is not overwritten. They are also not validated, so
            // their aliases keep their initializers.
            TheBoysMod.LOGGER.warn("Could not load Stormfront configuration from {}. Using defaults.", PATH, exception);
            config = new StormfrontConfig();
            current = config;
            return config;
        }
        // Published before saving, so current() returns the loaded values even if save() cannot
        // write.
        current = config;
        config.save();
        return config;
    }

    /**
     * Returns whatever the last load() published, or the initial default instance if load() has
     * not run.
     */
    public static StormfrontConfig current() {
        return current;
    }

    @Override
    public void validate() {
        resistanceLevel = PassiveEffectConfig.level(resistanceLevel, 3);
        strengthLevel = PassiveEffectConfig.level(strengthLevel, 4);
        regenerationLevel = PassiveEffectConfig.level(regenerationLevel, 2);

        // Non-finite or negative ranges fall back to their defaults, then anything below 1.0 is
        // lifted: -5 becomes 256.0 and 0.4 becomes 1.0. The aliases are assigned after these
        // clamps, so they receive the final values.
        lightningStrikeRange = Math.max(1.0, validNonNegative(lightningStrikeRange, 256.0));
        lightningHoldRange = Math.max(1.0, validNonNegative(lightningHoldRange, 60.0));
        tapRange = lightningStrikeRange;
        streamRange = lightningHoldRange;
        chainRange = Math.max(20.0, validNonNegative(chainRange, 20.0));
        maximumChains = Math.max(20, maximumChains);

        tapLightningDamage = validNonNegative(tapLightningDamage, 25.0);
        chargedLightningDamage = validNonNegative(chargedLightningDamage, 40.0);
        holdLightningDamage = validNonNegative(holdLightningDamage, 15.0);
        holdLightningFinalDamage = validNonNegative(holdLightningFinalDamage, 8.0);
        holdLightningThrowDamage = validNonNegative(holdLightningThrowDamage, 25.0);
        redirectedLightningDamage = validNonNegative(redirectedLightningDamage, 0.65);
        hoverLightningDamage = validNonNegative(hoverLightningDamage, 6.0);
        flightSpeed = validNonNegative(flightSpeed, 5.0);
        flightSlamDamage = validNonNegative(flightSlamDamage, 10.0);
        flightSlamLightningMinimumDamage = validNonNegative(flightSlamLightningMinimumDamage, 15.0);

        // Ints cannot be NaN, so only 0 or a negative count falls back to the default.
        weatherDurationTicks = validPositive(weatherDurationTicks, WEATHER_DURATION_TICKS);
        weatherCooldownTicks = validPositive(weatherCooldownTicks, WEATHER_COOLDOWN_TICKS);
        weatherThunderChance = Math.max(0.0, Math.min(1.0, validNonNegative(weatherThunderChance, 0.5)));
        // The bolt height never goes below 8.0. A value of 3.0 becomes 8.0, while -3.0 falls back
        // to 32.0 first.
        weatherBoltHeight = Math.max(8.0, validNonNegative(weatherBoltHeight, 32.0));
        tapEnergyCost = validNonNegative(tapEnergyCost, 5.0);
        chargedLightningEnergyCost = validNonNegative(chargedLightningEnergyCost, 10.0);
        // Zero or negative tick counts become 1 rather than the default, so both 0 and -40 give 1.
        tapCooldownTicks = Math.max(1, tapCooldownTicks);
        lightningChargeTicks = Math.max(1, lightningChargeTicks);
        chargedLightningVisualScale = Math.max(1.0, validNonNegative(chargedLightningVisualScale, 8.0));
        chargedLightningExplosionPower = validNonNegative(chargedLightningExplosionPower, 2.0);

        // Compatible fields used by the existing flight/storm systems.
        tapDamage = tapLightningDamage;
        // These copies mirror the saved damage fields, so setting tapDamage or
        // streamDamagePerPulse directly on an instance is undone at the next validate().
        streamDamagePerPulse = holdLightningDamage;
        tetherDamagePerPulse = validNonNegative(tetherDamagePerPulse, 6.0);
        tetherFinalThirdDamagePerPulse = holdLightningFinalDamage;
        holdThrowDamage = holdLightningThrowDamage;
        streamPulseTicks = validPositive(streamPulseTicks, 4);
        chainDamageMultiplier = redirectedLightningDamage;
        stunTicks = validPositive(stunTicks, 30);
        tapKnockback = validNonNegative(tapKnockback, 0.80);
        streamLift = validNonNegative(streamLift, 0.11);
        throwKnockback = validNonNegative(throwKnockback, 1.15);
        throwAfterTicks = validPositive(throwAfterTicks, 20);

        flightUpwardAcceleration = validNonNegative(flightUpwardAcceleration, 0.09);
        maximumFlightSpeed = flightSpeed;
        hoverHeight = validNonNegative(hoverHeight, 10.0);
        // Clamped into 0..1, so 1.4 becomes 1.0 and a negative value becomes 0.62.
        hoverDamping = Math.max(0.0, Math.min(1.0, validNonNegative(hoverDamping, 0.62)));
        landingSlamRadius = validNonNegative(landingSlamRadius, 8.0);
        landingSlamDamage = flightSlamDamage;
        landingSlamKnockback = validNonNegative(landingSlamKnockback, 1.65);
        landingSlamMinimumFall = validNonNegative(landingSlamMinimumFall, 6.0);

        maximumEnergy = Math.max(1.0, validNonNegative(maximumEnergy, 100.0));
        holdEnergyPerSecond = validNonNegative(holdEnergyPerSecond, 10.0);
        hoverEnergyPerSecond = validNonNegative(hoverEnergyPerSecond, 1.0);
        risingEnergyPerSecond = validNonNegative(risingEnergyPerSecond, 2.0);
        flightEnergyPerSecond = validNonNegative(flightEnergyPerSecond, 2.0);
        slamEnergyCost = validNonNegative(slamEnergyCost, 10.0);
        idleRechargePerSecond = validNonNegative(idleRechargePerSecond, 10.0);
    }

    @Override
    public void save() {
        // Validating first keeps the written file within the clamped ranges and refreshes this
        // instance's aliases.
        validate();
        try {
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
                // Gson leaves the transient aliases out, so only the non-transient fields appear
                // in the file.
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            // A write failure is only logged, and the in-memory values stay in use.
            TheBoysMod.LOGGER.warn("Could not save Stormfront configuration to {}.", PATH, exception);
        }
    }

    /**
     * Returns value only when it is finite and at least 0.0; NaN, infinities and negatives give
     * the fallback. Zero itself passes.
     */
    private static double validNonNegative(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0 ? value : fallback;
    }

    private static double validRange(double value, double fallback, double minimum, double maximum) {
        return Double.isFinite(value) && value >= minimum && value <= maximum ? value : fallback;
    }

    /**
     * Only 0 and negatives are rejected; any positive int passes, however large.
     */
    private static int validPositive(int value, int fallback) {
        return value > 0 ? value : fallback;
    }
}
