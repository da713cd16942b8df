/*
 * Holds Lamplighter tuning values and persists them as pretty-printed JSON at
 * compoundv/lamplighter.json under the Fabric config directory. load reads the file, migrates
 * older stream damage settings and runs every field through validate. It then publishes the result
 * as the shared instance behind current() and writes it back. save validates again before writing.
 * A read or parse failure falls back to a fresh default instance, which becomes current without
 * being written, so the unreadable file is left as it was.
 */
package lorvalin.compoundv.lamplighter;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.config.LivePowerConfig;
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

public final class LamplighterConfig implements LivePowerConfig {
    public int resistanceLevel = 1;
    public int strengthLevel = 1;
    public int regenerationLevel = 2;
    public double maximumEnergy = 100.0D;
    public double idleRechargePerSecond = 10.0D;
    /**
     * Tick fields count at 20 ticks a second, the rate FlameStreamEngine divides by when turning
     * per-second values into per-hit ones.
     */
    public int rechargeDelayTicks = 2 * 20;
    public double streamEnergyPerSecond = 10.0D;
    public double maximumFire = 30.0D;
    public double streamFirePerSecond = 2.0D;
    public int fireExtractionIntervalTicks = 4;
    public int maximumSimultaneousSources = 10;
    public int sourceScanIntervalTicks = 5;
    public int flintAndSteelDurabilityIntervalTicks = 2;
    public int fireAspectSwordDurabilityIntervalTicks = 2;
    public int blazeRodFuelTicks = 10 * 20;
    public int blazePowderFuelTicks = 3 * 20;
    public int torchFuelTicks = 1 * 20;
    public int lavaBucketFuelTicks = 20 * 20;
    public int campfireFuelTicks = 5 * 20;
    public double soulHeldFuelMultiplier = 2.0D;
    public double attractionStartSpeed = 0.16D;
    public double attractionAcceleration = 0.035D;
    public double attractionMaximumSpeed = 0.78D;
    public int attractionLifetimeTicks = 6 * 20;
    /**
     * Base stream length before EmpoweredPowerModifiers scales it; FlameStreamEngine uses the
     * scaled value for both the main ray and every surface ignition probe.
     */
    public double streamRange = 12.0D;
    /** Damage per second; one heart is two damage points. */
    public double streamDamagePerSecond = 40.0D;
    /** Files from before revision 2 have their stream damage doubled on load. */
    public int streamDamageRevision = 2;
    /**
     * Sets both damage cadence and per-hit size: at 40 per second, an interval of 5 gives 10 per
     * hit and 10 gives 20, so the rate per second stays the same.
     */
    public int streamDamageIntervalTicks = 5;
    /** Vanilla burning duration is measured in ticks: 80 ticks is four seconds of fire. */
    public int streamIgniteTicks = 80;
    /**
     * Start and end radii give the cone width at the hand and at the far end; validate keeps the
     * end at least as wide as the start.
     */
    public double streamStartRadius = 0.35D;
    public double streamEndRadius = 1.30D;
    public int streamSurfaceIgnitionIntervalTicks = 10;
    public int streamSurfaceProbeCount = 5;
    /**
     * Rolled once for each probe that hits; 0 turns surface ignition off entirely, since
     * igniteSpread returns early.
     */
    public double streamSurfaceIgnitionChance = 0.5D;
    public double streamSurfaceSpreadDegrees = 3.5D;
    public double sourceSearchRadius = 12.0D;
    public double empoweredFireSourceRangeMultiplier = 2.0D;
    public double empoweredStreamRangeMultiplier = 1.5D;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("compoundv").resolve("lamplighter.json");
    /**
     * Starts as a default instance, so current() returns a usable config even before the first
     * load.
     */
    private static LamplighterConfig current = new LamplighterConfig();

