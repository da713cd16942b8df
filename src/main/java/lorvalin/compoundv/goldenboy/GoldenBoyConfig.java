/*
 * Holds every tunable number for Golden Boy's powers and keeps one shared instance that other code
 * reads through current(). load() reads golden_boy.json under the Fabric config directory,
 * rewrites legacy keys and values in the raw JSON tree, binds the tree with Gson, validates,
 * publishes the result as current and saves it back. validate() replaces each out-of-range value
 * with an accepted one, and save() validates again before writing, so a written file only holds
 * accepted values.
 */
package lorvalin.compoundv.goldenboy;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.config.LivePowerConfig;
import lorvalin.compoundv.power.PassiveEffectConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Golden Boy configuration, read from and written back to JSON. Older files are migrated on load.
 */
public final class GoldenBoyConfig implements LivePowerConfig {
    /**
     * Shared by load and save; pretty printing makes the written file indented, multi-line JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Holds defaults until load() runs; each load, successful or not, replaces it with a new
     * object.
     */
    private static GoldenBoyConfig current = new GoldenBoyConfig();

    /**
     * Each level passes through PassiveEffectConfig.level with 4 as fallback; the accepted range
     * is decided there.
     */
    public int durabilityLevel = 4;
    public int strengthLevel = 4;
    public int regenerationLevel = 4;
    /**
     * Must be at least 1; 0 or a negative value becomes 5.
     */
    public int damageIntervalTicks = 5;
    public double damagePerSecond = 24.0;
    /**
     * Must be finite and at least 0, or it becomes 0.10.
     */
    public double contactMargin = 0.10;
    public int meleeIgniteSeconds = 4;

    public double flightHoverHeight = 10.0;
    /**
     * Must lie within 0 to 1 inclusive; 1.5 or NaN becomes 0.62.
     */
    public double flightHoverDamping = 0.62;
    public double flightSpeed = 5.0;
    public double flightUpwardAcceleration = 0.18;
    /**
     * Clamped rather than replaced: 0 becomes 1 and 5 becomes 2.
     */
    public int empoweredFlightTier = 2;

    public int fireGenerationHoldThresholdTicks = 6;
    public int fireBlastCooldownTicks = 20;
    public double fireBlastSpeed = 2.0;
    public double fireBlastRange = 28.0;
    /**
     * The blast entity multiplies fireBlastRange by this for its travel limit: 28 × 6 = 168 blocks
     * by default.
     */
    public double fireBlastLifetimeMultiplier = 6.0;
    public double fireBlastCollisionRadius = 0.45;
    public double fireBlastImpactRadius = 3.0;
    public double fireBlastFireCenterDamage = 10.0;
    /**
     * validate caps this at fireBlastFireCenterDamage, as it caps the explosion edge at the
     * explosion center value.
     */
    public double fireBlastFireEdgeDamage = 4.0;
    public double fireBlastExplosionCenterDamage = 20.0;
    public double fireBlastExplosionEdgeDamage = 8.0;
    public double fireBlastKnockback = 1.4;
    public double fireBlastLift = 0.35;
    public int fireBlastIgniteSeconds = 6;
    public double fireBlastScorchRadius = 2.5;
    public int fireBlastScorchAttempts = 8;
    public double fireBlastEnergyCost = 20.0;
    public double fireStreamEnergyPerSecond = 5.0;

