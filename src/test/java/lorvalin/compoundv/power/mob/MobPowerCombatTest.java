package lorvalin.compoundv.power.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.config.MobPowersConfig;
import lorvalin.compoundv.power.ModPowers;

import java.lang.reflect.Proxy;

import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1934;
import net.minecraft.class_3222;
import net.minecraft.class_5819;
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
        // Every roll of the caster comes up 0.99 (every pick the first), so it fights the same way each run: left to
        // chance, it sometimes grabs the target and drops it, and the fall, not the beam, hurts it first.
        caster.field_5974 = (class_5819) Proxy.newProxyInstance(class_5819.class.getClassLoader(), new Class<?>[] {class_5819.class},
                (proxy, method, args) -> switch (method.getReturnType().getName()) {
                    case "float" -> 0.99F;
                    case "double" -> 0.99D;
                    case "boolean" -> false;
                    case "long" -> 0L;
                    default -> 0;
                });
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

    @Test
    void anIdleStarlightVillagerKeepsItsStartingReserve() {
        Host host = TestHost.get();
        class_3222 player = host.player();
        class_1934 mode = player.field_13974.method_14257();
        class_1646 mob = class_1299.field_6077.method_5883(player.method_51469());
        mob.method_5808(0.5, 1.0, 6.5, 0.0F, 0.0F);
        player.method_51469().method_8649(mob);
        player.method_7336(class_1934.field_9220);
        try {
            host.command("grantpower starlight " + mob.method_5845());
            host.tick(20);
            // It starts with the combat reserve of 200, above the passive cap of 100; idling must not take it away.
            assertTrue(MobResourceAccess.get(mob, ModPowers.STARLIGHT) >= 200.0,
                    String.valueOf(MobResourceAccess.get(mob, ModPowers.STARLIGHT)));
        } finally {
            player.method_7336(mode);
            mob.method_31472();
            host.tick(2);
        }
    }
}
