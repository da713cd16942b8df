/*
 * Runs /compound homelander beamColor set, get and reset as the player at permission level 0 and
 * compares each printed line with the expected translation key and arguments. Setting blue must
 * change only the player's own colour and leave the global LaserConfig value as it was. Reset must
 * name the global value in its message and leave no personal colour stored.
 */
package lorvalin.compoundv.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.power.PowerManager;

import java.util.List;

import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /compound &lt;power&gt; beamColor, which any player may use on their own beam colour. */
class PowerConfigCommandsTest {
    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        // Clears the personal colour even when an assertion fails, so other tests start from the
        // global colour.
        PowerManager.getData(host.player()).resetLaserColor();
    }

    /** Runs a command as the player without operator rights. */
    private List<String> runWithoutOp(String command) {
        class_3222 player = host.player();
        int before = host.printed().size();
        // The 0 passed to method_9206 is what the javadoc's "without operator rights" rests on, so
        // each command must work for a plain player.
        host.server().method_3734().method_44252(player.method_5671().method_9206(0), command);
        return host.printed().subList(before, host.printed().size());
    }

    @Test
    void playerSetsAndResetsTheirOwnHomelanderBeamColour() {
        String global = LaserConfig.current().laserBeamColor;
        assertEquals(List.of("command.compoundv.setting.set[homelander.beamColor, blue]"),
                runWithoutOp("compound homelander beamColor set blue"));
        // getLaserColor takes the global value as its fallback; with a personal colour set, blue
        // comes back instead.
        assertEquals("blue", PowerManager.getData(host.player()).getLaserColor(global));
        assertEquals(global, LaserConfig.current().laserBeamColor);
        assertEquals(List.of("command.compoundv.setting.get[homelander.beamColor, blue]"),
                runWithoutOp("compound homelander beamColor get"));

        assertEquals(List.of("command.compoundv.setting.reset[homelander.beamColor, " + global + "]"),
                runWithoutOp("compound homelander beamColor reset"));
        // With null as the fallback, a null result shows that reset left no personal colour
        // stored.
        assertNull(PowerManager.getData(host.player()).getLaserColor(null));
    }
}
