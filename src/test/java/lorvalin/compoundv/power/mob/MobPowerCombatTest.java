package lorvalin.compoundv.power.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.config.MobPowersConfig;
import lorvalin.compoundv.power.ModPowers;

import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1934;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

/** A mob given a power by command goes after the nearest mob it can see, in insanity mode, and hits it with its ability. */
class MobPowerCombatTest {
    @Test
    void aHeatVisionVillagerBurnsAnotherVillagerWithItsBeam() {
        Host host = TestHost.get();
        class_3222 player = host.player();
        class_1934 mode = player.field_13974.method_14257();
        boolean insanity = MobPowersConfig.current().mobInsanity;
        class_1646 caster = class_1299.field_6077.method_5883(player.method_51469());
        class_1646 target = class_1299.field_6077.method_5883(player.method_51469());
        caster.method_5808(0.5, 1.0, 6.5, 0.0F, 0.0F);
        target.method_5808(0.5, 1.0, 14.5, 180.0F, 0.0F);
        player.method_51469().method_8649(caster);
        player.method_51469().method_8649(target);
        // A creative player is no target, so the other villager is the nearest one.
        player.method_7336(class_1934.field_9220);
        MobPowersConfig.current().mobInsanity = true;
        try {
            host.command("grantpower heat_vision " + caster.method_5845());
            assertTrue(MobPowerManager.has(caster, ModPowers.HEAT_VISION));
            for (int tick = 0; tick < 300 && target.method_6032() >= target.method_6063(); tick++) host.tick(1);
            class_1282 source = target.method_6081();
            assertNotNull(source, "the target was hit");
            assertEquals(caster, source.method_5529());
            assertTrue(source.method_5525().startsWith("compoundv."), source.method_5525());
        } finally {
            MobPowersConfig.current().mobInsanity = insanity;
            player.method_7336(mode);
            caster.method_31472();
            target.method_31472();
            host.tick(2);
        }
    }
}
