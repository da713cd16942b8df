/*
 * Spawns an Ender Dragon in the End, sets a 20 by 20 floor at y 63 under the player's landing
 * point, runs dg fireballs, and ticks until a GoldenBoyFireBlastEntity is found within 192 blocks
 * of the player. The finally block removes every End entity other than the player, then returns
 * the player to the world, position and game mode saved at the start.
 */
package lorvalin.compoundv.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.goldenboy.GoldenBoyFireBlastEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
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

class DragonTestCommandsTest {
    @Test
    void forcedFireballVolleyShootsGoldenBoyBlastsAtThePlayerInTheArena() {
        Host host = TestHost.get();
        class_3222 player = host.player();
        class_3218 overworld = player.method_51469();
        class_3218 end = host.server().method_3847(class_1937.field_25181);
        class_243 back = player.method_19538();
        class_1934 mode = player.field_13974.method_14257();

        class_1510 dragon = class_1299.field_6116.method_5883(end);
        dragon.method_5808(0.0, 80.0, 0.0, 0.0F, 0.0F);
        end.method_8649(dragon);
        // x 10 to 29 and z -10 to 9, around the landing point (20, 64, 0).
        for (int x = 10; x < 30; x++) {
            for (int z = -10; z < 10; z++) end.method_8501(new class_2338(x, 63, z), class_2246.field_10340.method_9564());
        }
        player.method_7336(class_1934.field_9220);
        player.method_14251(end, 20.0, 64.0, 0.0, 0.0F, 0.0F);
        try {
            host.command("dg fireballs");
            // The confirmation is printed at once, as the latest line, before any tick.
            assertEquals("Forced Ender Dragon attack: fireball volley", host.printed().get(host.printed().size() - 1));
            // The dragon travels to its casting spot (at most the travel timeout), hovering there, then fires.
            boolean fired = false;
            // Up to 400 ticks, stopping at the first tick a blast exists.
            for (int tick = 0; tick < 400 && !fired; tick++) {
                host.tick(1);
                // The box is the player's grown by 192 in every direction, and the predicate
                // accepts every blast found.
                fired = !end.method_8390(GoldenBoyFireBlastEntity.class, player.method_5829().method_1014(192.0), blast -> true).isEmpty();
            }
            assertTrue(fired, "a golden boy blast flies at the player");
        } finally {
            // Collected first so the world's entity collection is not changed while it is
            // iterated.
            List<class_1297> spawned = new ArrayList<>();
            end.method_27909().forEach(entity -> { if (entity != player) spawned.add(entity); });
            spawned.forEach(class_1297::method_31472);
            player.method_14251(overworld, back.field_1352, back.field_1351, back.field_1350, 0.0F, 0.0F);
            player.method_7336(mode);
            host.tick(2);
        }
    }
}
