/*
 * Crafts a catalyst and then a mixture by clicking the player handler's slots in pairs, picking up
 * and putting down. It counts the stacks whose title tag reads V Brewing Manual. The first craft
 * must give exactly one manual and the second must add none. Cleanup closes the handler, empties
 * the cursor and inventory, and resets the received-manual flag so the next run gets a manual
 * again.
 */
package lorvalin.compoundv.brewing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.item.ModItems;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The brewing manual, given once at the first crafted catalyst or mixture (player handler slots: 0 the result, 1-4 the grid, 36-44 the hotbar). */
class BrewingManualCraftingTest {
    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        class_3222 player = host.player();
        player.method_7346();
        player.field_7498.setCursorStack(class_1799.field_8037);
        player.method_31548().method_5448();
        PowerManager.getData(player).setReceivedBrewingManual(false);
        host.tick(2);
    }

    private static int manuals(class_1661 inventory) {
        int count = 0;
        // Stack counts are summed rather than stacks, so a single stack of two manuals counts as
        // two.
        for (int i = 0; i < inventory.method_5439(); i++) {
            class_1799 stack = inventory.method_5438(i);
            if (stack.method_31574(class_1802.field_8360) && "V Brewing Manual".equals(stack.method_7969().method_10558("title"))) count += stack.method_7947();
        }
        return count;
    }

    @Test
    void theCraftedCatalystGivesTheManualOnceAndTheMixtureAfterItNone() {
        class_1661 inventory = host.player().method_31548();
        // Inventory slots 0-3 are hotbar handler slots 36-39, where the clicks pick the
        // ingredients up.
        inventory.method_5447(0, new class_1799(class_1802.field_8183));
        inventory.method_5447(1, new class_1799(class_1802.field_8790, 2));
        inventory.method_5447(2, new class_1799(class_1802.field_8620));
        inventory.method_5447(3, new class_1799(class_1802.field_8794));
        host.run("key key.inventory");
        // Each pair moves one stack: 36 to grid 1, 37 to grid 2 and 38 to grid 3. Then the result
        // in slot 0 is taken into handler slot 40, which is inventory slot 4.
        TestHost.clickSlots(36, 1, 37, 2, 38, 3, 0, 40);
        assertTrue(inventory.method_5438(4).method_31574(ModItems.COMPOUND_CATALYST), inventory.method_5438(4).toString());
        assertEquals(1, manuals(inventory));

        // The second craft puts handler slot 39 into grid 1 and takes the result into handler slot
        // 41, which is inventory slot 5.
        TestHost.clickSlots(39, 1, 0, 41);
        assertTrue(inventory.method_5438(5).method_31574(ModItems.HORRIBLE_LOOKING_MIXTURE), inventory.method_5438(5).toString());
        // The count is still one because the manual is given only once, and only cleanUp resets
        // the flag that records it.
        assertEquals(1, manuals(inventory));
    }
}
