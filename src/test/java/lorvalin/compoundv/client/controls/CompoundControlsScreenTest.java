/*
 * Drives CompoundControlsScreen through the test host the way a player does. open grants a power,
 * goes through the game menu and builds a CompoundMenuLayout for the screen's size. click, x and y
 * then turn layout rectangles into screen points at their centres. Tests check PowerKeyBindings,
 * the saved options.txt and compoundv/ability_orders.json, and the player's PlayerPowerData. Key
 * bindings, files and power data outlive a test, so closeAndRestore closes the screen, puts
 * ability 3 back on R, resets the beam colour and eye profile, sends a snapshot and revokes all
 * powers.
 */
package lorvalin.compoundv.client.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.customization.CompoundCustomizationNetworking;
import lorvalin.compoundv.power.PlayerPowerData;
import lorvalin.compoundv.power.PowerManager;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The controls screen, opened from the game menu: rebinding an ability key, reordering abilities, the beam colour. */
class CompoundControlsScreenTest {
    /**
     * options.txt sits in this directory's parent, and the mod's own files sit under compoundv/
     * inside it.
     */
    private static final Path CONFIG = FabricLoader.getInstance().getConfigDir();
    /**
     * R is the binding ability 3 is expected to have before each test and gets back after it. K is
     * the key the tests rebind to.
     */
    private static final class_3675.class_306 R = class_3675.class_307.field_1668.method_1447(GLFW.GLFW_KEY_R);
    private static final class_3675.class_306 K = class_3675.class_307.field_1668.method_1447(GLFW.GLFW_KEY_K);
    private final Host host = TestHost.get();
    private final class_310 client = class_310.method_1551();
    private CompoundControlsScreen screen;
    private CompoundMenuLayout layout;

    @AfterEach
    void closeAndRestore() {
        client.method_1507(null);
        host.tick(2);
        PowerKeyBindings.setAbilityKey(3, R);
        PlayerPowerData data = PowerManager.getData(host.player());
        data.resetLaserColor();
        data.resetLaserEyeProfile();
        // Sent after the resets, so the snapshot carries the default colour and profile.
        CompoundCustomizationNetworking.sendSnapshot(host.player());
        PowerManager.revokeAll(host.player());
        host.tick(2);
    }

    @Test
    void clickingAKeyLabelThenPressingAKeyRebindsTheAbilityAndSavesTheOptions() throws Exception {
        open("homelander");
        // Badges count from zero and abilities from one: badge 2 is ability 3, which is saved as
        // key_key.compoundv.ability_3.
        click(CompoundMenuLayout.keyBadge(2));
        host.run("press key.keyboard.k");
        assertSame(K, PowerKeyBindings.boundKey(3));
        assertTrue(Files.readAllLines(CONFIG.getParent().resolve("options.txt")).contains("key_key.compoundv.ability_3:key.keyboard.k"));
    }

    @Test
    void escapeEndsTheCaptureAndBackspaceUnbinds() {
        open("homelander");
        click(CompoundMenuLayout.keyBadge(2));
        // Escape only ends the capture: the screen stays open and ability 3 keeps R.
        host.run("esc");
        assertSame(screen, client.field_1755);
        assertSame(R, PowerKeyBindings.boundKey(3));
        click(CompoundMenuLayout.keyBadge(2));
        host.run("press key.keyboard.backspace");
        // Backspace leaves the slot on class_3675.field_16237 instead of R.
        assertSame(class_3675.field_16237, PowerKeyBindings.boundKey(3));
    }

    @Test
    void aFreeSlotsKeyCannotBeRebound() {
        // Heat vision has no ability in slot three.
        open("heat_vision");
        click(CompoundMenuLayout.keyBadge(2));
        host.run("press key.keyboard.k");
        assertSame(R, PowerKeyBindings.boundKey(3));
    }

