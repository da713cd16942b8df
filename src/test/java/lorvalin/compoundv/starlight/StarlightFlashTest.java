/*
 * Grants Starlight through the host's command and puts the player at a fixed spot looking along
 * +z. It spawns a mob four blocks ahead, taps ability one once, and requires the mob to have lost
 * health and to have been hurt by the light-burst damage type. Cleanup despawns the mob, refills
 * passive energy to the configured cap and revokes every power before one settling tick.
 */
package lorvalin.compoundv.starlight;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_1299;
import net.minecraft.class_1439;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Starlight's light attack, as a player taps it: a quick burst of light strikes the mob ahead. */
class StarlightFlashTest {
    private final Host host = TestHost.get();
    private class_1439 golem;

    @AfterEach
    void cleanUp() {
        if (golem != null) golem.method_31472();
        StarlightManager.setPassiveEnergy(host.player(), StarlightConfig.current().passiveEnergyCap);
        PowerManager.revokeAll(host.player());
        host.tick(1);
    }

    @Test
    void aTapOfAbilityOneBurstsLightOnTheMobAhead() {
        class_3222 player = host.player();
        host.command("grantpower starlight Dev");
        player.field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        golem = class_1299.field_6147.method_5883(player.method_51469());
        golem.method_5808(0.5, 1.0, 4.0, 180.0F, 0.0F);
        golem.method_5875(true);
        player.method_51469().method_8649(golem);
        host.tick(2);
        host.run("key key.compoundv.ability_1");
        // Comparing health with maximum health passes for any nonzero damage, so the check does
        // not depend on how strong the burst is.
        assertTrue(golem.method_6032() < golem.method_6063(), "golem untouched");
        assertTrue(golem.method_6081().method_49708(ModDamageTypes.STARLIGHT_LIGHT_BURST));
    }
}
