/*
 * Each test either opens VisualEffectsSettingsScreen with open and clicks its buttons by label
 * through host.run, or writes FILE and calls VisualEffectsConfig.load. saved() parses FILE afresh
 * on every call, so the asserts see what reached disk, not only the in-memory config.
 * resetAndClose restores the defaults and closes the screen, so no test starts from another's
 * settings.
 */
package lorvalin.compoundv.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.client.config.VisualEffectsConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_433;
import net.minecraft.class_437;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The visual effects settings screen: each click cycles or toggles a setting and saves it; Reset and Done. */
class VisualEffectsSettingsScreenTest {
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("compoundv-visual-effects.json");
    private final Host host = TestHost.get();
    private final class_310 client = class_310.method_1551();

    @AfterEach
    void resetAndClose() {
        VisualEffectsConfig.reset();
        client.method_1507(null);
    }

    @Test
    void clicksCycleLevelsAndToggleSwitchesAndEachIsSavedAtOnce() throws Exception {
        open(null);
        // Each click must name the label currently shown, so the ON, REDUCED, OFF, ON sequence
        // also checks that each label follows the saved level.
        host.run("click Screenshake: ON");
        assertEquals("REDUCED", saved().get("screenshake").getAsString());
        host.run("click Screenshake: REDUCED");
        assertEquals("OFF", saved().get("screenshake").getAsString());
        host.run("click Screenshake: OFF");
        assertEquals("ON", saved().get("screenshake").getAsString());
        host.run("click Blood: ON");
        // Blood is a switch: one click from ON saves false.
        assertEquals(false, saved().get("blood").getAsBoolean());
        // The in-memory config agrees with the file: screenshake is back to ON after its full
        // cycle.
        assertEquals(VisualEffectsConfig.Level.ON, VisualEffectsConfig.get().screenshake);
        assertEquals(false, VisualEffectsConfig.get().blood);
    }

    @Test
    void resetRestoresTheDefaultsOnScreenAndDoneGoesBackToTheParent() throws Exception {
        class_437 parent = new class_433(true);
        open(parent);
        host.run("click Particles: ON");
        host.run("click Screen Distortion: ON");
        // Reset writes the defaults even for the two settings just changed: particles goes back to
        // ON and screenDistortion back to true.
        host.run("click Reset");
        assertEquals("ON", saved().get("particles").getAsString());
        assertEquals(true, saved().get("screenDistortion").getAsBoolean());
        // The labels show the reset values: the next click starts the cycle again.
        host.run("click Particles: ON");
        // Because the file is deleted here, the REDUCED read after Done shows that Done writes the
        // file again.
        Files.delete(FILE);
        host.run("click Done");
        assertSame(parent, client.field_1755);
        assertEquals("REDUCED", saved().get("particles").getAsString());
    }

    @Test
    void unknownLevelsInTheFileLoadAsOnAndTheRestIsKept() throws Exception {
        // EXTREME is not a level and afterimages is absent, so both load as ON, while the
        // particles and blood values are kept.
        Files.writeString(FILE, "{\"screenshake\": \"EXTREME\", \"particles\": \"OFF\", \"blood\": false}");
        VisualEffectsConfig.load();
        assertEquals(VisualEffectsConfig.Level.ON, VisualEffectsConfig.get().screenshake);
        assertEquals(VisualEffectsConfig.Level.ON, VisualEffectsConfig.get().afterimages);
        assertEquals(VisualEffectsConfig.Level.OFF, VisualEffectsConfig.get().particles);
        assertEquals(false, VisualEffectsConfig.get().blood);
    }

    private void open(class_437 parent) {
        client.method_1507(new VisualEffectsSettingsScreen(parent));
    }

    private static JsonObject saved() throws Exception {
        return JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
    }
}
