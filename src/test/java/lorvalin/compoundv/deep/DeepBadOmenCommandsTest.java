/*
 * Runs /badomen apply, clear and remove on the player and checks both the Bad Omen state and the
 * translation keys the host prints, with their arguments in brackets. The cleanup clears every
 * mark after each test.
 */
package lorvalin.compoundv.deep;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.PlayerPowerData;
import lorvalin.compoundv.power.PowerManager;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The operator's /badomen command. */
class DeepBadOmenCommandsTest {
    private static final Host HOST = TestHost.get();

    @AfterEach
    void cleanUp() {
        DeepManager.clearBadOmen(HOST.player());
    }

    @Test
    void applyMarksThePlayerAndClearLiftsIt() {
        // The current size marks where this test's output begins, so only lines printed since are
        // searched.
        int printed = HOST.printed().size();
        HOST.run("/badomen apply Dev");
        assertTrue(DeepManager.hasBadOmen(HOST.player()));
        assertTrue(HOST.printed().subList(printed, HOST.printed().size()).contains("command.compoundv.bad_omen.applied[1]"), HOST.printed().toString());

        HOST.run("/badomen clear Dev");
        assertFalse(DeepManager.hasBadOmen(HOST.player()));
        // Clear's message takes two arguments where apply's takes one; the search is for the exact
        // printed text.
        assertTrue(HOST.printed().subList(printed, HOST.printed().size()).contains("command.compoundv.bad_omen.cleared[1, 1]"), HOST.printed().toString());
    }

    @Test
    void removeTakesOnlyTheAdministratorsMark() {
        UUID deep = UUID.randomUUID();
        // A mark from a random source, so the player holds two marks once the command adds the
        // administrator's.
        DeepManager.applyBadOmen(HOST.player(), deep);
        HOST.run("/badomen apply Dev");

        // Unlike clear, remove takes away only the ADMIN_BAD_OMEN_SOURCE mark; the other keeps
        // hasBadOmen true.
        HOST.run("/badomen remove Dev");

        PlayerPowerData data = PowerManager.getData(HOST.player());
        assertFalse(data.hasBadOmenFrom(DeepManager.ADMIN_BAD_OMEN_SOURCE));
        assertTrue(data.hasBadOmenFrom(deep));
        assertTrue(DeepManager.hasBadOmen(HOST.player()));
    }
}
