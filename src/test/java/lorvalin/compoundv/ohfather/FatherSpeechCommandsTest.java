/*
 * Runs /speech lines as the test player and checks two things: the message keys each command
 * prints and the phrase set stored in the player's data. The after-each step empties that set.
 */
package lorvalin.compoundv.ohfather;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.PowerManager;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /speech add|remove|clear on the phrases of the player who types it. */
class FatherSpeechCommandsTest {
    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        PowerManager.getData(host.player()).clearFatherSpeechPhrases();
    }

    /**
     * Returns only what this one command printed, by slicing the printed list from its size before
     * the run.
     */
    private List<String> run(String line) {
        int before = host.printed().size();
        host.run(line);
        return host.printed().subList(before, host.printed().size());
    }

    private Set<String> phrases() {
        return PowerManager.getData(host.player()).getFatherSpeechPhrases();
    }

    @Test
    void addRemoveAndClearChangeTheStoredPhrases() {
        // Extra spaces are collapsed, so the stored phrase has single spaces.
        assertEquals(List.of("command.compoundv.speech.added"), run("/speech add   Kneel   before me"));
        run("/speech add Father knows best");
        assertEquals(Set.of("Kneel before me", "Father knows best"), phrases());

        assertEquals(List.of("command.compoundv.speech.removed"), run("/speech remove Kneel before me"));
        assertEquals(Set.of("Father knows best"), phrases());

        run("/speech add Kneel before me");
        // The cleared message carries the number of phrases removed, here 2.
        assertEquals(List.of("command.compoundv.speech.cleared[2]"), run("/speech clear"));
        assertEquals(Set.of(), phrases());
    }

    @Test
    void aDuplicateIsNotAddedAndAMissingPhraseNotRemoved() {
        run("/speech add Kneel before me");
        // The doubled inner space collapses to the stored phrase, so this add counts as a
        // duplicate.
        assertEquals(List.of("command.compoundv.speech.add_failed"), run("/speech add Kneel  before me"));
        assertEquals(List.of("command.compoundv.speech.not_found"), run("/speech remove Stand up"));
        assertEquals(Set.of("Kneel before me"), phrases());
    }
}
