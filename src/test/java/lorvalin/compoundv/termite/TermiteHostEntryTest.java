package lorvalin.compoundv.termite;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.size.EntitySizeManager;

import net.minecraft.class_1299;
import net.minecraft.class_1439;
import net.minecraft.class_304;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Termite's host entry as a player does it: shrink to the smallest size, jump up into a mob, then grow out of it. */
class TermiteHostEntryTest {
    private final Host host = TestHost.get();
    private class_1439 golem;

    @AfterEach
    void cleanUp() {
        PowerManager.revokeAll(host.player());
        EntitySizeManager.reset(host.player());
        if (golem != null) golem.method_31472();
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.tick(20);
    }

    @Test
    void jumpingIntoAMobAtTenPercentEntersItAndGrowingBurstsOut() {
        class_3222 player = host.player();
        player.field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.command("grantpower termite Dev");
        golem = class_1299.field_6147.method_5883(player.method_51469());
        golem.method_5808(0.5, 1.0, 3.5, 180.0F, 0.0F);
        golem.method_5977(true);
        player.method_51469().method_8649(golem);
        // Instant Shrink: 100% to 10%, reached over the transition.
        host.run("key key.compoundv.ability_2");
        host.tick(20);
        player.field_13987.method_14363(0.5, 1.0, 3.5, 0.0F, 0.0F);
        host.tick(2);

        class_304.press("key.jump");
        host.tick(3);
        class_304.release("key.jump");
        assertTrue(TermiteManager.isInsideHost(player, golem), "entered the golem");

        // Instant Shrink again grows back to full size inside the host.
        host.run("key key.compoundv.ability_2");
        assertTrue(golem.method_6032() < golem.method_6063(), "golem health " + golem.method_6032());
        assertTrue(golem.method_6081().method_49708(ModDamageTypes.TERMITE_INTERNAL_EXPANSION));
    }
}
