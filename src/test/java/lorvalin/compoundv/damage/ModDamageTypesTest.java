/*
 * Grants Oh Father to the test player, places the golem ahead of them, and sends the power's
 * active packet as true and then false, one tick apart. It then checks that the golem lost health
 * and that its last damage source is the mod's FATHER_SPEECH_TRUE type, with message id
 * compoundv.oh_father_true and the player as attacker. The finally block removes the golem,
 * revokes the power and clears the lingering effects, so later tests start from a plain player.
 */
package lorvalin.compoundv.damage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.ohfather.OhFatherNetworking;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1439;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

class ModDamageTypesTest {
    @Test
    void fatherSpeechShoutHurtsAMobThroughTheModsDamageType() {
        Host host = TestHost.get();
        host.command("grantpower oh_father Dev");
        class_3222 player = host.player();
        double x = player.method_23317(), y = player.method_23318(), z = player.method_23321();
        // Facing south (+Z), with an iron golem five blocks ahead.
        player.field_13987.method_14363(x, y, z, 0.0F, 0.0F);
        class_1439 golem = class_1299.field_6147.method_5883(player.method_51469());
        golem.method_5808(x, y, z + 5.0, 0.0F, 0.0F);
        golem.method_5875(true);
        player.method_51469().method_8649(golem);
        try {
            // A tick between each step lets the server handle the spawn and each packet in turn
            // before the next one is sent.
            host.tick(1);
            // Switched on and off again, so the power is active for a single tick.
            send(OhFatherNetworking.ACTIVE_PACKET, true);
            host.tick(1);
            send(OhFatherNetworking.ACTIVE_PACKET, false);
            host.tick(1);

            assertTrue(golem.method_6032() < golem.method_6063(), "the shout hurt the golem");
            class_1282 source = golem.method_6081();
            // The source's toString is the failure message, so a wrong type shows what hit the
            // golem instead.
            assertTrue(source.method_49708(ModDamageTypes.FATHER_SPEECH_TRUE), source.toString());
            assertEquals("compoundv.oh_father_true", source.method_5525());
            assertEquals(player, source.method_5529());
        } finally {
            golem.method_31472();
            host.command("grantpower none Dev");
            // The power's passive effects outlast it.
            player.method_6012();
        }
    }

    /**
     * Sends a single boolean payload on the given channel, as the client would.
     */
    private static void send(class_2960 channel, boolean value) {
        class_2540 buf = PacketByteBufs.create();
        buf.writeBoolean(value);
        ClientPlayNetworking.send(channel, buf);
    }
}
