/*
 * Runs a brewing stand the way a player does. The stand is placed from the main hand onto the
 * floor ahead, then opened with a second use. It is filled by shift-clicking main-row handler
 * slots 5-9, and a brew of 401 ticks turns water bottles into the first potion. A shift-click then
 * moves the mod's mixture from slot 10 into the emptied ingredient slot, and another 401 ticks
 * must leave the Godolkin virus in all three bottle slots. Cleanup closes the handler, removes the
 * stand, empties the inventory and returns the player to the origin.
 */
package lorvalin.compoundv.brewing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.item.ModItems;
import lorvalin.compoundv.potion.ModPotions;

import net.minecraft.class_1268;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1708;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_1847;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2589;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A brewing stand as a player runs it: placed, opened, filled by shift-clicks, brewing on blaze powder. */
class BrewingStandTest {
    /**
     * Block (2, 1, 0) is the floor spot ahead along +x of a player at (0.5, 1, 0.5) facing yaw
     * -90.
     */
    private static final class_2338 STAND = new class_2338(2, 1, 0);

    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        class_3222 player = host.player();
        player.method_7346();
        player.method_51469().method_8652(STAND, class_2246.field_10124.method_9564(), 3);
        player.method_31548().method_5448();
        player.field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.tick(2);
    }

    @Test
    void waterBrewsAwkwardAndTheModsMixtureBrewsTheGodolkinVirus() {
        class_3222 player = host.player();
        class_310 client = class_310.method_1551();
        class_1661 inventory = player.method_31548();
        // Hotbar slot 0 is selected before the stand stack is set in the main hand.
        inventory.field_7545 = 0;
        // The stand is placed on the floor ahead (+x), then used with an empty hand to open it.
        player.field_13987.method_14363(0.5, 1.0, 0.5, -90.0F, 35.0F);
        player.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8740));
        host.tick(2);
        // The client player is moved to the server player's position and turned the same way, with
        // a zero velocity vector, so that the client-side use key aims where the server player
        // does.
        client.field_1724.method_5808(player.method_23317(), player.method_23318(), player.method_23321(), -90.0F, 35.0F);
        client.field_1724.method_18799(class_243.field_1353);
        host.run("key key.use");
        assertTrue(player.method_51469().method_8321(STAND) instanceof class_2589, "a brewing stand where the player used it");
        // Pitch 45 instead of 35 aims the second use at the stand itself, and the hand is now
        // empty.
        client.field_1724.method_5808(player.method_23317(), player.method_23318(), player.method_23321(), -90.0F, 45.0F);
        host.run("key key.use");
        class_1703 stand = player.field_7512;
        assertTrue(stand instanceof class_1708, "the stand's screen is open: " + stand);

        // Handler slots 5-31 are the main rows (inventory slots 9-35): shift-clicked, each goes where the stand takes it.
        for (int i = 0; i < 3; i++) inventory.method_5447(9 + i, class_1844.method_8061(new class_1799(class_1802.field_8574), class_1847.field_8991));
        inventory.method_5447(12, new class_1799(class_1802.field_8790));
        inventory.method_5447(13, new class_1799(class_1802.field_8183));
        inventory.method_5447(14, new class_1799(ModItems.HORRIBLE_LOOKING_MIXTURE));
        // Handler slots 5-9 hold the three bottles, nether wart and blaze powder; slot 10, with
        // the mixture, is kept back for the second brew.
        for (int slot = 5; slot <= 9; slot++) stand.method_7593(slot, 0, class_1713.field_7794, player);
        assertTrue(inventory.method_5438(14).method_31574(ModItems.HORRIBLE_LOOKING_MIXTURE), "the ingredient slot already holds nether wart");

        // The first tick burns the blaze powder and starts the brew, which takes 400 more.
        host.tick(401);
        // All three bottle slots, 0-2, must hold the expected potion.
        for (int slot = 0; slot < 3; slot++) assertEquals(class_1847.field_8999, class_1844.method_8063(stand.getSlot(slot).method_7677()));
        assertTrue(stand.getSlot(3).method_7677().method_7960(), "the nether wart is used up");

        // Shift-clicking handler slot 10 sends the mixture into the ingredient slot that the first
        // brew emptied.
        stand.method_7593(10, 0, class_1713.field_7794, player);
        host.tick(401);
        for (int slot = 0; slot < 3; slot++) assertEquals(ModPotions.GODOLKIN_VIRUS, class_1844.method_8063(stand.getSlot(slot).method_7677()));
    }
}
