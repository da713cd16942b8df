/*
 * Runs the operator commands /lobotomize and /troll on the shared player Dev and checks their
 * effects in the world. A lobotomy must start, lower health and print a confirmation. Troll must
 * spawn one iron golem holding the Shifter power, at least 11 blocks behind the player. When the
 * player has no ground nearby, troll must spawn nothing and print a refusal. The AfterEach hook
 * stops any lobotomy, discards every golem within 40 blocks and moves the player back to the
 * starting spot.
 */
package lorvalin.compoundv.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.mob.MobPowerManager;
import lorvalin.compoundv.sistersage.SisterSageManager;

import java.util.List;

import net.minecraft.class_1439;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The operator's /lobotomize and /troll, aimed at the player Dev. */
class AdminFunCommandsTest {
    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        SisterSageManager.stop(host.player(), true);
        host.player().method_6033(host.player().method_6063());
        golems().forEach(class_1439::method_31472);
        // Puts the player back at 0.5, 1.0, 0.5 facing yaw 0, the spot the troll test also starts
        // from.
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.tick(1);
    }

    private List<class_1439> golems() {
        class_3222 player = host.player();
        // Any golem in the player's box grown by 40 counts; the filter accepts every golem found.
        return player.method_51469().method_8390(class_1439.class, player.method_5829().method_1014(40.0), golem -> true);
    }

    @Test
    void lobotomizeStartsALobotomyThatHurts() {
        float health = host.player().method_6032();
        host.run("/lobotomize Dev");
        assertTrue(SisterSageManager.isLobotomyActive(host.player()));
        assertTrue(host.player().method_6032() < health, "health " + host.player().method_6032());
        assertTrue(host.printed().contains("Lobotomized Dev."), host.printed().toString());
    }

    @Test
    void trollHidesAShifterGolemOutOfThePlayersSight() {
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.run("/troll Dev");
        List<class_1439> golems = golems();
        assertEquals(1, golems.size());
        class_1439 golem = golems.get(0);
        assertTrue(MobPowerManager.has(golem, ModPowers.THE_SHIFTER));
        // 11.0 is the least distance the test accepts as out of the player's sight.
        assertTrue(golem.method_5739(host.player()) >= 11.0, "at " + golem.method_5739(host.player()));
        // Yaw 0 looks along +z; the first hidden spot tried is straight behind.
        assertTrue(golem.method_23321() < host.player().method_23321() - 11.0, "at z " + golem.method_23321());
    }

    @Test
    void trollWithNoGroundNearbyRefuses() {
        // High above the floor: no ground within the rings searched around the player.
        host.player().field_13987.method_14363(0.5, 100.0, 0.5, 0.0F, 0.0F);
        host.command("troll Dev");
        host.tick(1);
        assertTrue(golems().isEmpty());
        assertTrue(host.printed().contains("Could not find a hidden safe location for the Shifter golem."), host.printed().toString());
    }
}
