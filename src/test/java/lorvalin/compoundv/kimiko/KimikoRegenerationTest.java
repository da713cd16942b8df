package lorvalin.compoundv.kimiko;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_304;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Kimiko's regeneration, as a player holds it: ten hearts a second, paid from energy. */
class KimikoRegenerationTest {
    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        class_304.release("key.compoundv.ability_1");
        KimikoManager.setPassiveEnergy(host.player(), KimikoManager.passiveMaximumEnergy());
        PowerManager.revokeAll(host.player());
        host.player().method_6033(host.player().method_6063());
        host.tick(1);
    }

    @Test
    void holdingAbilityOneHealsFastAndSpendsEnergy() {
        class_3222 player = host.player();
        host.command("grantpower kimiko Dev");
        host.tick(2);
        player.method_6033(4.0F);
        double energy = KimikoManager.passiveEnergy(player);
        class_304.press("key.compoundv.ability_1");
        host.tick(10);
        assertTrue(player.method_6032() >= 12.0F, "health " + player.method_6032());
        assertTrue(KimikoManager.passiveEnergy(player) < energy, "energy " + KimikoManager.passiveEnergy(player));
    }
}
