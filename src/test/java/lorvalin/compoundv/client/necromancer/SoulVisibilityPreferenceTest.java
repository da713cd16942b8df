/*
 * Runs /togglesouls once and checks three effects: SoulVisibilityPreference.visible() flips, the
 * saved compoundv/client_visuals.json holds the new showKilledMobSouls value, and the printed
 * message names the new state. The finally block runs the command again only if the setting still
 * differs from its start, so other tests see the original choice.
 */
package lorvalin.compoundv.client.necromancer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;

/** The client command /togglesouls flips the killed-mob soul echoes and saves the choice. */
class SoulVisibilityPreferenceTest {
    private final Host host = TestHost.get();

    @Test
    void togglesoulsFlipsTheSettingAndSavesIt() throws Exception {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("compoundv/client_visuals.json");
        boolean before = SoulVisibilityPreference.visible();
        try {
            host.run("/togglesouls");
            assertEquals(!before, SoulVisibilityPreference.visible());
            // The file's text is the failure message, so a mismatch shows what was actually
            // written.
            assertTrue(Files.readString(file).contains("\"showKilledMobSouls\": " + !before), Files.readString(file));
            // If the setting was on before, the message argument is options.off; if it was off,
            // options.on.
            assertTrue(host.printed().contains("message.compoundv.soul_visibility[" + (before ? "options.off]" : "options.on]")),
                    host.printed().toString());
        } finally {
            if (SoulVisibilityPreference.visible() != before) {
                host.run("/togglesouls");
            }
        }
    }
}
