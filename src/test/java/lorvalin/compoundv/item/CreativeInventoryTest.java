/*
 * Uses the host's printed screen dumps to check two things in creative mode. The inventory key
 * must open the creative screen with the mod's controls button and the power syringe tab, and
 * clicking that tab must list one power syringe per obtainable power. The after-each hook closes
 * the open screen handler and sets survival mode back.
 */
package lorvalin.compoundv.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.PowerRegistry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** In creative, the inventory key opens the creative inventory, whose tabs show the mod's item groups. */
class CreativeInventoryTest {
    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        host.player().method_7346();
        host.run("/gamemode survival");
    }

    @Test
    void theInventoryKeyOpensTheCreativeTabsWithTheControlsButton() {
        host.run("/gamemode creative");
        host.run("key key.inventory");
        // The last printed line describes the screen the key just opened.
        String opened = host.printed().get(host.printed().size() - 1);
        // Groups 1 and 2 capture the tab's x and y, which the click command then uses.
        Matcher tab = Pattern.compile("tab itemGroup.compoundv.power_syringes at (\\d+) (\\d+)").matcher(opened);
        assertTrue(opened.startsWith("screen class_481: button.compoundv.compound_controls") && tab.find(), opened);
        host.run("click " + tab.group(1) + " " + tab.group(2));
        String shown = host.printed().get(host.printed().size() - 1);
        assertTrue(shown.contains(tab.group() + " (shown)"), shown);
        // Splitting on the syringe marker yields one more piece than there are matches; three
        // syringes give four pieces, hence the minus one.
        assertEquals(PowerRegistry.obtainableValues().size(), shown.split("power_syringe \\{").length - 1, shown);
    }
}
