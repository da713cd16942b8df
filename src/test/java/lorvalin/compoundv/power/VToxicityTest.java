/*
 * The stage tests set V toxicity directly and measure the health each change costs, starting from
 * full health every time. Crossing several stages at once deals only the highest stage's damage. A
 * spent stage fires again only after toxicity drops more than a point below it. Other tests check
 * that damage from the player's ability is halved at 75 toxicity. They also check that temporary
 * V, or supplement V with no permanent V under it, removes the power when its timer runs out.
 */
package lorvalin.compoundv.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.damage.ModDamageTypes;

import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** V as it runs out, and V toxicity as it crosses its stages: a cough of fatal-toxicity damage, then the penalties. */
class VToxicityTest {
    private final Host host = TestHost.get();
    /**
     * This is read at construction, before any test runs, so cleanUp can restore the V each test
     * changes.
     */
    private final double vBefore = PowerManager.getData(host.player()).getVAmount();

    @AfterEach
    void cleanUp() {
        class_3222 player = host.player();
        PowerManager.revokeAll(player);
        VSystemManager.removeToxicity(player, 1000.0);
        VSystemManager.setPermanentV(player, vBefore);
        PowerManager.getData(player).setTemporaryVSupplementTicks(0);
        player.method_6033(player.method_6063());
        // The toxicity cough locks the abilities for a few ticks; they run out here.
        host.tick(10);
    }

    /**
     * The player is healed to full first, so the returned difference is only what this toxicity
     * change dealt. A change that crosses no armed stage returns 0.
     */
    private float healthLostTo(double toxicity) {
        class_3222 player = host.player();
        player.method_6033(player.method_6063());
        VSystemManager.setToxicity(player, toxicity);
        return player.method_6063() - player.method_6032();
    }

    @Test
    void crossingStagesHurtsOnceWithTheLargestStagesFatalToxicityDamage() {
        host.command("grantpower termite Dev");
        // 55 crosses the 30 and 50 stages at once: only the 50 stage's 6 damage is dealt.
        assertEquals(6.0F, healthLostTo(55.0), 1.0E-4);
        assertTrue(host.player().method_6081().method_49708(ModDamageTypes.V_TOXICITY_FATAL));
        // 60 crosses no new stage, and the 50 stage has already fired, so nothing is dealt.
        assertEquals(0.0F, healthLostTo(60.0), 1.0E-4);
        host.tick(5);
        assertEquals(host.player().method_6063(), host.player().method_6032(), 1.0E-4);
    }

    @Test
    void aStageRearmsOnlyOnceToxicityFallsMoreThanAPointBelowIt() {
        healthLostTo(55.0);
        // 49.5 is only half a point below 50, so the stage stays spent and 51 deals nothing. 48.5
        // is 1.5 below, so the stage rearms and 51 deals the 6 again.
        healthLostTo(49.5);
        assertEquals(0.0F, healthLostTo(51.0), 1.0E-4);
        healthLostTo(48.5);
        assertEquals(6.0F, healthLostTo(51.0), 1.0E-4);
    }

    @Test
    void atTheAbilityPenaltyThePlayersAbilityDamageIsHalved() {
        class_3222 player = host.player();
        host.command("grantpower laser_eyes Dev");
        VSystemManager.setToxicity(player, 75.0);
        class_1646 villager = class_1299.field_6077.method_5883(player.method_51469());
        villager.method_5808(0.5, 1.0, 4.5, 0.0F, 0.0F);
        player.method_51469().method_8649(villager);
        try {
            villager.method_5643(ModDamageTypes.source(player.method_51469(), ModDamageTypes.LASER_EYES, player), 8.0F);
            // An 8-point hit at the penalty leaves the villager 4 below its maximum health.
            assertEquals(villager.method_6063() - 4.0F, villager.method_6032(), 1.0E-4);
        } finally {
            villager.method_31472();
        }
    }

    @Test
    void aTemporaryPowerEndsWhenItsTimerRunsOut() {
        host.command("grantpower termite Dev");
        // 0.05% of the temporary duration: a few ticks.
        VSystemManager.setTemporaryV(host.player(), 0.05);
        assertTrue(PowerManager.has(host.player(), ModPowers.TERMITE));
        // This waits one tick past the timer computed for 0.05%, so the power must be gone by the
        // check.
        host.tick(VSystemManager.ticksForTemporaryPercent(0.05) + 1);
        assertFalse(PowerManager.has(host.player(), ModPowers.TERMITE));
    }

    @Test
    void powersHeldOnSupplementVEndWhenItRunsOutWithNoPermanentVBehind() {
        host.command("grantpower termite Dev");
        VSystemManager.setPermanentV(host.player(), 0.0);
        VSystemManager.applyTemporaryDose(host.player(), 0.05, false);
        host.tick(2);
        assertTrue(PowerManager.has(host.player(), ModPowers.TERMITE));
        host.tick(VSystemManager.ticksForTemporaryPercent(0.05));
        assertFalse(PowerManager.has(host.player(), ModPowers.TERMITE));
    }
}
