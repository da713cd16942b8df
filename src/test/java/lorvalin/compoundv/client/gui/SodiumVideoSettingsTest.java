/*
 * Sets FabricLoaderImpl.OPTIONAL_MODS_PROPERTY to choose which optional mods count as loaded, then
 * opens the game's options screen and clicks its video settings button through openVideoSettings.
 * With sodium listed, the button leads to SodiumOptionsGUI, which must hold exactly one visual
 * effects page. With sodiumoptionsapi also listed, that page carries the compoundv:visual_effects
 * id. With neither, the game's class_446 list opens VisualEffectsSettingsScreen. The property is
 * cleared after each test, so a test that never sets it sees neither mod.
 */
package lorvalin.compoundv.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.google.gson.JsonParser;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.client.config.VisualEffectsConfig;

import java.nio.file.Files;
import java.util.List;

import me.jellysquid.mods.sodium.client.gui.SodiumOptionsGUI;
import me.jellysquid.mods.sodium.client.gui.options.Option;
import me.jellysquid.mods.sodium.client.gui.options.OptionGroup;
import me.jellysquid.mods.sodium.client.gui.options.OptionPage;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_429;
import net.minecraft.class_437;
import net.minecraft.class_446;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import toni.sodiumoptionsapi.util.IOptionGroupIdAccessor;

/** The visual effects settings from the game's video settings button: the game's screen, Sodium's, Sodium's with its Options API. */
class SodiumVideoSettingsTest {
    private final Host host = TestHost.get();
    private final class_310 client = class_310.method_1551();

    @AfterEach
    void unloadSodiumAndCloseTheScreen() {
        System.clearProperty(FabricLoaderImpl.OPTIONAL_MODS_PROPERTY);
        client.method_1507(null);
    }

    @Test
    void withSodiumTheVideoSettingsShowThePageOnceAndSaveItsSettingsToTheConfigFile() throws Exception {
        System.setProperty(FabricLoaderImpl.OPTIONAL_MODS_PROPERTY, "sodium");
        SodiumOptionsGUI screen = assertInstanceOf(SodiumOptionsGUI.class, openVideoSettings());
        OptionPage page = visualEffectsPage(screen);
        @SuppressWarnings("unchecked")
        Option<Boolean> blood = (Option<Boolean>) page.getGroups().stream().map(OptionGroup::getOptions).flatMap(List::stream)
                .filter(option -> option.getName().getString().equals("options.compoundv.blood")).findFirst().orElseThrow();
        // Flipping whatever value is current lets the check hold from either starting state.
        boolean before = VisualEffectsConfig.get().blood;
        try {
            blood.setValue(!before);
            // applyChanges is the step before the file read; the JSON's blood field must then hold
            // the flipped value.
            screen.applyChanges();
            String saved = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("compoundv-visual-effects.json"));
            assertEquals(!before, JsonParser.parseString(saved).getAsJsonObject().get("blood").getAsBoolean());
        } finally {
            // Restores and saves the old value even if the asserts fail, so the config file is
            // left as it was found.
            VisualEffectsConfig.get().blood = before;
            VisualEffectsConfig.save();
        }
    }

    @Test
    void withSodiumOptionsApiThePageArrivesThroughItsEventWithItsId() {
        System.setProperty(FabricLoaderImpl.OPTIONAL_MODS_PROPERTY, "sodium,sodiumoptionsapi");
        // What the client start does when the API is loaded (this JVM started without it).
        SodiumVisualEffectsPage.registerOptionsApi();
        SodiumOptionsGUI screen = assertInstanceOf(SodiumOptionsGUI.class, openVideoSettings());
        // The page is read through IOptionGroupIdAccessor, whose sodiumOptionsAPI$getId returns
        // the id attached through the API's event.
        assertEquals(new class_2960("compoundv", "visual_effects"), ((IOptionGroupIdAccessor) visualEffectsPage(screen)).sodiumOptionsAPI$getId());
    }

    @Test
    void withoutSodiumTheGamesVideoSettingsOpenTheVisualEffectsScreen() {
        class_437 screen = assertInstanceOf(class_446.class, openVideoSettings());
        // The entry is the first widget of the list (the stand-in's view distance has none), left at its top (y 32).
        screen.method_25402(screen.field_22789 / 2.0D - 80.0D, 42.0D, 0);
        assertInstanceOf(VisualEffectsSettingsScreen.class, client.field_1755);
    }

    /** Opens the game's options screen and clicks its video settings button. */
    private class_437 openVideoSettings() {
        // The options screen gets a null parent and the client's field_1690.
        client.method_1507(new class_429(null, client.field_1690));
        class_437 options = client.field_1755;
        // The video settings button is hit 80 pixels left of centre, at a sixth of the height plus
        // 52; a 240-pixel-high screen gives y 92.
        options.method_25402(options.field_22789 / 2.0D - 80.0D, options.field_22790 / 6 + 52.0D, 0);
        return client.field_1755;
    }

    /** The screen's one visual effects page. */
    private static OptionPage visualEffectsPage(SodiumOptionsGUI screen) {
        List<OptionPage> pages = screen.getPages().stream()
                .filter(page -> page.getName().getString().equals(VisualEffectsSettingsScreen.menuTitle().getString())).toList();
        assertEquals(1, pages.size());
        return pages.get(0);
    }
}
