/*
 * Checks the Godolkin firework recipe in the player's 2×2 inventory crafting grid. One test clicks
 * stacks in through the open inventory screen and takes the result into the hotbar. The other sets
 * grid slots directly and reads the result slot after each change. Both tests leave stacks in the
 * shared player's handler and inventory, so cleanUp resets the screen, the cursor stack and the
 * inventory, then ticks twice before the next test.
 */
package lorvalin.compoundv.godolkin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.item.ModItems;
import lorvalin.compoundv.potion.ModPotions;

import java.util.Optional;

import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Godolkin firework crafted in the inventory screen's grid (player handler slots: 0 the result, 1-4 the grid, 36-44 the hotbar). */
class GodolkinFireworkCraftingTest {
    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        class_3222 player = host.player();
        player.method_7346();
        player.field_7498.setCursorStack(class_1799.field_8037);
        player.method_31548().method_5448();
        host.tick(2);
    }

    /**
     * Turns the given bottle stack into a Godolkin virus potion of that bottle kind; the tests
     * pass different bottle items to reach the NORMAL and LINGERING firework modes.
     */
    private static class_1799 potion(class_1799 bottle) {
        return class_1844.method_8061(bottle, ModPotions.GODOLKIN_VIRUS);
    }

    @Test
    void aRocketAndAGodolkinPotionClickedIntoTheGridCraftTheFireworkAndLeaveTheBottle() {
        class_3222 player = host.player();
        player.method_31548().method_5447(0, new class_1799(class_1802.field_8639));
        player.method_31548().method_5447(1, potion(new class_1799(class_1802.field_8574)));
        host.run("key key.inventory");
        // The clicks go in pairs, using the class comment's slot map: hotbar 36 (the rocket) to
        // grid 1, hotbar 37 (the potion) to grid 2, then result 0 to hotbar 38, which is inventory
        // index 2, read on the next line.
        TestHost.clickSlots(36, 1, 37, 2, 0, 38);
        class_1799 crafted = player.method_31548().method_5438(2);
        assertTrue(crafted.method_31574(ModItems.GODOLKIN_FIREWORK), crafted.toString());
        assertEquals(Optional.of(GodolkinPayload.Mode.NORMAL), GodolkinPayload.read(crafted));
        assertTrue(player.field_7498.getSlot(1).method_7677().method_7960(), "the rocket is used up");
        assertTrue(player.field_7498.getSlot(2).method_7677().method_31574(class_1802.field_8469), "the bottle is left in the potion's place");
    }

    @Test
    void aLingeringPotionMakesALingeringFireworkAndASecondPotionNone() {
        class_1703 handler = host.player().field_7498;
        handler.getSlot(1).setStack(new class_1799(class_1802.field_8639));
        handler.getSlot(4).setStack(potion(new class_1799(class_1802.field_8150)));
        // The result slot is read straight after the stacks are set, with no click or tick: a
        // rocket in grid 1 and a lingering potion in grid 4 must give the LINGERING mode.
        assertEquals(Optional.of(GodolkinPayload.Mode.LINGERING), GodolkinPayload.read(handler.getSlot(0).method_7677()));
        handler.getSlot(2).setStack(potion(new class_1799(class_1802.field_8574)));
        // A second potion in grid 2 makes the grid hold two potions, and the result must then be
        // empty.
        assertTrue(handler.getSlot(0).method_7677().method_7960(), "two potions craft nothing");
    }
}
