package lorvalin.compoundv.hughie;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_243;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Hughie's first ability without sneaking: a blink along the look direction. */
class HughieDirectionalTeleportTest {
    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        host.run("/setblock 0 1 10 minecraft:air");
        host.run("/setblock 0 3 10 minecraft:air");
        host.run("/setblock 0 5 10 minecraft:air");
        PowerManager.revokeAll(host.player());
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.tick(1);
    }

    @Test
    void blinkEndingInAOneBlockGapDoesNotPutThePlayerInsideBlocks() {
        class_3222 player = host.player();
        player.field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.command("grantpower hughie Dev");
        host.tick(5);
        // The look ray (eye height 2.62, along +z) ends in the air block (0, 2, 10), between stone at
        // y 1, 3 and 5: no standing box fits there or within three blocks up or down.
        host.run("/setblock 0 1 10 minecraft:stone");
        host.run("/setblock 0 3 10 minecraft:stone");
        host.run("/setblock 0 5 10 minecraft:stone");
        class_243 start = player.method_19538();

        host.run("key key.compoundv.ability_1");

        assertEquals(start, player.method_19538());
    }
}
