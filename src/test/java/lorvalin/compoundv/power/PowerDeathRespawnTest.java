/*
 * Each test grants laser_eyes through the command, sets the permanent V, kills the player, and
 * then has the server's player list produce the respawned player. It reads the power data from
 * that new player object. Starting at 50 V, the power must stay and V must drop by exactly the
 * configured death loss. Starting at 5 V, no powers may remain. After every test, cleanUp restores
 * the V that was read at construction and moves the player back to spawn.
 */
package lorvalin.compoundv.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.config.VSystemConfig;

import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The power lifecycle over a death: the respawned player keeps its powers while V is left, else loses them. */
class PowerDeathRespawnTest {
    private final Host host = TestHost.get();
    /**
     * This is read when the test instance is built, before any test changes V, so cleanUp can
     * write it back.
     */
    private final double vBefore = PowerManager.getData(host.player()).getVAmount();

    @AfterEach
    void cleanUp() {
        PowerManager.revokeAll(host.player());
        VSystemManager.setPermanentV(host.player(), vBefore);
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.tick(2);
    }

    private class_3222 dieAndRespawn(double permanentV) {
        class_3222 player = host.player();
        host.command("grantpower laser_eyes Dev");
        VSystemManager.setPermanentV(player, permanentV);
        host.tick(2);
        player.method_5643(player.method_48923().method_48829(), 1000.0F);
        assertTrue(player.method_29504(), "the player died");
        host.tick(2);
        class_3222 respawned = host.server().method_3760().method_14556(player, false);
        host.tick(2);
        return respawned;
    }

    @Test
    void aDeathCostsVAndThePowerStaysWhileVIsLeft() {
        class_3222 respawned = dieAndRespawn(50.0);
        assertTrue(PowerManager.getData(respawned).has(TheBoysMod.id("laser_eyes")));
        assertEquals(50.0 - VSystemConfig.current().deathVLoss, PowerManager.getData(respawned).getVAmount(), 1.0E-6);
    }

    @Test
    void aDeathThatUsesUpTheVTakesThePowers() {
        class_3222 respawned = dieAndRespawn(5.0);
        assertTrue(PowerManager.getData(respawned).getPowers().isEmpty());
    }
}
