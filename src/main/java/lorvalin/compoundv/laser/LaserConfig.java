/*
 * Loads, checks and saves the settings for the laser, flight, grab, ground pound and clap powers,
 * kept as one JSON file under the game's config folder. load() picks the newest file that exists,
 * lets Gson fill a new instance, rewrites a few old default values, runs validate() and then
 * stores the result as the shared instance that current() returns. validate() clamps each public
 * setting and copies several of them into transient fields, which are derived values that are
 * never written. save() validates again and writes only the public fields back to homelander.json.
 */
package lorvalin.compoundv.laser;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.config.ConfigOptions;
import lorvalin.compoundv.config.LivePowerConfig;
import lorvalin.compoundv.power.PassiveEffectConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Gson writes every public non-transient field under its own name. Fields it does not find in the
 * file keep the defaults set by the no-argument constructor.
 */
public final class LaserConfig implements LivePowerConfig {
  public int resistanceLevel = 4;
  public int strengthLevel = 5;
  public int regenerationLevel = 4;
  /**
   * Pretty printing writes the JSON indented, with one field per line.
   */
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  /**
   * The path is <config dir>/compoundv/homelander.json. Both save() and load() use this file
   * first.
   */
  private static final Path PATH
      = FabricLoader.getInstance().getConfigDir().resolve("compoundv").resolve("homelander.json");
  /**
   * The two legacy files are only read, and only when homelander.json is missing. After a
   * successful load, save() writes their content to PATH and leaves the legacy files in place.
   */
  private static final Path LEGACY_LASER_EYES_PATH = PATH.resolveSibling("laser_eyes.json");
  private static final Path LEGACY_LASERS_PATH = PATH.resolveSibling("lasers.json");

  /**
   * Starts as defaults, so current() returns a usable instance even before load() runs. It is only
   * ever replaced by a non-null config.
   */
  private static LaserConfig current = new LaserConfig();

  public double laserBeamSize = 3.5;
  public double laserBeamDamage = 3.0;
  public double laserBeamSpeed = 1.8;
  /**
   * validate() keeps this between 100 and 1000 in steps of 10.
   */
  public int empoweredLaserIntensityPercent = 200;
  public boolean empoweredBombsightInstantMaximumFlightSpeed = true;
  public double bombsightFlightLandingExplosionPower = 4.0;
  /**
   * validate() replaces this with the colorName() of whatever LaserColor.fromName returns for it.
   */
  @ConfigOptions({"black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple",
                  "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple",
                  "yellow", "white"})
  public String laserBeamColor = "red";
  @ConfigOptions({"white_core", "black_core"})
  public String beamCoreProfile = "white_core";
  public boolean hasSuperStrength = true;
  public double flightSpeed = 5.0;
  public int superflightEntityCollisionGraceTicks = 4;
  public double flightSlamDamage = 16.0;
  /**
   * The legacy {@code xrayVisionRadius} config name is accepted as an alternate when loading.
   */
  @SerializedName(
      value = "xrayVisionRange", alternate = "xrayVisionRadius") public double xrayVisionRange
      = 36.0;
  public double grabRange = 20.0;
  public double grabDistance = 1.5;
  public double grabThroatHeightFraction = 0.90;
  public double grabClampMargin = 0.35;
  public double grabThrowHorizontal = 2.2;
  public double groundPoundRadius = 15.0;
  public double groundPoundSpeed = 1.0;
  public double groundPoundDamage = 15.0;
  public int groundPoundWindupTicks = 15;
  public double groundPoundBlockLift = 0.55;
  public double groundPoundEntityLaunch = 1.0;
  public int groundPoundBlockBudgetPerTick = 96;

  public double clapRange = 30.0;
  public double clapSpeed = 1.0;
  public double clapRadius = 5.0;
  public double clapThickness = 0.65;
  public double clapDamage = 30.0;
  public int clapWindupTicks = 20;
  public double clapPushHorizontal = 1.65;
  public double clapPushVertical = 0.42;
  public double homelanderShockwaveEnergyCost = 10.0;

