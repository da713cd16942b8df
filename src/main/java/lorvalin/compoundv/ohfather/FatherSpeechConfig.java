/*
 * Holds the tunables for the shout power, read from and written to a pretty-printed JSON file with
 * Gson and shared as one static instance returned by current(). load reads the file or its legacy
 * name, runs validate, publishes the result as current and saves it back, and save validates again
 * before writing. validate bounds each stored setting with a fallback and then computes the
 * transient fields from those settings, so readers of current() after a load see derived values
 * that match the file. Gson skips transient and static fields, so only the plain public settings
 * appear in the JSON.
 */
package lorvalin.compoundv.ohfather;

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

/**
 * Settings for {@code config/compoundv/oh_father.json}.
 */
public final class FatherSpeechConfig implements LivePowerConfig {
    /**
     * Passive effect levels; validate passes each one through PassiveEffectConfig.level together
     * with its default.
     */
    public int resistanceLevel = 2;
    public int strengthLevel = 2;
    public int regenerationLevel = 1;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("compoundv").resolve("oh_father.json");
    private static final Path LEGACY_PATH = PATH.resolveSibling("father_speech.json");
    /**
     * Until load runs, this default instance has not been through validate, so damage holds its
     * initializer 32.0 rather than the 40.0 that validate derives.
     */
    private static FatherSpeechConfig current = new FatherSpeechConfig();

    // Tap cast.
    public double tapShoutDamage = 20.0;
    public double tapShoutTrueDamage = 5.0;
    public double tapShoutSize = 15.0;
    public double tapShoutRange = 16.8;

    // Hold cast: a repeated pulse.
    public int holdShoutFrequencyTicks = 4;
    public double holdShoutDamage = 10.0;
    public double holdShoutTrueDamage = 2.5;

    // Uncontrolled shout.
    public double uncontrolledShoutDamage = 20.0;
    public double uncontrolledShoutTrueDamage = 5.0;

    // Shockwave effects.
    public double shockwaveProjectileKnockback = 2.5;
    public double shockwaveParticleKnockback = 0.45;
    public double shockwaveCloudPushDistance = 3.0;

    public double smallEntityKnockbackMaximumMultiplier = 4.0;
    public double noEnergySelfDamage = 6.0;

    public boolean useSpeechCustomMessages = true;
    public boolean empoweredOmnidirectionalWaves = true;

    // Derived or internal values; transient, so they are never written to the file.
    public transient double waveSize = 15.0;
    public transient double travelDistance = 24.0;
    public transient double rangeMultiplier = 0.7;
    public transient double damage = 32.0;
    public transient int cooldownTicks = 12;
    public transient double quickDamageMultiplier = 0.5;
    public transient double holdDamage = 15.0;
    public transient double holdKnockback = 0.225;
    public transient int shockwaveSlownessTicks = 40;
    public transient int shockwaveSlownessAmplifier = 1;
    public transient double maximumEnergy = 100.0;
    public transient double tapEnergyCost = 20.0;
    public transient double holdEnergyCost = 5.0;
    public transient int holdShockwaveIntervalTicks = 4;
    public transient int depletionDelayTicks = 60;
    public transient double depletedRechargePerSecond = 25.0;
    public transient double idleRechargePerSecond = 10.0;
    public transient int idleRechargeDelayTicks = 40;

    /**
     * A successful load ends by saving, which writes to PATH. A config read from the legacy name is
     * therefore copied to the new name; an unreadable file is left as it is. A JSON null
     * document also yields defaults.
     */
    public static FatherSpeechConfig load() {
        FatherSpeechConfig loaded = new FatherSpeechConfig();
        try {
            Files.createDirectories(PATH.getParent());
            // Fall back to the legacy file name when the current file does not exist yet.
            Path source = Files.exists(PATH) ? PATH : LEGACY_PATH;
            if (Files.exists(source)) {
                try (Reader reader = Files.newBufferedReader(source, StandardCharsets.UTF_8)) {
                    // Keys missing from the JSON keep their field initializers, because the class
                    // has an implicit no-argument constructor for Gson to use.
                    FatherSpeechConfig stored = GSON.fromJson(reader, FatherSpeechConfig.class);
                    if (stored != null) loaded = stored;
                }
            }
            // validate runs inside the try, so a RuntimeException thrown while bounding values
            // takes the same default path as a read error.
            loaded.validate();
        } catch (IOException | RuntimeException exception) {
            TheBoysMod.LOGGER.warn(
                    "Could not load father speech configuration from {}. Using defaults.",
                    PATH,
                    exception);
            // These fresh defaults skip validate and are not saved, so the derived fields keep
            // their initializers, such as damage at 32.0.
            loaded = new FatherSpeechConfig();
            current = loaded;
            return loaded;
        }
        current = loaded;
        loaded.save();
        return loaded;
    }

    public static FatherSpeechConfig current() {
        return current;
    }

    /**
     * Rejects NaN, infinities and negatives: -3.0 or NaN yields the fallback, while 0.0 is kept.
     */
    private static double validNonNegative(double value, double fallback) {
        return Double.isFinite(value) && value >= 0.0 ? value : fallback;
    }

    /**
     * Only strictly positive values pass: 0 and -5 both become the fallback, so tick counts here
     * are never zero.
     */
    private static int validPositive(int value, int fallback) {
        return value > 0 ? value : fallback;
    }

