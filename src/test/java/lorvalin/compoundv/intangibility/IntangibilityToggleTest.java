/*
 * Checks intangibility from the player's side. It taps ability one once, then checks four things:
 * the server state, the client's cached state, that 4 points of damage leave health unchanged, and
 * that a second press inside the cooldown is refused with a message while a further press turns
 * the power off. After each test, passive energy is refilled to its maximum, powers are revoked
 * and health is restored, so the next test starts from full.
 */
package lorvalin.compoundv.intangibility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Intangibility, as a player toggles it: the client phases too, damage passes through, and a quick second press waits. */
class IntangibilityToggleTest {
    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        IntangibilityManager.setPassiveEnergy(host.player(), IntangibilityManager.passiveMaximumEnergy());
        PowerManager.revokeAll(host.player());
        host.player().method_6033(host.player().method_6063());
        host.tick(1);
    }

    @Test
    void abilityOneMakesThePlayerIntangibleAndASecondPressWithinTheCooldownIsRefused() {
        class_3222 player = host.player();
        host.command("grantpower intangibility Dev");
        host.tick(2);
        class_304.press("key.compoundv.ability_1");
        host.tick(1);
        class_304.release("key.compoundv.ability_1");
        host.tick(2);
        assertTrue(IntangibilityManager.isIntangible(player));
        assertTrue(IntangibilityStateCache.isIntangible(class_310.method_1551().field_1724), "the client phases too");
        float health = player.method_6032();
        // A generic damage source deals 4 points; equal health before and after shows the hit
        // passed through.
        player.method_5643(player.method_51469().method_48963().method_48830(), 4.0F);
        assertEquals(health, player.method_6032());

        host.run("key key.compoundv.ability_1");
        assertTrue(IntangibilityManager.isIntangible(player), "still intangible within the cooldown");
        // The refusal shows up only as the cooldown message key in the host's printed log.
        assertTrue(host.printed().contains("message.compoundv.ability_cooldown"));

        host.run("key key.compoundv.ability_1");
        // This third press succeeds, so the test relies on the cooldown having run out by now.
        assertFalse(IntangibilityManager.isIntangible(player));
    }
}
