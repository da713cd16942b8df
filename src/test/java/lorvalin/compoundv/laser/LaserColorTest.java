/*
 * Checks how beam colour names map to LaserColor values. The first test sets two colours through
 * commands, asks the client to fetch the settings, compares the client's RGB values and the stored
 * config name, and always resets both settings afterwards. The second test reads the allowed names
 * from each config's ConfigOptions annotation and checks, through LaserColor.fromName, that they
 * cover every colour and that anything else falls back to red.
 */
package lorvalin.compoundv.laser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.client.controls.CompoundCustomizationClient;
import lorvalin.compoundv.config.ConfigOptions;
import lorvalin.compoundv.granite.GraniteBlastConfig;
import lorvalin.compoundv.soldierboy.SoldierBoyConfig;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Beam colours named in the settings commands, as the beams and the controls screen see them. */
class LaserColorTest {
    private final Host host = TestHost.get();

    @Test
    void beamColourNamedInACommandReachesThePlayersBeams() {
        // Mixed-case names are accepted: Dark_Red is stored as dark_red, as the assert on the
        // config shows.
        host.run("/compound homelander laserBeamColor set Dark_Red");
        host.run("/compound granite_blast beamColor set light_purple");
        // The client asks for the current settings; two ticks let the answer arrive before the RGB
        // values are read.
        CompoundCustomizationClient.request();
        host.tick(2);
        try {
            assertEquals(0xAA0000, CompoundCustomizationClient.laserRgb());
            assertEquals(0xFF55FF, CompoundCustomizationClient.graniteRgb());
            assertEquals("dark_red", LaserConfig.current().beamColor);
        } finally {
            // Resets in finally so that a failed assert does not leave other tests seeing these
            // colours.
            host.run("/compound homelander laserBeamColor reset");
            host.run("/compound granite_blast beamColor reset");
        }
    }

    @Test
    void everyOfferedNameIsAColourAndAnyOtherFallsBackToRed() throws Exception {
        for (Class<?> config : new Class<?>[] {LaserConfig.class, GraniteBlastConfig.class, SoldierBoyConfig.class}) {
            // LaserConfig names its colour field laserBeamColor, while the other two use
            // beamColor.
            String field = config == LaserConfig.class ? "laserBeamColor" : "beamColor";
            Set<LaserColor> named = new HashSet<>();
            for (String option : config.getField(field).getAnnotation(ConfigOptions.class).value()) {
                // Each offered name must come back unchanged from fromName followed by colorName.
                assertEquals(option, LaserColor.fromName(option).colorName(), config.getSimpleName());
                named.add(LaserColor.fromName(option));
            }
            // The set must reach the number of LaserColor values, so each colour is offered by
            // every config.
            assertEquals(LaserColor.values().length, named.size(), config.getSimpleName());
        }
        // Lookup ignores case, as the upper-case DARK_AQUA still matches.
        assertEquals(LaserColor.DARK_AQUA, LaserColor.fromName("DARK_AQUA"));
        // Null, empty, unknown, hex and space-separated names all fall back to RED.
        for (String unknown : new String[] {null, "", "purple", "#00FF00", "dark red"}) {
            assertEquals(LaserColor.RED, LaserColor.fromName(unknown));
        }
    }
}
