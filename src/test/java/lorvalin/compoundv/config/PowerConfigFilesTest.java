/*
 * For Harper, Jetstreak, Love Sausage and The Deep, checks that the JSON file under the config
 * directory's compoundv folder equals a default-constructed instance as Gson serializes it. It
 * then edits one setting in that file, calls load, and expects the loaded object to carry the new
 * value and to be what current returns. Each case puts the previous current instance back and
 * saves it in a finally block, so the file and the live settings are restored even when an
 * assertion fails.
 */
package lorvalin.compoundv.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.deep.DeepConfig;
import lorvalin.compoundv.harper.HarperConfig;
import lorvalin.compoundv.jetstreak.JetstreakConfig;
import lorvalin.compoundv.lovesausage.LoveSausageConfig;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;

/** The config files of Harper, Jetstreak, Love Sausage and The Deep, as the mod writes and reads them. */
class PowerConfigFilesTest {
    /**
     * A Gson with default settings; its tree of a fresh instance is what the written file must
     * equal, field for field.
     */
    private static final Gson GSON = new Gson();

    /**
     * setting names a public field of type that is read reflectively after load; changed is
     * compared as a double, so an int such as 600 matches a stored 600.0.
     */
    private record Case(String file, Class<? extends LivePowerConfig> type, Supplier<LivePowerConfig> load,
                        Supplier<LivePowerConfig> current, String setting, Number changed) {
    }

    @Test
    void startupWritesDefaultsAndLoadReadsBackAChangedValue() throws Exception {
        // Called for its side effect of starting the shared host, which the test relies on to have
        // written the default files.
        TestHost.get();
        for (Case c : List.of(
                new Case("harper.json", HarperConfig.class, HarperConfig::load, HarperConfig::current, "copyDurationTicks", 600),
                new Case("jetstreak.json", JetstreakConfig.class, JetstreakConfig::load, JetstreakConfig::current, "flightSpeed", 7.5),
                new Case("love_sausage.json", LoveSausageConfig.class, LoveSausageConfig::load, LoveSausageConfig::current, "lashDamage", 20.0),
                new Case("deep.json", DeepConfig.class, DeepConfig::load, DeepConfig::current, "maxControlled", 4))) {
            Path path = FabricLoader.getInstance().getConfigDir().resolve("compoundv").resolve(c.file());
            JsonObject written = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            // The reflective no-argument constructor means each config type needs one.
            assertEquals(GSON.toJsonTree(c.type().getDeclaredConstructor().newInstance()), written, c.file());

            // Captured before load can replace it, so the finally block can reinstate it.
            LivePowerConfig original = c.current().get();
            try {
                // addProperty overwrites the existing member of the same name, leaving the other
                // settings at their written defaults.
                written.addProperty(c.setting(), c.changed());
                Files.writeString(path, written.toString());
                LivePowerConfig loaded = c.load().get();

                assertEquals(c.changed().doubleValue(), ((Number) c.type().getField(c.setting()).get(loaded)).doubleValue(), c.file());
                // load must also install its result as the current instance; equality here follows
                // the type's equals.
                assertEquals(loaded, c.current().get(), c.file());
            } finally {
                // The private static field named current is set directly, then saved, so the file
                // on disk matches the reinstated settings again.
                Field current = c.type().getDeclaredField("current");
                current.setAccessible(true);
                current.set(null, original);
                original.save();
            }
        }
    }
}
