package lorvalin.compoundv.hughie;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_2338;
import net.minecraft.class_304;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Hughie's first ability while sneaking: a hop onto the floor block the player aims at. */
class HughieTargetedTeleportTest {
    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        class_304.release("key.sneak");
        PowerManager.revokeAll(host.player());
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.tick(2);
    }

    @Test
    void sneakingAbilityOneHopsOntoTheAimedFloorBlock() {
        host.command("grantpower hughie Dev");
        class_304.press("key.sneak");
        host.tick(5);
        // From a crouching eye at (0.5, 1 + 1.27, 0.5), aim at the middle of the top of floor block (12, 0, 0).
        float pitch = (float) Math.toDegrees(Math.atan2(1.27, 12.0));
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, -90.0F, pitch);
        host.tick(2);

        host.run("key key.compoundv.ability_1");

        assertEquals(new class_2338(12, 1, 0), host.player().method_24515());
    }
}
