/*
 * Grants The Deep, spawns mobs near the player with or without water at their position, and sends
 * RALLY and then DISMISS through DeepClient as the client sends them. Rally must claim only a mob
 * of an eligible type that stands in water and scale its max health by the configured multiplier;
 * dismiss must release it and restore the base value. The spawned and water lists record what a
 * test creates, so the cleanup can remove the mobs, turn each recorded position back into
 * class_2246.field_10124, and revoke the power.
 */
package lorvalin.compoundv.deep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.client.deep.DeepClient;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Deep's command wheel, sent as the client sends it. */
class DeepManagerTest {
    private static final Host HOST = TestHost.get();
    /**
     * Instance fields, so with JUnit's new instance per test each list starts empty.
     */
    private final List<class_1308> spawned = new ArrayList<>();
    private final List<class_2338> water = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        PowerManager.revoke(HOST.player(), ModPowers.THE_DEEP);
        spawned.forEach(class_1308::method_31472);
        water.forEach(pos -> HOST.player().method_51469().method_8501(pos, class_2246.field_10124.method_9564()));
        HOST.tick(1);
    }

    @Test
    void rallyClaimsTaggedMobsInWaterAndDismissReleasesThem() {
        PowerManager.grant(HOST.player(), ModPowers.THE_DEEP);
        // A guardian in water at +4, a pig in water at -4 whose type is outside deep_eligible, and
        // a guardian at +8 with no water.
        class_1308 guardian = spawn(class_1299.field_6086, 4, true);
        class_1308 pig = spawn(class_1299.field_6093, -4, true);
        class_1308 stranded = spawn(class_1299.field_6086, 8, false);
        // Read before the rally so both the scaled and restored values can be compared with it.
        float baseHealth = guardian.method_6063();
        int printed = HOST.printed().size();

        DeepClient.sendCommand(DeepCommand.RALLY);
        HOST.tick(2);

        assertTrue(DeepManager.isControlled(guardian));
        assertFalse(DeepManager.isControlled(pig), "not in deep_eligible");
        assertFalse(DeepManager.isControlled(stranded), "out of water");
        // The expected value reads healthMultiplier from the current config, so the test follows
        // whatever the config file holds.
        assertEquals(baseHealth * DeepConfig.current().healthMultiplier, guardian.method_6063(), 1e-3);
        // The [1] argument agrees with one mob claimed out of the three.
        assertTrue(printedSince(printed).contains("message.compoundv.deep.rally[1]"), HOST.printed().toString());

        DeepClient.sendCommand(DeepCommand.DISMISS);
        HOST.tick(2);

        assertFalse(DeepManager.isControlled(guardian));
        // Dismiss brings max health back to the base value, within 1e-3.
        assertEquals(baseHealth, guardian.method_6063(), 1e-3);
        assertTrue(printedSince(printed).contains("message.compoundv.deep.dismiss[1]"), HOST.printed().toString());
    }

    /**
     * A view of the lines printed since mark, used after each command.
     */
    private static List<String> printedSince(int mark) {
        List<String> printed = HOST.printed();
        return printed.subList(mark, printed.size());
    }

    private class_1308 spawn(class_1299<? extends class_1308> type, int dx, boolean inWater) {
        class_3222 player = HOST.player();
        class_3218 world = player.method_51469();
        class_1308 mob = type.method_5883(world);
        // Offset dx along x and 3 along z from the player, at the player's height.
        mob.method_5808(player.method_23317() + dx, player.method_23318(), player.method_23321() + 3, 0.0F, 0.0F);
        if (inWater) {
            // The position is recorded so the cleanup can undo the block change.
            class_2338 pos = mob.method_24515();
            // The water is set before the mob is added to the world.
            world.method_8501(pos, class_2246.field_10382.method_9564());
            water.add(pos);
        }
        world.method_8649(mob);
        spawned.add(mob);
        return mob;
    }
}