    public static LamplighterConfig load() {
        LamplighterConfig config = new LamplighterConfig();
        try {
            // The parent directory is created up front so the later save has somewhere to write
            // even when no file exists yet.
            Files.createDirectories(PATH.getParent());
            if (Files.exists(PATH)) {
                try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
                    JsonObject value = JsonParser.parseReader(reader).getAsJsonObject();
                    // Key presence is checked on the raw JSON before Gson fills in defaults,
                    // because after deserialising, a missing key and a stored default look the
                    // same.
                    boolean originalStreamDefaults = !value.has("streamDamagePerSecond");
                    // A non-numeric revision makes getAsInt throw, which the catch below turns
                    // into a full fallback to defaults.
                    boolean beforeDoubledRevision = !value.has("streamDamageRevision")
                            || value.get("streamDamageRevision").getAsInt() < 2;
                    LamplighterConfig loaded = GSON.fromJson(value, LamplighterConfig.class);
                    if (loaded != null) {
                        config = loaded;
                        // A file without streamDamagePerSecond has every stream setting reset,
                        // even stream keys it does contain. Otherwise an older revision doubles
                        // the damage, so 20 becomes 40. NaN, infinite or negative values skip the
                        // doubling and are corrected by validate.
                        if (originalStreamDefaults) {
                            config.applySharedStreamDefaults();
                        } else if (beforeDoubledRevision && Double.isFinite(config.streamDamagePerSecond)
                                && config.streamDamagePerSecond >= 0.0D) {
                            config.streamDamagePerSecond *= 2.0D;
                        }
                        // Marking revision 2 before the save means the next load will not double
                        // the damage again.
                        config.streamDamageRevision = 2;
                    }
                }
            }
            config.validate();
        } catch (IOException | RuntimeException exception) {
            TheBoysMod.LOGGER.warn("Could not load Lamplighter configuration from {}. Using defaults.", PATH, exception);
            config = new LamplighterConfig();
            // The defaults become current but are not saved, so the bad file can still be
            // inspected and fixed.
            current = config;
            return config;
        }
        current = config;
        // Every successful load rewrites the file, adding any missing keys with their current values.
        config.save();
        return config;
    }

    /**
     * Resets all stream settings to their defaults; used for files without a streamDamagePerSecond key.
     */
    private void applySharedStreamDefaults() {
        streamRange = 12.0D;
        streamDamagePerSecond = 40.0D;
        streamDamageRevision = 2;
        streamDamageIntervalTicks = 5;
        streamIgniteTicks = 80;
        streamStartRadius = 0.35D;
        streamEndRadius = 1.30D;
        streamSurfaceIgnitionIntervalTicks = 10;
        streamSurfaceProbeCount = 5;
        streamSurfaceIgnitionChance = 0.5D;
        streamSurfaceSpreadDegrees = 3.5D;
    }

    public static LamplighterConfig current() {
        return current;
    }

    @Override
    public void validate() {
        resistanceLevel = PassiveEffectConfig.level(resistanceLevel, 1);
        strengthLevel = PassiveEffectConfig.level(strengthLevel, 1);
        regenerationLevel = PassiveEffectConfig.level(regenerationLevel, 2);
        maximumEnergy = positive(maximumEnergy, 100.0D);
        idleRechargePerSecond = nonNegative(idleRechargePerSecond, 10.0D);
        rechargeDelayTicks = positive(rechargeDelayTicks, 2 * 20);
        streamEnergyPerSecond = nonNegative(streamEnergyPerSecond, 10.0D);
        maximumFire = positive(maximumFire, 30.0D);
        streamFirePerSecond = nonNegative(streamFirePerSecond, 2.0D);
        fireExtractionIntervalTicks = positive(fireExtractionIntervalTicks, 4);
        maximumSimultaneousSources = positive(maximumSimultaneousSources, 10);
        sourceScanIntervalTicks = positive(sourceScanIntervalTicks, 5);
        flintAndSteelDurabilityIntervalTicks = positive(flintAndSteelDurabilityIntervalTicks, 2);
        fireAspectSwordDurabilityIntervalTicks = positive(fireAspectSwordDurabilityIntervalTicks, 2);
        blazeRodFuelTicks = positive(blazeRodFuelTicks, 10 * 20);
        blazePowderFuelTicks = positive(blazePowderFuelTicks, 3 * 20);
        torchFuelTicks = positive(torchFuelTicks, 1 * 20);
        lavaBucketFuelTicks = positive(lavaBucketFuelTicks, 20 * 20);
        campfireFuelTicks = positive(campfireFuelTicks, 5 * 20);
        soulHeldFuelMultiplier = positive(soulHeldFuelMultiplier, 2.0D);
        attractionStartSpeed = positive(attractionStartSpeed, 0.16D);
        attractionAcceleration = positive(attractionAcceleration, 0.035D);
        attractionMaximumSpeed = positive(attractionMaximumSpeed, 0.78D);
        attractionLifetimeTicks = positive(attractionLifetimeTicks, 6 * 20);
        streamRange = positive(streamRange, 12.0D);
        streamDamagePerSecond = nonNegative(streamDamagePerSecond, 40.0D);
        // Never lowered below 2, so a saved file never carries a revision that would double the
        // damage again on the next load.
        streamDamageRevision = Math.max(2, streamDamageRevision);
        streamDamageIntervalTicks = positive(streamDamageIntervalTicks, 5);
        streamIgniteTicks = nonNegativeInt(streamIgniteTicks, 80);
        streamStartRadius = positive(streamStartRadius, 0.35D);
        // The end radius is raised to the start radius when smaller: start 0.5 and end 0.3 give
        // 0.5, and an invalid end first falls back to 1.30 before the comparison.
        streamEndRadius = Math.max(streamStartRadius, positive(streamEndRadius, 1.30D));
        streamSurfaceIgnitionIntervalTicks = positive(streamSurfaceIgnitionIntervalTicks, 10);
        streamSurfaceProbeCount = positive(streamSurfaceProbeCount, 5);
        // Values outside 0..1 are replaced, not clamped: 1.2 becomes 0.5.
        streamSurfaceIgnitionChance = unitInterval(streamSurfaceIgnitionChance, 0.5D);
        streamSurfaceSpreadDegrees = positive(streamSurfaceSpreadDegrees, 3.5D);
        sourceSearchRadius = positive(sourceSearchRadius, 12.0D);
        empoweredFireSourceRangeMultiplier = positive(empoweredFireSourceRangeMultiplier, 2.0D);
        empoweredStreamRangeMultiplier = positive(empoweredStreamRangeMultiplier, 1.5D);
    }

    @Override
    public void save() {
        // Validating first means the written file always holds corrected values; write errors are
        // only logged, so the in-memory config stays in use.
        validate();
        try {
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            TheBoysMod.LOGGER.warn("Could not save Lamplighter configuration to {}.", PATH, exception);
        }
    }

    /**
     * These helpers replace bad input with the fallback instead of clamping: -3 or NaN both become
     * the fallback.
     */
    private static double positive(double value, double fallback) {
        return Double.isFinite(value) && value > 0.0D ? value : fallback;
    }

    private static double unitInterval(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0D && value <= 1.0D ? value : fallback;
    }

    private static double nonNegative(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0D ? value : fallback;
    }

    private static int positive(int value, int fallback) {
        return value > 0 ? value : fallback;
    }

    /**
     * Zero is allowed here, which is how a streamIgniteTicks of 0 stops the stream from setting
     * victims on fire.
     */
    private static int nonNegativeInt(int value, int fallback) {
        return value >= 0 ? value : fallback;
    }
}
