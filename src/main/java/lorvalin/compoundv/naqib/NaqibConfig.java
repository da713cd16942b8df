/*
 * Holds the Naqib power settings as public fields, which Gson reads from and writes to
 * compoundv/naqib.json in the loader's config directory. load parses the file, upgrades its raw
 * JSON through NaqibConfigMigration, converts it, clamps it with validate, publishes it as current
 * and writes it back. If reading, parsing or validating throws, defaults are published instead and
 * the file is left untouched. save also runs validate, so whatever it writes is clamped.
 */
package lorvalin.compoundv.naqib;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.config.LivePowerConfig;
import lorvalin.compoundv.power.PassiveEffectConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class NaqibConfig implements LivePowerConfig {
    /**
     * These initializers are the defaults used for a missing file, a failed load, and a field
     * missing from the file.
     */
    public int resistanceLevel = 2, strengthLevel = 2, regenerationLevel = 2, chargeTicks = 100;
    public float explosionStrength = 24.0F;
    public double maximumEnergy = 100.0;
    public double explosionEnergyCost = 50.0;
    public int energyRechargeDelayTicks = 40;
    public double energyRechargePerSecond = 5.0;
    /**
     * Marks the migration level of the stored JSON; validate always resets it to 2.
     */
    public int explosionRevision = 2;
    public double empoweredChargeTimeMultiplier = 0.5;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("compoundv/naqib.json");
    /**
     * Holds defaults until the first load replaces it.
     */
    private static NaqibConfig current = new NaqibConfig();

    public static NaqibConfig current() { return current; }

    public static NaqibConfig load() {
        NaqibConfig loaded = new NaqibConfig();
        try {
            if (Files.exists(PATH)) {
                try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
                    var json = JsonParser.parseReader(reader).getAsJsonObject();
                    NaqibConfigMigration.apply(json);
                    var parsed = GSON.fromJson(json, NaqibConfig.class);
                    // If Gson returns null, the default instance built above is kept.
                    if (parsed != null) loaded = parsed;
                }
            }
            loaded.validate();
        } catch (IOException | RuntimeException exception) {
            TheBoysMod.LOGGER.warn("Could not load Naqib configuration; using defaults.", exception);
            loaded = new NaqibConfig();
            current = loaded;
            return loaded;
        }
        current = loaded;
        // The file is rewritten after a successful load, creating it on first load and storing the clamped values.
        loaded.save();
        return loaded;
    }

    @Override
    public void validate() {
        resistanceLevel = PassiveEffectConfig.level(resistanceLevel, 2);
        strengthLevel = PassiveEffectConfig.level(strengthLevel, 2);
        regenerationLevel = PassiveEffectConfig.level(regenerationLevel, 2);
        // For example, 0 becomes 1 and 5000 becomes 1200.
        chargeTicks = Math.max(1, Math.min(1_200, chargeTicks));
        // A NaN or infinite strength falls back to 24 instead of being clamped; a finite 100
        // becomes 40.
        explosionStrength = Float.isFinite(explosionStrength) ? Math.max(0.5F, Math.min(40.0F, explosionStrength)) : 24.0F;
        maximumEnergy = finite(maximumEnergy, 100.0, 1.0, 10_000.0);
        // This must follow the maximumEnergy line because it uses the clamped maximum as its
        // bound: maximum 20 with cost 50 gives a cost of 20.
        explosionEnergyCost = finite(explosionEnergyCost, 50.0, 0.0, maximumEnergy);
        energyRechargeDelayTicks = Math.max(0, Math.min(72_000, energyRechargeDelayTicks));
        energyRechargePerSecond = finite(energyRechargePerSecond, 5.0, 0.0, 1_000.0);
        empoweredChargeTimeMultiplier = finite(empoweredChargeTimeMultiplier, 0.5, 0.01, 1.0);
        explosionRevision = 2;
    }

    @Override
    public void save() {
        // Clamps values changed in memory before they are written.
        validate();
        try {
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) { GSON.toJson(this, writer); }
        } catch (IOException exception) {
            TheBoysMod.LOGGER.warn("Could not save Naqib configuration.", exception);
        }
    }

    /**
     * A finite value is clamped to [min, max]; a NaN or infinite value is replaced by the
     * fallback.
     */
    private static double finite(double value, double fallback, double min, double max) {
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
    }
}
