/*
 * Works the mixer through the test host's key presses. The use helper puts an item in the main
 * hand and presses use once while the player looks into the basin. Before each test the mixer is
 * placed and the view aimed at it. After each test the mixer and its power block are removed,
 * nearby item entities are discarded, and the inventory and view are reset, so no state passes
 * between tests. Results are read from the item left in the hand and from the message keys the
 * host records as printed.
 */
package lorvalin.compoundv.mixer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.item.ModItems;

import net.minecraft.class_1268;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1842;
import net.minecraft.class_1844;
import net.minecraft.class_1847;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mixer as a player works it: liquids and an ingredient put in with the use key, redstone power, then the batch; held attack can't break it while it runs. */
class MixerBatchTest {
    /**
     * The block placed at POWER, beside the mixer along +x, is what powers it.
     */
    private static final class_2338 MIXER = new class_2338(0, 1, 2);
    private static final class_2338 POWER = new class_2338(1, 1, 2);
    private final Host host = TestHost.get();

    @BeforeEach
    void placeTheMixerInSight() {
        host.player().method_51469().method_8652(MIXER, ModMixer.BLOCK.method_9564(), 3);
        // From the spawn, 29 degrees down looks into the mixer's basin two blocks ahead.
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 29.0F);
        host.tick(2);
    }

    @AfterEach
    void cleanUp() {
        class_3218 world = host.player().method_51469();
        world.method_8652(POWER, class_2246.field_10124.method_9564(), 3);
        world.method_8652(MIXER, class_2246.field_10124.method_9564(), 3);
        // What the broken mixer drops would otherwise be picked up by the next test's player.
        world.method_8390(class_1542.class, new class_238(MIXER).method_1014(3.0), item -> true).forEach(class_1542::method_31472);
        host.player().method_31548().method_5448();
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.tick(2);
    }

    /**
     * Replaces whatever the main hand holds and presses use once, so the result can be read back
     * from the hand.
     */
    private void use(class_1799 held) {
        host.player().method_6122(class_1268.field_5808, held);
        host.run("key key.use");
    }

    /**
     * Builds a potion item that carries the given potion contents.
     */
    private static class_1799 potion(class_1842 potion) {
        return class_1844.method_8061(new class_1799(class_1802.field_8574), potion);
    }

    @Test
    void aPoweredBatchTurnsWaterAndNetherWartIntoAwkwardPotions() {
        use(potion(class_1847.field_8991));
        assertEquals(class_1802.field_8469, host.player().method_6047().method_7909(), "the bottle comes back empty");
        use(potion(class_1847.field_8991));
        use(new class_1799(class_1802.field_8790));
        host.player().method_51469().method_8652(POWER, class_2246.field_10002.method_9564(), 3);
        // Waits out the start animation and the processing time, with five ticks to spare, so the
        // batch has finished before bottles are used on it.
        host.tick(MixerBlockEntity.START_ANIMATION_TICKS + MixerBlockEntity.PROCESS_TICKS + 5);

        // Each empty bottle draws one awkward potion. Two water potions went in, so the third draw
        // finds the mixer empty.
        use(new class_1799(class_1802.field_8469));
        assertEquals(class_1847.field_8999, class_1844.method_8063(host.player().method_6047()));
        use(new class_1799(class_1802.field_8469));
        assertEquals(class_1847.field_8999, class_1844.method_8063(host.player().method_6047()));
        use(new class_1799(class_1802.field_8469));
        assertTrue(host.printed().contains("message.compoundv.mixer.empty"), host.printed().toString());
    }

    @Test
    void aRunningMixerTakesNothingAndLiquidsThatDontMixAreRefused() {
        use(potion(class_1847.field_8991));
        use(new class_1799(ModItems.COMPOUND_V));
        // Water and Compound V don't mix, so the ingredient is refused with the cannot_mix
        // message.
        assertTrue(host.printed().contains("message.compoundv.mixer.cannot_mix"), host.printed().toString());
        use(new class_1799(class_1802.field_8790));
        host.player().method_51469().method_8652(POWER, class_2246.field_10002.method_9564(), 3);
        // Five powered ticks start the batch, and it is still running when the bottle is used.
        host.tick(5);
        use(new class_1799(class_1802.field_8469));
        assertTrue(host.printed().contains("message.compoundv.mixer.running"), host.printed().toString());
        // The refused bottle stays in the hand, still empty.
        assertEquals(class_1802.field_8469, host.player().method_6047().method_7909());
    }

    @Test
    void inCreativeHeldAttackLeavesARunningMixerAndBreaksStone() {
        use(potion(class_1847.field_8991));
        use(new class_1799(class_1802.field_8790));
        host.player().method_51469().method_8652(POWER, class_2246.field_10002.method_9564(), 3);
        host.run("/gamemode creative");
        try {
            // In creative, a held and then released attack must leave the running mixer in place.
            host.run("hold key.attack");
            host.run("release key.attack");
            assertTrue(host.player().method_51469().method_8320(MIXER).method_27852(ModMixer.BLOCK), "the running mixer stays");

            // Stone in the same spot, broken by a single attack press, shows that the attack does
            // reach that block.
            host.player().method_51469().method_8652(MIXER, class_2246.field_10340.method_9564(), 3);
            host.run("key key.attack");
            assertTrue(host.player().method_51469().method_8320(MIXER).method_26215(), "the stone is broken");
        } finally {
            // Restores survival even when an assertion fails, because the game mode stays with the
            // shared player into later tests.
            host.run("/gamemode survival");
        }
    }
}
