/*
 * Holds mod-wide settings as public fields that Gson reads from and writes to general.json in the
 * compoundv config folder, with one shared instance exposed through current(). load builds a new
 * instance from general.json or, when that file is missing, from a legacy activation file. It
 * overlays values from a legacy beam clash or homelander file, validates the result, publishes it
 * as the shared instance and saves it. Transient fields are never written, so they only ever take
 * defaults or legacy values. validate resets each out-of-range number to its hard-coded default,
 * and save calls it before writing.
 */
package lorvalin.compoundv.config;

import lorvalin.compoundv.TheBoysMod;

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

public final class GeneralConfig implements LivePowerConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the class loads, from the Fabric loader's config directory.
     */
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("compoundv").resolve("general.json");
    private static final Path LEGACY_UNCONTROLLED_ACTIVATION_PATH = PATH.resolveSibling("uncontrolled_activation.json");
    private static final Path LEGACY_BEAM_CLASH_PATH = PATH.resolveSibling("beam_clash.json");
    private static final Path LEGACY_HOMELANDER_PATH = PATH.resolveSibling("homelander.json");
    /**
     * Holds defaults until load replaces it; the static accessors below read whatever instance is
     * current.
     */
    private static GeneralConfig current = new GeneralConfig();

    /**
     * The field initializers are the defaults; because the class has a no-argument constructor,
     * Gson keeps them for keys missing from the file.
     */
    public boolean randomizePowerPotions = false;
    public boolean uncontrolledActivation = true;
    public boolean infiniteEnergy = false;
    public boolean enableHeat = true;
    public boolean legacyBeamVisuals = false;
    public boolean enableVAmountSystem = true;
    public boolean enableVToxicitySystem = true;
    public boolean globalSafeMode = false;
    public double superPunchShockwaveRadius = 8.0;
    public double superPunchShockwaveKnockback = 1.65;
    public int thrownEntityLifetimeTicks = 40;
    public int bodyImpactVirtualBlocks = 3;
    public double bodyImpactShockwaveRadius = 2.5;
    public double bodyImpactShockwaveKnockback = 0.6;
    public boolean beamClashing = true;
    public double clashDetectionRadius = 3.0;
    public int overpowerFastTicks = 60;
    public int overpowerMediumTicks = 100;
    public int overpowerSlowTicks = 140;
    public double overpowerFastDamage = 20.0;
    public double overpowerMediumDamage = 15.0;
    public double overpowerSlowDamage = 10.0;
    public int equalClashDurationTicks = 60;
    public double testingClockFieldRadius = 48.0;
    public double superHearingRadius = 36.0;

    // Transient: not written to general.json; only overridden from legacy beam clash files.
    public transient double clashAimThreshold = 0.65;
    public transient double clashPlayerMargin = 0.75;
    public transient double clashExplosionKnockback = 1.5;
    public transient int clashOverpowerCooldownTicks = 20;
    public transient int clashLaserLockoutTicks = 60;
    /**
     * applyLegacyBeamClash sets none of these three knockback values or the granite lockout, so
     * they keep their initializer values, subject to validate.
     */
    public transient double overpowerFastHorizontalKnockback = 7.0;
    public transient double overpowerMediumHorizontalKnockback = 5.0;
    public transient double overpowerSlowHorizontalKnockback = 2.0;
    public transient int graniteChargedHitLockoutTicks = 8;

    /**
     * general.json wins. Without it, uncontrolled_activation.json is parsed as a GeneralConfig, so
     * its matching keys apply. Any read, parse or conversion error discards everything in favor of
     * defaults, except that a bad legacy clash file beside general.json is only logged and skipped.
     * A loaded result is saved, which creates general.json from legacy data; legacy
     * files are not removed here.
     */
    public static GeneralConfig load() {
        GeneralConfig config = new GeneralConfig();
        try {
            // The folder is created first; a failure here throws IOException, and the catch below
            // falls back to defaults.
            Files.createDirectories(PATH.getParent());
            boolean loadedGeneral = Files.exists(PATH);
            Path sourcePath = loadedGeneral
                    ? PATH
                    : LEGACY_UNCONTROLLED_ACTIVATION_PATH;
            if (Files.exists(sourcePath)) {
                JsonObject source = readObject(sourcePath);
                GeneralConfig loaded = GSON.fromJson(source, GeneralConfig.class);
                // The null check keeps the defaults if Gson produces no object.
                if (loaded != null) {
                    config = loaded;
                }

                if (loadedGeneral) {
                    try {
                        // Passing source::has lets keys present in general.json win over the
                        // legacy clash file.
                        applyMissingLegacyBeamClash(config, source);
                    } catch (IOException | RuntimeException exception) {
                        TheBoysMod.LOGGER.warn("Could not read legacy beam clash configuration. Keeping {}.", PATH, exception);
                    }
                    // A stored radius of 24 is raised to the current default of 48.
                    if (source.has("testingClockFieldRadius") && Math.abs(config.testingClockFieldRadius - 24.0) < 1.0e-6) {
                        config.testingClockFieldRadius = 48.0;
                    }
                } else {
                    // Null means no key is protected, so legacy clash values override beamClashing
                    // and clashDetectionRadius read from the uncontrolled activation file.
                    applyLegacyBeamClash(config, null);
                }
            } else {
                // With no settings file at all, the defaults are combined with any legacy clash
                // file values.
                applyLegacyBeamClash(config, null);
            }
            // Validation runs before the instance is published, so current() never exposes
            // out-of-range values from a file.
            config.validate();
        } catch (IOException | RuntimeException exception) {
            TheBoysMod.LOGGER.warn("Could not load general configuration from {}. Using defaults.", PATH, exception);
            // A partly loaded config is discarded; the unreadable file is left as it is.
            config = new GeneralConfig();
            current = config;
            return config;
        }
        current = config;
        // Transient clash values are not written, so they come back only from the legacy files,
        // which are read again on every load.
        config.save();
        return config;
    }

    /**
     * Before load runs, these accessors return the defaults of the initial instance.
     */
    public static GeneralConfig current() { return current; }
    public static boolean uncontrolledActivationEnabled() { return current.uncontrolledActivation; }
    public static boolean infiniteEnergy() { return current.infiniteEnergy; }
    public static boolean heatEnabled() { return current.enableHeat; }

    @Override
    public void validate() {
        superPunchShockwaveRadius = validNonNegative(superPunchShockwaveRadius, 8.0);
        superPunchShockwaveKnockback = validNonNegative(superPunchShockwaveKnockback, 1.65);
        thrownEntityLifetimeTicks = validPositive(thrownEntityLifetimeTicks, 40);
        // The int overload allows zero here, unlike the tick counts checked with validPositive.
        bodyImpactVirtualBlocks = validNonNegative(bodyImpactVirtualBlocks, 3);
        bodyImpactShockwaveRadius = validNonNegative(bodyImpactShockwaveRadius, 2.5);
        bodyImpactShockwaveKnockback = validNonNegative(bodyImpactShockwaveKnockback, 0.6);
        clashDetectionRadius = validNonNegative(clashDetectionRadius, 3.0);
        overpowerFastTicks = validPositive(overpowerFastTicks, 60);
        overpowerMediumTicks = validPositive(overpowerMediumTicks, 100);
        overpowerSlowTicks = validPositive(overpowerSlowTicks, 140);
        overpowerFastDamage = validNonNegative(overpowerFastDamage, 20.0);
        overpowerMediumDamage = validNonNegative(overpowerMediumDamage, 15.0);
        overpowerSlowDamage = validNonNegative(overpowerSlowDamage, 10.0);
        equalClashDurationTicks = validPositive(equalClashDurationTicks, 60);
        testingClockFieldRadius = validNonNegative(testingClockFieldRadius, 48.0);
        superHearingRadius = validNonNegative(superHearingRadius, 36.0);
        // Must lie between -1 and 1; for example 1.2 falls back to 0.65.
        clashAimThreshold = validRange(clashAimThreshold, 0.65, -1.0, 1.0);
        clashPlayerMargin = validNonNegative(clashPlayerMargin, 0.75);
        clashExplosionKnockback = validNonNegative(clashExplosionKnockback, 1.50);
        clashOverpowerCooldownTicks = validPositive(clashOverpowerCooldownTicks, 20);
        clashLaserLockoutTicks = validPositive(clashLaserLockoutTicks, 60);
        overpowerFastHorizontalKnockback = validNonNegative(overpowerFastHorizontalKnockback, 7.0);
        overpowerMediumHorizontalKnockback = validNonNegative(overpowerMediumHorizontalKnockback, 5.0);
        overpowerSlowHorizontalKnockback = validNonNegative(overpowerSlowHorizontalKnockback, 2.0);
        graniteChargedHitLockoutTicks = validPositive(graniteChargedHitLockoutTicks, 8);
    }

    @Override
    public void save() {
        // Validating first means invalid values are never written; write errors are only logged,
        // so the values in memory stay in use.
        validate();
        try {
            Files.createDirectories(PATH.getParent());
            // Gson skips transient fields, so the clash tuning values never reach general.json.
            try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) { GSON.toJson(this, writer); }
        } catch (IOException exception) {
            TheBoysMod.LOGGER.warn("Could not save general configuration to {}.", PATH, exception);
        }
    }

    /**
     * An empty file gives an empty object instead of null; malformed JSON throws a Gson runtime
     * exception, which the callers catch.
     */
    private static JsonObject readObject(Path path) throws IOException {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonObject object = GSON.fromJson(reader, JsonObject.class);
            return object == null ? new JsonObject() : object;
        }
    }

    private static void applyMissingLegacyBeamClash(GeneralConfig config, JsonObject general) throws IOException {
        // Without either legacy file there is nothing to overlay, so nothing is read.
        if (!Files.exists(LEGACY_BEAM_CLASH_PATH) && !Files.exists(LEGACY_HOMELANDER_PATH)) return;
        applyLegacyBeamClash(config, general::has);
    }

    private static void applyLegacyBeamClash(GeneralConfig config, FieldPresence generalHasField) throws IOException {
        // beam_clash.json is preferred; homelander.json is read only when it is absent.
        Path sourcePath = Files.exists(LEGACY_BEAM_CLASH_PATH)
                ? LEGACY_BEAM_CLASH_PATH
                : LEGACY_HOMELANDER_PATH;
        if (!Files.exists(sourcePath)) return;
        JsonObject legacy = readObject(sourcePath);
        // The legacy key is beamClashes, while the field is beamClashing.
        if (generalHasField == null || !generalHasField.has("beamClashing")) {
            config.beamClashing = legacyBoolean(legacy, "beamClashes", config.beamClashing);
        }
        if (generalHasField == null || !generalHasField.has("clashDetectionRadius")) {
            config.clashDetectionRadius = legacyDouble(legacy, "clashDetectionRadius", config.clashDetectionRadius);
        }
        // These transient fields are always taken from the legacy file when present, since
        // general.json never holds them.
        config.clashAimThreshold = legacyDouble(legacy, "clashAimThreshold", config.clashAimThreshold);
        config.clashPlayerMargin = legacyDouble(legacy, "clashPlayerMargin", config.clashPlayerMargin);
        config.clashExplosionKnockback = legacyDouble(legacy, "clashExplosionKnockback", config.clashExplosionKnockback);
        config.clashOverpowerCooldownTicks = legacyInt(legacy, "clashOverpowerCooldownTicks", config.clashOverpowerCooldownTicks);
        config.clashLaserLockoutTicks = legacyInt(legacy, "clashLaserLockoutTicks", config.clashLaserLockoutTicks);
    }

    private static boolean legacyBoolean(JsonObject object, String name, boolean fallback) {
        JsonElement element = object.get(name);
        // A missing or non-primitive key keeps the fallback.
        return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : fallback;
    }

    /**
     * A primitive that is not a number throws NumberFormatException, and load then keeps the
     * general.json values when that file exists, and otherwise falls back to defaults.
     */
    private static double legacyDouble(JsonObject object, String name, double fallback) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsDouble() : fallback;
    }

    private static int legacyInt(JsonObject object, String name, int fallback) {
        JsonElement element = object.get(name);
        // A primitive that cannot be read as an int throws NumberFormatException, handled by load
        // as described for legacyDouble.
        return element != null && element.isJsonPrimitive() ? element.getAsInt() : fallback;
    }

    private static double validNonNegative(double value, double fallback) {
        // NaN and infinities fail Double.isFinite, so they also fall back.
        return Double.isFinite(value) && value >= 0.0 ? value : fallback;
    }

    private static double validRange(double value, double fallback, double minimum, double maximum) {
        return Double.isFinite(value) && value >= minimum && value <= maximum ? value : fallback;
    }

    /**
     * Zero and negative counts fall back.
     */
    private static int validPositive(int value, int fallback) { return value > 0 ? value : fallback; }
    private static double validPositiveDouble(double value, double fallback) { return Double.isFinite(value) && value > 0.0 ? value : fallback; }
    private static int validNonNegative(int value, int fallback) { return value >= 0 ? value : fallback; }

    @FunctionalInterface
    private interface FieldPresence {
        boolean has(String name);
    }
}
