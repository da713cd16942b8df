/*
 * Holds the super strength tuning values and a static current instance, stored as pretty-printed
 * JSON in the compoundv config folder. load() reads queen_maeve.json, or super_strength.json
 * beside it when the former is absent. It validates the result, publishes it as current and writes
 * it back to queen_maeve.json, so legacy settings move to the new file. Gson skips fields marked
 * transient, so they are neither read nor written; they keep their defaults or are derived in
 * validate().
 */
package lorvalin.compoundv.strength;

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

public final class SuperStrengthConfig implements LivePowerConfig {
    public int resistanceLevel = 3;
    public int strengthLevel = 4;
    public int regenerationLevel = 2;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("compoundv").resolve("queen_maeve.json");
    private static final Path LEGACY_PATH = PATH.resolveSibling("super_strength.json");
    /**
     * Starts as defaults, so current() returns usable values before load() runs.
     */
    private static SuperStrengthConfig current = new SuperStrengthConfig();

    /**
     * Because Gson skips transient fields, this value comes only from the initializer and cannot
     * be set through the file.
     */
    public transient double shockwaveRadius = 8.0D;
    public transient double shockwavePushStrength = 1.65D;
    /**
     * validate() also copies this into the transient sprintJumpLaunchSpeed.
     */
    public double longJumpDistance = 1.5D;
    /**
     * validate() also copies this into the transient meleeDamage.
     */
    public double slamDamage = 16.0D;
    public double lungeDamage = 40.0D;
    public double maximumEnergy = 100.0D;
    public double idleRechargePerSecond = 10.0D;
    public int rechargeDelayTicks = 40;
    public double lungeEnergyCost = 5.0D;
    public double empoweredLungeSpeedMultiplier = 3.0D;
    public boolean empoweredLungeNoCooldown = true;
    public int meleeShockwaveCooldownTicks = 10;
    public transient double meleeDamage = 16.0D;
    public transient double velocityDamageMultiplier = 1.5D;
    public transient double velocityDamageSpeed = 0.22D;
    public transient int speedEffectAmplifier = 2;
    public transient int jumpBoostAmplifier = 1;
    public transient double sprintJumpLaunchSpeed = 1.5D;
    public transient double sprintJumpCollisionRadius = 0.7D;
    public transient int sprintJumpCollisionCooldownTicks = 10;
    public transient double safeFallDistance = 15.0D;
    public transient double excessFallDamageMultiplier = 0.7D;
    public transient double miningSpeedMultiplier = 2.0D;
    public transient boolean fistOnly = false;

    public static SuperStrengthConfig load() {
        SuperStrengthConfig config = new SuperStrengthConfig();
        try {
            Files.createDirectories(PATH.getParent());
            Path sourcePath = Files.exists(PATH) ? PATH : LEGACY_PATH;
            if (Files.exists(sourcePath)) {
                try (Reader reader = Files.newBufferedReader(sourcePath, StandardCharsets.UTF_8)) {
                    // Gson returns null for an empty file; in that case the defaults built above
                    // are kept.
                    SuperStrengthConfig loaded = GSON.fromJson(reader, SuperStrengthConfig.class);
                    if (loaded != null) {
                        // Migrate the old default lunge multiplier to the current default.
                        if (loaded.empoweredLungeSpeedMultiplier == 2.0D) {
                            loaded.empoweredLungeSpeedMultiplier = 3.0D;
                        }
                        config = loaded;
                    }
                }
            }
            config.validate();
        } catch (IOException | RuntimeException exception) {
            // Unreadable or malformed input falls back to defaults, including Gson syntax errors,
            // which are runtime exceptions. It then returns without saving, so the bad file stays
            // on disk untouched.
            TheBoysMod.LOGGER.warn("Could not load super strength configuration from {}. Using defaults.", PATH, exception);
            config = new SuperStrengthConfig();
            current = config;
            return config;
        }
        current = config;
        // Runs on every successful load, rewriting the file with validated values and filling in
        // any fields missing from it.
        config.save();
        return config;
    }

    public static SuperStrengthConfig current() { return current; }

