/*
 * Tests Lamplighter's flame stream against a golem on a pad far from spawn. golemAhead builds the
 * pad, places the player at its centre, grants the power and spawns the golem 4 blocks ahead. Each
 * test then holds ability one: with a flint and steel in hand, the golem must take Lamplighter
 * fire damage. With no fire, or with a wet player, the golem stays at full health, and the first
 * of these must also print the no-source refusal. cleanUp clears the pad's air layers around padX
 * and refills energy.
 */
package lorvalin.compoundv.lamplighter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1439;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_304;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Lamplighter's flame stream fed by a flint and steel in hand, at a golem on a bedrock pad far from spawn; with no fire, a refusal. */
class LamplighterStreamTest {
    /**
     * The pad sits far along x, so fires and water stay away from the start spot that the other
     * tests use.
     */
    private static final double X = 9400.5, Z = 0.5;
    private final Host host = TestHost.get();
    private class_1439 golem;
    /**
     * Records which pad golemAhead built, so cleanUp clears around the same x; the wet test uses
     * 9900.5 rather than X.
     */
    private double padX = X;

    @AfterEach
    void cleanUp() {
        class_304.release("key.compoundv.ability_1");
        if (golem != null) golem.method_31472();
        class_3222 player = host.player();
        player.method_6122(class_1268.field_5808, class_1799.field_8037);
        LamplighterResourceManager.setPassiveEnergy(player, LamplighterResourceManager.passiveMaximumEnergy());
        PowerManager.revokeAll(player);
        // The stream sets fire to the pad (and a test sets water on it): they go with the pad's air cleared.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 12; dz++) {
                // Runs for every x and z in the footprint, so each fire and water block the test
                // created is replaced with air.
                for (int y = 1; y <= 3; y++) player.method_51469().method_8652(class_2338.method_49637(padX + dx, y, Z + dz), class_2246.field_10124.method_9564(), 18);
            }
        }
        player.field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.tick(2);
    }

    private void golemAhead(double x) {
        padX = x;
        class_3222 player = host.player();
        class_1937 world = player.method_51469();
        for (int dx = -4; dx <= 4; dx++) {
            // The pad at y 0 spans 9 blocks across and 17 along z, from 4 behind the player to 12
            // ahead.
            for (int dz = -4; dz <= 12; dz++) world.method_8652(class_2338.method_49637(x + dx, 0, Z + dz), class_2246.field_9987.method_9564(), 18);
        }
        player.field_13987.method_14363(x, 1.0, Z, 0.0F, 0.0F);
        host.command("grantpower lamplighter Dev");
        golem = class_1299.field_6147.method_5883(world);
        // The golem stands 4 blocks ahead along z with yaw 180, facing the player, who faces yaw
        // 0.
        golem.method_5808(x, 1.0, Z + 4.0, 180.0F, 0.0F);
        golem.method_5875(true);
        world.method_8649(golem);
        // Three ticks let the golem and the grant settle before a key is pressed.
        host.tick(3);
    }

    @Test
    void holdingAbilityOneWithAFlintAndSteelBurnsTheGolem() {
        golemAhead(X);
        host.player().method_6122(class_1268.field_5808, new class_1799(class_1802.field_8884));
        class_304.press("key.compoundv.ability_1");
        // Ticks until the golem first loses health, at most 40 times, then checks that the last
        // damage came from Lamplighter fire.
        for (int i = 0; i < 40 && golem.method_6032() == golem.method_6063(); i++) host.tick(1);
        assertTrue(golem.method_6081() != null && golem.method_6081().method_49708(ModDamageTypes.LAMPLIGHTER_FIRE), "hit by " + golem.method_6081());
    }

    @Test
    void withNoFireNearOrInHandTheStreamIsRefused() {
        golemAhead(X);
        int printed = host.printed().size();
        class_304.press("key.compoundv.ability_1");
        host.tick(20);
        assertEquals(golem.method_6063(), golem.method_6032(), "burned with no fire");
        // On failure, the message shows every line printed since the press.
        assertTrue(host.printed().subList(printed, host.printed().size()).contains("message.compoundv.lamplighter.no_source"), host.printed().subList(printed, host.printed().size()).toString());
    }

    @Test
    void aWetPlayersStreamIsRefusedEvenWithAFlintAndSteel() {
        // A separate pad at 9900.5 keeps the water away from the pad used by the other two tests.
        golemAhead(9900.5);
        class_3222 player = host.player();
        // Water is set in the player's own block, so the player is wet before the press.
        player.method_51469().method_8652(class_2338.method_49637(9900.5, 1.0, Z), class_2246.field_10382.method_9564(), 18);
        player.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8884));
        // One tick lets the water take effect before the stream is tried.
        host.tick(1);
        class_304.press("key.compoundv.ability_1");
        host.tick(40);
        assertEquals(golem.method_6063(), golem.method_6032(), "a wet player's stream burned the golem");
    }
}
