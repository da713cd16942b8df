/*
 * Holds the client's visual effect settings and stores them as pretty-printed JSON in the loader's
 * config directory. One static instance is read through get; load replaces it from disk, reset
 * replaces it with defaults and writes it, and save writes whichever instance is current. Each
 * Level carries a multiplier (1, 0.5 or 0) that the multiplier getters return, and allowParticle
 * turns REDUCED into a stable per-key half of particles.
 */
package lorvalin.compoundv.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public final class VisualEffectsConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final Path PATH = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("compoundv-visual-effects.json");

    /**
     * Starts as defaults, so get never returns null, even before load runs.
     */
    private static VisualEffectsConfig instance = defaults();

    public Level screenshake = Level.ON;
    public Level afterimages = Level.ON;
    public Level particles = Level.ON;
    public Level aerodynamicVfx = Level.ON;

    public boolean screenDistortion = true;
    public boolean blood = true;

    public boolean dynamicFov = true;

    private VisualEffectsConfig() {
    }

    public static void load() {
        // A missing file is created with the default values.
        if (!Files.isRegularFile(PATH)) {
            instance = defaults();
            save();
            return;
        }

        try (Reader reader = Files.newBufferedReader(PATH)) {
            VisualEffectsConfig loaded = GSON.fromJson(reader, VisualEffectsConfig.class);
            // Gson yields null for an empty file; that case also falls back to defaults.
            instance = loaded == null ? defaults() : loaded;
            instance.sanitize();
        } catch (IOException | RuntimeException ignored) {
            instance = defaults();
        }
    }

    public static VisualEffectsConfig get() {
        return instance;
    }

    public static void reset() {
        instance = defaults();
        save();
    }

    public static void save() {
        try {
            // The parent directory is created first; write failures are dropped silently, so the
            // in-memory values still apply for the session.
            Files.createDirectories(PATH.getParent());

            try (Writer writer = Files.newBufferedWriter(PATH)) {
                GSON.toJson(instance, writer);
            }
        } catch (IOException ignored) {
        }
    }

    public float screenshakeMultiplier() {
        return screenshake.multiplier;
    }

    public float afterimageMultiplier() {
        return afterimages.multiplier;
    }

    public float particleMultiplier() {
        return particles.multiplier;
    }

    public float aerodynamicVfxMultiplier() {
        return aerodynamicVfx.multiplier;
    }

    public boolean allowParticle(long key) {
        // ON allows every key, REDUCED only keys whose mixed value has a zero low bit (about half,
        // and always the same half for a given key), OFF none.
        return particles == Level.ON
                || particles == Level.REDUCED && (mix(key) & 1L) == 0L;
    }

    private void sanitize() {
        // An enum name Gson cannot match, or an explicit null, leaves a field null, and each such
        // field falls back to ON; the booleans need no check.
        if (screenshake == null) screenshake = Level.ON;
        if (afterimages == null) afterimages = Level.ON;
        if (particles == null) particles = Level.ON;
        if (aerodynamicVfx == null) aerodynamicVfx = Level.ON;
    }

    private static VisualEffectsConfig defaults() {
        return new VisualEffectsConfig();
    }

    // 64-bit finalizer so that reduced particles are thinned out evenly but deterministically per key
    private static long mix(long value) {
        value ^= value >>> 33;
        // Products wrap modulo 2^64, as Java long arithmetic does.
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        return value ^ (value >>> 33);
    }

    @Environment(EnvType.CLIENT)
    public enum Level {
        ON(1.0f),
        REDUCED(0.5f),
        OFF(0.0f);

        private final float multiplier;

        Level(float multiplier) {
            this.multiplier = multiplier;
        }

        public Level next() {
            // Cycles ON to REDUCED to OFF and back to ON.
            return switch (this) {
                case ON -> REDUCED;
                case REDUCED -> OFF;
                case OFF -> ON;
            };
        }
    }
}