  /**
   * Not written to the config file; several of these are derived from the public settings in
   * {@link #validate()}.
   */
  public transient boolean damageEntities = true;
  public transient String beamColor = "red";
  public transient double baseDamagePerTick = 0.25;
  public transient double maximumDamagePerTick = 3.0;
  public transient int damageIntervalTicks = 1;
  public transient boolean breakBlocks = true;
  public transient double baseBlockBreakingSpeed = 0.8;
  public transient double maximumBlockBreakingSpeed = 6.2;
  public transient boolean igniteBlocks = true;
  public transient int ignitionIntervalTicks = 20;
  public transient double baseBeamSize = 1.0;
  public transient double maximumBeamSize = 3.5;
  public transient double baseBeamCollisionRadius = 0.035;
  public transient double minimumBlockImpactParticles = 0.5;
  public transient double maximumBlockImpactParticles = 2.5;
  public transient double beamTravelSpeed = 1.8;
  public transient double maximumRange = 90.0;
  public transient double steeringFactor = 1.0;
  public transient double eyeSeparation = 0.18;
  public transient double maximumEnergy = 100.0;
  public transient double minimumBeamEnergyPerSecond = 1.0;
  public transient double maximumBeamEnergyPerSecond = 7.0;
  public transient double hoverEnergyPerSecond = 1.0;
  public transient double risingEnergyPerSecond = 2.0;
  public transient double flightEnergyPerSecond = 2.0;
  public transient double slamEnergyCost = 10.0;
  public transient double idleRechargePerSecond = 10.0;
  public transient double maximumFlightSpeed = 5.0;
  public transient double landingSlamRadius = 8.0;
  public transient double landingSlamDamage = 16.0;
  public transient double landingSlamKnockback = 1.65;
  public transient int stunTicks = 30;
  public transient double flightUpwardAcceleration = 0.09;
  public transient double hoverHeight = 10.0;
  public transient double hoverDamping = 0.62;

  public static LaserConfig load() {
    LaserConfig config = new LaserConfig();
    try {
      Files.createDirectories(PATH.getParent());
      // The order of preference is homelander.json, then laser_eyes.json, then lasers.json. If
      // none of them exists, the final check fails and the defaults are validated and saved.
      Path sourcePath = Files.exists(PATH) ? PATH : Files.exists(LEGACY_LASER_EYES_PATH)
          ? LEGACY_LASER_EYES_PATH : LEGACY_LASERS_PATH;
      if (Files.exists(sourcePath)) {
        try (Reader reader = Files.newBufferedReader(sourcePath, StandardCharsets.UTF_8)) {
          LaserConfig loaded = GSON.fromJson(reader, LaserConfig.class);
          // Gson returns null for an empty file, and in that case the defaults are kept.
          if (loaded != null) {
            // Only an exact old default is rewritten. A stored 3.5 becomes 1.5, while 3.0 or 4.0
            // are kept.
            if (Math.abs(loaded.grabDistance - 3.5) < 1.0e-6)
              loaded.grabDistance = 1.5;
            if (Math.abs(loaded.grabThroatHeightFraction - 0.82) < 1.0e-6)
              loaded.grabThroatHeightFraction = 0.90;
            config = loaded;
          }
        }
      }
      // validate() runs inside the try, so a RuntimeException it throws also falls back to
      // defaults.
      config.validate();
    } catch (IOException | RuntimeException exception) {
      TheBoysMod.LOGGER.warn(
          "Could not load laser configuration from {}. Using defaults.", PATH, exception);
      // Any failure discards the whole file, including fields that parsed fine. The unreadable
      // file is left as it is.
      config = new LaserConfig();
      // The failure path returns before save(), so the file on disk is not overwritten with
      // defaults.
      current = config;
      return config;
    }
    current = config;
    // On success the file is rewritten. Missing fields, clamped values and legacy content all end
    // up in homelander.json.
    config.save();
    return config;
  }

  public static LaserConfig current() {
    return current;
  }

