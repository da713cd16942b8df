/*
 * Tests the Shifter's client-side drawing by having the entity render dispatcher draw an entity
 * into a recorder that only notes which render layers are requested. The main test grants
 * the_shifter, punches a cow into the client's friendly library, and morphs into it through the
 * library screen. It then checks that the cow texture replaces the player skin and that the
 * first-person arm disappears, until the second ability key clears the form. Two shorter tests
 * check that a player-form proxy keeps the gliding state and that the soul orb's renderer requests
 * layers. The AfterEach hook closes screens, resets the perspective, discards the cow, revokes
 * powers and empties the server and client shifter data.
 */
package lorvalin.compoundv.client.shifter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.client.admin.CompoundAdminLayout;
import lorvalin.compoundv.client.speed.ShifterPlayerRenderProxy;
import lorvalin.compoundv.entity.ModEntities;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.shifter.ShifterCategory;
import lorvalin.compoundv.shifter.ShifterDisguise;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1007;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1429;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5498;
import net.minecraft.class_742;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ShifterDisguiseRenderTest {
    /**
     * The layer built from this path is searched for with contains, so the check depends on equal
     * layers for the same texture.
     */
    private static final class_2960 COW_TEXTURE = new class_2960("textures/entity/cow/cow.png");

    private final Host host = TestHost.get();
    /**
     * Kept in a field so the AfterEach hook can discard the cow even when an assertion fails
     * partway through.
     */
    private class_1429 cow;

    @AfterEach
    void revokeAndForget() {
        class_310 client = class_310.method_1551();
        client.method_1507(null);
        client.field_1690.method_31043(class_5498.field_26664);
        if (cow != null) {
            cow.method_31472();
        }
        PowerManager.revokeAll(host.player());
        // Loads an empty compound into the shifter data of the server player and then of the
        // client player, so no captured form carries into the next test.
        PowerManager.getData(host.player()).getShifterData().readNbt(new class_2487());
        PowerManager.getData(client.field_1724).getShifterData().readNbt(new class_2487());
        host.tick(2);
    }

    @Test
    void cowCapturedAndMorphedIntoIsDrawnInThePlayersPlaceUntilCleared() {
        host.command("grantpower the_shifter");
        class_3222 player = host.player();
        class_310 client = class_310.method_1551();
        // A cow stands two blocks ahead of the player, who looks straight at it and punches it.
        player.method_5808(player.method_23317(), player.method_23318(), player.method_23321(), 0.0F, 0.0F);
        cow = class_1299.field_6085.method_5883(player.method_51469());
        cow.method_5808(player.method_23317(), player.method_23318(), player.method_23321() + 2.0D, 0.0F, 0.0F);
        player.method_51469().method_8649(cow);
        host.tick(3);
        // The client player gets the same position and facing as the server player, so the attack
        // key it presses is aimed at the cow.
        client.field_1724.method_5808(player.method_23317(), player.method_23318(), player.method_23321(), 0.0F, 0.0F);
        client.field_1724.method_18799(class_243.field_1353);
        host.tick(1);
        host.run("key key.attack");
        // The library is read from the client player's data, so the capture must have reached the
        // client, not only the server.
        List<ShifterDisguise> friendly = PowerManager.getData(client.field_1724).getShifterData().view().get(ShifterCategory.FRIENDLY);
        assertEquals(1, friendly.size(), "the punched cow is in the client's library");
        ShifterDisguise entry = friendly.get(0);

        // The library key opens the screen; the friendly tab shows the cow, whose morph button is pressed.
        host.run("key key.compoundv.ability_1");
        class_437 screen = assertInstanceOf(ShifterLibraryScreen.class, client.field_1755);
        // The tab rectangle comes from the layout helper, given the friendly tab's index and the
        // count of categories.
        click(screen, CompoundAdminLayout.tab(ShifterCategory.FRIENDLY.ordinal(), ShifterCategory.values().length));
        // A fixed rectangle in layout units where the morph button of the entry is pressed; click
        // converts it to pixels for the current screen size.
        click(screen, new CompoundAdminLayout.Rect(430, 266, 80, 20));
        // The frames of the transition and of the form run with the player in view.
        host.run("key key.togglePerspective");
        host.tick(60);
        assertTrue(ShifterClient.isMobDisguise(client.field_1724.method_5667()));
        // isBroken must be false for the captured entry's id, so the layers checked below come
        // from a working cow render.
        assertFalse(ShifterRenderer.isBroken(entry.entryId()));

        List<class_1921> disguised = layers(client.field_1724);
        assertTrue(disguised.contains(class_1921.method_23578(COW_TEXTURE)), "the cow is drawn");
        assertFalse(disguised.contains(class_1921.method_23580(client.field_1724.method_3117())), "the player model is not");
        assertTrue(armLayers(client.field_1724).isEmpty(), "a cow has no first-person arm");

        host.run("key key.compoundv.ability_2");
        host.tick(60);
        List<class_1921> cleared = layers(client.field_1724);
        assertTrue(cleared.contains(class_1921.method_23580(client.field_1724.method_3117())), "the player model is drawn again");
        assertFalse(cleared.contains(class_1921.method_23578(COW_TEXTURE)));
        assertFalse(armLayers(client.field_1724).isEmpty(), "the player's arm is back");
    }

    @Test
    void aGlidingPlayerInAnotherPlayersFormIsDrawnGliding() {
        class_310 client = class_310.method_1551();
        ShifterDisguise disguise = ShifterDisguise.player(UUID.randomUUID(), "Alex", null, null, false, (byte) 0x7F);
        // Puts the client player into the state the test name calls gliding; the matching call in
        // finally undoes it even if an assertion fails.
        client.field_1724.method_23669();
        try {
            // prepare builds the entity drawn in the disguise's place at partial tick 1.0; its
            // flags must mirror the real player's.
            class_742 drawn = ShifterPlayerRenderProxy.prepare(client.field_1724, disguise, 1.0F).entity();
            assertTrue(drawn.method_6128(), "the form glides");
            assertFalse(drawn.method_6115(), "and uses no item");
        } finally {
            client.field_1724.method_23670();
        }
    }

    @Test
    void soulOrbIsDrawnByItsRegisteredRenderer() {
        class_310 client = class_310.method_1551();
        class_1297 orb = ModEntities.SOUL_ORB.method_5883(client.field_1687);
        // Placed two blocks along z from the client player but never added to the world, since
        // layers draws it through the dispatcher directly.
        orb.method_5808(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321() + 2.0D, 0.0F, 0.0F);
        assertFalse(layers(orb).isEmpty());
    }

    /** The layers the entity render dispatcher asks for while drawing the entity, as the world pass hands it over. */
    private static List<class_1921> layers(class_1297 entity) {
        List<class_1921> layers = new ArrayList<>();
        // Draws at offset zero with the entity's own yaw, partial tick 1.0, a fresh matrix stack
        // and the light value 0xF000F0.
        class_310.method_1551().method_1561().method_3954(entity, 0.0D, 0.0D, 0.0D, entity.method_36454(), 1.0F, new class_4587(),
                recorder(layers), 0xF000F0);
        return layers;
    }

    /** The layers the player renderer asks for while drawing the first-person right arm, as the hand pass does. */
    private static List<class_1921> armLayers(class_742 player) {
        List<class_1921> layers = new ArrayList<>();
        ((class_1007) class_310.method_1551().method_1561().method_3953(player)).method_4220(new class_4587(), recorder(layers), 0xF000F0, player);
        return layers;
    }

    /** Vertex consumers that note each layer asked for and take the vertices as the stand-in's buffers do. */
    private static class_4597 recorder(List<class_1921> layers) {
        return layer -> {
            // Every request is appended, so a layer asked for twice is listed twice; the tests
            // only use contains and isEmpty.
            layers.add(layer);
            // Each request gets a fresh class_287 of size 256 to take the vertices, which are then
            // dropped.
            return new class_287(256);
        };
    }

    private static void click(class_437 screen, CompoundAdminLayout.Rect rect) {
        // Converts the layout rectangle to pixels for the screen's current width and height, then
        // clicks its centre with button 0.
        CompoundAdminLayout.IntRect pixels = new CompoundAdminLayout(screen.field_22789, screen.field_22790).toScreenPixels(rect);
        screen.method_25402(pixels.x() + pixels.width() / 2.0D, pixels.y() + pixels.height() / 2.0D, 0);
    }
}
