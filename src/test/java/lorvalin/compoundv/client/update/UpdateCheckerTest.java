/*
 * Runs the update check against a local UpdateServer that serves two JSON answers, modrinth.json
 * and curseforge.json, from a temporary folder. Each test writes both answers and resets the
 * checker's private handled flag. It then registers the checker, opens a title screen and fires
 * end-of-tick events until handled is true or ten seconds pass. The screen left current is what
 * the test reads. A newer version from either host must open an UpdateAvailableScreen, whose
 * private update record holds the newest version, its changelog and the answering sources; same or
 * older versions leave the title screen.
 */
package lorvalin.compoundv.client.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import host.UpdateServer;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.update.UpdateVersionResolver;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckerTest {
    /**
     * The installed mod's version from the loader's metadata, so answers can name exactly the
     * version already running.
     */
    private static final String INSTALLED = FabricLoader.getInstance().getModContainer("compoundv").orElseThrow()
            .getMetadata().getVersion().getFriendlyString();

    @TempDir
    static Path versions;
    private static UpdateServer server;
    private static class_310 client;

    @BeforeAll
    static void startServer() throws Exception {
        server = UpdateServer.start(versions);
        TestHost.get();
        client = class_310.method_1551();
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    @Test
    void newerVersionOpensTheScreenWithItsChangelog() throws Exception {
        UpdateVersionResolver.Result update = shown(check(
                "[{\"version_number\":\"" + INSTALLED + "\",\"changelog\":\"old\"},"
                        + "{\"version_number\":\"9.0.0\",\"changelog\":\"# Nine\\nFaster flight\"}]",
                curseFile("9.0.0")));
        assertEquals("9.0.0", update.newestVersion().getFriendlyString());
        assertEquals("# Nine\nFaster flight", update.changelog());
        // Both hosts report 9.0.0, so both are listed as sources.
        assertEquals(2, update.sources().size());
    }

    @Test
    void sameOrOlderVersionOpensNothing() throws Exception {
        class_437 screen = check("[{\"version_number\":\"" + INSTALLED + "\"},{\"version_number\":\"0.1.0\"}]",
                curseFile(INSTALLED));
        assertInstanceOf(class_442.class, screen);
    }

    @Test
    void malformedAnswerIsIgnoredAndTheOtherHostStillCounts() throws Exception {
        // The Modrinth answer is cut off partway through, so only the CurseForge file name gives
        // 9.1.0, and with no usable Modrinth entry the changelog is empty.
        UpdateVersionResolver.Result update = shown(check("[{\"version_number\":", curseFile("9.1.0")));
        assertEquals("9.1.0", update.newestVersion().getFriendlyString());
        assertEquals("", update.changelog());
    }

    private static String curseFile(String version) {
        // Only the file name carries the version, as in compoundv-9.0.0.jar for 9.0.0.
        return "{\"files\":[{\"name\":\"compoundv-" + version + ".jar\"}]}";
    }

    /** Hands the server both answers, runs a fresh check and ticks the client on the title screen until it is done,
     * then closes the screen it shows. */
    private static class_437 check(String modrinth, String curseForge) throws Exception {
        Files.writeString(versions.resolve("modrinth.json"), modrinth);
        Files.writeString(versions.resolve("curseforge.json"), curseForge);
        Field handled = UpdateChecker.class.getDeclaredField("handled");
        handled.setAccessible(true);
        // Setting handled back to false lets the next register run a fresh check, and the loop
        // below waits for it to become true again.
        handled.setBoolean(null, false);
        UpdateChecker.register();
        client.method_1507(new class_442(false));
        // Polls every 10 ms for at most 10 seconds; on timeout the loop just ends and whatever
        // screen is current is returned, so the assertions report what was shown.
        for (long end = System.currentTimeMillis() + 10_000; !handled.getBoolean(null) && System.currentTimeMillis() < end; ) {
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            Thread.sleep(10);
        }
        class_437 shown = client.field_1755;
        // Closing the shown screen keeps an update screen from lingering into the next test.
        client.method_1507(null);
        return shown;
    }

    private static UpdateVersionResolver.Result shown(class_437 screen) throws Exception {
        Field update = UpdateAvailableScreen.class.getDeclaredField("update");
        update.setAccessible(true);
        return (UpdateVersionResolver.Result) update.get(assertInstanceOf(UpdateAvailableScreen.class, screen));
    }
}
