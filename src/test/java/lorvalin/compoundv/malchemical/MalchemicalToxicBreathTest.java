/*
 * Grants the malchemical power to the test player and puts a golem three blocks ahead of the
 * player, who faces it. It then holds the first ability key and waits until the golem is hurt by
 * damage of the malchemical gas type. The after-each step releases the key, removes the golem,
 * clears any lingering gas, refills passive energy and revokes powers, so the next test meets a
 * clean player.
 */
package lorvalin.compoundv.malchemical;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_1299;
import net.minecraft.class_1439;
import net.minecraft.class_304;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Malchemical's toxic breath, as a player holds it: a gas cone ahead poisons the mob in it. */
class MalchemicalToxicBreathTest {
    private final Host host = TestHost.get();
    private class_1439 golem;

    @AfterEach
    void cleanUp() {
        class_304.release("key.compoundv.ability_1");
        if (golem != null) golem.method_31472();
        // The gas lingers after the breath ends; clear it so it harms no later test's mob.
        MalchemicalAbilityManager.clear(host.player());
        // Refills passive energy to its maximum, so a later test starts with a full pool whatever
        // this test spent.
        MalchemicalResourceManager.setPassiveEnergy(host.player(), MalchemicalResourceManager.passiveMaximumEnergy());
        PowerManager.revokeAll(host.player());
        host.tick(1);
    }

    @Test
    void holdingAbilityOneGassesTheMobAhead() {
        class_3222 player = host.player();
        host.command("grantpower malchemical Dev");
        player.field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        golem = class_1299.field_6147.method_5883(player.method_51469());
        golem.method_5808(0.5, 1.0, 3.0, 180.0F, 0.0F);
        golem.method_5875(true);
        player.method_51469().method_8649(golem);
        host.tick(2);
        class_304.press("key.compoundv.ability_1");
        // Ticks one at a time for at most 40 ticks and stops as soon as the golem's health is
        // below its maximum.
        for (int i = 0; i < 40 && golem.method_6032() == golem.method_6063(); i++) host.tick(1);
        assertTrue(golem.method_6032() < golem.method_6063(), "golem untouched");
        // Checks the damage type too, so a hit from any other source can't pass.
        assertTrue(golem.method_6081().method_49708(ModDamageTypes.MALCHEMICAL_GAS));
    }
}
