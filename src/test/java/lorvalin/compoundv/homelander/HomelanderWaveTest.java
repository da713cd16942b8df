/*
 * golemAhead is the shared setup: it lays a bedrock pad at x 9000.5, grants the named power and
 * places a golem a given distance ahead along +z. The tests then drive three Homelander abilities
 * through client keys. The held laser is raised from its glow by the mouse wheel, ability three
 * pounds the ground, and ability four claps. assertHitBy requires both a health drop and a
 * matching damage type on the golem's last damage source. The client keeps the laser strength
 * between tests, so cleanUp scrolls it back down before releasing the key. It then refills passive
 * laser energy, revokes powers and returns the player to the origin.
 */
package lorvalin.compoundv.homelander;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.laser.LaserVisionManager;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_1299;
import net.minecraft.class_1439;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_8110;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Homelander's laser, ground pound and clap, as a player uses them on a golem ahead, on a bedrock pad the waves cannot lift. */
class HomelanderWaveTest {
    private static final double X = 9000.5, Z = 0.5;
    private final Host host = TestHost.get();
    private class_1439 golem;

    @AfterEach
    void cleanUp() {
        // The client keeps the chosen laser strength: the wheel, with the key held, takes it back to a glow.
        for (int i = 0; i < 12 && class_304.press("key.compoundv.ability_1"); i++) {
            class_310.method_1551().field_1729.scroll(-1.0);
            host.tick(1);
        }
        class_304.release("key.compoundv.ability_1");
        if (golem != null) golem.method_31472();
        LaserVisionManager.setPassiveEnergy(host.player(), LaserVisionManager.passiveMaximumEnergy());
        PowerManager.revokeAll(host.player());
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.tick(2);
    }

    private void golemAhead(String power, double distance) {
        class_3222 player = host.player();
        class_1937 world = player.method_51469();
        for (int dx = -3; dx <= 3; dx++) {
            // The pad runs from three blocks behind to eight ahead along z, which is enough for
            // golems placed 4 or 5 blocks out.
            for (int dz = -3; dz <= 8; dz++) world.method_8652(class_2338.method_49637(X + dx, 0, Z + dz), class_2246.field_9987.method_9564(), 18);
        }
        player.field_13987.method_14363(X, 1.0, Z, 0.0F, 0.0F);
        host.command("grantpower " + power + " Dev");
        golem = class_1299.field_6147.method_5883(world);
        // Yaw 180 turns the golem back toward the player, who faces +z at yaw 0.
        golem.method_5808(X, 1.0, Z + distance, 180.0F, 0.0F);
        golem.method_5875(true);
        world.method_8649(golem);
        host.tick(3);
    }

    private void assertHitBy(class_5321<class_8110> type) {
        assertTrue(golem.method_6032() < golem.method_6063(), "golem untouched");
        assertTrue(golem.method_6081().method_49708(type), "hit by " + golem.method_6081());
    }

    @Test
    void holdingAbilityOneBurnsTheGolemWithTheLaser() {
        golemAhead("homelander", 5.0);
        // The beam starts as a harmless glow; the wheel, turned while the key is held, raises its strength.
        class_304.press("key.compoundv.ability_1");
        // Five wheel steps up, one per tick while the key is held, take the beam from its harmless
        // glow to a damaging strength.
        for (int i = 0; i < 5; i++) {
            class_310.method_1551().field_1729.scroll(1.0);
            host.tick(1);
        }
        // Ticks for up to 60 ticks, stopping at the first health drop, so the damage type read
        // below belongs to that first hit.
        for (int i = 0; i < 60 && golem.method_6032() == golem.method_6063(); i++) host.tick(1);
        // Either laser damage type passes this check.
        assertTrue(golem.method_6081() != null && (golem.method_6081().method_49708(ModDamageTypes.LASER_EYES)
                || golem.method_6081().method_49708(ModDamageTypes.LASER_POINTER)), "hit by " + golem.method_6081());
    }

    @Test
    void abilityThreePoundsTheGroundAndLaunchesTheGolem() {
        golemAhead("homelander", 4.0);
        host.run("key key.compoundv.ability_3");
        assertHitBy(ModDamageTypes.HOMELANDER_GROUND_POUND);
    }

    @Test
    void abilityFourClapsTheGolemAway() {
        golemAhead("homelander", 4.0);
        host.run("key key.compoundv.ability_4");
        // The clap gets 20 more ticks before the check, while the ground pound is checked right
        // after its key run.
        host.tick(20);
        assertHitBy(ModDamageTypes.HOMELANDER_CLAP);
    }
}
