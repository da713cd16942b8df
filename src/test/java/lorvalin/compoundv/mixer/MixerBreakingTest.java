package lorvalin.compoundv.mixer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;

import net.minecraft.class_1268;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_1847;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Held attack at a block breaks it, but never a running mixer. */
class MixerBreakingTest {
    private static final class_2338 AHEAD = new class_2338(0, 1, 2);
    private static final class_2338 POWER = new class_2338(1, 1, 2);
    private final Host host = TestHost.get();

    @BeforeEach
    void lookAtTheBlockAhead() {
        // From the spawn, 29 degrees down looks into the block two blocks ahead.
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 29.0F);
        host.tick(2);
    }

    @AfterEach
    void cleanUp() {
        class_3218 world = host.player().method_51469();
        world.method_8652(POWER, class_2246.field_10124.method_9564(), 3);
        world.method_8652(AHEAD, class_2246.field_10124.method_9564(), 3);
        // What the removed mixer drops would otherwise be picked up by the next test's player.
        world.method_8390(class_1542.class, new class_238(AHEAD).method_1014(3.0), item -> true).forEach(class_1542::method_31472);
        host.run("release key.attack");
        host.run("/gamemode survival");
        host.player().method_31548().method_5448();
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.tick(2);
    }

    @Test
    void inCreativeARunningMixerIsRefusedAndStoneBreaks() {
        class_3218 world = host.player().method_51469();
        world.method_8652(AHEAD, ModMixer.BLOCK.method_9564(), 3);
        host.tick(2);
        host.player().method_6122(class_1268.field_5808, class_1844.method_8061(new class_1799(class_1802.field_8574), class_1847.field_8991));
        host.run("key key.use");
        host.player().method_6122(class_1268.field_5808, new class_1799(class_1802.field_8790));
        host.run("key key.use");
        world.method_8652(POWER, class_2246.field_10002.method_9564(), 3);
        host.run("/gamemode creative");
        host.run("hold key.attack");
        host.run("release key.attack");
        assertTrue(world.method_8320(AHEAD).method_27852(ModMixer.BLOCK), "the running mixer stays");

        world.method_8652(AHEAD, class_2246.field_10340.method_9564(), 3);
        host.run("key key.attack");
        assertTrue(world.method_8320(AHEAD).method_26215(), "the stone is broken");
    }
}
