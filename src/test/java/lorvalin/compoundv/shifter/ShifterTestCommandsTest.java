/*
 * The test runs /ptest, /ptest status and /ptest off. It checks that the server-wide rule turns
 * on, is reported as ON, and turns off again. cleanUp forces the rule off so a failed test cannot
 * leave it on.
 */
package lorvalin.compoundv.shifter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /ptest switches the Shifter's player-copy test rule for the server. */
class ShifterTestCommandsTest {
    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        ShifterMobManager.setPlayerTestRule(host.server(), false);
    }

    @Test
    void ptestTurnsTheRuleOnAndOff() {
        host.run("/ptest");
        assertTrue(ShifterMobManager.playerTestRule(host.server()));
        host.run("/ptest status");
        assertTrue(host.printed().contains("Shifter player-copy test rule: ON"), host.printed().toString());
        host.run("/ptest off");
        assertFalse(ShifterMobManager.playerTestRule(host.server()));
    }
}
