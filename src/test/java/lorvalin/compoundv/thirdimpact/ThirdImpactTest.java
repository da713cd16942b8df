/*
 * Runs the third impact event through its command and follows it along ThirdImpactTimeline. Each
 * test puts the player into one game mode first, then afterwards stops any running event and
 * restores the saved mode. The first test checks that the client learned of the start, through
 * ThirdImpactClient's static fields active and eventId. It also checks that the mode changes at
 * CONVERSION_TICK and is back once the event ends. The second checks that a repeated start and a
 * stop with nothing running are refused, and that stop restores the mode early.
 */
package lorvalin.compoundv.thirdimpact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.client.thirdimpact.ThirdImpactClient;

import java.lang.reflect.Field;

import net.minecraft.class_1934;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ThirdImpactTest {
    private final Host host = TestHost.get();
    /**
     * Holds the player's mode from before the test, so restoreMode can put it back after the
     * switch in playInCreative.
     */
    private class_1934 originalMode;

    @BeforeEach
    void playInCreative() {
        originalMode = host.player().field_13974.method_14257();
        host.player().method_7336(class_1934.field_9220);
    }

    @AfterEach
    void restoreMode() {
        // Stopping first ends any event a failed assertion left running, before the mode is set
        // back.
        ThirdImpactManager.stop(host.server());
        host.player().method_7336(originalMode);
    }

    @Test
    void startedEventReachesTheClientAndItsEndRestoresGameModes() throws Exception {
        class_3222 player = host.player();
        host.command("thirdimpact start");
        host.tick(1);
        ThirdImpactPersistentState state = ThirdImpactPersistentState.get(host.server().method_30002());
        assertEquals(true, clientState("active"));
        assertEquals(state.eventId(), clientState("eventId"));

        host.tick(ThirdImpactTimeline.CONVERSION_TICK);
        assertEquals(class_1934.field_9219, player.field_13974.method_14257());

        // With the first single tick, this brings the elapsed count to DURATION_TICKS + 1, one
        // past the event's full length.
        host.tick(ThirdImpactTimeline.DURATION_TICKS - ThirdImpactTimeline.CONVERSION_TICK);
        assertFalse(state.active());
        assertEquals(class_1934.field_9220, player.field_13974.method_14257());
        assertEquals(false, clientState("active"));
    }

    @Test
    void secondStartAndStopWithoutAnEventAreRefused() {
        host.command("thirdimpact start");
        host.command("thirdimpact start");
        // The refusal is read from the last printed line, so it must be the newest message after
        // the second start.
        assertTrue(host.printed().get(host.printed().size() - 1).contains("already under way"));
        host.tick(ThirdImpactTimeline.CONVERSION_TICK);
        assertEquals(class_1934.field_9219, host.player().field_13974.method_14257());
        host.command("thirdimpact stop");
        // Stop brings the earlier mode back at once, without waiting for the timeline to end.
        assertEquals(class_1934.field_9220, host.player().field_13974.method_14257());
        host.command("thirdimpact stop");
        assertTrue(host.printed().get(host.printed().size() - 1).contains("not under way"));
    }

    /** ThirdImpactClient keeps the event it was sent in private fields, read here by reflection. */
    private static Object clientState(String name) throws Exception {
        // getDeclaredField finds only a field declared on ThirdImpactClient itself, and get(null)
        // works only because the field is static; a renamed field makes the lookup throw
        // NoSuchFieldException and fails the test.
        Field field = ThirdImpactClient.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
