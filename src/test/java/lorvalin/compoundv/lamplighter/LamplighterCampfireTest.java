/*
 * Checks that a lit campfire next to the player feeds Lamplighter's held stream. With ability one
 * held for 40 ticks, fire must be stored, the campfire must end up unlit, and the no-source
 * message must never be printed. cleanUp releases the key, revokes powers and puts air back where
 * the campfire stood.
 */
package lorvalin.compoundv.lamplighter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_304;
import net.minecraft.class_3222;
import net.minecraft.class_3922;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LamplighterCampfireTest {
    /**
     * A fixed position near the start spot (0.5, 1, 0.5), written by the test and cleared again by
     * cleanUp.
     */
    private static final class_2338 CAMPFIRE = new class_2338(2, 1, 2);

    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        class_304.release("key.compoundv.ability_1");
        PowerManager.revokeAll(host.player());
        host.player().method_51469().method_8652(CAMPFIRE, class_2246.field_10124.method_9564(), 3);
        host.tick(2);
    }

    @Test
    void litCampfireFeedsTheHeldStreamUntilItsYieldIsUsed() {
        class_3222 player = host.player();
        host.command("grantpower lamplighter Dev");
        player.field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        player.method_51469().method_8652(CAMPFIRE, class_2246.field_17350.method_9564(), 3);
        // Two ticks let the grant and the placed campfire settle before the printed count is
        // taken.
        host.tick(2);
        // Only lines printed after this point are searched for the no-source message.
        int printedBefore = host.printed().size();

        class_304.press("key.compoundv.ability_1");
        // Forty ticks give the stream long enough to use up the campfire's whole yield.
        host.tick(40);

        // Fire drawn from the campfire reached the hand, until its yield ran out and put it out.
        assertTrue(LamplighterResourceManager.fire(player) > 0.0, "stored fire " + LamplighterResourceManager.fire(player));
        assertFalse(player.method_51469().method_8320(CAMPFIRE).method_11654(class_3922.field_17352), "the used-up campfire is out");
        assertFalse(host.printed().subList(printedBefore, host.printed().size()).contains("message.compoundv.lamplighter.no_source"));
    }
}
