/*
 * Drives Black Noir's mode switch through key presses on the shared host. It first brings the
 * player into the invisible quiet mode, whichever mode the grant starts in. It then spawns a
 * villager in front, presses attack and expects the blow to force visible combat. A further switch
 * must then be refused with a combat-locked message. Cleanup discards the villager, revokes the
 * power and clears leftover effects.
 */
package lorvalin.compoundv.blacknoir;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/** Black Noir's Quiet/Combat switch, as a player taps it: quiet hides him; a blow locks him in combat, refusing the switch. */
class BlackNoirModeTest {
    private final Host host = TestHost.get();
    private class_1646 villager;

    @AfterEach
    void cleanUp() {
        if (villager != null) villager.method_31472();
        PowerManager.revokeAll(host.player());
        // The power's passive effects outlast it.
        host.player().method_6012();
        host.tick(1);
    }

    @Test
    void abilityOneSwitchesModesUntilAnAttackLocksCombat() {
        class_3222 player = host.player();
        host.command("grantpower black_noir Dev");
        player.field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.tick(2);
        // The starting mode is read rather than assumed: one tap flips it, and a second tap is
        // needed only when the first one left the player visible.
        boolean quiet = BlackNoirManager.isInvisible(player);
        host.run("key key.compoundv.ability_1");
        assertEquals(!quiet, BlackNoirManager.isInvisible(player));
        if (quiet) host.run("key key.compoundv.ability_1");
        assertTrue(BlackNoirManager.isInvisible(player), "quiet");

        villager = class_1299.field_6077.method_5883(player.method_51469());
        // The villager is placed 1.5 blocks along +z, facing back at yaw 180, so the player, who
        // faces yaw 0, has it directly in front.
        villager.method_5808(0.5, 1.0, 2.0, 180.0F, 0.0F);
        player.method_51469().method_8649(villager);
        host.tick(2);
        // Press and release are split across ticks so the key is held for exactly one tick, like a
        // real tap.
        class_304.press("key.attack");
        host.tick(1);
        class_304.release("key.attack");
        host.tick(1);
        assertTrue(!BlackNoirManager.isInvisible(player), "an attack forces combat");
        host.run("key key.compoundv.ability_1");
        assertTrue(!BlackNoirManager.isInvisible(player), "locked in combat");
        // The refusal is checked on the last printed line, so nothing may print after the key run.
        assertTrue(host.printed().get(host.printed().size() - 1).startsWith("message.compoundv.black_noir.combat_locked"), host.printed().get(host.printed().size() - 1));
    }
}
