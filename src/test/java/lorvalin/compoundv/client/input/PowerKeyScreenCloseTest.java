/*
 * Checks that an ability key already held when a screen closes does not start the ability. It
 * opens a screen, presses the first ability key and ticks twice. It then closes the screen and
 * ticks 40 times with the key still down, and the full-health notice must not appear. Only after a
 * release and a fresh press does regeneration print it. The finally block releases the key, closes
 * any screen and revokes powers, since client and host are shared with other tests.
 */
package lorvalin.compoundv.client.input;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_433;
import org.junit.jupiter.api.Test;

/** An ability key held while a screen closes doesn't count until it is released and pressed again (Kimiko's regeneration). */
class PowerKeyScreenCloseTest {
    private static final String FULL_HEALTH = "message.compoundv.full_health";

    @Test
    void keyHeldOverAClosingScreenStartsNothingUntilPressedAgain() {
        Host host = TestHost.get();
        host.command("grantpower kimiko Dev");
        host.tick(5);
        class_310 client = class_310.method_1551();
        try {
            client.method_1507(new class_433(true));
            class_304.press("key.compoundv.ability_1");
            // Two ticks let the press land while the screen is still open, before it is closed.
            host.tick(2);
            client.method_1507(null);
            // Counted after the screen closes, so both assertions look only at lines printed from
            // then on; the second range still spans the 40 silent ticks, which printed no notice.
            int before = host.printed().size();
            host.tick(40);
            // Regeneration at full health says so on the action bar; nothing started.
            assertFalse(host.printed().subList(before, host.printed().size()).contains(FULL_HEALTH));

            class_304.release("key.compoundv.ability_1");
            host.tick(2);
            class_304.press("key.compoundv.ability_1");
            host.tick(40);
            assertTrue(host.printed().subList(before, host.printed().size()).contains(FULL_HEALTH));
        } finally {
            class_304.release("key.compoundv.ability_1");
            client.method_1507(null);
            PowerManager.revokeAll(host.player());
            host.tick(2);
        }
    }
}