    /**
     * A successful load ends by saving, so the file on disk is rewritten with migrated, validated
     * values. Any read or bind failure discards the whole file's values, not just the bad key, and
     * leaves the file as it is.
     */
    public static GoldenBoyConfig load() {
        // Defaults stand when no file exists; they are validated and then saved, which creates the
        // file.
        GoldenBoyConfig config = new GoldenBoyConfig();
        Path path = path();
        try {
            // Ensures the compoundv folder exists before the file is read or later written.
            Files.createDirectories(path.getParent());
            if (Files.isRegularFile(path)) {
                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    // A top-level value that is not an object throws here and falls to the catch
                    // below, like malformed JSON.
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    // Runs before binding so that a stored 3.0 reaches Gson as 6.0.
                    migrateLegacyFireBlastLifetime(root);
                    removeObsolete(root,
                            "playerDefaultIntensity",
                            "mobAuraIntensity",
                            "holdThresholdTicks",
                            "reach",
                            "innerFullDamageFraction",
                            "outerDamageFraction",
                            "terrainIgnitionEnabled",
                            "terrainIgnitionIntervalTicks",
                            "terrainIgnitionAttempts",
                            "fireBlastCenterDamage",
                            "fireBlastEdgeDamage");
                    // An array here would fail to bind to the double field and discard the whole
                    // file, so it is swapped for the default 24.0 first.
                    replaceOldArray(root, "damagePerSecond", 24.0);
                    // Gson builds the object through the no-argument constructor, so keys absent
                    // from the file keep their field defaults.
                    GoldenBoyConfig loaded = GSON.fromJson(root, GoldenBoyConfig.class);
                    if (loaded != null) {
                        config = loaded;
                    }
                }
            }
            // Runs on both paths, so defaults and loaded values alike are checked before being
            // published.
            config.validate();
        } catch (IOException | RuntimeException exception) {
            TheBoysMod.LOGGER.warn("Could not load Golden Boy configuration from {}. Using defaults.", path, exception);
            // Fresh defaults replace whatever was partly built, and no save follows on this path.
            config = new GoldenBoyConfig();
            current = config;
            return config;
        }
        current = config;
        // current is set first; a failed save is only logged, so the loaded values are still
        // returned and used.
        config.save();
        return config;
    }

    /**
     * Returns the shared object itself; changing its fields and calling save() affects every
     * reader of current().
     */
    public static GoldenBoyConfig current() {
        return current;
    }

    @Override
    public void validate() {
        durabilityLevel = PassiveEffectConfig.level(durabilityLevel, 4);
        strengthLevel = PassiveEffectConfig.level(strengthLevel, 4);
        regenerationLevel = PassiveEffectConfig.level(regenerationLevel, 4);
        damageIntervalTicks = positive(damageIntervalTicks, 5);
        damagePerSecond = nonNegativeFinite(damagePerSecond, 24.0);
        contactMargin = nonNegativeFinite(contactMargin, 0.10);
        meleeIgniteSeconds = nonNegative(meleeIgniteSeconds, 4);

        flightHoverHeight = nonNegativeFinite(flightHoverHeight, 10.0);
        flightHoverDamping = unitFinite(flightHoverDamping, 0.62);
        flightSpeed = positiveFinite(flightSpeed, 5.0);
        flightUpwardAcceleration = positiveFinite(flightUpwardAcceleration, 0.18);
        empoweredFlightTier = Math.max(1, Math.min(2, empoweredFlightTier));

        fireGenerationHoldThresholdTicks = positive(fireGenerationHoldThresholdTicks, 6);
        fireBlastCooldownTicks = positive(fireBlastCooldownTicks, 20);
        fireBlastSpeed = positiveFinite(fireBlastSpeed, 2.0);
        fireBlastRange = positiveFinite(fireBlastRange, 28.0);
        fireBlastLifetimeMultiplier = positiveFinite(fireBlastLifetimeMultiplier, 6.0);
        fireBlastCollisionRadius = positiveFinite(fireBlastCollisionRadius, 0.45);
        fireBlastImpactRadius = positiveFinite(fireBlastImpactRadius, 3.0);
        fireBlastFireCenterDamage = nonNegativeFinite(fireBlastFireCenterDamage, 10.0);
        fireBlastFireEdgeDamage = Math.min(fireBlastFireCenterDamage, nonNegativeFinite(fireBlastFireEdgeDamage, 4.0));
        fireBlastExplosionCenterDamage = nonNegativeFinite(fireBlastExplosionCenterDamage, 20.0);
        fireBlastExplosionEdgeDamage = Math.min(
                fireBlastExplosionCenterDamage,
                nonNegativeFinite(fireBlastExplosionEdgeDamage, 8.0));
        fireBlastKnockback = nonNegativeFinite(fireBlastKnockback, 1.4);
        fireBlastLift = nonNegativeFinite(fireBlastLift, 0.35);
        fireBlastIgniteSeconds = nonNegative(fireBlastIgniteSeconds, 6);
        fireBlastScorchRadius = nonNegativeFinite(fireBlastScorchRadius, 2.5);
        fireBlastScorchAttempts = nonNegative(fireBlastScorchAttempts, 8);
        fireBlastEnergyCost = nonNegativeFinite(fireBlastEnergyCost, 20.0);
        fireStreamEnergyPerSecond = nonNegativeFinite(fireStreamEnergyPerSecond, 5.0);
    }

    @Override
    public void save() {
        // Validating first means a bad value set directly on the fields is corrected before it is
        // written.
        validate();
        Path path = path();
        try {
            Files.createDirectories(path.getParent());
            // The writer truncates the old file, so the output holds exactly this object's fields.
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            // An I/O failure is logged and swallowed; callers cannot tell that the save failed.
            TheBoysMod.LOGGER.warn("Could not save Golden Boy configuration to {}.", path, exception);
        }
    }

    private static Path path() {
        // Resolves to <config dir>/compoundv/golden_boy.json.
        return FabricLoader.getInstance().getConfigDir().resolve("compoundv").resolve("golden_boy.json");
    }

    private static void removeObsolete(JsonObject root, String... names) {
        for (String name : names) {
            root.remove(name);
        }
    }

    /**
     * Only an array value is replaced; numbers and other shapes are left for Gson to bind or
     * reject.
     */
    private static void replaceOldArray(JsonObject root, String name, Number fallback) {
        JsonElement value = root.get(name);
        if (value != null && value.isJsonArray()) {
            root.addProperty(name, fallback);
        }
    }

    /**
     * The 1.0e-9 tolerance matches a stored number equal to 3 however it is written; a quoted
     * "3.0" is not a number primitive and is left as is.
     */
    private static void migrateLegacyFireBlastLifetime(JsonObject root) {
        JsonElement value = root.get("fireBlastLifetimeMultiplier");
        // Only the old default of 3.0 is upgraded; any other value is kept as configured.
        if (value != null
                && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isNumber()
                && (Math.abs(value.getAsDouble() - 3.0) < 1.0e-9)) {
            root.addProperty("fireBlastLifetimeMultiplier", 6.0);
        }
    }

    /**
     * These helpers substitute the fallback rather than clamping: positive(0, 5) and positive(-3,
     * 5) both give 5.
     */
    private static int positive(int value, int fallback) {
        return value > 0 ? value : fallback;
    }

    private static int nonNegative(int value, int fallback) {
        return value >= 0 ? value : fallback;
    }

    /**
     * The double checks reject NaN and infinities as well as out-of-range values.
     */
    private static double nonNegativeFinite(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0 ? value : fallback;
    }

    private static double positiveFinite(double value, double fallback) {
        return Double.isFinite(value) && value > 0.0 ? value : fallback;
    }

    /**
     * Both ends are inclusive, so 0.0 and 1.0 are kept.
     */
    private static double unitFinite(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0 && value <= 1.0 ? value : fallback;
    }
}
