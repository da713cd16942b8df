/*
 * Each test starts as Termite, granted after any earlier powers are revoked, and ends with powers
 * revoked, size reset and twenty ticks. The first drives the client path: with ability one held,
 * one downward wheel notch must leave both the server player and the client player at scale 0.9.
 * The second sends a size request straight from the client and checks that the server leaves the
 * scale at 1.0.
 */
package lorvalin.compoundv.termite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.size.EntitySizeManager;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.minecraft.class_304;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TermiteNetworkingTest {
    private final Host host = TestHost.get();

    @BeforeEach
    void becomeTermite() {
        PowerManager.revokeAll(host.player());
        host.command("grantpower termite");
        host.tick(5);
    }

    @AfterEach
    void revokeAndRestoreSize() {
        PowerManager.revokeAll(host.player());
        EntitySizeManager.reset(host.player());
        host.tick(20);
    }

    @Test
    void scrollWithSizeControlHeldShrinksThePlayer() {
        class_310 client = class_310.method_1551();
        // Size control is ability one: held while the wheel turns down, the client asks for the next smaller size.
        class_304.press("key.compoundv.ability_1");
        // A single notch of -1.0 moves one step down, so the expected result goes from 1.0 to 0.9.
        client.field_1729.scroll(-1.0D);
        class_304.release("key.compoundv.ability_1");
        // Sixty ticks give the size change time to finish on both server and client before either
        // scale is compared.
        host.tick(60);
        assertEquals(0.9F, EntitySizeManager.scale(host.player()), 1.0E-4F);
        assertEquals(0.9F, EntitySizeManager.scale(client.field_1724), 1.0E-4F);
    }

    @Test
    void sizeOffTheLadderIsIgnored() {
        class_2540 buffer = PacketByteBufs.create();
        // The request carries only this int; 37 is a size the server must refuse, so the scale
        // stays at full size.
        buffer.method_10804(37);
        ClientPlayNetworking.send(TermiteNetworking.SIZE_REQUEST, buffer);
        host.tick(60);
        assertEquals(1.0F, EntitySizeManager.scale(host.player()), 1.0E-4F);
    }
}
