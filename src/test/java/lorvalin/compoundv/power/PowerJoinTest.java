package lorvalin.compoundv.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.client.controls.CompoundControlsData;

import net.fabricmc.fabric.impl.networking.InProcessConnection;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

/** A joining player's client learns the powers and V that the server loaded from the player's save. */
class PowerJoinTest {
    private final Host host = TestHost.get();

    @Test
    void theJoiningClientGetsThePowerAndVOfItsSave() {
        class_3222 player = host.player();
        double vBefore = PowerManager.getData(player).getVAmount();
        try {
            host.command("grantpower termite Dev");
            VSystemManager.setPermanentV(player, 40.0);
            class_2487 save = player.method_5647(new class_2487());
            PowerManager.revokeAll(player);
            host.tick(1);
            // The server reads the player's save as it does at login; nothing has told the client yet.
            player.method_5651(save);
            assertNull(CompoundControlsData.activePowerId());

            InProcessConnection.connect(host.server(), player);
            host.tick(2);
            assertEquals(ModPowers.TERMITE.getId(), CompoundControlsData.activePowerId());
            assertEquals(40.0, CompoundControlsData.vAmount(), 1.0E-6);
        } finally {
            PowerManager.revokeAll(player);
            VSystemManager.setPermanentV(player, vBefore);
            // Reading the save and joining again leave the player moving: stopped and put back at the spawn.
            player.method_18799(class_243.field_1353);
            class_310.method_1551().field_1724.method_18799(class_243.field_1353);
            player.field_6017 = 0.0F;
            player.field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
            host.tick(1);
        }
    }
}
