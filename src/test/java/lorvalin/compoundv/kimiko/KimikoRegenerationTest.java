/*
 * Checks Kimiko's held regeneration and the locked radiation tap on the shared host. The healing
 * test sets health to 4, holds ability one for 10 ticks, and expects at least 12 health with less
 * energy than before. The radiation test builds a pad far from spawn, stands a golem on it and
 * taps ability two, which must leave the golem unhurt and the energy unchanged. cleanUp refills
 * energy to its maximum and restores full health, so energy reads start from the same value.
 */
package lorvalin.compoundv.kimiko;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_1299;
import net.minecraft.class_1439;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_304;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Kimiko's regeneration, as a player holds it: ten hearts a second, paid from energy; her radiation, locked below Empowered tier 2. */
class KimikoRegenerationTest {
    private final Host host = TestHost.get();
    /**
     * Kept as a field so cleanUp can discard the golem after a failed assert.
     */
    private class_1439 golem;

    @AfterEach
    void cleanUp() {
        class_304.release("key.compoundv.ability_1");
        if (golem != null) golem.method_31472();
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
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
        // At ten hearts a second, 10 ticks (half a second) heal 10 health, so 4 would reach 14;
        // the assert asks only for 12, a gain of 8.
        player.method_6033(4.0F);
        double energy = KimikoManager.passiveEnergy(player);
        class_304.press("key.compoundv.ability_1");
        host.tick(10);
        assertTrue(player.method_6032() >= 12.0F, "health " + player.method_6032());
        // Energy read just before the press shows that the healing cost something.
        assertTrue(KimikoManager.passiveEnergy(player) < energy, "energy " + KimikoManager.passiveEnergy(player));
    }

    @Test
    void withoutEmpoweredTierTwoARadiationTapHurtsNothing() {
        class_3222 player = host.player();
        class_1937 world = player.method_51469();
        double x = 9800.5;
        // Builds a 7 by 12 pad at y 0 around x 9800.5 (dx from -3 to 3, dz from -3 to 8), so the
        // golem at z 4.5 and the player at z 0.5 both stand on it.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 8; dz++) world.method_8652(class_2338.method_49637(x + dx, 0, dz), class_2246.field_9987.method_9564(), 18);
        }
        player.field_13987.method_14363(x, 1.0, 0.5, 0.0F, 0.0F);
        host.command("grantpower kimiko Dev");
        golem = class_1299.field_6147.method_5883(world);
        golem.method_5808(x, 1.0, 4.5, 180.0F, 0.0F);
        golem.method_5875(true);
        world.method_8649(golem);
        // Three ticks let the spawned golem and the granted power settle before energy is read.
        host.tick(3);

        double energy = KimikoManager.passiveEnergy(player);
        host.run("key key.compoundv.ability_2");
        // Health equal to maximum means the tap did no damage at all.
        assertEquals(golem.method_6063(), golem.method_6032(), "the locked radiation hurt the golem");
        assertEquals(energy, KimikoManager.passiveEnergy(player), "the locked radiation spent energy");
    }
}
