/*
 * Holds the tunable settings for the Hughie power, read from a JSON file under the loader's config
 * directory and published through a static instance that current() returns. load() parses the file
 * when present, moves an old targeted range value to the newer default, clamps everything with
 * validate(), publishes the result and writes it back, so fields missing from the file are added
 * on disk. If reading or parsing fails, fresh defaults are published and nothing is written,
 * leaving the broken file as it is. save() validates before writing, so a saved file never holds
 * values outside the ranges validate() enforces.
 */
package lorvalin.compoundv.hughie;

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

public final class HughieConfig implements LivePowerConfig {
    public int resistanceLevel = 2;
    public int strengthLevel = 2;
    public int regenerationLevel = 2;
    public double maximumEnergy = 100.0;
    public double teleportEnergyCost = 5.0;
    public double randomTeleportEnergyCost = 3.0;
    public double targetedTeleportEnergyCost = 10.0;
    public double idleRechargePerSecond = 10.0;
    public double teleportRange = 10.0;
    public double randomTeleportRadius = 8.0;
    public double targetedTeleportRange = 90.0;
    public double empoweredTeleportRange = 15.0;
    public double empoweredTargetedTeleportRange = 120.0;
    public int cooldownTicks = 2;
    public boolean dropItemsOnTeleport = true;
    public boolean autoTeleportOnDamage = true;
    public double autoTeleportEnergyCost = 5.0;
    public int autoDodgeCooldownTicks = 0;
    public boolean enableSmoothTeleport = true;
    public int smoothTeleportDurationMs = 120;

    /**
     * Pretty printing keeps the saved file readable and hand-editable.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("compoundv").resolve("hughie.json");
    /**
     * Starts as defaults so current() returns a usable instance even before load() has run.
     */
    private static HughieConfig current = new HughieConfig();

    public static HughieConfig load() {
        HughieConfig config = new HughieConfig();
        try {
            Files.createDirectories(PATH.getParent());
            if (Files.exists(PATH)) {
                try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    // Presence has to be checked on the raw JSON, because Gson builds the object
                    // through the no-arg constructor and fills absent keys with the field
                    // defaults, which hides whether the key was there.
                    boolean predatesEmpoweredRanges = !json.has("empoweredTargetedTeleportRange");
                    HughieConfig loaded = GSON.fromJson(json, HughieConfig.class);
                    // A null result leaves the default instance in place.
                    if (loaded != null) {
                        // Files written before the empowered ranges existed still carry the old targeted default of 60.
                        if (predatesEmpoweredRanges && loaded.targetedTeleportRange == 60.0D) {
                            loaded.targetedTeleportRange = 90.0D;
                        }
                        config = loaded;
                    }
                }
            }
            // Runs on either the loaded or the default instance, so the published config is always
            // clamped.
            config.validate();
        } catch (IOException | RuntimeException exception) {
            TheBoysMod.LOGGER.warn("Could not load Hughie configuration from {}. Using defaults.", PATH, exception);
            config = new HughieConfig();
            current = config;
            return config;
        }
        current = config;
        // Rewriting the file records corrected values and any fields the file lacked.
        config.save();
        return config;
    }

    public static HughieConfig current() {
        return current;
    }

    @Override
    public void validate() {
        resistanceLevel = PassiveEffectConfig.level(resistanceLevel, 2);
        strengthLevel = PassiveEffectConfig.level(strengthLevel, 2);
        regenerationLevel = PassiveEffectConfig.level(regenerationLevel, 2);
        // A zero maximum survives nonNegative and is then raised to 1, while -5 or NaN falls back
        // to 100.
        maximumEnergy = Math.max(1.0D, nonNegative(maximumEnergy, 100.0D));
        teleportEnergyCost = nonNegative(teleportEnergyCost, 5.0D);
        randomTeleportEnergyCost = nonNegative(randomTeleportEnergyCost, 3.0D);
        targetedTeleportEnergyCost = nonNegative(targetedTeleportEnergyCost, 10.0D);
        idleRechargePerSecond = nonNegative(idleRechargePerSecond, 10.0D);
        teleportRange = nonNegative(teleportRange, 10.0D);
        randomTeleportRadius = nonNegative(randomTeleportRadius, 8.0D);
        targetedTeleportRange = nonNegative(targetedTeleportRange, 90.0D);
        empoweredTeleportRange = nonNegative(empoweredTeleportRange, 15.0D);
        empoweredTargetedTeleportRange = nonNegative(empoweredTargetedTeleportRange, 120.0D);
        // Negative tick counts clamp to 0 instead of reverting to the default, unlike the double
        // settings.
        cooldownTicks = Math.max(0, cooldownTicks);
        autoTeleportEnergyCost = nonNegative(autoTeleportEnergyCost, 5.0D);
        autoDodgeCooldownTicks = Math.max(0, autoDodgeCooldownTicks);
        // Clamped to 10..2000 ms, so 5 becomes 10 and 5000 becomes 2000.
        smoothTeleportDurationMs = Math.max(10, Math.min(2000, smoothTeleportDurationMs));
    }

    @Override
    public void save() {
        validate();
        try {
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            TheBoysMod.LOGGER.warn("Could not save Hughie configuration to {}.", PATH, exception);
        }
    }

    private static double nonNegative(double value, double fallback) {
        // Zero is kept, while negative, NaN or infinite values return the fallback; for example -3
        // with fallback 5 gives 5.
        return Double.isFinite(value) && value >= 0.0D ? value : fallback;
    }
}
