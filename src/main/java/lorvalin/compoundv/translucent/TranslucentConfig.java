/*
 * Holds the Translucent power settings, kept as JSON in compoundv/translucent.json under the
 * Fabric config directory, plus a static current instance. load reads the file, validates it,
 * makes it current and writes it back; if reading or validation fails, it makes defaults current
 * without writing. validate replaces out-of-range values with defaults or clamps them, and save
 * validates before it writes.
 */
package lorvalin.compoundv.translucent;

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

public final class TranslucentConfig implements LivePowerConfig {
    /**
     * Public instance fields become the JSON keys; Gson skips static fields such as GSON, PATH and
     * current.
     */
    public int resistanceLevel = 1;
    public int invisibleResistanceLevel = 4;
    public int strengthLevel = 1;
    public int invisibleStrengthLevel = 4;
    public int regenerationLevel = 1;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("compoundv")
            .resolve("translucent.json");
    /**
     * Starts as defaults so current() returns an instance even before load runs.
     */
    private static TranslucentConfig current = new TranslucentConfig();

    public double maximumEnergy = 100.0D;
    public double passiveRechargePerSecond = 10.0D;
    public int rechargeDelayTicks = 40;
    public double minimumActivationEnergy = 10.0D;
    public double damageReductionEnergyPerDamage = 0.5D;
    public int mobRetaliationDelayTicks = 10;
    public int mobRetaliationMemoryTicks = 100;
    public boolean useVisionShader = true;
    public double visionShaderIntensity = 1.0D;
    public double visionPulseIntensity = 1.0D;
    public boolean empoweredNormalVision = true;

    /**
     * The file is rewritten after a successful load, so missing keys are filled in and invalid
     * values are replaced on disk.
     */
    public static TranslucentConfig load() {
        // Defaults stay in place when the file is missing or parses to null, as an empty file
        // does.
        TranslucentConfig config = new TranslucentConfig();
        try {
            Files.createDirectories(PATH.getParent());
            if (Files.exists(PATH)) {
                try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
                    TranslucentConfig loaded = GSON.fromJson(reader, TranslucentConfig.class);
                    if (loaded != null) {
                        config = loaded;
                    }
                }
            }
            config.validate();
        } catch (IOException | RuntimeException exception) {
            TheBoysMod.LOGGER.warn("Could not load Translucent configuration from {}. Using defaults.", PATH, exception);
            config = new TranslucentConfig();
            current = config;
            return config;
        }
        current = config;
        // save validates again, which changes nothing after the call above, then writes the
        // normalized values out.
        config.save();
        return config;
    }

    public static TranslucentConfig current() {
        return current;
    }

    @Override
    public void validate() {
        resistanceLevel = PassiveEffectConfig.level(resistanceLevel, 1);
        invisibleResistanceLevel = PassiveEffectConfig.level(invisibleResistanceLevel, 4);
        strengthLevel = PassiveEffectConfig.level(strengthLevel, 1);
        invisibleStrengthLevel = PassiveEffectConfig.level(invisibleStrengthLevel, 4);
        regenerationLevel = PassiveEffectConfig.level(regenerationLevel, 1);
        // A non-finite or negative value becomes 100, and the result is raised to at least 1: for
        // example, 0 passes validNonNegative and then becomes 1.
        maximumEnergy = Math.max(1.0D, validNonNegative(maximumEnergy, 100.0D));
        passiveRechargePerSecond = validNonNegative(passiveRechargePerSecond, 10.0D);
        rechargeDelayTicks = validNonNegative(rechargeDelayTicks, 40);
        // Must follow the maximumEnergy line, because it caps against the validated maximum: with
        // a maximum of 50 and a minimum of 80, the minimum becomes 50.
        minimumActivationEnergy = Math.min(maximumEnergy, validNonNegative(minimumActivationEnergy, 10.0D));
        damageReductionEnergyPerDamage = validNonNegative(damageReductionEnergyPerDamage, 0.5D);
        mobRetaliationDelayTicks = validNonNegative(mobRetaliationDelayTicks, 10);
        // -3 becomes 100, and 0 is raised to 1.
        mobRetaliationMemoryTicks = Math.max(1, validNonNegative(mobRetaliationMemoryTicks, 100));
        // A value outside 0..2 reverts to 1.0 rather than being clamped, so 2.5 becomes 1.0.
        visionShaderIntensity = validRange(visionShaderIntensity, 1.0D, 0.0D, 2.0D);
        visionPulseIntensity = validRange(visionPulseIntensity, 1.0D, 0.0D, 2.0D);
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
            TheBoysMod.LOGGER.warn("Could not save Translucent configuration to {}.", PATH, exception);
        }
    }

    private static double validNonNegative(double value, double fallback) {
        // NaN and the infinities fail isFinite and take the fallback.
        return Double.isFinite(value) && value >= 0.0D ? value : fallback;
    }

    private static int validNonNegative(int value, int fallback) {
        // An int cannot be NaN or infinite, so only the sign is checked.
        return value >= 0 ? value : fallback;
    }

    private static double validRange(double value, double fallback, double minimum, double maximum) {
        return Double.isFinite(value) && value >= minimum && value <= maximum ? value : fallback;
    }
}
