/*
 * Holds beam-clash tuning values as public fields and keeps one shared instance that the rest of
 * the code reads through current(). load() starts from field defaults and overlays beam_clash.json
 * if it exists. Otherwise it imports a subset of keys from the older homelander.json. It then
 * validates, publishes the result and writes it back. validate() replaces each out-of-range value
 * with its own default, and save() always validates before writing pretty-printed JSON.
 */
package lorvalin.compoundv.laser;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.config.LivePowerConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class BeamClashConfig implements LivePowerConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("compoundv").resolve("beam_clash.json");
    private static final Path LEGACY_HOMELANDER_PATH =
            PATH.resolveSibling("homelander.json");
    /**
     * Starts as a default instance, so current() returns defaults before load() has run.
     */
    private static BeamClashConfig current = new BeamClashConfig();

    /**
     * Each default here is repeated as the fallback in validate(); changing one without the other
     * makes validation restore a different value. Because the class has a no-argument constructor,
     * Gson keeps these initial values for keys missing from the file.
     */
    public boolean beamClashes = true;
    public double clashPushSpeed = 0.225D;
    public double clashDetectionRadius = 3.0D;
    public double clashAimThreshold = 0.65D;
    public double clashPlayerMargin = 0.75D;
    public double clashExplosionDamage = 8.0D;
    public double clashExplosionRadius = 4.0D;
    public double clashExplosionKnockback = 1.5D;
    public int clashOverpowerCooldownTicks = 20;
    public int clashLaserLockoutTicks = 60;
    public int equalClashDurationTicks = 60;
    public int overpowerFastTicks = 60;
    public int overpowerMediumTicks = 100;
    public int overpowerSlowTicks = 140;
    public double overpowerFastDamage = 25.0D;
    public double overpowerMediumDamage = 15.0D;
    public double overpowerSlowDamage = 10.0D;
    public double overpowerFastHorizontalKnockback = 7.0D;
    public double overpowerMediumHorizontalKnockback = 5.0D;
    public double overpowerSlowHorizontalKnockback = 2.0D;
    public int graniteChargedHitLockoutTicks = 8;

    public static BeamClashConfig load() {
        BeamClashConfig config = new BeamClashConfig();
        try {
            Files.createDirectories(PATH.getParent());
            // The new file takes precedence, and the legacy file is read only when beam_clash.json
            // does not exist.
            if (Files.exists(PATH)) {
                try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
                    BeamClashConfig loaded = GSON.fromJson(reader, BeamClashConfig.class);
                    // Gson returns null for an empty file, in which case the defaults built above
                    // are kept.
                    if (loaded != null) {
                        // A stored value of 20 is replaced by the current default of 25.
                        if (loaded.overpowerFastDamage == 20.0D) {
                            loaded.overpowerFastDamage = 25.0D;
                        }
                        config = loaded;
                    }
                }
            } else if (Files.exists(LEGACY_HOMELANDER_PATH)) {
                try (Reader reader = Files.newBufferedReader(
                        LEGACY_HOMELANDER_PATH, StandardCharsets.UTF_8
                )) {
                    JsonObject legacy = GSON.fromJson(reader, JsonObject.class);
                    // Only the first ten fields are imported from the legacy file; the overpower,
                    // equal-clash and granite settings stay at their defaults.
                    if (legacy != null) config.loadLegacy(legacy);
                }
            }
            // Any RuntimeException lands in the catch below, for example malformed JSON or a
            // legacy number stored as a non-numeric string. That resets the whole config to
            // defaults rather than keeping the fields that did parse.
            config.validate();
        } catch (IOException | RuntimeException exception) {
            TheBoysMod.LOGGER.warn(
                    "Could not load beam clash configuration from {}. Using defaults.",
                    PATH, exception
            );
            config = new BeamClashConfig();
            current = config;
            return config;
        }

        current = config;
        // A successful load writes back. Legacy settings move into the new file and invalid values
        // are rewritten as defaults; a file that failed to parse is left as it is.
        config.save();
        return config;
    }

    public static BeamClashConfig current() {
        return current;
    }

    /**
     * Legacy keys share the field names, and any key that is absent or not a JSON primitive leaves
     * the field as it was.
     */
    private void loadLegacy(JsonObject legacy) {
        beamClashes = legacyBoolean(legacy, "beamClashes", beamClashes);
        clashPushSpeed = legacyDouble(legacy, "clashPushSpeed", clashPushSpeed);
        clashDetectionRadius = legacyDouble(legacy, "clashDetectionRadius", clashDetectionRadius);
        clashAimThreshold = legacyDouble(legacy, "clashAimThreshold", clashAimThreshold);
        clashPlayerMargin = legacyDouble(legacy, "clashPlayerMargin", clashPlayerMargin);
        clashExplosionDamage = legacyDouble(legacy, "clashExplosionDamage", clashExplosionDamage);
        clashExplosionRadius = legacyDouble(legacy, "clashExplosionRadius", clashExplosionRadius);
        clashExplosionKnockback = legacyDouble(
                legacy, "clashExplosionKnockback", clashExplosionKnockback
        );
        clashOverpowerCooldownTicks = legacyInt(
                legacy, "clashOverpowerCooldownTicks", clashOverpowerCooldownTicks
        );
        clashLaserLockoutTicks = legacyInt(
                legacy, "clashLaserLockoutTicks", clashLaserLockoutTicks
        );
    }

    @Override
    public void validate() {
        // Values are checked one by one, so a single bad entry such as a clashAimThreshold of 1.5
        // returns only that field to its default.
        clashPushSpeed = validNonNegative(clashPushSpeed, 0.225D);
        clashDetectionRadius = validNonNegative(clashDetectionRadius, 3.0D);
        clashAimThreshold = validRange(clashAimThreshold, 0.65D, -1.0D, 1.0D);
        clashPlayerMargin = validNonNegative(clashPlayerMargin, 0.75D);
        clashExplosionDamage = validNonNegative(clashExplosionDamage, 8.0D);
        clashExplosionRadius = validNonNegative(clashExplosionRadius, 4.0D);
        clashExplosionKnockback = validNonNegative(clashExplosionKnockback, 1.5D);
        clashOverpowerCooldownTicks = validPositive(clashOverpowerCooldownTicks, 20);
        clashLaserLockoutTicks = validPositive(clashLaserLockoutTicks, 60);
        equalClashDurationTicks = validPositive(equalClashDurationTicks, 60);
        overpowerFastTicks = validPositive(overpowerFastTicks, 60);
        overpowerMediumTicks = validPositive(overpowerMediumTicks, 100);
        overpowerSlowTicks = validPositive(overpowerSlowTicks, 140);
        overpowerFastDamage = validNonNegative(overpowerFastDamage, 25.0D);
        overpowerMediumDamage = validNonNegative(overpowerMediumDamage, 15.0D);
        overpowerSlowDamage = validNonNegative(overpowerSlowDamage, 10.0D);
        overpowerFastHorizontalKnockback = validNonNegative(overpowerFastHorizontalKnockback, 7.0D);
        overpowerMediumHorizontalKnockback = validNonNegative(
                overpowerMediumHorizontalKnockback, 5.0D
        );
        overpowerSlowHorizontalKnockback = validNonNegative(overpowerSlowHorizontalKnockback, 2.0D);
        graniteChargedHitLockoutTicks = validPositive(graniteChargedHitLockoutTicks, 8);
    }

    @Override
    public void save() {
        validate();
        try {
            Files.createDirectories(PATH.getParent());
            // Opening the writer truncates any existing file. On an IOException the failure is
            // only logged and the in-memory values stay in use.
            try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            TheBoysMod.LOGGER.warn(
                    "Could not save beam clash configuration to {}.", PATH, exception
            );
        }
    }

    private static boolean legacyBoolean(
            JsonObject object, String name, boolean fallback
    ) {
        JsonElement value = object.get(name);
        // A string primitive is parsed as text, so "yes" gives false rather than the fallback; a
        // JSON null is not a primitive and keeps the fallback.
        return value != null && value.isJsonPrimitive() ? value.getAsBoolean() : fallback;
    }

    private static double legacyDouble(
            JsonObject object, String name, double fallback
    ) {
        JsonElement value = object.get(name);
        // A string such as "abc" throws NumberFormatException, which load() catches by falling
        // back to all defaults.
        return value != null && value.isJsonPrimitive() ? value.getAsDouble() : fallback;
    }

    private static int legacyInt(
            JsonObject object, String name, int fallback
    ) {
        JsonElement value = object.get(name);
        // A fractional JSON number such as 2.7 is truncated to 2, while the string "2.7" throws.
        return value != null && value.isJsonPrimitive() ? value.getAsInt() : fallback;
    }

    private static double validNonNegative(double value, double fallback) {
        // NaN, the infinities and negative values all fall back, while 0 is kept.
        return !Double.isFinite(value) || value < 0.0D ? fallback : value;
    }

    private static double validRange(
            double value, double fallback, double minimum, double maximum
    ) {
        // The bounds are inclusive, so 1.0 is kept and 1.2 falls back. NaN fails every comparison
        // and so also falls back.
        return Double.isFinite(value) && value >= minimum && value <= maximum
                ? value : fallback;
    }

    private static int validPositive(int value, int fallback) {
        // Zero counts as invalid for tick counts, so a stored 0 becomes the default.
        return value > 0 ? value : fallback;
    }
}
