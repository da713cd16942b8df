/*
 * Runs /seareputation on the player and checks the stored value, kept in half points, against the
 * points given on the command line and the Bad Omen that follows the thresholds. The cleanup
 * zeroes the reputation and clears Bad Omen.
 */
package lorvalin.compoundv.deep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.PowerManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /seareputation get|add|set, in displayed points; the Bad Omen follows the thresholds. */
class SeaReputationCommandsTest {
    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        PowerManager.getData(host.player()).setSeaReputationHalfPoints(0);
        DeepManager.clearBadOmen(host.player());
    }

    @Test
    void settingItLowBringsTheBadOmenAndAddingBackLiftsIt() {
        host.run("/seareputation set Dev -70");
        // -70 points are stored as -140 half points, and at that level Bad Omen is applied.
        assertEquals(-140, SeaReputationManager.reputationHalfPoints(host.player()));
        assertTrue(DeepManager.hasBadOmen(host.player()));
        host.run("/seareputation get Dev");
        // get prints displayed points, -70, not the stored -140.
        assertTrue(host.printed().contains("command.compoundv.sea_reputation.get[Dev, -70]"), host.printed().toString());

        // 40.2 points are 80.4 half points, and the stored total ends at -140 + 80 = -60, that is
        // -30 points, a level at which Bad Omen is lifted.
        host.run("/seareputation add Dev 40.2");
        assertEquals(-60, SeaReputationManager.reputationHalfPoints(host.player()));
        assertFalse(DeepManager.hasBadOmen(host.player()));
    }

    @Test
    void pointsOutsideTheRangeAreRefused() {
        // 150 is outside the accepted range, so the command is refused and the reputation stays at
        // 0.
        host.run("/seareputation add Dev 150");
        assertEquals(0, SeaReputationManager.reputationHalfPoints(host.player()));
    }
}