  @Override
  public void validate() {
    resistanceLevel = PassiveEffectConfig.level(resistanceLevel, 4);
    strengthLevel = PassiveEffectConfig.level(strengthLevel, 5);
    regenerationLevel = PassiveEffectConfig.level(regenerationLevel, 4);
    laserBeamColor = LaserColor.fromName(laserBeamColor).colorName();
    beamCoreProfile = BeamCoreProfile.fromName(beamCoreProfile).profileName();
    // beamColor mirrors the normalized laserBeamColor.
    beamColor = laserBeamColor;

    baseDamagePerTick = validNonNegative(baseDamagePerTick, 0.25);
    laserBeamDamage = validNonNegative(laserBeamDamage, 3.0);
    // The peak damage per tick follows the user-facing laserBeamDamage setting.
    maximumDamagePerTick = laserBeamDamage;
    damageIntervalTicks = validPositive(damageIntervalTicks, 1);
    baseBlockBreakingSpeed = validNonNegative(baseBlockBreakingSpeed, 0.8);
    maximumBlockBreakingSpeed = validNonNegative(maximumBlockBreakingSpeed, 6.2);
    ignitionIntervalTicks = validPositive(ignitionIntervalTicks, 20);
    baseBeamSize = validNonNegative(baseBeamSize, 1.0);
    laserBeamSize = validNonNegative(laserBeamSize, 3.5);
    maximumBeamSize = laserBeamSize;
    baseBeamCollisionRadius = validNonNegative(baseBeamCollisionRadius, 0.035);
    minimumBlockImpactParticles = validNonNegative(minimumBlockImpactParticles, 0.5);
    maximumBlockImpactParticles = validNonNegative(maximumBlockImpactParticles, 2.5);
    laserBeamSpeed = validNonNegative(laserBeamSpeed, 1.8);
    // Integer division rounds down to a multiple of 10 before clamping. For example 257 becomes
    // 250, 55 becomes 50 and then 100, 1234 becomes 1000, and -15 becomes -10 and then 100.
    empoweredLaserIntensityPercent = Math.max(100, Math.min(1000, empoweredLaserIntensityPercent / 10 * 10));
    bombsightFlightLandingExplosionPower = validNonNegative(bombsightFlightLandingExplosionPower, 4.0);
    beamTravelSpeed = laserBeamSpeed;
    maximumRange = validNonNegative(maximumRange, 90.0);
    // Out-of-range values fall back to 1.0 rather than being clamped, so both 1.2 and -0.1 become
    // 1.0.
    steeringFactor = validRange(steeringFactor, 1.0, 0.0, 1.0);
    eyeSeparation = validNonNegative(eyeSeparation, 0.18);
    // A valid value below 1.0 is raised to 1.0. For example, 0.5 becomes 1.0.
    maximumEnergy = Math.max(1.0, validNonNegative(maximumEnergy, 100.0));
    minimumBeamEnergyPerSecond = validNonNegative(minimumBeamEnergyPerSecond, 1.0);
    maximumBeamEnergyPerSecond = validNonNegative(maximumBeamEnergyPerSecond, 7.0);
    hoverEnergyPerSecond = validNonNegative(hoverEnergyPerSecond, 1.0);
    risingEnergyPerSecond = validNonNegative(risingEnergyPerSecond, 2.0);
    flightEnergyPerSecond = validNonNegative(flightEnergyPerSecond, 2.0);
    slamEnergyCost = validNonNegative(slamEnergyCost, 10.0);
    idleRechargePerSecond = validNonNegative(idleRechargePerSecond, 10.0);
    flightSpeed = validNonNegative(flightSpeed, 5.0);
    superflightEntityCollisionGraceTicks
        = validNonNegative(superflightEntityCollisionGraceTicks, 4);
    maximumFlightSpeed = flightSpeed;
    landingSlamRadius = validNonNegative(landingSlamRadius, 8.0);
    flightSlamDamage = validNonNegative(flightSlamDamage, 16.0);
    landingSlamDamage = flightSlamDamage;
    xrayVisionRange = validNonNegative(xrayVisionRange, 36.0);
    grabRange = validNonNegative(grabRange, 20.0);
    grabDistance = validNonNegative(grabDistance, 1.5);
    // Values above 1.25 fall back to 0.90 rather than being clamped, so 1.3 becomes 0.90.
    grabThroatHeightFraction = validRange(grabThroatHeightFraction, 0.90, 0.0, 1.25);
    grabClampMargin = validNonNegative(grabClampMargin, 0.35);
    grabThrowHorizontal = validNonNegative(grabThrowHorizontal, 2.2);
    groundPoundRadius = validNonNegative(groundPoundRadius, 15.0);
    // Zero passes the non-negative check and is then raised to 0.05, while a negative value falls
    // back to 1.0 first.
    groundPoundSpeed = Math.max(0.05, validNonNegative(groundPoundSpeed, 1.0));
    groundPoundDamage = validNonNegative(groundPoundDamage, 15.0);
    groundPoundWindupTicks = validPositive(groundPoundWindupTicks, 15);
    groundPoundBlockLift = validNonNegative(groundPoundBlockLift, 0.55);
    groundPoundEntityLaunch = validNonNegative(groundPoundEntityLaunch, 1.0);
    groundPoundBlockBudgetPerTick = validPositive(groundPoundBlockBudgetPerTick, 96);
    clapRange = validNonNegative(clapRange, 30.0);
    clapSpeed = Math.max(0.05, validNonNegative(clapSpeed, 1.0));
    clapRadius = validNonNegative(clapRadius, 5.0);
    clapThickness = validNonNegative(clapThickness, 0.65);
    clapDamage = validNonNegative(clapDamage, 30.0);
    // Upgrade old 10-tick configs to the new 20-tick shockwave windup.
    if (clapWindupTicks == 10)
      clapWindupTicks = 20;
    // A value of 10 has already been turned into 20 above, so only values of zero or below fall
    // back here.
    clapWindupTicks = validPositive(clapWindupTicks, 20);
    clapPushHorizontal = validNonNegative(clapPushHorizontal, 1.65);
    clapPushVertical = validNonNegative(clapPushVertical, 0.42);
    homelanderShockwaveEnergyCost = validNonNegative(homelanderShockwaveEnergyCost, 10.0);
    landingSlamKnockback = validNonNegative(landingSlamKnockback, 1.65);
    stunTicks = validPositive(stunTicks, 30);
    flightUpwardAcceleration = validNonNegative(flightUpwardAcceleration, 0.09);
    hoverHeight = validNonNegative(hoverHeight, 10.0);
    // A value above 1.0, such as 1.5, is clamped to 1.0. A negative or non-finite value becomes
    // 0.62.
    hoverDamping = Math.max(0.0, Math.min(1.0, validNonNegative(hoverDamping, 0.62)));
  }

