/*
 * Each test builds a bedrock pad centred at X 9200.5 and puts the player at it. It places a golem
 * four blocks ahead, facing the player, grants a power, and works the ability keys. In the first
 * two tests, the golem must end up hurt by the expected damage type. In the cancel test, energy
 * spent while charging must come back in full. Cleanup releases the held key, removes the golem,
 * refills passive energy, revokes powers, and returns and heals the player.
 */
package lorvalin.compoundv.soldierboy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_1299;
import net.minecraft.class_1439;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_304;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_8110;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Soldier Boy's chest blast and Bombsight's clap (his kit), as a player uses them on a golem ahead, on a bedrock pad; a charge cancelled before it fires gives its energy back. */
class SoldierBoyTest {
    private static final double X = 9200.5, Z = 0.5;
    private final Host host = TestHost.get();
    /**
     * golemAhead sets this field. It is null if a test failed before spawning, which cleanUp
     * checks.
     */
    private class_1439 golem;

    @AfterEach
    void cleanUp() {
        class_304.release("key.compoundv.ability_1");
        if (golem != null) golem.method_31472();
        SoldierBoyManager.setPassiveEnergy(host.player(), SoldierBoyManager.passiveMaximumEnergy());
        PowerManager.revokeAll(host.player());
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.player().method_6033(host.player().method_6063());
        host.tick(2);
    }

    private void golemAhead(String power) {
        class_3222 player = host.player();
        class_1937 world = player.method_51469();
        // The pad is 7 by 12: three blocks to either side, running from three behind to eight
        // ahead, so it covers the golem four ahead.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 8; dz++) world.method_8652(class_2338.method_49637(X + dx, 0, Z + dz), class_2246.field_9987.method_9564(), 18);
        }
        player.field_13987.method_14363(X, 1.0, Z, 0.0F, 0.0F);
        host.command("grantpower " + power + " Dev");
        golem = class_1299.field_6147.method_5883(world);
        golem.method_5808(X, 1.0, Z + 4.0, 180.0F, 0.0F);
        golem.method_5875(true);
        world.method_8649(golem);
        host.tick(3);
    }

    private void assertHitBy(class_5321<class_8110> type) {
        // Both parts must hold: damage landed, and the last source had the given type, so harm
        // from another cause does not pass.
        assertTrue(golem.method_6032() < golem.method_6063(), "golem untouched");
        assertTrue(golem.method_6081().method_49708(type), "hit by " + golem.method_6081());
    }

    @Test
    void abilityOneHeldToFullChargeAndReleasedBlastsTheGolem() {
        golemAhead("soldier_boy");
        class_304.press("key.compoundv.ability_1");
        // The key is held five ticks past the full charge time, so the charge is complete when it
        // is released.
        host.tick(SoldierBoyConfig.current().chargeUpTimeTicks + 5);
        class_304.release("key.compoundv.ability_1");
        host.tick(10);
        assertHitBy(ModDamageTypes.SOLDIER_BOY);
    }

    @Test
    void bombsightsAbilityFourClapsTheGolemAway() {
        golemAhead("bombsight");
        host.run("key key.compoundv.ability_4");
        host.tick(20);
        assertHitBy(ModDamageTypes.HOMELANDER_CLAP);
    }

    @Test
    void aHalfChargedBlastCancelledByAnotherAbilityGivesItsEnergyBack() {
        golemAhead("soldier_boy");
        class_304.press("key.compoundv.ability_1");
        host.tick(SoldierBoyConfig.current().chargeUpTimeTicks / 2);
        // Being more than 10 below the maximum shows that charging drew energy before the cancel.
        assertTrue(SoldierBoyManager.passiveEnergy(host.player()) < SoldierBoyManager.passiveMaximumEnergy() - 10.0, "charging spends energy");
        // The clap key cancels the charge before anything fires.
        host.run("key key.compoundv.ability_4");
        class_304.release("key.compoundv.ability_1");
        host.tick(2);
        assertEquals(SoldierBoyManager.passiveMaximumEnergy(), SoldierBoyManager.passiveEnergy(host.player()), 1.0e-6);
    }
}