    /**
     * Replaces invalid values with their defaults and derives the dependent transient values.
     */
    @Override
    public void validate() {
        // The second argument of each call is the fallback used when a value is rejected. It
        // matches the field initializer.
        this.resistanceLevel = PassiveEffectConfig.level(this.resistanceLevel, 3);
        this.strengthLevel = PassiveEffectConfig.level(this.strengthLevel, 4);
        this.regenerationLevel = PassiveEffectConfig.level(this.regenerationLevel, 2);
        this.shockwaveRadius = validNonNegative(this.shockwaveRadius, 8.0D);
        this.shockwavePushStrength = validNonNegative(this.shockwavePushStrength, 1.65D);
        this.longJumpDistance = validNonNegative(this.longJumpDistance, 1.5D);
        this.slamDamage = validNonNegative(this.slamDamage, 16.0D);
        this.lungeDamage = validNonNegative(this.lungeDamage, 40.0D);
        this.maximumEnergy = validPositive(this.maximumEnergy, 100.0D);
        this.idleRechargePerSecond = validNonNegative(this.idleRechargePerSecond, 10.0D);
        // Negative delays clamp to 0. For meleeShockwaveCooldownTicks below, 0 or any negative
        // value is replaced by 10 instead.
        this.rechargeDelayTicks = Math.max(0, this.rechargeDelayTicks);
        this.lungeEnergyCost = validNonNegative(this.lungeEnergyCost, 5.0D);
        this.empoweredLungeSpeedMultiplier = validPositive(this.empoweredLungeSpeedMultiplier, 3.0D);
        this.meleeShockwaveCooldownTicks = validPositive(this.meleeShockwaveCooldownTicks, 10);
        // Derived values are assigned after their sources are checked. A slamDamage of -5 becomes
        // 16, so meleeDamage becomes 16 too.
        this.meleeDamage = this.slamDamage;
        this.velocityDamageMultiplier = validMinimum(this.velocityDamageMultiplier, 1.0D, 1.5D);
        this.velocityDamageSpeed = validPositive(this.velocityDamageSpeed, 0.22D);
        // Amplifiers are clamped to 0 through 8 rather than reset; 12 becomes 8.
        this.speedEffectAmplifier = Math.max(0, Math.min(8, this.speedEffectAmplifier));
        this.jumpBoostAmplifier = Math.max(0, Math.min(8, this.jumpBoostAmplifier));
        this.sprintJumpLaunchSpeed = this.longJumpDistance;
        this.sprintJumpCollisionRadius = validNonNegative(this.sprintJumpCollisionRadius, 0.7D);
        this.sprintJumpCollisionCooldownTicks = Math.max(0, this.sprintJumpCollisionCooldownTicks);
        this.safeFallDistance = validNonNegative(this.safeFallDistance, 15.0D);
        this.excessFallDamageMultiplier = validNonNegative(this.excessFallDamageMultiplier, 0.7D);
        this.miningSpeedMultiplier = validMinimum(this.miningSpeedMultiplier, 1.0D, 2.0D);
    }

    @Override
    public void save() {
        // Validating first means a caller that edited fields directly never writes out-of-range
        // values.
        validate();
        try {
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            TheBoysMod.LOGGER.warn("Could not save super strength configuration to {}.", PATH, exception);
        }
    }

    /**
     * NaN and infinities fail isFinite and also take the fallback. For example, -0.5 or NaN for
     * shockwaveRadius yields 8.0.
     */
    private static double validNonNegative(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0D ? value : fallback;
    }

    private static double validPositive(double value, double fallback) {
        return Double.isFinite(value) && value > 0.0D ? value : fallback;
    }

    /**
     * The minimum itself is accepted: a mining multiplier of exactly 1.0 is kept, while 0.9
     * becomes 2.0.
     */
    private static double validMinimum(double value, double minimum, double fallback) {
        return Double.isFinite(value) && value >= minimum ? value : fallback;
    }

    private static int validPositive(int value, int fallback) {
        return value > 0 ? value : fallback;
    }
}
