/*
 * Grants golden_boy, then places a mob two blocks ahead of the player, who faces +z at yaw 0.
 * Ability three must grab the mob, and a single tick of the attack key must release it moving away
 * along +z. cleanUp releases the attack key, removes the target and revokes powers, so a failed
 * assertion cannot leave the key held or the mob grabbed.
 */
package lorvalin.compoundv.goldenboy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_304;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Golden Boy's grab, as a player does it: ability three holds the mob in sight, attack throws it. */
class GoldenBoyGrabTest {
    private final Host host = TestHost.get();
    private class_1646 target;

    @AfterEach
    void cleanUp() {
        class_304.release("key.attack");
        if (target != null) target.method_31472();
        PowerManager.revokeAll(host.player());
        host.player().method_5646();
        host.tick(1);
    }

    @Test
    void abilityThreeGrabsTheMobInSightAndAttackThrowsIt() {
        class_3222 player = host.player();
        host.command("grantpower golden_boy Dev");
        player.field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        target = class_1299.field_6077.method_5883(player.method_51469());
        // Yaw 180 turns the mob back toward the player.
        target.method_5808(0.5, player.method_23320() - 1.0, 2.5, 180.0F, 0.0F);
        player.method_51469().method_8649(target);
        host.tick(2);
        host.run("key key.compoundv.ability_3");
        assertTrue(GoldenBoyGrabManager.isGrabbedBy(player, target), "grabbed");

        class_304.press("key.attack");
        host.tick(1);
        class_304.release("key.attack");
        assertFalse(GoldenBoyGrabManager.isGrabbedBy(player, target), "still held");
        // The throw is judged by the target's z velocity: above 0.5 means it was sent away from a
        // player facing +z.
        assertTrue(target.method_18798().field_1350 > 0.5, "thrown with " + target.method_18798());
    }
}
