package lorvalin.compoundv.naqib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.damage.ModDamageTypes;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1299;
import net.minecraft.class_1439;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

class NaqibDetonationTest {
    @Test
    void detonationSparesItsCasterAndCapsTheBlastOnANearbyMob() {
        Host host = TestHost.get();
        class_3222 player = host.player();
        class_243 home = player.method_19538();
        // Far from where other tests build, so the blast breaks nothing of theirs.
        double x = home.field_1352 + 4000.0, y = home.field_1351, z = home.field_1350 + 4000.0;
        // The floor ends near the spawn: a block to stand on there (bedrock, so the blast leaves the caster standing), which
        // reaches the client's copy of the world with the next tick.
        class_2338 ground = class_2338.method_49637(x, y - 1.0, z);
        player.method_51469().method_8501(ground, class_2246.field_9987.method_9564());
        player.field_13987.method_14363(x, y, z, 0.0F, 0.0F);
        host.command("grantpower naqib Dev");
        class_1439 golem = class_1299.field_6147.method_5883(player.method_51469());
        golem.method_5808(x + 3.0, y, z, 0.0F, 0.0F);
        golem.method_5875(true);
        player.method_51469().method_8649(golem);
        try {
            host.tick(1);
            ClientPlayNetworking.send(NaqibNetworking.PRESS, PacketByteBufs.empty());
            host.tick(NaqibConfig.current().chargeTicks + 5);
            assertTrue(NaqibManager.ready(player), "charged");
            float casterHealth = player.method_6032();
            ClientPlayNetworking.send(NaqibNetworking.RELEASE, PacketByteBufs.empty());
            for (int tick = 0; tick < 20 && golem.method_6032() == golem.method_6063(); tick++) {
                host.tick(1);
            }

            // The blast at three blocks would deal far more than the golem's 100 health; the main pulse's cap is 67.
            assertEquals(67.0F, golem.method_6063() - golem.method_6032(), 1.0E-4F);
            assertTrue(golem.method_6081().method_49708(ModDamageTypes.NAQIB_EXPLOSION));
            host.tick(40);
            assertEquals(casterHealth, player.method_6032());
            assertTrue(player.method_5805());
        } finally {
            golem.method_31472();
            host.command("grantpower none Dev");
            // The power's passive effects outlast it.
            player.method_6012();
            player.field_13987.method_14363(home.field_1352, home.field_1351, home.field_1350, 0.0F, 0.0F);
        }
    }
}