  @Override
  public void save() {
    // Validating first ensures that only checked values reach the file.
    validate();
    try {
      Files.createDirectories(PATH.getParent());
      try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
        // Transient fields are skipped, so the derived values are never written.
        GSON.toJson(this, writer);
      }
    } catch (IOException exception) {
      // A failed save is only logged. The in-memory config stays as validated.
      TheBoysMod.LOGGER.warn("Could not save laser configuration to {}.", PATH, exception);
    }
  }

  private static double validNonNegative(double value, double fallback) {
    // NaN and infinities take the fallback. -0.0 passes, because -0.0 >= 0.0 is true.
    return Double.isFinite(value) && value >= 0.0 ? value : fallback;
  }

  private static double validRange(double value, double fallback, double minimum, double maximum) {
    // Both bounds are inclusive, and NaN fails every comparison.
    return Double.isFinite(value) && value >= minimum && value <= maximum ? value : fallback;
  }

  private static int validPositive(int value, int fallback) {
    // Zero is rejected here, so tick intervals and budgets stay at least 1.
    return value > 0 ? value : fallback;
  }

  private static int validNonNegative(int value, int fallback) {
    // Unlike validPositive, this accepts zero, so superflightEntityCollisionGraceTicks may be 0.
    return value >= 0 ? value : fallback;
  }
}
