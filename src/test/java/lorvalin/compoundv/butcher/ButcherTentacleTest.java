/*
 * Drives the Butcher and love_sausage powers through the test host and checks their effects on a
 * golem or on ButcherSupportManager. Each test first calls onPad, which lays a 9 by 13 block floor
 * at y 0, puts the player on it with yaw and pitch 0, grants the power by command and, if asked,
 * spawns the golem four blocks ahead. The golem field that onPad sets is what hurtWithin polls and
 * what cleanUp removes. Taps go through host.run, or through a class_304 press and release around
 * host ticks. cleanUp releases the key, removes the golem, revokes all powers and returns the
 * player to (0.5, 1, 0.5) for the next test.
 */
package lorvalin.compoundv.butcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_1299;
import net.minecraft.class_1439;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_304;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Butcher's and Love Sausage's tentacles, as a player taps and holds them at a golem on a bedrock pad far from spawn. */
class ButcherTentacleTest {
    /**
     * Default pad centre. The cooldown test passes 9700.5 instead, so its pad and golem are built
     * 500 blocks away from this one.
     */
    private static final double X = 9200.5, Z = 0.5;
    private final Host host = TestHost.get();
    private class_1439 golem;

    @AfterEach
    void cleanUp() {
        class_304.release("key.compoundv.ability_1");
        // JUnit makes a new instance for each test, so golem is still null when onPad ran with
        // withGolem false.
        if (golem != null) golem.method_31472();
        PowerManager.revokeAll(host.player());
        host.tick(40);
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.tick(2);
    }

    private void onPad(String power, boolean withGolem) {
        onPad(power, withGolem, X);
    }

    private void onPad(String power, boolean withGolem, double x) {
        class_3222 player = host.player();
        class_1937 world = player.method_51469();
        // Covers x - 4 to x + 4 and Z - 4 to Z + 8. The floor reaches further along +z than behind
        // the player, so the golem at Z + 4 stands well inside it.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 8; dz++) world.method_8652(class_2338.method_49637(x + dx, 0, Z + dz), class_2246.field_9987.method_9564(), 18);
        }
        player.field_13987.method_14363(x, 1.0, Z, 0.0F, 0.0F);
        host.command("grantpower " + power + " Dev");
        if (withGolem) {
            golem = class_1299.field_6147.method_5883(world);
            // Four blocks along +z from the player, with yaw 180. The tap test moves it back to
            // this same spot before every tap.
            golem.method_5808(x, 1.0, Z + 4.0, 180.0F, 0.0F);
            golem.method_5875(true);
            world.method_8649(golem);
        }
        host.tick(3);
    }

    private void hurtWithin(int ticks) {
        // Ticks one at a time and stops as soon as method_6032 no longer equals method_6063, or
        // after the given number of ticks. It asserts nothing, so callers check method_6081
        // afterwards.
        for (int i = 0; i < ticks && golem.method_6032() == golem.method_6063(); i++) host.tick(1);
    }

    @Test
    void butchersTapLashesTheGolem() {
        onPad("butcher", true);
        host.run("key key.compoundv.ability_1");
        hurtWithin(40);
        // The null check comes first, so a golem that was never hit fails with the message rather
        // than a NullPointerException.
        assertTrue(golem.method_6081() != null && golem.method_6081().method_49708(ModDamageTypes.BUTCHER_TENTACLE), "hit by " + golem.method_6081());
    }

    @Test
    void butchersPressAtNothingDeploysSupportLimbsThatRecallAllRetracts() {
        // With no golem ahead, the same key press deploys supports instead of lashing.
        onPad("butcher", false);
        host.run("key key.compoundv.ability_1");
        assertTrue(ButcherSupportManager.isDeployed(host.player()), "supports deployed");
        host.run("key key.compoundv.ability_4");
        assertFalse(ButcherSupportManager.isDeployed(host.player()), "supports recalled");
    }

    @Test
    void deployedSupportsHoldTheButcherWithoutGravityOnceHeTakesOff() {
        onPad("butcher", false);
        host.run("key key.compoundv.ability_1");
        host.run("twice key.jump 3");
        assertTrue(host.player().method_31549().field_7479, "taken off");
        assertTrue(host.player().method_5740(), "held by the limbs, not by gravity");
    }

    @Test
    void loveSausagesHoldLatchesTheGolemAndATapRipsIt() {
        onPad("love_sausage", true);
        // A 30-tick hold, unlike the host.run taps elsewhere, is what latches. The 40 ticks after
        // the release let the latch play out before the harm check.
        class_304.press("key.compoundv.ability_1");
        host.tick(30);
        class_304.release("key.compoundv.ability_1");
        host.tick(40);
        assertEquals(golem.method_6063(), golem.method_6032(), "a latch does no harm");
        // The latched golem hangs in the air: the player looks up at it to rip it.
        class_3222 player = host.player();
        // Pitch comes from the height of the golem's box centre above the player's method_23320
        // value and from the z distance. With up 3 and ahead 4, atan2 gives about 36.9 degrees,
        // and the negated pitch of -36.9 looks up at it. Yaw stays 0, so only z counts as ahead.
        double up = golem.method_5829().method_1005().field_1351 - player.method_23320();
        double ahead = golem.method_23321() - player.method_23321();
        assertTrue(golem.method_23318() > 2.0, "held at " + golem.method_19538());
        player.field_13987.method_14363(X, 1.0, Z, 0.0F, (float) -Math.toDegrees(Math.atan2(up, ahead)));
        host.run("key key.compoundv.ability_1");
        hurtWithin(60);
        assertTrue(golem.method_6081() != null && golem.method_6081().method_49708(ModDamageTypes.BUTCHER_RIP), "hit by " + golem.method_6081());
    }

    @Test
    void aSecondTapWithinTheTapCooldownLashesNothing() {
        onPad("butcher", true, 9700.5);
        // Collecting UUIDs counts each tentacle entity once, even though it is seen on both
        // scanned ticks.
        Set<UUID> lashes = new HashSet<>();
        Runnable tap = () -> {
            // A lash knocks the golem away: it is put back in the player's aim, else the press would deploy supports.
            golem.method_18799(class_243.field_1353);
            golem.method_5808(9700.5, 1.0, Z + 4.0, 180.0F, 0.0F);
            // A one-tick press, then two ticks of scanning within 16 blocks of the player's box,
            // makes each tap three ticks long.
            class_304.press("key.compoundv.ability_1");
            host.tick(1);
            class_304.release("key.compoundv.ability_1");
            for (int i = 0; i < 2; i++) {
                host.tick(1);
                host.player().method_51469().method_8390(ButcherTentacleEntity.class, host.player().method_5829().method_1014(16.0), tentacle -> true)
                        .forEach(tentacle -> lashes.add(tentacle.method_5667()));
            }
        };
        tap.run();
        assertEquals(1, lashes.size(), "the first tap's lash");
        tap.run();
        assertEquals(1, lashes.size(), "a tap within the cooldown lashed");
        // The second tap presses 3 ticks after the first and finds no lash. The third presses 16
        // ticks after the first and does, so the cooldown is longer than 3 ticks and at most 16.
        host.tick(10);
        tap.run();
        assertEquals(2, lashes.size(), "a tap after the cooldown's lash");
        // Supports staying undeployed shows that every press met the repositioned golem rather
        // than empty air.
        assertFalse(ButcherSupportManager.isDeployed(host.player()), "supports deployed");
    }
}
