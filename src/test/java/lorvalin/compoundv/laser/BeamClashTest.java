package lorvalin.compoundv.laser;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.client.laser.LaserVisionClient;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_1299;
import net.minecraft.class_1576;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Two beams clash: Homelander's laser, held at a husk with only Heat Vision's laser (a mob that has no other
 * ability to choose), which fires back once it has the player in range.
 */
class BeamClashTest {
    private static final double X = 13000.5, Z = 0.5;
    private final Host host = TestHost.get();
    private class_1576 husk;

    @AfterEach
    void cleanUp() {
        class_3222 player = host.player();
        // The client keeps the chosen laser strength: the wheel, with the key held, takes it back to a glow.
        for (int i = 0; i < 12 && class_304.press("key.compoundv.ability_1"); i++) {
            class_310.method_1551().field_1729.scroll(-1.0);
            host.tick(1);
        }
        class_304.release("key.compoundv.ability_1");
        if (husk != null) {
            host.command("grantpower none " + husk.method_5845());
            host.tick(2);
            husk.method_31472();
        }
        EnergyBeamClashManager.clearOwner(player.method_5667());
        LaserVisionManager.setPassiveEnergy(player, LaserVisionManager.passiveMaximumEnergy());
        PowerManager.revokeAll(player);
        pad(class_2246.field_10124);
        player.field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.tick(2);
    }

    private void pad(class_2248 block) {
        class_1937 world = host.player().method_51469();
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -4; dz <= 28; dz++) world.method_8652(class_2338.method_49637(X + dx, 0, Z + dz), block.method_9564(), 18);
        }
    }

    @Test
    void laserHeldAtAHeatVisionHuskClashesThenLocksTheOwner() {
        class_3222 player = host.player();
        pad(class_2246.field_9987);
        player.field_13987.method_14363(X, 1.0, Z, 0.0F, 0.0F);
        host.command("grantpower homelander Dev");
        husk = class_1299.field_6071.method_5883(player.method_51469());
        husk.method_5808(X, 1.0, Z + 24.0, 180.0F, 0.0F);
        player.method_51469().method_8649(husk);
        host.command("grantpower heat_vision " + husk.method_5845());
        host.run("tick 40");
        host.run("hold key.compoundv.ability_1");
        for (int i = 0; i < 3; i++) host.run("scroll 1");
        boolean clashed = EnergyBeamClashManager.isOwnerInActiveClash(player.method_5667());
        for (int i = 0; i < 200 && !clashed; i++) {
            host.tick(1);
            clashed = EnergyBeamClashManager.isOwnerInActiveClash(player.method_5667());
        }
        assertTrue(clashed, "the beams never clashed");
        for (int i = 0; i < 200 && EnergyBeamClashManager.isOwnerInActiveClash(player.method_5667()); i++) host.tick(1);
        // The clash's end stops the beam though the key is still held and frees the camera; the owner is power-fatigued a while.
        assertFalse(LaserVisionManager.isActive(player), "the laser outlived the clash");
        host.run("release key.compoundv.ability_1");
        assertFalse(LaserVisionClient.isClashCameraLocked(), "the camera stays held on the clash point");
        int printed = host.printed().size();
        host.run("key key.compoundv.ability_1");
        assertTrue(host.printed().subList(printed, host.printed().size()).contains("message.compoundv.power_fatigue"), "printed " + host.printed().subList(printed, host.printed().size()));
    }
}
