/*
 * Holds the Termite tuning values as public fields and loads them through Gson from termite.json
 * in a compoundv folder under the config directory. load reads the file, validates it, makes it
 * the shared current instance and writes it back. On a read or parse failure it falls back to
 * defaults and leaves the file as it is. validate clamps each value into its allowed range, and
 * save runs validate before writing, so whatever save writes has already been clamped.
 */
package lorvalin.compoundv.termite;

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

public final class TermiteConfig implements LivePowerConfig {
    /**
     * The field initialisers are the defaults; Gson builds objects with the no-argument
     * constructor, so keys absent from the file keep these values.
     */
    public int resistanceLevel = 2;
    public int strengthLevel = 2;
    public int regenerationLevel = 1;
    public int transitionTicks = 5;
    public int instantToggleTransitionTicks = 10;

    public double maximumEnergy = 100.0D;
    public double idleRechargePerSecond = 10.0D;
    public int rechargeDelayTicks = 40;
    public double sizeEnergyDrainPerSecondPerTenPercent = 0.1D;
    public double instantShrinkEnergyCost = 10.0D;
    public double instantGrowthEnergyCost = 10.0D;

    /**
     * Scale values are fractions of normal size; validate keeps each within 0.01 to 1.0, and
     * minimumScale at 0.1 or more.
     */
    public double minimumScale = 0.1D;
    public double empoweredMinimumScale = 0.01D;
    public double entryMaximumScale = 0.1D;
    public double armorDropScale = 0.5D;

    public double growthDamage = 4.0D;
    public double growthKnockback = 1.25D;
    public int growthTargetCooldownTicks = 10;
    public double internalExpansionDamage = 60.0D;
    public int internalEntryCooldownTicks = 100;
    public int failedEntryRetryTicks = 10;
    public int mobApproachTimeoutTicks = 160;
    public int mobGrowthAmbushApproachTicks = 200;
    public int mobGrowthAmbushCooldownTicks = 100;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The shared instance returned by current(); only load replaces it.
     */
    private static TermiteConfig current = new TermiteConfig();

    public static TermiteConfig load() {
        TermiteConfig config = new TermiteConfig();
        Path path = path();
        try {
            Files.createDirectories(path.getParent());
            // A missing file leaves the defaults, which are then validated and written out. An
            // empty file makes Gson return null, which also keeps the defaults.
            if (Files.exists(path)) {
                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    TermiteConfig loaded = GSON.fromJson(reader, TermiteConfig.class);
                    if (loaded != null) {
                        config = loaded;
                    }
                }
            }
            config.validate();
        } catch (IOException | RuntimeException exception) {
            TheBoysMod.LOGGER.warn("Could not load Termite configuration from {}. Using defaults.",
                    path, exception);
            config = new TermiteConfig();
            // The unreadable file is kept as it is, so the user's values can still be corrected.
            current = config;
            return config;
        }
        current = config;
        // Rewriting the file also adds any keys missing from it.
        config.save();
        return config;
    }

    public static TermiteConfig current() {
        return current;
    }

    @Override
    public void validate() {
        resistanceLevel = PassiveEffectConfig.level(resistanceLevel, 2);
        strengthLevel = PassiveEffectConfig.level(strengthLevel, 2);
        regenerationLevel = PassiveEffectConfig.level(regenerationLevel, 1);
        // Transition lengths stay at least one tick.
        transitionTicks = Math.max(1, transitionTicks);
        instantToggleTransitionTicks = Math.max(1, instantToggleTransitionTicks);

        maximumEnergy = positive(maximumEnergy, 100.0D);
        idleRechargePerSecond = nonNegative(idleRechargePerSecond, 10.0D);
        rechargeDelayTicks = Math.max(0, rechargeDelayTicks);
        sizeEnergyDrainPerSecondPerTenPercent =
                nonNegative(sizeEnergyDrainPerSecondPerTenPercent, 0.1D);
        instantShrinkEnergyCost = nonNegative(instantShrinkEnergyCost, 10.0D);
        instantGrowthEnergyCost = nonNegative(instantGrowthEnergyCost, 10.0D);

        // minimumScale is settled first because empoweredMinimumScale and entryMaximumScale are
        // both clamped against it. It ends between 0.1 and 1.0: 0.005 falls back to 0.1, and 0.3
        // stays 0.3.
        minimumScale = Math.max(0.1D, percent(minimumScale, 0.1D));
        if (Math.abs(empoweredMinimumScale - 0.05D) < 1.0E-9D) {
            // A stored 0.05 floor is replaced with the 0.01 default.
            empoweredMinimumScale = 0.01D;
        }
        // The empowered floor may not exceed minimumScale: 0.5 with a minimum of 0.3 becomes 0.3.
        empoweredMinimumScale = Math.min(minimumScale,
                percent(empoweredMinimumScale, 0.01D));
        // The entry scale is raised to at least minimumScale: 0.1 with a minimum of 0.3 becomes
        // 0.3.
        entryMaximumScale = Math.max(minimumScale, percent(entryMaximumScale, 0.1D));
        armorDropScale = percent(armorDropScale, 0.5D);
        growthDamage = nonNegative(growthDamage, 4.0D);
        growthKnockback = nonNegative(growthKnockback, 1.25D);
        growthTargetCooldownTicks = Math.max(0, growthTargetCooldownTicks);
        internalExpansionDamage = nonNegative(internalExpansionDamage, 60.0D);
        internalEntryCooldownTicks = Math.max(0, internalEntryCooldownTicks);
        failedEntryRetryTicks = Math.max(0, failedEntryRetryTicks);
        // Mob timings have lower bounds of 20, 40 and 20 ticks.
        mobApproachTimeoutTicks = Math.max(20, mobApproachTimeoutTicks);
        mobGrowthAmbushApproachTicks = Math.max(40, mobGrowthAmbushApproachTicks);
        mobGrowthAmbushCooldownTicks = Math.max(20, mobGrowthAmbushCooldownTicks);
    }

    @Override
    public void save() {
        // Validating first means that fields set directly by callers are clamped both in memory
        // and in the written file.
        validate();
        Path path = path();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            // Write failures are only logged; the values in memory stay in use.
            TheBoysMod.LOGGER.warn("Could not save Termite configuration to {}.", path, exception);
        }
    }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir()
                .resolve("compoundv").resolve("termite.json");
    }

    /**
     * Accepts finite values from 0.01 to 1.0 inclusive; anything else, including NaN, takes the
     * fallback.
     */
    private static double percent(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.01D && value <= 1.0D ? value : fallback;
    }

    /**
     * Zero is accepted here, unlike in positive.
     */
    private static double nonNegative(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0D ? value : fallback;
    }

    private static double positive(double value, double fallback) {
        return Double.isFinite(value) && value > 0.0D ? value : fallback;
    }
}
