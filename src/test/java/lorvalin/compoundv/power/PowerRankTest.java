package lorvalin.compoundv.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A power's rank decides how often a random grant gives it. */
class PowerRankTest {
    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        PowerManager.revokeAll(host.player());
        // The V-One rolls are remembered and would weigh the next random grant's pick.
        PowerManager.getData(host.player()).getPowerAcquisitionHistory().copyFrom(null);
        host.tick(1);
    }

    @Test
    void grantpowerGivesTheRankedPowerAndVOneRollsOnlyTheRanksItWeighs() {
        host.command("grantpower homelander Dev");
        class_3222 player = host.player();
        assertEquals(PowerRank.S_PLUS, PowerManager.getActivePower(player).getRank());

        // V-One weighs S+, S and A at 50, 35 and 15, and B, C and F at nothing.
        Map<PowerRank, Integer> rolls = new EnumMap<>(PowerRank.class);
        for (int roll = 0; roll < 300; roll++) {
            PowerManager.revokeAll(player);
            rolls.merge(PowerManager.grantVOneIfNone(player).getRank(), 1, Integer::sum);
        }
        assertEquals(Set.of(PowerRank.S_PLUS, PowerRank.S, PowerRank.A), rolls.keySet(), rolls.toString());
        assertTrue(rolls.get(PowerRank.S_PLUS) > rolls.get(PowerRank.A), rolls.toString());
    }
}
