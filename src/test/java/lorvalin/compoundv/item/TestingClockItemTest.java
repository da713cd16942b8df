/*
 * Drives the testing clock through the shared test host the way a player would: each test puts the
 * clock in the hand, sends key presses and ticks, then reads the slowdown at the player's position
 * through slowdownHere. cleanUp releases sneak, switches the clock field off and empties the hand,
 * so the next test on the same host starts with no field running.
 */
package lorvalin.compoundv.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.speed.SandevistanManager;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_304;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The testing clock: use switches a slowed-time field around the holder; sneak-scrolling steps its slowdown. */
class TestingClockItemTest {
    /**
     * The host is shared by every test, so anything one test leaves behind carries into the next
     * unless cleanUp undoes it.
     */
    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        class_304.release("key.sneak");
        SandevistanManager.deactivateTestingClock(host.player());
        host.player().method_6122(class_1268.field_5808, class_1799.field_8037);
        host.tick(1);
    }

    private int slowdownHere() {
        // Reads the slowdown percentage at the player's current position, so 0 means no field
        // covers the player.
        return SandevistanManager.slowdownPercentAt(host.player().method_51469(), host.player().method_24515());
    }

    @Test
    void useTurnsTheFieldOnAndOff() {
        host.player().method_6122(class_1268.field_5808, new class_1799(ModItems.TESTING_CLOCK));
        host.run("key key.use");
        assertEquals(TestingClockItem.DEFAULT_SLOWDOWN, slowdownHere());
        assertTrue(host.player().method_6047().method_7958(), "the active clock glints");
        // The enabled message is expected with 80 as its bracketed argument; on failure, every
        // printed line is shown.
        assertTrue(host.printed().contains("message.compoundv.testing_clock.enabled[80]"), host.printed().toString());

        // A second use press switches the running field off again, leaving 0 at the player's
        // position.
        host.run("key key.use");
        assertEquals(0, slowdownHere());
    }

    @Test
    void sneakScrollStepsTheSlowdownOfTheRunningField() {
        host.player().method_6122(class_1268.field_5808, new class_1799(ModItems.TESTING_CLOCK));
        host.run("key key.use");
        class_304.press("key.sneak");
        // The two ticks let the held sneak register before the wheel moves.
        host.tick(2);
        class_310.method_1551().field_1729.scroll(1.0);
        host.tick(5);
        // With sneak held, one scroll notch sets the clock stack's slowdown to 90, and the field
        // already running follows it.
        assertEquals(90, TestingClockItem.slowdown(host.player().method_6047()));
        assertEquals(90, slowdownHere());
    }
}
