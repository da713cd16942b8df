package lorvalin.compoundv.harper;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.mob.MobPowerManager;

import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_304;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Harper's passive, as a player reaches it: a melee hit on a powered mob copies the mob's power. */
class HarperCopyTest {
    private final Host host = TestHost.get();
    private class_1646 target;

    @AfterEach
    void cleanUp() {
        if (target != null) target.method_31472();
        PowerManager.revokeAll(host.player());
        host.tick(1);
    }

    @Test
    void meleeHitOnAPoweredMobCopiesItsPower() {
        class_3222 player = host.player();
        player.field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.command("grantpower harper Dev");
        // A villager with Oh Father's power, under the crosshair two blocks ahead (yaw 0 looks along +z).
        target = class_1299.field_6077.method_5883(player.method_51469());
        target.method_5808(0.5, 1.0, 2.5, 180.0F, 0.0F);
        target.method_5977(true);
        player.method_51469().method_8649(target);
        assertTrue(MobPowerManager.grant(target, ModPowers.FATHER_SPEECH));
        host.tick(2);

        class_304.press("key.attack");
        host.tick(1);
        class_304.release("key.attack");
        host.tick(5);

        assertTrue(target.method_6032() < target.method_6063(), "the hit reached the server");
        assertSame(ModPowers.FATHER_SPEECH, HarperManager.getCopiedPower(player));
    }
}
