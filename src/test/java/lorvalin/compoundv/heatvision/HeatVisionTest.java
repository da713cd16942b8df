package lorvalin.compoundv.heatvision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.laser.LaserVisionManager;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

/** Heat vision, as a player holds it: the same eye beam as Homelander's, paid at twice the rate. */
class HeatVisionTest {
    private final Host host = TestHost.get();

    @Test
    void theHeatVisionBeamDrainsTwiceAsFastAsHomelanders() {
        double homelander = drainOfABeam("homelander");
        double heatVision = drainOfABeam("heat_vision");
        assertTrue(homelander > 0.0, "homelander drained " + homelander);
        assertEquals(2.0, heatVision / homelander, 0.2, "heat vision drained " + heatVision + ", homelander " + homelander);
    }

    /** The energy a beam at strength five spends in twenty ticks, fired into the open sky. */
    private double drainOfABeam(String power) {
        class_3222 player = host.player();
        player.field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, -60.0F);
        host.command("grantpower " + power + " Dev");
        try {
            host.tick(2);
            class_304.press("key.compoundv.ability_1");
            // The client keeps the last chosen strength: down to a glow, then up five steps.
            scroll(-12);
            scroll(5);
            double before = LaserVisionManager.getEnergy(player);
            host.tick(20);
            return before - LaserVisionManager.getEnergy(player);
        } finally {
            scroll(-12);
            class_304.release("key.compoundv.ability_1");
            host.tick(1);
            LaserVisionManager.setPassiveEnergy(player, LaserVisionManager.passiveMaximumEnergy());
            PowerManager.revokeAll(player);
            player.field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
            host.tick(2);
        }
    }

    private void scroll(int steps) {
        for (int i = 0; i < Math.abs(steps); i++) {
            class_310.method_1551().field_1729.scroll(Math.signum(steps));
            host.tick(1);
        }
    }
}
