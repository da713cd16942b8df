/*
 * Checks Little Cricket's sizing through key input on the shared host. One wheel notch with
 * ability one held must take the player to 1.1 times full size, and a tap of ability three to 5.0
 * times. The size is read both from host.player() and from the client's field_1724. cleanUp
 * revokes powers and resets the size.
 */
package lorvalin.compoundv.littlecricket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.size.EntitySizeManager;

import net.minecraft.class_304;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Little Cricket's sizes, as a player asks for them: past full size with the wheel, and five times at once. */
class LittleCricketSizeTest {
    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        PowerManager.revokeAll(host.player());
        EntitySizeManager.reset(host.player());
        // Twenty ticks let the size reset finish before the next test.
        host.tick(20);
    }

    @Test
    void abilityThreeGrowsToFiveTimesAndTheWheelGrowsPastFullSize() {
        class_310 client = class_310.method_1551();
        host.command("grantpower little_cricket Dev");
        host.tick(5);
        class_304.press("key.compoundv.ability_1");
        client.field_1729.scroll(1.0D);
        // Ability one is held only while the wheel moves, which counts as one step up.
        class_304.release("key.compoundv.ability_1");
        // Sixty ticks let the change reach its target of 1.1.
        host.tick(60);
        assertEquals(1.1F, EntitySizeManager.scale(host.player()), 1.0E-4F);

        host.run("key key.compoundv.ability_3");
        host.tick(40);
        assertEquals(5.0F, EntitySizeManager.scale(host.player()), 1.0E-4F);
        // The client's field_1724 must read 5.0 too, so the new size reached the client side.
        assertEquals(5.0F, EntitySizeManager.scale(client.field_1724), 1.0E-4F);
    }
}
