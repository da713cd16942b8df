/*
 * Checks the start from inside the shared host. It confirms that both initialisers ran, that a
 * default config file with content was written for every registered power, and that the player's
 * power can be read, granted and read again through commands. Command replies are compared by
 * slicing the host's printed lines from a remembered index, so output from other tests does not
 * matter. Powers are revoked before the commands and again afterwards, and lingering effects are
 * cleared.
 */
package lorvalin.compoundv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.config.PowerConfigRegistry;
import lorvalin.compoundv.entity.ModEntities;
import lorvalin.compoundv.power.PowerManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;

/** The start as the README runs it: both entrypoints, the server, the player Dev and their commands. */
class StartTest {
    @Test
    void startRunsBothEntrypointsWritesDefaultConfigsAndAnswersThePlayersCommands() throws Exception {
        // TestHost.get starts the host only on its first call, and later tests in the same JVM
        // reuse it, so state left by other tests may be present.
        Host host = TestHost.get();
        // ThirdImpactCommands registers last in onInitialize, the ability proxy's renderer last in onInitializeClient.
        assertNotNull(host.server().method_3734().method_9235().getRoot().getChild("thirdimpact"));
        assertNotNull(EntityRendererRegistry.get(ModEntities.END_CRYSTAL_ABILITY_PROXY));

        Path configDir = FabricLoader.getInstance().getConfigDir();
        assertTrue(Files.isRegularFile(configDir.resolve("compoundv-visual-effects.json")));
        Path configs = configDir.resolve("compoundv");
        // The registry is expected to hold 37 power configs; adding or removing a power changes
        // this number.
        assertEquals(37, PowerConfigRegistry.entries().size());
        for (PowerConfigRegistry.Entry entry : PowerConfigRegistry.entries()) {
            // Each entry's file in the compoundv folder must parse as a JSON object with at least
            // one key; a missing file or a non-object fails the test.
            JsonObject written = JsonParser.parseString(Files.readString(configs.resolve(entry.fileName()))).getAsJsonObject();
            assertTrue(written.size() > 0, entry.fileName());
        }

        PowerManager.revokeAll(host.player());
        // The printed-line count is remembered so that only this test's three command replies are
        // compared.
        int before = host.printed().size();
        host.run("/compound activePower Dev get");
        host.run("/grantpower homelander Dev");
        host.run("/compound activePower Dev get");
        List<String> lines = host.printed().subList(before, host.printed().size());
        // With no power, the query names none with 0, 0; once homelander is granted, the same
        // query reports it with 100, 0.
        assertEquals(List.of(
                "command.compoundv.power.current[Dev, command.compoundv.power.none, 0, 0]",
                "command.compoundv.power.set_entities[1, power.compoundv.homelander]",
                "command.compoundv.power.current[Dev, power.compoundv.homelander, 100, 0]"), lines);
        PowerManager.revokeAll(host.player());
        // The power's passive effects outlast it.
        host.player().method_6012();
    }
}
