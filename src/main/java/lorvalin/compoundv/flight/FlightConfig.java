/*
 * Holds the flight tuning values as public fields and keeps one shared instance that current()
 * returns. load starts from a default instance and overlays flight.json through Gson. That file
 * sits in a compoundv folder inside the Fabric config directory. load then corrects the values
 * with validate, publishes the result and writes it back. Bad numbers do not make validate fail:
 * each check swaps in a default or a cap, and some checks use fields that were corrected before
 * them. save validates again before writing, so what it writes has already passed these checks.
 */
package lorvalin.compoundv.flight;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.config.LivePowerConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class FlightConfig implements LivePowerConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Only load assigns this, on success and on failure alike, so it never becomes null; callers
     * keep seeing the previous instance until load assigns the new one.
     */
    private static FlightConfig current = new FlightConfig();

    public boolean tier2BlockBreaking = true;
    public double tier1MaximumFlightSpeed = 3.0D;
    public double tier2MaximumBlockHardness = 5.0D;
    public double tier2TunnelDiameter = 1.5D;
    public double tier2ForwardLookahead = 0.75D;
    public int tier2MaximumBlocksBrokenPerTick = 48;
    public double tier2BlockDropChance = 0.10D;
    public double tier2EnergyCostPerBlock = 0.025D;
    public double tier2GrabbedDamagePerBlock = 0.25D;
    public double tier2MaximumGrabbedDamagePerTick = 4.0D;
    public boolean tier2ReentryEnabled = true;
    public double tier2ReentryStartSpeedFraction = 0.82D;
    public int tier2ReentryBuildupTicks = 50;
    public int tier2ReentryDecayTicks = 10;
    public double tier2ReentryMaximumFireDamagePerSecond = 6.0D;
    public double tier2ReentryDamageStartIntensity = 0.18D;
    public double tier2ReentrySlamExplosionPower = 6.0D;
    public double tier2ReentrySlamMinimumIntensity = 0.10D;
    public double tier2EntityImpactMinimumSpeedFraction = 0.35D;
    public double tier2EntityImpactDamageExponent = 2.0D;
    public double tier2EntityImpactMinimumDamage = 10.0D;
    public double tier2EntityImpactDamageRampStartDistance = 4.0D;
    public double tier2EntityImpactFullDamageDistance = 36.0D;
    public double tier2EntityImpactDistanceExponent = 1.35D;
    public double tier2EntityImpactMaximumDamage = 60.0D;
    public double tier2GroundPoundMinimumSpeedFraction = 0.82D;
    public double tier2GroundPoundDamage = 15.0D;
    public double tier2GroundPoundRadius = 15.0D;
    public double tier2GroundPoundWaveSpeed = 1.0D;
    public double tier2GroundPoundBlockLift = 0.55D;
    public int tier2GroundPoundBlockBudgetPerTick = 96;

    public static FlightConfig load() {
        Path path = path();
        // If the file is absent, or Gson reads null from it, these defaults are what get validated
        // and saved, which creates the file on first run.
        FlightConfig config = new FlightConfig();
        try {
            Files.createDirectories(path.getParent());
            if (Files.exists(path)) {
                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    // Gson builds the instance through the no-arg constructor, so keys missing
                    // from the file keep the field initializers as their defaults.
                    FlightConfig loaded = GSON.fromJson(reader, FlightConfig.class);
                    if (loaded != null) {
                        config = loaded;
                    }
                }
            }
            config.validate();
        } catch (IOException | RuntimeException exception) {
            TheBoysMod.LOGGER.warn("Could not load flight configuration from {}. Using defaults.", path, exception);
            config = new FlightConfig();
            current = config;
            return config;
        }
        current = config;
        // Saving after every successful load writes back the corrected values and adds any fields an older
        // file lacks.
        config.save();
        return config;
    }

    public static FlightConfig current() { return current; }

    @Override
    public void validate() {
        tier1MaximumFlightSpeed = positive(tier1MaximumFlightSpeed, 3.0D);
        // A stored value of 4.0 is reset to 3.0.
        if (Math.abs(tier1MaximumFlightSpeed - 4.0D) < 0.000000001D) {
            tier1MaximumFlightSpeed = 3.0D;
        }
        tier2MaximumBlockHardness = nonNegative(tier2MaximumBlockHardness, 5.0D);
        // An out-of-range diameter is reset to 1.5, not clamped: 2.0 and -1.0 both become 1.5,
        // while 0.8 is kept.
        if (!Double.isFinite(tier2TunnelDiameter) || tier2TunnelDiameter <= 0.0D || tier2TunnelDiameter > 1.5D) {
            tier2TunnelDiameter = 1.5D;
        }
        tier2ForwardLookahead = nonNegative(tier2ForwardLookahead, 0.75D);
        tier2MaximumBlocksBrokenPerTick = positive(tier2MaximumBlocksBrokenPerTick, 48);
        tier2BlockDropChance = range(tier2BlockDropChance, 0.10D, 0.0D, 1.0D);
        tier2EnergyCostPerBlock = nonNegative(tier2EnergyCostPerBlock, 0.025D);
        // Unlike the plain fallbacks, these two are also capped: 1.0 becomes 0.25 through
        // Math.min, while -1.0 becomes 0.25 through the fallback.
        tier2GrabbedDamagePerBlock = Math.min(0.25D, nonNegative(tier2GrabbedDamagePerBlock, 0.25D));
        tier2MaximumGrabbedDamagePerTick = Math.min(4.0D, nonNegative(tier2MaximumGrabbedDamagePerTick, 4.0D));
        // Only values above 0.720001 and up to 0.82 are kept, so 0.72 itself and 0.9 are both
        // replaced with 0.82.
        if (!Double.isFinite(tier2ReentryStartSpeedFraction) || tier2ReentryStartSpeedFraction <= 0.72D + 0.000001D || tier2ReentryStartSpeedFraction > 0.82D) {
            tier2ReentryStartSpeedFraction = 0.82D;
        }
        // Buildup ticks must fall in 41 to 50, and anything else, 40 included, becomes 50.
        if (tier2ReentryBuildupTicks <= 40 || tier2ReentryBuildupTicks > 50) {
            tier2ReentryBuildupTicks = 50;
        }
        // Fallback and maximum are both 10, so only 1 to 10 survive and every other value becomes
        // 10.
        tier2ReentryDecayTicks = boundedPositive(tier2ReentryDecayTicks, 10, 10);
        tier2ReentryMaximumFireDamagePerSecond = nonNegative(tier2ReentryMaximumFireDamagePerSecond, 6.0D);
        tier2ReentryDamageStartIntensity = range(tier2ReentryDamageStartIntensity, 0.18D, 0.0D, 1.0D);
        tier2ReentrySlamExplosionPower = nonNegative(tier2ReentrySlamExplosionPower, 6.0D);
        tier2ReentrySlamMinimumIntensity = range(tier2ReentrySlamMinimumIntensity, 0.10D, 0.0D, 1.0D);
        tier2EntityImpactMinimumSpeedFraction = range(tier2EntityImpactMinimumSpeedFraction, 0.35D, 0.0D, 0.99D);
        tier2EntityImpactDamageExponent = positive(tier2EntityImpactDamageExponent, 2.0D);
        tier2EntityImpactMinimumDamage = nonNegative(tier2EntityImpactMinimumDamage, 10.0D);
        tier2EntityImpactDamageRampStartDistance = nonNegative(tier2EntityImpactDamageRampStartDistance, 4.0D);
        // This runs after the ramp start is validated, so the full-damage distance always lies
        // past it: a ramp start of 40 and a full distance of 36 give 40.001.
        tier2EntityImpactFullDamageDistance = Math.max(tier2EntityImpactDamageRampStartDistance + 0.001D, positive(tier2EntityImpactFullDamageDistance, 36.0D));
        tier2EntityImpactDistanceExponent = positive(tier2EntityImpactDistanceExponent, 1.35D);
        tier2EntityImpactMaximumDamage = nonNegative(tier2EntityImpactMaximumDamage, 60.0D);
        // This must follow the maximum's validation: a minimum of 80 against a maximum of 60 is
        // lowered to 60.
        tier2EntityImpactMinimumDamage = Math.min(tier2EntityImpactMinimumDamage, tier2EntityImpactMaximumDamage);
        tier2GroundPoundMinimumSpeedFraction = range(tier2GroundPoundMinimumSpeedFraction, 0.82D, 0.0D, 1.0D);
        tier2GroundPoundDamage = nonNegative(tier2GroundPoundDamage, 15.0D);
        tier2GroundPoundRadius = nonNegative(tier2GroundPoundRadius, 15.0D);
        tier2GroundPoundWaveSpeed = positive(tier2GroundPoundWaveSpeed, 1.0D);
        tier2GroundPoundBlockLift = nonNegative(tier2GroundPoundBlockLift, 0.55D);
        tier2GroundPoundBlockBudgetPerTick = positive(tier2GroundPoundBlockBudgetPerTick, 96);
    }

    @Override
    public void save() {
        // Validation runs here too, so values set directly on the fields are corrected before they
        // reach disk.
        validate();
        Path path = path();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            TheBoysMod.LOGGER.warn("Could not save flight configuration to {}.", path, exception);
        }
    }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("compoundv").resolve("flight.json");
    }

    /**
     * These helpers return the fallback instead of clamping, and the double versions treat NaN and
     * infinities as invalid.
     */
    private static double positive(double value, double fallback) {
        return Double.isFinite(value) && value > 0.0D ? value : fallback;
    }

    private static double nonNegative(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0D ? value : fallback;
    }

    private static int positive(int value, int fallback) { return value > 0 ? value : fallback; }
    private static int boundedPositive(int value, int fallback, int maximum) { return value > 0 && value <= maximum ? value : fallback; }
    private static double range(double value, double fallback, double minimum, double maximum) {
        return Double.isFinite(value) && value >= minimum && value <= maximum ? value : fallback;
    }
}
