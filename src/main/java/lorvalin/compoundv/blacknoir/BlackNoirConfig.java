/*
 * Holds Black Noir's tunable power values, reads them from compoundv/black_noir.json in the game
 * config directory with Gson, and keeps one shared instance that current() returns. load() reads
 * the file or starts from defaults, passes the result through validate(), publishes it as the
 * shared instance and writes it back through save(). A read or validation failure publishes fresh
 * defaults instead and writes nothing. Transient fields never come from the file, so they keep
 * their initializer values except where validate() copies them from a saved field.
 */
package lorvalin.compoundv.blacknoir;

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

public final class BlackNoirConfig implements LivePowerConfig {
    public int resistanceLevel = 2;
    public int strengthLevel = 3;
    public int regenerationLevel = 2;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir()
        .resolve("compoundv").resolve("black_noir.json");
    /**
     * Defaults until load() runs; each load replaces this reference rather than changing the old
     * instance.
     */
    private static BlackNoirConfig current = new BlackNoirConfig();

    public double blockCounterDamageBoost = 5.0;
    public int autoDodgeCooldownTicks = 30;
    public double blockDamageLimit = 30.0;
    public int blockPressureResetTicks = 10;
    public boolean canWallClimb = true;
    public int combatLockDurationTicks = 200;
    public int reactiveBlockWindowTicks = 10;
    public int reactiveBlockCooldownTicks = 20;
    public boolean empoweredAttacksStayQuiet = true;
    public double empoweredBlockCapacityMultiplier = 2.0;
    // Transient fields are not written to black_noir.json.
    public transient double quietSneakstrikeMultiplier = 2.0;
    /**
     * Field initializers run in declaration order, so this takes combatLockDurationTicks' default
     * of 200 at construction; validate() later copies the loaded value over it.
     */
    public transient int combatLockTicks = combatLockDurationTicks;
    public transient double dodgeSpeed = 1.0;
    public transient double combatSpeedBonus = 0.05;
    public transient int jumpBoostAmplifier = 1;
    public transient double swordBlockDamageMultiplier = 0.50;
    public transient double quietWallClimbSpeed = 0.2;
    public transient double quietSafeFallDistance = 15.0;
    public transient double quietExcessFallDamageMultiplier = 0.7;
    /**
     * Starts as blockCounterDamageBoost's default of 5.0, because that field is declared earlier;
     * validate() keeps the two equal after loading.
     */
    public transient double swordBlockCounterDamageBonus = blockCounterDamageBoost;

    public static BlackNoirConfig load() {
        // Starting from defaults means a missing file still yields a complete config.
        BlackNoirConfig loaded = new BlackNoirConfig();
        try {
            Files.createDirectories(PATH.getParent());
            if (Files.exists(PATH)) {
                try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
                    var fromDisk = GSON.fromJson(reader, BlackNoirConfig.class);
                    // Gson returns null for an empty file, which keeps the defaults.
                    if (fromDisk != null) {
                        // A stored limit of exactly 10.0 is read as 30.0 before validation, so
                        // that value cannot stay in the file.
                        if (fromDisk.blockDamageLimit == 10.0) fromDisk.blockDamageLimit = 30.0;
                        loaded = fromDisk;
                    }
                }
            }
            loaded.validate();
        } catch (IOException | RuntimeException exception) {
            // Gson reports malformed JSON as a RuntimeException, so a broken file also ends up
            // here. The broken file is left as it is.
            TheBoysMod.LOGGER.warn("Could not load Black Noir configuration from {}. Using defaults.", PATH, exception);
            // The partly parsed instance is discarded, so even fields that read correctly fall
            // back to defaults, and save() is skipped.
            loaded = new BlackNoirConfig();
            current = loaded;
            return loaded;
        }
        current = loaded;
        // A successful load rewrites the file, so values replaced by validate() and fields missing from
        // the file get persisted.
        loaded.save();
        return loaded;
    }

    public static BlackNoirConfig current() {
        return current;
    }

    @Override
    public void validate() {
        resistanceLevel = PassiveEffectConfig.level(resistanceLevel, 2);
        strengthLevel = PassiveEffectConfig.level(strengthLevel, 3);
        regenerationLevel = PassiveEffectConfig.level(regenerationLevel, 2);
        // validRange replaces an out-of-range or non-finite value with the default instead of
        // clamping it: a blockDamageLimit of 1500 becomes 30.0, not 1000.0.
        quietSneakstrikeMultiplier = validRange(quietSneakstrikeMultiplier, 2.0, 1.0, 10.0);
        blockCounterDamageBoost = validRange(blockCounterDamageBoost, 5.0, 0.0, 100.0);
        // Tick counts are clamped instead: a cooldown of 0 or less becomes 1, while the combat
        // lock may be 0.
        autoDodgeCooldownTicks = Math.max(1, autoDodgeCooldownTicks);
        blockDamageLimit = validRange(blockDamageLimit, 30.0, 0.0, 1000.0);
        blockPressureResetTicks = Math.max(1, blockPressureResetTicks);
        combatLockDurationTicks = Math.max(0, combatLockDurationTicks);
        reactiveBlockWindowTicks = Math.max(1, reactiveBlockWindowTicks);
        reactiveBlockCooldownTicks = Math.max(1, reactiveBlockCooldownTicks);
        empoweredBlockCapacityMultiplier = validRange(empoweredBlockCapacityMultiplier, 2.0, 1.0, 10.0);
        // Derived transient copies are refreshed from the validated saved values.
        combatLockTicks = combatLockDurationTicks;
        dodgeSpeed = validRange(dodgeSpeed, 1.0, 0.0, 10.0);
        combatSpeedBonus = validRange(combatSpeedBonus, 0.05, 0.0, 1.0);
        // Clamped to 0..4, so 7 becomes 4 and -2 becomes 0.
        jumpBoostAmplifier = Math.max(0, Math.min(4, jumpBoostAmplifier));
        swordBlockDamageMultiplier = validRange(swordBlockDamageMultiplier, 0.50, 0.0, 1.0);
        quietWallClimbSpeed = validRange(quietWallClimbSpeed, 0.2, 0.0, 2.0);
        quietSafeFallDistance = validRange(quietSafeFallDistance, 15.0, 0.0, 256.0);
        quietExcessFallDamageMultiplier = validRange(quietExcessFallDamageMultiplier, 0.7, 0.0, 1.0);
        swordBlockCounterDamageBonus = blockCounterDamageBoost;
    }

    @Override
    public void save() {
        // Validating first means values changed in memory are brought into range before they are
        // written.
        validate();
        try {
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException exception) {
            // Write failures are only logged; the in-memory values stay in use.
            TheBoysMod.LOGGER.warn("Could not save Black Noir configuration to {}.", PATH, exception);
        }
    }

    private static double validRange(double value, double fallback, double minimum, double maximum) {
        // NaN and infinities fail the finite check and fall back; both bounds are inclusive.
        return Double.isFinite(value) && value >= minimum && value <= maximum ? value : fallback;
    }
}
