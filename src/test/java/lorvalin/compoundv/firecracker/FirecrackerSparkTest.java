/*
 * Grants Firecracker, stands the player a step from the floor block at (20, 0, -20) looking down
 * at it, and presses the ability one key through the host, first with the floor as stone and then
 * as another block, checking whether fire appears on the block above. The cleanup resets both
 * blocks, revokes every power and moves the player back.
 */
package lorvalin.compoundv.firecracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Firecracker's spark, as a player uses it: ability one lights the block looked at, if it burns. */
class FirecrackerSparkTest {
    private final Host host = TestHost.get();
    /**
     * Fixed position, so the cleanup knows which two blocks to reset.
     */
    private final class_2338 floor = new class_2338(20, 0, -20);

    @AfterEach
    void cleanUp() {
        class_1937 world = host.player().method_51469();
        world.method_8501(floor.method_10084(), class_2246.field_10124.method_9564());
        world.method_8501(floor, class_2246.field_10340.method_9564());
        PowerManager.revokeAll(host.player());
        // The player is moved back to (0.5, 1.0, 0.5) so the next test does not start at the
        // floor.
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.tick(1);
    }

    @Test
    void abilityOneLightsGrassButNotStone() {
        class_3222 player = host.player();
        class_1937 world = player.method_51469();
        host.command("grantpower firecracker Dev");
        // Standing a step off the block, looking down at it.
        player.field_13987.method_14363(20.5, 1.0, -18.8, 180.0F, 60.0F);
        // Two ticks let the new position and look reach the server before the key press.
        host.tick(2);
        host.run("key key.compoundv.ability_1");
        // The block above the floor keeps the state the cleanup writes, so nothing was lit.
        assertEquals(class_2246.field_10124, world.method_8320(floor.method_10084()).method_26204(), "stone does not burn");

        world.method_8501(floor, class_2246.field_10219.method_9564());
        // A tick after changing the floor, before pressing the key again.
        host.tick(1);
        host.run("key key.compoundv.ability_1");
        assertTrue(world.method_8320(floor.method_10084()).method_27852(class_2246.field_10036), "fire on the grass");
    }
}