    /**
     * Clamps the user-facing settings and derives the transient values from them.
     */
    @Override
    public void validate() {
        resistanceLevel = PassiveEffectConfig.level(
                resistanceLevel, 2);
        strengthLevel = PassiveEffectConfig.level(
                strengthLevel, 2);
        regenerationLevel = PassiveEffectConfig.level(
                regenerationLevel, 1);

        // Old default values are migrated to the current defaults.
        if (tapShoutDamage == 16.0 || tapShoutDamage == 30.0) tapShoutDamage = 20.0;
        tapShoutDamage = validNonNegative(tapShoutDamage, 20.0);
        tapShoutTrueDamage = validNonNegative(tapShoutTrueDamage, 5.0);
        tapShoutSize = validNonNegative(tapShoutSize, 15.0);
        tapShoutRange = validNonNegative(tapShoutRange, 16.8);

        holdShoutFrequencyTicks = validPositive(holdShoutFrequencyTicks, 4);
        // Like tap damage, an exact stored 15.0 counts as an old default and becomes 10.0, and
        // uncontrolled damage maps 10.0 to 20.0 the same way; a nearby value such as 14.9 is kept.
        if (holdShoutDamage == 15.0) holdShoutDamage = 10.0;
        holdShoutDamage = validNonNegative(holdShoutDamage, 10.0);
        holdShoutTrueDamage = validNonNegative(holdShoutTrueDamage, 2.5);
        if (uncontrolledShoutDamage == 10.0) uncontrolledShoutDamage = 20.0;
        uncontrolledShoutDamage = validNonNegative(uncontrolledShoutDamage, 20.0);
        uncontrolledShoutTrueDamage = validNonNegative(uncontrolledShoutTrueDamage, 5.0);

        shockwaveProjectileKnockback =
                validNonNegative(shockwaveProjectileKnockback, 2.5);
        shockwaveParticleKnockback =
                validNonNegative(shockwaveParticleKnockback, 0.45);
        shockwaveCloudPushDistance =
                validNonNegative(shockwaveCloudPushDistance, 3.0);
        // The floor applies after the non-negative check, so 0.5 becomes 1.0, while a negative or
        // NaN value becomes 4.0.
        smallEntityKnockbackMaximumMultiplier = Math.max(1.0, validNonNegative(
                smallEntityKnockbackMaximumMultiplier,
                4.0));
        noEnergySelfDamage = validNonNegative(
                noEnergySelfDamage, 6.0);

        // Derived values start here: waveSize follows tapShoutSize, and further down holdDamage
        // and holdShockwaveIntervalTicks copy their stored settings.
        waveSize = tapShoutSize;
        travelDistance = validNonNegative(travelDistance, 24.0);
        // Chosen so that travelDistance * rangeMultiplier equals tapShoutRange: at defaults 16.8 /
        // 24.0 = 0.7. A zero travelDistance gives 0.0 rather than a division by zero.
        rangeMultiplier = travelDistance <= 0.0
                ? 0.0 : tapShoutRange / travelDistance;
        cooldownTicks = validPositive(cooldownTicks, 12);
        quickDamageMultiplier = validNonNegative(quickDamageMultiplier, 0.5);
        // At defaults 20.0 / 0.5 = 40.0, so damage times quickDamageMultiplier gives back the
        // configured tap damage; the 0.0001 floor turns a zero multiplier into 20.0 / 0.0001 =
        // 200000.0 instead of dividing by zero.
        damage = tapShoutDamage / Math.max(0.0001, quickDamageMultiplier);
        holdDamage = holdShoutDamage;
        holdKnockback = validNonNegative(holdKnockback, 0.225);
        // These exact old values are replaced after the range check, so either one ends as 0.225.
        if (holdKnockback == 1.15 || holdKnockback == 0.45) holdKnockback = 0.225;
        shockwaveSlownessTicks = validPositive(shockwaveSlownessTicks, 40);
        shockwaveSlownessAmplifier = Math.max(0, shockwaveSlownessAmplifier);

        // Energy capacity is kept at 1.0 or more, so 0.25 becomes 1.0.
        maximumEnergy = Math.max(1.0, validNonNegative(maximumEnergy, 100.0));
        tapEnergyCost = validNonNegative(tapEnergyCost, 20.0);
        holdEnergyCost = validNonNegative(holdEnergyCost, 5.0);
        if (holdEnergyCost == 10.0) holdEnergyCost = 5.0;
        holdShockwaveIntervalTicks = holdShoutFrequencyTicks;
        depletionDelayTicks = validPositive(depletionDelayTicks, 60);
        depletedRechargePerSecond =
                validNonNegative(depletedRechargePerSecond, 25.0);
        if (depletedRechargePerSecond == 20.0) depletedRechargePerSecond = 25.0;
        idleRechargePerSecond = validNonNegative(idleRechargePerSecond, 10.0);
        idleRechargeDelayTicks = validPositive(idleRechargeDelayTicks, 40);
    }

    @Override
    public void save() {
        // Validating first means the file holds bounded values and the derived fields match what
        // was written; a write failure is only logged and the in-memory values stay in use.
        validate();
        try {
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            TheBoysMod.LOGGER.warn("Could not save father speech configuration to {}.", PATH, exception);
        }
    }
}