    @Test
    void draggingAnAbilityOntoAnotherSwapsThemAndSavesTheOrderForThePower() throws Exception {
        open("homelander");
        try {
            CompoundMenuLayout.Rect from = CompoundMenuLayout.abilityBody(0);
            CompoundMenuLayout.Rect to = CompoundMenuLayout.abilityRow(1);
            // Drags from the centre of ability 0's body to the centre of ability 1's row.
            host.run("drag " + x(from) + " " + y(from) + " " + x(to) + " " + y(to));
            assertEquals("grab", CompoundControlsData.currentLayout().abilities()[0].abilityId());
            // The saved order sits under orders, keyed by the power id, with grab moved to the
            // front ahead of laser_eyes.
            assertEquals("[\"grab\",\"laser_eyes\",\"ground_pound\",\"clap\"]",
                    JsonParser.parseString(Files.readString(CONFIG.resolve("compoundv/ability_orders.json"))).getAsJsonObject()
                            .getAsJsonObject("orders").get("compoundv:homelander").toString());
        } finally {
            // Runs whether or not the assertions pass, swapping displayed slots 1 and 2 before
            // later tests run.
            CompoundControlsData.swapDisplayedSlots(1, 2);
        }
    }

    @Test
    void aClickOnTheColourWheelReachesTheServerAndResetGivesTheDefaultBack() {
        open("homelander");
        host.run("click screen.compoundv.menu.category.customization");
        // Below the wheel's centre (90, 128): a yellowish green at full brightness.
        click(new CompoundMenuLayout.Rect(90, 154, 0, 0));
        PlayerPowerData data = PowerManager.getData(host.player());
        assertTrue(data.hasLaserColorOverride());
        int rgb = data.getLaserColorRgb(0);
        // Green (bits 8 to 15) must be at its full 0xFF. Red (bits 16 to 23) must exceed blue
        // (bits 0 to 7), and blue must be above zero.
        assertEquals(0xFF, (rgb >> 8) & 0xFF);
        assertTrue(((rgb >> 16) & 0xFF) > (rgb & 0xFF) && (rgb & 0xFF) > 0);
        // The client's beam colour must match the server's.
        assertEquals(rgb, CompoundCustomizationClient.laserRgb());

        host.run("click screen.compoundv.menu.customization.reset");
        assertFalse(data.hasLaserColorOverride());
    }

    @Test
    void aHexColourTypedIntoTheFieldAndEnterSetTheBeamColour() {
        open("homelander");
        host.run("click screen.compoundv.menu.category.customization");
        host.run("click screen.compoundv.menu.customization.hex");
        // Seven presses are as many characters as the field can hold: a # and six hex digits.
        for (int i = 0; i < 7; i++) host.run("press key.keyboard.backspace");
        host.run("type #12ab34");
        host.run("press key.keyboard.enter");
        assertEquals(0x12AB34, PowerManager.getData(host.player()).getLaserColorRgb(0));
    }

    /** Grants the power, then opens the screen as a player does: escape, then the game menu's button. */
    private void open(String power) {
        host.run("/grantpower " + power + " Dev");
        host.run("esc");
        host.run("click button.compoundv.compound_controls");
        // assertInstanceOf returns the screen already cast, and that screen's width and height
        // size the layout that all later clicks use.
        screen = assertInstanceOf(CompoundControlsScreen.class, client.field_1755);
        layout = new CompoundMenuLayout(screen.field_22789, screen.field_22790);
    }

    private void click(CompoundMenuLayout.Rect rect) {
        host.run("click " + x(rect) + " " + y(rect));
    }

    private double x(CompoundMenuLayout.Rect rect) {
        // Takes the rectangle's centre in layout units and scales it to the screen; Rect(90, 154,
        // 0, 0) maps layout x 90.
        return layout.toScreenX(rect.x() + rect.width() / 2.0);
    }

    private double y(CompoundMenuLayout.Rect rect) {
        return layout.toScreenY(rect.y() + rect.height() / 2.0);
    }
}
