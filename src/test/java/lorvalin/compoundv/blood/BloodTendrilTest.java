/*
 * Tests the tendril and explosion abilities against a golem placed four blocks ahead on a freshly
 * laid bedrock pad. Each test uses its own x, 300 blocks apart, so leftovers from one never reach
 * another. Ability one must summon two tendrils on the first tap without damage, then deal tendril
 * damage on the next. Ability two must deal quick explosion damage, then refuse a second use
 * within the cooldown and print the cooldown message. A latched golem carried fourteen blocks out
 * must be let go and stop floating.
 */
package lorvalin.compoundv.blood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.power.GrabOwnershipManager;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_1299;
import net.minecraft.class_1439;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Blood Manipulation's tendrils, as a player taps them at a golem on a bedrock pad far from spawn. */
class BloodTendrilTest {
    /**
     * X is the first test's pad centre; the other tests use 9600.5 and 9900.5.
     */
    private static final double X = 9300.5, Z = 0.5;
    private final Host host = TestHost.get();
    private class_1439 golem;

    @AfterEach
    void cleanUp() {
        if (golem != null) golem.method_31472();
        PowerManager.revokeAll(host.player());
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.tick(2);
    }

    private void golemAhead(double x) {
        class_3222 player = host.player();
        class_1937 world = player.method_51469();
        // The pad spans three blocks to each side and from three behind to eight ahead along z, so
        // the golem at Z + 4 stands on it.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 8; dz++) world.method_8652(class_2338.method_49637(x + dx, 0, Z + dz), class_2246.field_9987.method_9564(), 18);
        }
        // The player faces yaw 0, toward +z, where the golem is placed facing back at yaw 180.
        player.field_13987.method_14363(x, 1.0, Z, 0.0F, 0.0F);
        host.command("grantpower blood_manipulation Dev");
        golem = class_1299.field_6147.method_5883(world);
        golem.method_5808(x, 1.0, Z + 4.0, 180.0F, 0.0F);
        golem.method_5875(true);
        world.method_8649(golem);
        // Three ticks pass between the setup and the first key press.
        host.tick(3);
    }

    @Test
    void theFirstTapSummonsTheTendrilsAndTheNextLashesTheGolem() {
        golemAhead(X);
        class_3222 player = host.player();
        class_1937 world = player.method_51469();

        host.run("key key.compoundv.ability_1");
        // Exactly two tendrils must be within four blocks; one more or one fewer fails the test.
        assertEquals(2, world.method_8390(BloodTendrilEntity.class, player.method_5829().method_1014(4.0), tendril -> true).size(), "tendrils summoned");
        // Health still equals its maximum, so the summoning tap dealt no damage.
        assertEquals(golem.method_6063(), golem.method_6032(), "the summoning tap lashed");
        host.run("key key.compoundv.ability_1");
        assertTrue(golem.method_6081() != null && golem.method_6081().method_49708(ModDamageTypes.BLOOD_TENDRIL), "hit by " + golem.method_6081());
    }

    @Test
    void aQuickExplosionHitsTheGolemThenItsCooldownRefusesTheNext() {
        golemAhead(9600.5);
        host.run("key key.compoundv.ability_2");
        assertTrue(golem.method_6081() != null && golem.method_6081().method_49708(ModDamageTypes.BLOOD_EXPLOSION_QUICK), "hit by " + golem.method_6081());

        // Health is restored to its maximum so that a second explosion would show up as a drop
        // below it.
        golem.method_6033(golem.method_6063());
        // The printed-line count is remembered so that only lines from the second press are
        // searched for the cooldown message.
        int printed = host.printed().size();
        host.run("key key.compoundv.ability_2");
        assertEquals(golem.method_6063(), golem.method_6032(), "exploded again within the cooldown");
        assertTrue(host.printed().subList(printed, host.printed().size()).stream().anyMatch(line -> line.startsWith("message.compoundv.blood_explosion.cooldown")),
                host.printed().subList(printed, host.printed().size()).toString());
    }

    @Test
    void aLatchedGolemTakenOutOfTheTendrilsRangeIsLetGo() {
        golemAhead(9900.5);
        golem.method_5875(false);
        host.run("key key.compoundv.ability_1");
        // The first tap summons the tendrils as in the first test; the hold and release then latch
        // onto the golem.
        host.run("hold key.compoundv.ability_1");
        host.run("release key.compoundv.ability_1");
        assertTrue(GrabOwnershipManager.isGrabbed(golem), "latched");

        // The golem is moved ten blocks further along z, fourteen from the player, which must be
        // beyond the tendrils' reach.
        golem.method_5808(9900.5, 1.0, Z + 14.0, 180.0F, 0.0F);
        host.tick(3);
        assertFalse(GrabOwnershipManager.isGrabbed(golem), "still held out of range");
        assertFalse(golem.method_5740(), "still floating out of range");
    }
}
