/*
 * Checks the sonic whistle. While use is held for 30 ticks the player is using the item; releasing
 * ends the use, and the stack's Damage tag then reads 1. The finally block releases the key and
 * empties the hand even if an assertion fails.
 */
package lorvalin.compoundv.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_304;
import org.junit.jupiter.api.Test;

class SonicWhistleItemTest {
    @Test
    void holdingUseBlowsTheWhistleAndLettingGoCostsOneDurability() {
        Host host = TestHost.get();
        host.player().method_6122(class_1268.field_5808, new class_1799(ModItems.SONIC_WHISTLE));
        host.tick(2);
        try {
            class_304.press("key.use");
            host.tick(30);
            assertTrue(host.player().method_6115(), "the whistle is blown while use is held");
            class_304.release("key.use");
            host.tick(2);
            assertFalse(host.player().method_6115(), "letting go ends the use");
            // A whole 30-tick hold costs exactly one point, not one per tick.
            assertEquals(1, host.player().method_6047().method_7948().method_10550("Damage"));
        } finally {
            // Releasing again is harmless after a normal run and needed after an early failure.
            class_304.release("key.use");
            host.player().method_6122(class_1268.field_5808, class_1799.field_8037);
            host.tick(2);
        }
    }
}
