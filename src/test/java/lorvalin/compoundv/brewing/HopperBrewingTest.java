/*
 * Tests a hopper feeding a brewing stand. A stand at (0, 1, 2) gets potions in its three bottle
 * slots and blaze powder in its fuel slot, and a hopper is set on top. The player stands above the
 * hopper looking straight down, drops one item and waits 400 ticks. A catalyst must pass through
 * the hopper and brew all three bottles into V24, while a glass bottle must stay in the hopper's
 * first slot. A third test shift-clicks the catalyst in the stand's screen and expects it to skip
 * the ingredient slot and go to the main rows.
 */
package lorvalin.compoundv.brewing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.item.ModItems;

import net.minecraft.class_1263;
import net.minecraft.class_1542;
import net.minecraft.class_1703;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_1847;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A hopper set on a brewing stand with three awkward potions and blaze powder; the player drops an ingredient onto it. */
class HopperBrewingTest {
    private static final class_2338 STAND = new class_2338(0, 1, 2);

    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        class_3222 player = host.player();
        if (class_310.method_1551().field_1755 != null) class_310.method_1551().method_1507(null);
        // The hopper above is removed before the stand, then item entities within three blocks are
        // discarded so that a dropped item cannot carry into the next test.
        player.method_51469().method_8652(STAND.method_10084(), class_2246.field_10124.method_9564(), 3);
        player.method_51469().method_8652(STAND, class_2246.field_10124.method_9564(), 3);
        player.method_51469().method_8390(class_1542.class, new class_238(STAND).method_1014(3.0), item -> true).forEach(class_1542::method_31472);
        player.method_31548().method_5448();
        player.field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.tick(2);
    }

    /** Sets up the stand and the hopper, then drops the item from on top of the hopper and waits for one brew. */
    private class_1263 dropOntoHopper(String item) {
        host.run("/setblock 0 1 2 minecraft:brewing_stand");
        class_1263 stand = (class_1263) host.player().method_51469().method_8321(STAND);
        // Slots 0-2 take the bottles and slot 4 the blaze powder; slot 3, the ingredient, is left
        // empty for the hopper to fill.
        for (int slot = 0; slot < 3; slot++) stand.method_5447(slot, class_1844.method_8061(new class_1799(class_1802.field_8574), class_1847.field_8999));
        stand.method_5447(4, new class_1799(class_1802.field_8183));
        host.run("/setblock 0 2 2 minecraft:hopper");
        // Pitch 90 looks straight down, so the dropped stack lands on the hopper below the player.
        host.run("/tp Dev 0.5 3 2.5 0 90");
        host.run("/give Dev " + item);
        // This selects the first hotbar slot, where /give puts the item when the inventory is
        // empty.
        host.run("key key.hotbar.1");
        host.run("key key.drop");
        // The wait must cover the pickup, the hopper's transfer and one full brew; if it is
        // shorter, assertBrewed sees the bottles unchanged.
        host.tick(400);
        return stand;
    }

    private static void assertBrewed(class_1263 stand, class_1792 result) {
        for (int slot = 0; slot < 3; slot++) assertTrue(stand.method_5438(slot).method_31574(result), "slot " + slot + ": " + stand.method_5438(slot));
        assertTrue(stand.method_5438(3).method_7960(), "the ingredient is used up");
    }

    @Test
    void aCompoundCatalystDroppedOntoTheHopperBrewsV24() {
        assertBrewed(dropOntoHopper("compoundv:compound_catalyst"), ModItems.COMPOUND_V24);
    }

    @Test
    void anItemNoRecipeTakesStaysInTheHopper() {
        class_1263 stand = dropOntoHopper("minecraft:glass_bottle");
        assertTrue(stand.method_5438(3).method_7960(), "the stand took " + stand.method_5438(3));
        // method_10084 on STAND gives the block above the stand, the hopper, whose slot 0 must
        // still hold the bottle.
        assertTrue(((class_1263) host.player().method_51469().method_8321(STAND.method_10084())).method_5438(0).method_31574(class_1802.field_8469));
    }

    @Test
    void theScreensIngredientSlotRefusesACompoundCatalyst() {
        host.run("/setblock 0 1 2 minecraft:brewing_stand");
        // From the origin, pitch 45 aims at the stand two blocks along +z.
        host.run("/tp Dev 0.5 1 0.5 0 45");
        host.run("/give Dev compoundv:compound_catalyst");
        // Hotbar slot 9 is selected so the use key acts with an empty hand instead of with the
        // catalyst.
        host.run("key key.hotbar.9");
        host.run("key key.use");
        class_1703 screen = host.player().field_7512;
        // The catalyst is the first stack of the hotbar, handler slot 32.
        host.run("hold key.sneak");
        host.run("click 141 187");
        host.run("release key.sneak");
        assertTrue(screen.getSlot(3).method_7677().method_7960(), "the ingredient slot took " + screen.getSlot(3).method_7677());
        // Slot 5 is the first main-row slot, so the catalyst moved up from the hotbar rather than
        // into the stand.
        assertEquals(ModItems.COMPOUND_CATALYST, screen.getSlot(5).method_7677().method_7909(), "it went up to the main rows");
    }
}
