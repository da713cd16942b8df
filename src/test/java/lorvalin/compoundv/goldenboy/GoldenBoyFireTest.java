package lorvalin.compoundv.goldenboy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_1299;
import net.minecraft.class_1439;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Golden Boy's fire, as a player uses it: the aura burns what touches him, a tap of ability two throws a fire blast. */
class GoldenBoyFireTest {
    private final Host host = TestHost.get();
    private class_1439 golem;

    @AfterEach
    void cleanUp() {
        if (golem != null) golem.method_31472();
        PowerManager.revokeAll(host.player());
        host.player().method_5646();
        host.player().method_51469().method_8501(new class_2338(0, 2, -6), class_2246.field_10124.method_9564());
        // The blast scorches the floor around its impact.
        for (int x = -5; x <= 5; x++) {
            for (int z = 0; z <= 14; z++) {
                class_2338 pos = new class_2338(x, 1, z);
                if (host.player().method_51469().method_8320(pos).method_27852(class_2246.field_10036)) host.player().method_51469().method_8501(pos, class_2246.field_10124.method_9564());
            }
        }
        host.tick(1);
    }

    private void golemAt(double z) {
        class_3222 player = host.player();
        host.command("grantpower golden_boy Dev");
        player.field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        golem = class_1299.field_6147.method_5883(player.method_51469());
        golem.method_5808(0.5, 1.0, z, 180.0F, 0.0F);
        golem.method_5875(true);
        player.method_51469().method_8649(golem);
        host.tick(2);
    }

    @Test
    void abilityOneLightsTheAuraThatBurnsAMobTouchingHim() {
        golemAt(1.4);
        host.run("key key.compoundv.ability_1");
        assertTrue(golem.method_6032() < golem.method_6063(), "golem untouched");
        assertTrue(golem.method_6081().method_49708(ModDamageTypes.GOLDEN_BOY_HEAT));
    }

    @Test
    void aTapOfAbilityTwoThrowsAFireBlastAtTheMobAhead() {
        golemAt(8.0);
        host.run("key key.compoundv.ability_2");
        assertTrue(golem.method_6032() < golem.method_6063(), "golem untouched");
        // The blast bursts on impact; a held key's flame stream would burn without an explosion.
        assertTrue(golem.method_6081().method_49708(ModDamageTypes.GOLDEN_BOY_EXPLOSION));
    }

    @Test
    void aFireBlastIntoTheNearSideOfWaterTurnsToSteamWithoutBursting() {
        class_3222 player = host.player();
        golemAt(8.0);
        golem.method_5808(2.5, 1.0, -4.5, 0.0F, 0.0F);
        // Water at eye height, ahead of the player turned toward -z: the blast meets its +z face.
        player.method_51469().method_8501(new class_2338(0, 2, -6), class_2246.field_10382.method_9564());
        player.field_13987.method_14363(0.5, 1.0, 0.5, 180.0F, 0.0F);
        host.tick(2);

        host.run("key key.compoundv.ability_2");

        // A burst at the water's face would reach the golem two blocks beside it.
        assertTrue(golem.method_6032() == golem.method_6063(), "golem hurt by " + golem.method_6081());
    }
}
