/*
 * Holds the Intangibility tuning values, reads them from compoundv/intangibility.json in the
 * Fabric config directory with Gson, and keeps the last loaded instance in a static field for
 * current() to return. load() parses the file, runs validate() to clamp bad values, stores the
 * result and writes it back through save(), which validates again before writing. Until load()
 * runs, current() returns an instance with the field defaults.
 */
package lorvalin.compoundv.intangibility;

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

/** Persistent configuration for Intangibility. */
public class IntangibilityConfig implements LivePowerConfig {

    public int resistanceLevel = 2;
    public int strengthLevel = 2;
    public int regenerationLevel = 2;
    public double maximumEnergy = 100.0D;
    public double intangibleEnergyPerSecond = 1.0D;
    public double minimumActivationEnergy = 5.0D;
    public double idleRechargePerSecond = 10.0D;
    public int rechargeDelayTicks = 40;
    public boolean empoweredVanillaFlight = true;
    public float reincorporationDamage = 50.0F;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static IntangibilityConfig current = new IntangibilityConfig();

    /**
     * Any I/O or parse failure, including an exception from validate(), falls back to a fresh
     * default instance. That instance is made current but not saved, so the unreadable file is
     * left as it was.
     */
    public static IntangibilityConfig load() {
        Path path = path();
        IntangibilityConfig loaded = new IntangibilityConfig();
        try {
            Files.createDirectories(path.getParent());
            if (Files.exists(path)) {
                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    IntangibilityConfig value = GSON.fromJson(reader, IntangibilityConfig.class);
                    // Gson yields null for an empty file, which keeps the defaults. Fields absent
                    // from the JSON keep their initializer values because the no-argument
                    // constructor runs.
                    if (value != null) loaded = value;
                }
            }
            loaded.validate();
        } catch (IOException | RuntimeException exception) {
            TheBoysMod.LOGGER.warn("Could not load Intangibility configuration from {}. Using defaults.", path, exception);
            loaded = new IntangibilityConfig();
            current = loaded;
            return loaded;
        }
        current = loaded;
        // Rewriting after a successful load stores the clamped values and adds any fields the file
        // lacked.
        loaded.save();
        return loaded;
    }

    public static IntangibilityConfig current() {
        return current;
    }

    @Override
    public void validate() {
        resistanceLevel = PassiveEffectConfig.level(resistanceLevel, 2);
        strengthLevel = PassiveEffectConfig.level(strengthLevel, 2);
        regenerationLevel = PassiveEffectConfig.level(regenerationLevel, 2);
        maximumEnergy = Math.max(1.0D, nonNegative(maximumEnergy, 100.0D));
        intangibleEnergyPerSecond = nonNegative(intangibleEnergyPerSecond, 1.0D);
        // Depends on maximumEnergy being clamped first: a maximumEnergy of 0 becomes 1, then a
        // minimumActivationEnergy of 5 is capped to 1.
        minimumActivationEnergy = Math.min(maximumEnergy, nonNegative(minimumActivationEnergy, 5.0D));
        idleRechargePerSecond = nonNegative(idleRechargePerSecond, 10.0D);
        rechargeDelayTicks = Math.max(0, rechargeDelayTicks);
        reincorporationDamage = Math.max(0.0F, reincorporationDamage);
    }

    @Override
    public void save() {
        validate();
        Path path = path();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            TheBoysMod.LOGGER.warn("Could not save Intangibility configuration to {}.", path, exception);
        }
    }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("compoundv").resolve("intangibility.json");
    }

    /**
     * Negative, NaN or infinite values fall back rather than being clamped. For example, -3 for
     * maximumEnergy yields 100, not 1.
     */
    private double nonNegative(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0D ? value : fallback;
    }
}
