/*
 * Checks that a speedster at food level 2 drinks a held Shake Shack while the use key is held for
 * 40 ticks. Afterwards the hand must be empty, food must be back at 20 and health must be no lower
 * than before. The after-each hook revokes powers, clears effects, resets food to 20 and empties
 * the hand.
 */
package lorvalin.compoundv.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_304;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Shake Shack, drunk with the use key held: a speedster takes it as food. */
class ShakeShackItemTest {
    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        PowerManager.revokeAll(host.player());
        // The power's passive effects outlast it.
        host.player().method_6012();
        host.player().method_7344().method_7580(20);
        host.player().method_6122(class_1268.field_5808, class_1799.field_8037);
        host.tick(1);
    }

    @Test
    void aSpeedsterDrinksItAsFood() {
        host.command("grantpower super_speed Dev");
        // Starting from 2, a rise to 20 can only come from the drink.
        host.player().method_7344().method_7580(2);
        float health = host.player().method_6032();
        host.player().method_6122(class_1268.field_5808, new class_1799(ModItems.SHAKE_SHACK));
        class_304.press("key.use");
        // The finally block releases the use key even if ticking throws, so the key isn't left
        // held for later tests.
        try {
            host.tick(40);
        } finally {
            class_304.release("key.use");
        }
        assertTrue(host.player().method_6047().method_7960(), "drunk");
        assertEquals(20, host.player().method_7344().method_7586());
        // Only a drop in health fails; health may rise during the 40 ticks.
        assertTrue(host.player().method_6032() >= health, "unhurt: " + host.player().method_6032());
    }
}
