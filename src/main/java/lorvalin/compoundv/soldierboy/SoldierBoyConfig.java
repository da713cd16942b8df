/*
 * Holds Soldier Boy's tunable values, reads them with Gson from compoundv/soldier_boy.json in the
 * Fabric config directory, and keeps the last loaded instance for current(). load parses the file
 * and validates it, replacing bad values with defaults, then stores the result and writes it back.
 * A read or parse failure falls back to a fresh default instance without saving. Gson skips
 * transient fields, so they keep their declared values unless validate derives them, as it does
 * for chargeTicks and depowerPlayers.
 */
package lorvalin.compoundv.soldierboy;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.config.ConfigOptions;
import lorvalin.compoundv.config.LivePowerConfig;
import lorvalin.compoundv.laser.LaserColor;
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

public final class SoldierBoyConfig implements LivePowerConfig {
    // Passive effect levels.
    public int resistanceLevel = 4;
    public int strengthLevel = 5;
    public int regenerationLevel = 4;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * This is an unvalidated default instance until load runs; load replaces it on both success
     * and failure.
     */
    private static SoldierBoyConfig current = new SoldierBoyConfig();

    /**
     * The saved charge time, 200 ticks by default; validate copies it into the transient
     * chargeTicks.
     */
    public int chargeUpTimeTicks = 10 * 20;
    public int beamDurationTicks = 6 * 20;
    public double beamDamage = 6.0D;
    public boolean depowers = true;
    public double beamMouseTurnMultiplier = 0.08D;
    public boolean empoweredFreeChestBlastAim = true;
    public double dischargeExplosionRadius = 12.0D;
    public double dischargeExplosionDamage = 40.0D;
    public double dischargeExplosionKnockback = 1.8D;
    public double dischargeExplosionBlockRadius = 5.0D;
    public double beamBlockHardnessLimit = 10.0D;
    public double beamBlockBreakSpeed = 8.0D;
    public double maximumEnergy = 100.0D;
    public double chestBlastEnergyCost = 50.0D;
    public double groundPoundEnergyCost = 10.0D;
    public double clapEnergyCost = 10.0D;

    // Transient fields, not written to the config file.
    public transient int chargeTicks = 10 * 20;
    /**
     * beamColor is transient, so it is not written to the file; validate passes it through
     * LaserColor.fromName(...).colorName().
     */
    @ConfigOptions({
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold",
            "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"
    })
    public transient String beamColor = "yellow";
    public transient int damageIntervalTicks = 1;
    public transient double beamSize = 42.0D;
    public transient double beamCollisionRadius = 1.68D;
    public transient double maximumRange = 120.0D;
    public transient double beamTravelSpeed = 4.2D;
    public transient int slownessAmplifier = 1;
    /**
     * validate overwrites this with depowers, so its declared value does not outlast validation.
     */
    public transient boolean depowerPlayers = true;

    public static SoldierBoyConfig load() {
        SoldierBoyConfig config = new SoldierBoyConfig();
        Path path = path();
        try {
            Files.createDirectories(path.getParent());
            if (Files.exists(path)) {
                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    SoldierBoyConfig loaded = GSON.fromJson(reader, SoldierBoyConfig.class);
                    if (loaded != null) {
                        // A loaded beamDamage of exactly 4.0 becomes 6.0 before validation, and
                        // other values are kept.
                        if (loaded.beamDamage == 4.0D) loaded.beamDamage = 6.0D;
                        config = loaded;
                    }
                }
            }
            // Validation runs inside the try, so a RuntimeException thrown while validating also
            // falls back to defaults.
            config.validate();
        } catch (IOException | RuntimeException exception) {
            TheBoysMod.LOGGER.warn("Could not load Soldier Boy configuration from {}. Using defaults.", path, exception);
            config = new SoldierBoyConfig();
            config.validate();
            current = config;
            return config;
        }
        // Saving after every successful load writes back the normalised values and adds fields the file
        // lacked.
        current = config;
        config.save();
        return config;
    }

    public static SoldierBoyConfig current() {
        return current;
    }

    @Override
    public void validate() {
        resistanceLevel = PassiveEffectConfig.level(resistanceLevel, 4);
        strengthLevel = PassiveEffectConfig.level(strengthLevel, 5);
        regenerationLevel = PassiveEffectConfig.level(regenerationLevel, 4);
        chargeUpTimeTicks = validPositive(chargeUpTimeTicks, 10 * 20);
        chargeTicks = chargeUpTimeTicks;
        beamDurationTicks = validPositive(beamDurationTicks, 6 * 20);
        beamDamage = validNonNegative(beamDamage, 6.0D);
        beamMouseTurnMultiplier = validUnitMultiplier(beamMouseTurnMultiplier, 0.08D);
        dischargeExplosionRadius = validNonNegative(dischargeExplosionRadius, 12.0D);
        dischargeExplosionDamage = validNonNegative(dischargeExplosionDamage, 40.0D);
        dischargeExplosionKnockback = validNonNegative(dischargeExplosionKnockback, 1.8D);
        dischargeExplosionBlockRadius = validNonNegative(dischargeExplosionBlockRadius, 5.0D);
        beamBlockHardnessLimit = validNonNegative(beamBlockHardnessLimit, 10.0D);
        beamBlockBreakSpeed = validNonNegative(beamBlockBreakSpeed, 8.0D);
        // maximumEnergy has a floor of 1: a saved 0 becomes 1, while a negative or NaN value falls
        // back to 100.
        maximumEnergy = Math.max(1.0D, validNonNegative(maximumEnergy, 100.0D));
        chestBlastEnergyCost = validNonNegative(chestBlastEnergyCost, 50.0D);
        groundPoundEnergyCost = validNonNegative(groundPoundEnergyCost, 10.0D);
        clapEnergyCost = validNonNegative(clapEnergyCost, 10.0D);
        beamColor = LaserColor.fromName(beamColor).colorName();
        damageIntervalTicks = validPositive(damageIntervalTicks, 1);
        beamSize = validNonNegative(beamSize, 42.0D);
        beamCollisionRadius = validNonNegative(beamCollisionRadius, 1.68D);
        maximumRange = validNonNegative(maximumRange, 120.0D);
        beamTravelSpeed = validNonNegative(beamTravelSpeed, 4.2D);
        // Clamped to 0..8, e.g. 12 becomes 8 and -3 becomes 0.
        slownessAmplifier = Math.max(0, Math.min(8, slownessAmplifier));
        depowerPlayers = depowers;
    }

    @Override
    public void save() {
        // Validating before writing keeps the file normalised even if fields were edited after
        // load.
        validate();
        Path path = path();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            TheBoysMod.LOGGER.warn("Could not save Soldier Boy configuration to {}.", path, exception);
        }
    }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("compoundv").resolve("soldier_boy.json");
    }

    private static double validNonNegative(double value, double fallback) {
        // Zero is allowed, while negative values, NaN and infinities are replaced by the fallback.
        return Double.isFinite(value) && value >= 0.0D ? value : fallback;
    }

    private static int validPositive(int value, int fallback) {
        // Zero and negative ints fall back, e.g. a chargeUpTimeTicks of 0 becomes 200.
        return value > 0 ? value : fallback;
    }

    private static double validUnitMultiplier(double value, double fallback) {
        // Finite values are clamped to 0.01..1.0, e.g. 5 becomes 1.0 and 0 becomes 0.01; only NaN
        // or infinity use the fallback.
        return Double.isFinite(value) ? Math.max(0.01D, Math.min(1.0D, value)) : fallback;
    }
}
