/*
 * Spawns an Ender Dragon in the End, hits it once with player-sourced damage, and ticks until
 * DragonRewardChest reports its chest at (0, 64, 0), checking that the dragon was removed and the
 * chest stands there. A 17 by 17 layer of blocks at y 63 around the origin is set first and reset
 * at the end, and the player's world, position and game mode are restored in the finally block so
 * later tests find the player where it was.
 */
package lorvalin.compoundv.dragon;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;

import net.minecraft.class_1299;
import net.minecraft.class_1510;
import net.minecraft.class_1934;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

class DragonRewardChestTest {
    @Test
    void theFightsDragonKilledByThePlayerLeavesTheRewardChestOnThePortal() {
        Host host = TestHost.get();
        class_3222 player = host.player();
        class_3218 overworld = player.method_51469();
        class_3218 end = host.server().method_3847(class_1937.field_25181);
        // Position and game mode saved for the finally block.
        class_243 back = player.method_19538();
        class_1934 mode = player.field_13974.method_14257();
        // x and z from -8 to 8 inclusive, 17 blocks per side.
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) end.method_8501(new class_2338(x, 63, z), class_2246.field_10340.method_9564());
        }
        class_1510 dragon = class_1299.field_6116.method_5883(end);
        dragon.method_5808(0.0, 90.0, 0.0, 0.0F, 0.0F);
        end.method_8649(dragon);
        player.method_7336(class_1934.field_9220);
        player.method_14251(end, 6.0, 64.0, 6.0, 0.0F, 0.0F);
        class_2338 portalTop = new class_2338(0, 64, 0);
        try {
            host.tick(2);
            // The damage source is the player's, so the kill is credited to the player, and the
            // large amount is meant to finish the dragon in one hit.
            dragon.method_6816(dragon.field_7017, player.method_48923().method_48802(player), 100000.0F);
            // The dying dragon sinks to the portal, then its death throes last 200 ticks.
            for (int tick = 0; tick < 600 && !DragonRewardChest.isRewardChest(end, portalTop); tick++) host.tick(1);
            assertTrue(dragon.method_31481(), "the dragon died");
            assertTrue(DragonRewardChest.isRewardChest(end, portalTop), "the reward chest stands on the portal");
        } finally {
            // Removal is harmless when the dragon has already died and cleans up when an assertion
            // failed earlier.
            dragon.method_31472();
            player.method_14251(overworld, back.field_1352, back.field_1351, back.field_1350, 0.0F, 0.0F);
            player.method_7336(mode);
            for (int x = -8; x <= 8; x++) {
                for (int z = -8; z <= 8; z++) end.method_8501(new class_2338(x, 63, z), class_2246.field_10124.method_9564());
            }
            host.tick(2);
        }
    }
}
