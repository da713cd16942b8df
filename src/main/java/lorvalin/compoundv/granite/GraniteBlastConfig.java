/*
 * Holds the granite blast power's settings: which passive effect levels it grants, beam damage and
 * size, bullet and charged-shot tuning, homing-shot tuning, beam colour and heat. load() reads the
 * JSON file, renames old keys in fromJson, passes the result through validate() and saves it back,
 * then publishes it in the static current field that current() returns. Only non-transient fields
 * go to the file; the transient fields stay in code, and validate() copies several of them from
 * their saved counterparts. save() always calls validate() first, so nothing out of range is ever
 * written.
 */
package lorvalin.compoundv.granite;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.config.ConfigOptions;
import lorvalin.compoundv.config.LivePowerConfig;
import lorvalin.compoundv.laser.BeamCoreProfile;
import lorvalin.compoundv.laser.LaserColor;
import lorvalin.compoundv.power.PassiveEffectConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class GraniteBlastConfig implements LivePowerConfig {
    /**
     * The three level fields go through PassiveEffectConfig.level in validate(), with 3, 3 and 1
     * as the fallbacks.
     */
    public int resistanceLevel = 3;
    public int strengthLevel = 3;
    public int regenerationLevel = 1;

    /**
     * Shared by load, save and fromJson; pretty printing keeps the saved file readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Holds a default instance until load() runs; each call to load() replaces it, whether it
     * succeeds or falls back.
     */
    private static GraniteBlastConfig current = new GraniteBlastConfig();

    public double standardBeamDamage = 3.0;
    public double standardBeamSize = 7.0;
    public double bulletDamage = 25.0;
    public double bulletSize = 8.0;
    public double bulletFireRateMultiplier = 1.0;
    public double chargedShotDamageMultiplier = 1.0;
    public double chargedShotSize = 100.0;
    /**
     * validate() keeps this within 0.0 to 1.0; it does not clamp, so 1.5 becomes 0.5 (the
     * fallback), not 1.0.
     */
    public double chargedHeatMagmaChance = 0.5;
    public double homingShotRange = 120.0;
    public int homingShotLifetime = 400;
    public int homingShotParticles = 256;
    public double homingMarkRange = 120.0;
    public double homingShotHeat = 10.0;
    public double homingShotSpeed = 1.5;
    public double homingShotDamage = 25.0;
    public double homingShotExplosionDamage = 5.0;
    public double homingShotExplosionRadius = 3.0;
    public double homingSpread = 12.0;
    public double homingShotSize = 0.315;
    public double overheatDamage = 1.0;
    public double empoweredOverheatGainMultiplier = 0.5;
    /**
     * validate() rewrites this via LaserColor.fromName(...).colorName(), so the value kept is
     * whatever name LaserColor maps the stored text to.
     */
    @ConfigOptions({"black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
            "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"})
    public String beamColor = "aqua";
    /** black_core or white_core. */
    @ConfigOptions({"white_core", "black_core"})
    public String beamCoreProfile = "white_core";

    /** Kept in code; edit these values directly to change fixed beam behavior. */
    public transient boolean tapBreakBlocks = true;
    /**
     * Gson leaves transient fields out of the file by default, so this and every field below can
     * only change in code; validate() still checks this one against 25.6.
     */
    public transient double chargedDamage = 25.6;
    public transient int damageIntervalTicks = 1;
    /**
     * Not set on its own: validate() overwrites it with standardBeamSize each time.
     */
    public transient double standardSizeMultiplier = 7.0;
    public transient double standardCollisionRadius = 0.28;
    /**
     * Overwritten with bulletSize by validate(), so changing it here has no lasting effect.
     */
    public transient double tapShotSize = 8.0;
    public transient double chargedCollisionRadius = 2.0;
    public transient double tapCollisionRadius = 0.18;
    public transient int maximumChargeTicks = 120;
    public transient int chargedBeamTicksAtFullCharge = 120;
    public transient double beamTravelSpeed = 2.8;
    public transient double projectileTravelSpeed = 4.2;
    public transient double maximumRange = 120.0;
    public transient double foreheadForwardOffset = 0.24;
    public transient double foreheadUpOffset = 0.28;
    public transient double steeringFactor = 1.0;
    public transient int maximumBlocksBrokenPerTick = 384;
    public transient double heatingPercentage = 100.0;
    public transient double overheatCooldown = 3.0;

    // Guided lock system.
    public transient int homingHoldThresholdTicks = 6;
    public transient int homingShotIntervalTicks = 3;
    public transient double homingSegmentLength = 28.0;
    public transient double homingFanRadius = 2.0;
    /**
     * validate() resets the apex bounds and the approach height to 25, 35 and 12 on every call.
     */
    public transient double homingApexMinimum = 25.0;
    public transient double homingApexMaximum = 35.0;
    public transient double homingDescentSpread = 8.0;
    public transient double homingApproachHeight = 12.0;
    public transient double homingDiveTriggerRadius = 6.0;
    public transient double homingWeaveAmplitude = 1.0;
    public transient double homingTurnDegreesPerTick = 5.0;
    public transient double homingObstacleLookahead = 8.0;
    public transient int homingLostTargetGraceTicks = 20;
    public transient double homingExplosionStrength = 2.0;
    /**
     * This field and those down to homingImpactParticleCount (except homingTerrainRadius,
     * homingBlockDropChance and homingHeadSize) are copied in validate() from the saved
     * homingShot*, homingSpread and homingShotParticles fields.
     */
    public transient double homingDirectHitDamage = 25.0;
    public transient double homingExplosionDamage = 5.0;
    public transient double homingExplosionDamageRadius = 3.0;
    public transient double homingTerrainRadius = 1.5;
    public transient double homingBlockDropChance = 0.05;
    public transient double homingBeamWidth = 0.315;
    public transient double homingHeadSize = 0.75;
    public transient int homingImpactParticleCount = 256;
    public transient double homingImpactSoundVolume = 1.2;

    /**
     * Any IO or runtime failure, such as malformed JSON or a root that is not an object, falls
     * back to defaults. A successful load is saved; a broken file is left as it is, not overwritten
     * with defaults.
     */
    public static GraniteBlastConfig load() {
        // Starts from defaults, so a missing file, or a parse that yields null, still ends with a
        // full set of values.
        GraniteBlastConfig config = new GraniteBlastConfig();
        Path path = path();
        try {
            Files.createDirectories(path.getParent());
            if (Files.exists(path)) {
                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    // getAsJsonObject throws when the root is not an object; the catch below turns
                    // that into defaults.
                    GraniteBlastConfig loaded = fromJson(JsonParser.parseReader(reader).getAsJsonObject());
                    if (loaded != null) {
                        // Migrate only the previous default; custom homing values remain intact.
                        if (loaded.homingShotDamage == 20.0) {
                            loaded.homingShotDamage = 25.0;
                        }
                        config = loaded;
                    }
                }
            }
            // Validation runs inside the try, so a runtime error here also leads to defaults.
            config.validate();
        } catch (IOException | RuntimeException exception) {
            TheBoysMod.LOGGER.warn("Could not load granite blast configuration from {}. Using defaults.", path, exception);
            config = new GraniteBlastConfig();
            // The failure path returns before save(), so the broken file on disk stays untouched.
            current = config;
            return config;
        }
        current = config;
        // Writes the loaded and validated values back, which also creates the file on the first
        // run.
        config.save();
        return config;
    }

    public static GraniteBlastConfig current() {
        return current;
    }

    @Override
    public void validate() {
        // Normalizes the enum-backed and numeric values; a bad value is replaced by its default
        // rather than clamped, e.g. a NaN standardBeamDamage becomes 3.0.
        resistanceLevel = PassiveEffectConfig.level(resistanceLevel, 3);
        strengthLevel = PassiveEffectConfig.level(strengthLevel, 3);
        regenerationLevel = PassiveEffectConfig.level(regenerationLevel, 1);
        beamColor = LaserColor.fromName(beamColor).colorName();
        beamCoreProfile = BeamCoreProfile.fromName(beamCoreProfile).profileName();
        standardBeamDamage = validNonNegative(standardBeamDamage, 3.0);
        standardBeamSize = validNonNegative(standardBeamSize, 7.0);
        chargedDamage = validNonNegative(chargedDamage, 25.6);
        bulletDamage = validNonNegative(bulletDamage, 25.0);
        bulletSize = validNonNegative(bulletSize, 8.0);
        bulletFireRateMultiplier = validNonNegative(bulletFireRateMultiplier, 1.0);
        chargedShotDamageMultiplier = validNonNegative(chargedShotDamageMultiplier, 1.0);
        chargedHeatMagmaChance = validRange(chargedHeatMagmaChance, 0.5, 0.0, 1.0);
        homingShotRange = validNonNegative(homingShotRange, 120.0);
        homingShotLifetime = validPositive(homingShotLifetime, 400);
        homingShotParticles = validPositive(homingShotParticles, 256);
        homingMarkRange = validNonNegative(homingMarkRange, 120.0);
        homingShotHeat = validNonNegative(homingShotHeat, 10.0);
        homingShotSpeed = validNonNegative(homingShotSpeed, 1.5);
        homingShotDamage = validNonNegative(homingShotDamage, 25.0);
        homingShotExplosionDamage = validNonNegative(homingShotExplosionDamage, 5.0);
        homingShotExplosionRadius = validNonNegative(homingShotExplosionRadius, 3.0);
        homingSpread = validNonNegative(homingSpread, 12.0);
        homingTurnDegreesPerTick = validNonNegative(homingTurnDegreesPerTick, 5.0);
        homingShotSize = validNonNegative(homingShotSize, 0.315);
        // Fixed values: whatever these transient fields held before is discarded.
        homingApexMinimum = 25.0;
        homingApexMaximum = 35.0;
        homingApproachHeight = 12.0;
        // The derived homing values must come after the saved values are validated, so they copy
        // already-corrected numbers.
        homingDirectHitDamage = homingShotDamage;
        homingExplosionDamage = homingShotExplosionDamage;
        homingExplosionDamageRadius = homingShotExplosionRadius;
        homingDescentSpread = homingSpread;
        homingBeamWidth = homingShotSize;
        homingImpactParticleCount = homingShotParticles;
        overheatDamage = validNonNegative(overheatDamage, 1.0);
        empoweredOverheatGainMultiplier = validNonNegative(empoweredOverheatGainMultiplier, 0.5);

        // Keep the fixed values within the range the gameplay code can safely use.
        damageIntervalTicks = validPositive(damageIntervalTicks, 1);
        // Copied after standardBeamSize has been validated earlier in this method, so it is never
        // negative or NaN.
        standardSizeMultiplier = standardBeamSize;
        standardCollisionRadius = validNonNegative(standardCollisionRadius, 0.28);
        chargedShotSize = validNonNegative(chargedShotSize, 100.0);
        tapShotSize = bulletSize;
        chargedCollisionRadius = validNonNegative(chargedCollisionRadius, 2.0);
        tapCollisionRadius = validNonNegative(tapCollisionRadius, 0.18);
        maximumChargeTicks = validPositive(maximumChargeTicks, 120);
        chargedBeamTicksAtFullCharge = validPositive(chargedBeamTicksAtFullCharge, 120);
        beamTravelSpeed = validNonNegative(beamTravelSpeed, 2.8);
        projectileTravelSpeed = validNonNegative(projectileTravelSpeed, 4.2);
        maximumRange = validNonNegative(maximumRange, 120.0);
        foreheadForwardOffset = validNonNegative(foreheadForwardOffset, 0.24);
        // Only 0.0 to 1.0 is accepted; anything else reverts to 1.0.
        steeringFactor = validRange(steeringFactor, 1.0, 0.0, 1.0);
        maximumBlocksBrokenPerTick = validPositive(maximumBlocksBrokenPerTick, 384);
        heatingPercentage = validNonNegative(heatingPercentage, 100.0);
        overheatCooldown = validNonNegative(overheatCooldown, 3.0);
    }

    @Override
    public void save() {
        // Validating first means a caller that sets a field to an invalid value still saves a
        // corrected one.
        validate();
        Path path = path();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            TheBoysMod.LOGGER.warn("Could not save granite blast configuration to {}.", path, exception);
        }
    }

    /**
     * Renames old keys before Gson binds the object, so files written under the old names still
     * feed the current fields. Example: {"homingBeamWidth": 0.5} with no homingShotSize gives
     * homingShotSize 0.5.
     */
    static GraniteBlastConfig fromJson(JsonObject json) {
        migrate(json, "homingDirectHitDamage", "homingShotDamage");
        migrate(json, "homingExplosionDamage", "homingShotExplosionDamage");
        migrate(json, "homingExplosionDamageRadius", "homingShotExplosionRadius");
        migrate(json, "homingDescentSpread", "homingSpread");
        migrate(json, "homingBeamWidth", "homingShotSize");
        migrate(json, "homingImpactParticleCount", "homingShotParticles");
        // getAsInt throws if the value is not numeric, which load() catches. Only exactly 48 is
        // raised to 256.
        if (json.has("homingShotParticles") && json.get("homingShotParticles").getAsInt() == 48) {
            // preserve custom values, but move the old built-in density default forward.
            json.addProperty("homingShotParticles", 256);
        }
        return GSON.fromJson(json, GraniteBlastConfig.class);
    }

    private static void migrate(JsonObject json, String oldName, String newName) {
        // The new key wins when both are present; the old key stays in the object, and since it
        // names a transient field or no field at all, the next save drops it.
        if (!json.has(newName) && json.has(oldName)) {
            json.add(newName, json.get(oldName));
        }
    }

    private static Path path() {
        // Resolves to compoundv/granite_blast.json under the loader's config directory; load and
        // save create the parent folder before use.
        return FabricLoader.getInstance().getConfigDir()
                .resolve("compoundv")
                .resolve("granite_blast.json");
    }

    private static double validNonNegative(double value, double fallback) {
        // Rejects NaN, infinities and negatives; zero is allowed.
        return Double.isFinite(value) && value >= 0.0 ? value : fallback;
    }

    private static double validRange(double value, double fallback, double minimum, double maximum) {
        // Both bounds are inclusive; values outside them, or non-finite values, get the fallback,
        // not the nearest bound.
        return Double.isFinite(value) && value >= minimum && value <= maximum ? value : fallback;
    }

    private static int validPositive(int value, int fallback) {
        // Zero and negatives fall back, e.g. a damageIntervalTicks of 0 becomes 1.
        return value > 0 ? value : fallback;
    }
}
