package lorvalin.compoundv.speed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import org.junit.jupiter.api.Test;

class SuperSpeedRunTest {
    @Test
    void aSprintAtFullSpeedLevelOutrunsAnOrdinarySprint() {
        Host host = TestHost.get();
        class_3222 player = host.player();
        class_243 home = player.method_19538();
        class_310 client = class_310.method_1551();
        // A long stone track far from where other tests build; the run breaks nothing on it.
        double x = home.field_1352 - 6000.5, z = home.field_1350 + 0.5;
        class_1937 world = player.method_51469();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 60; dz++) world.method_8652(class_2338.method_49637(x + dx, 0, z + dz), class_2246.field_10340.method_9564(), 18);
        }
        player.field_13987.method_14363(x, 1.0, z, 0.0F, 0.0F);
        player.field_6017 = 0.0F;
        host.command("grantpower a_train Dev");
        try {
            host.tick(2);
            // The level goes up with the wheel while the power key is held, ten steps to full speed.
            class_304.press("key.compoundv.ability_1");
            for (int i = 0; i < 10; i++) {
                client.field_1729.scroll(1.0);
                host.tick(1);
            }
            class_304.release("key.compoundv.ability_1");
            host.tick(2);

            class_304.press("key.forward");
            class_304.press("key.sprint");
            host.tick(10);
            // The server's speed boost reaches the client player, which is what moves: an ordinary sprint covers under
            // three blocks in ten ticks.
            assertTrue(client.field_1724.method_26825(class_5134.field_23719) > 0.2, "client movement speed");
            assertTrue(player.method_23321() - z > 5.0, "ran " + (player.method_23321() - z));
        } finally {
            class_304.release("key.forward");
            class_304.release("key.sprint");
            host.tick(5);
            // The client keeps the chosen level for the next power (a laser's strength): the wheel, with the key held,
            // takes it back to 0.
            class_304.press("key.compoundv.ability_1");
            for (int i = 0; i < 10; i++) {
                client.field_1729.scroll(-1.0);
                host.tick(1);
            }
            class_304.release("key.compoundv.ability_1");
            host.tick(2);
            host.command("grantpower none Dev");
            // The run's speed and the power's haste outlast the power: stopped and cleared before going home.
            player.method_6012();
            player.method_18799(class_243.field_1353);
            client.field_1724.method_18799(class_243.field_1353);
            player.field_13987.method_14363(home.field_1352, home.field_1351, home.field_1350, 0.0F, 0.0F);
            host.tick(1);
        }
    }
}
