/*
 * Two tests of the Translucent power, each granted by command. The first spawns an attacker one
 * block along x from the player and toggles invisibility with ability one. It then applies 4
 * damage from an attacker-sourced damage: while hidden, health must stay exactly the same and
 * passive energy must fall below its earlier reading. After a second toggle the same hit must
 * lower health. The second test empties passive energy and checks that a toggle is refused with
 * the not-enough-energy message. Cleanup restores energy, revokes powers, heals to full, stops
 * both players and returns the player to spawn.
 */
package lorvalin.compoundv.translucent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Translucent's invisibility, as a player toggles it: hidden, melee hits are absorbed from energy; no energy, no start. */
class TranslucentInvisibilityTest {
    private final Host host = TestHost.get();
    /**
     * Kept in a field so cleanUp can despawn the attacker even when an assertion fails partway
     * through.
     */
    private class_1646 attacker;

    @AfterEach
    void cleanUp() {
        if (attacker != null) attacker.method_31472();
        // Energy outlasts a revoke, so the next grant starts full again.
        TranslucentManager.setPassiveEnergy(host.player(), TranslucentManager.passiveMaximumEnergy());
        PowerManager.revokeAll(host.player());
        // Healing to maximum undoes the 4-point hit taken while visible, so the next test starts
        // at full health.
        host.player().method_6033(host.player().method_6063());
        // The attacker's hits knock the player back: stopped and put back at the spawn.
        host.player().method_18799(class_243.field_1353);
        class_310.method_1551().field_1724.method_18799(class_243.field_1353);
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.tick(1);
    }

    @Test
    void abilityOneHidesThePlayerAndAbsorbsMeleeHitsFromEnergy() {
        class_3222 player = host.player();
        host.command("grantpower translucent Dev");
        attacker = class_1299.field_6077.method_5883(player.method_51469());
        attacker.method_5808(player.method_23317() + 1.0, player.method_23318(), player.method_23321(), 0.0F, 0.0F);
        player.method_51469().method_8649(attacker);
        host.tick(2);
        // The reading is taken before invisibility starts, so the later drop below it covers the
        // toggle and the absorbed hit together.
        double energy = TranslucentManager.passiveEnergy(player);

        host.run("key key.compoundv.ability_1");
        assertTrue(TranslucentManager.isInvisible(player));
        float health = player.method_6032();
        player.method_5643(player.method_51469().method_48963().method_48812(attacker), 4.0F);
        // An exact float comparison: any damage at all, however small, fails the check.
        assertEquals(health, player.method_6032());
        assertTrue(TranslucentManager.passiveEnergy(player) < energy, "energy " + TranslucentManager.passiveEnergy(player));

        host.run("key key.compoundv.ability_1");
        assertFalse(TranslucentManager.isInvisible(player));
        player.method_5643(player.method_51469().method_48963().method_48812(attacker), 4.0F);
        // Health is compared with its value from before the first hit, which was unchanged, so any
        // drop shows the visible hit landed.
        assertTrue(player.method_6032() < health);
    }

    @Test
    void withoutEnergyInvisibilityIsRefused() {
        class_3222 player = host.player();
        host.command("grantpower translucent Dev");
        host.tick(2);
        // Energy is set to zero directly instead of being spent down, so the test does not depend
        // on what any ability costs.
        TranslucentManager.setPassiveEnergy(player, 0.0);
        host.run("key key.compoundv.ability_1");
        assertFalse(TranslucentManager.isInvisible(player));
        // The refusal is matched by its translation key as the host printed it.
        assertTrue(host.printed().contains("message.compoundv.not_enough_energy"), "printed " + host.printed());
    }
}
