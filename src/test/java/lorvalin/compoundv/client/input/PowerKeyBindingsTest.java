/*
 * Drives the ability keys through the shared test host and reads the player's printed lines to see
 * which ability answered or why none did. One test grants Kimiko's powers and swaps displayed
 * slots one and two. It then checks that the regeneration's full-health notice now comes from the
 * slot-two key. The other locks input with the sonic-whistle reason, then raises toxicity and
 * checks that the toxicity message replaces the whistle one. Each finally block undoes its own
 * changes and ticks, because every test here uses the same host and player.
 */
package lorvalin.compoundv.client.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.uncontrolled.UncontrolledActivationClient;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.UncontrolledActivationManager;
import lorvalin.compoundv.power.UncontrolledActivationNetworking;
import lorvalin.compoundv.power.VSystemManager;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Ability keys as the server hears them: routed by the player's ability order, or refused with the lock's reason. */
class PowerKeyBindingsTest {
    /**
     * Message key printed when regeneration starts at full health; its presence is the tests'
     * proof that regeneration ran.
     */
    private static final String FULL_HEALTH = "message.compoundv.full_health";
    private final Host host = TestHost.get();

    @Test
    void aKeyMovedToAnotherSlotStartsItsAbilityThere() {
        host.run("/grantpower kimiko Dev");
        // Kimiko's regeneration (default slot one) moves to slot two, as a drag in the controls screen does.
        CompoundControlsData.swapDisplayedSlots(1, 2);
        try {
            // Slot one now holds what slot two held, so holding its key for two seconds must not
            // print the full-health notice.
            assertFalse(heldPrints("key.compoundv.ability_1").contains(FULL_HEALTH));
            // Regeneration at full health says so on the action bar.
            assertTrue(heldPrints("key.compoundv.ability_2").contains(FULL_HEALTH));
        } finally {
            // Swapping the same pair a second time undoes the first swap, so later tests find
            // regeneration back on slot one.
            CompoundControlsData.swapDisplayedSlots(1, 2);
            PowerManager.revokeAll(host.player());
            host.tick(2);
        }
    }

    @Test
    void aLockedKeySaysWhyAndSevereToxicityComesFirst() {
        host.run("/grantpower kimiko Dev");
        // Locks input for 60 ticks with the whistle as reason; the 2 and then 5 ticks below add up
        // to 7, well inside that window, so the lock is still on when toxicity rises.
        UncontrolledActivationManager.interruptInput(host.player(), 60, UncontrolledActivationNetworking.LockReason.SONIC_WHISTLE);
        try {
            host.tick(2);
            assertEquals("message.compoundv.sonic_whistle.ears_hurt", last(pressPrints()));
            // With the whistle lock still running, toxicity of 95 must change the last refusal
            // line to the toxicity reason, showing it outranks the whistle.
            VSystemManager.setToxicity(host.player(), 95.0);
            host.tick(5);
            assertEquals("message.compoundv.toxicity_abilities_disabled", last(pressPrints()));
        } finally {
            VSystemManager.setToxicity(host.player(), 0.0);
            // Ticks one at a time while the client still reports a lock, capped at 100 ticks so a
            // lock that never clears can't loop forever.
            for (int i = 0; i < 100 && UncontrolledActivationClient.isInputLocked(); i++) host.tick(1);
            PowerManager.revokeAll(host.player());
            host.player().method_6033(host.player().method_6063());
            host.tick(2);
        }
    }

    /** What reaches the player while the key is held for two seconds. */
    private List<String> heldPrints(String key) {
        // The count taken before the hold lets the returned sublist hold only the lines printed
        // during this hold and release.
        int before = host.printed().size();
        host.run("hold " + key);
        // Twenty ticks make up the two seconds the javadoc names.
        host.tick(20);
        host.run("release " + key);
        return host.printed().subList(before, host.printed().size());
    }

    private List<String> pressPrints() {
        int before = host.printed().size();
        // A single press of the slot-one key; callers look only at the last line it printed.
        host.run("key key.compoundv.ability_1");
        return host.printed().subList(before, host.printed().size());
    }

    private static String last(List<String> lines) {
        // Returns null for an empty list, so an assertEquals against a message fails on a mismatch
        // rather than with an index error.
        return lines.isEmpty() ? null : lines.get(lines.size() - 1);
    }
}
