/*
 * Both tests work the safe-mode key through the host and check three things together: the server
 * state, the client's copy of it, and the last printed message. The first test presses the key
 * twice and expects safe mode to turn on and then off. The second sets the global rule and pushes
 * it to the client with sendSync. It then expects the player to count as enabled while the
 * player's own flag stays off.
 */
package lorvalin.compoundv.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.client.safety.SafeModeClient;
import lorvalin.compoundv.config.GeneralConfig;

import org.junit.jupiter.api.Test;

/** Safe mode: its key toggles the player's own flag on the server, which tells the client; the global rule overrides it. */
class SafeModeTest {
    private final Host host = TestHost.get();

    @Test
    void theKeyTogglesSafeModeAndTheClientFollows() {
        try {
            host.run("key key.compoundv.safe_mode");
            assertTrue(SafeModeManager.isEnabled(host.player()));
            assertFalse(SafeModeManager.canModifyBlocks(host.player()));
            assertTrue(SafeModeClient.isEnabled());
            assertEquals("message.compoundv.safe_mode.enabled", host.printed().get(host.printed().size() - 1));

            host.run("key key.compoundv.safe_mode");
            assertFalse(SafeModeManager.isEnabled(host.player()));
            assertFalse(SafeModeClient.isEnabled());
            assertEquals("message.compoundv.safe_mode.disabled", host.printed().get(host.printed().size() - 1));
        } finally {
            // This toggles back only when an assertion failed between the two presses and left the
            // flag on.
            if (SafeModeManager.isEnabled(host.player())) SafeModeManager.toggle(host.player());
        }
    }

    @Test
    void underTheGlobalRuleTheKeyChangesNothing() {
        GeneralConfig.current().globalSafeMode = true;
        try {
            // This sends the changed rule to the client before the key press, so isGloballyForced
            // can report it.
            SafeModeNetworking.sendSync(host.player());
            host.run("key key.compoundv.safe_mode");
            assertTrue(SafeModeClient.isGloballyForced());
            assertTrue(SafeModeManager.isEnabled(host.player()));
            assertFalse(PowerManager.getData(host.player()).isSafeModeEnabled());
            assertEquals("message.compoundv.safe_mode.global_rule", host.printed().get(host.printed().size() - 1));
        } finally {
            GeneralConfig.current().globalSafeMode = false;
            SafeModeNetworking.sendSync(host.player());
            host.tick(1);
        }
    }
}
