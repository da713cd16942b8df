/*
 * Checks loot through a killed warden and through direct table draws. The first test turns mob
 * powers off, summons and kills a warden in a fixed box, and counts formula drops there. The
 * second draws the warden table once and the simple dungeon chest table a thousand times with one
 * generator. cleanUp restores the saved mobPowerChance and discards every non-player entity in the
 * box.
 */
package lorvalin.compoundv.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.config.MobPowersConfig;
import lorvalin.compoundv.item.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_5455;
import net.minecraft.class_5819;
import net.minecraft.class_7260;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ModLootTablesTest {
    /**
     * The box spans x from -4 to 5, y from -1 to 4 and z from 4 to 12, which holds the summon
     * point 0.5, 1, 8 and the drops around it.
     */
    private static final class_238 AROUND = new class_238(-4, -1, 4, 5, 4, 12);
    /**
     * Read when the test instance is built, so cleanUp can put back the value that the warden test
     * sets to 0.
     */
    private final double chance = MobPowersConfig.current().mobPowerChance;

    @AfterEach
    void cleanUp() {
        MobPowersConfig.current().mobPowerChance = chance;
        // Removes the warden and its dropped items, so drops are not counted twice by a later
        // test.
        TestHost.get().player().method_51469().method_8390(class_1297.class, AROUND, entity -> !(entity instanceof class_1657))
                .forEach(class_1297::method_31472);
        TestHost.get().tick(1);
    }

    @Test
    void aKilledWardenDropsThePrimeGeneticFormula() {
        Host host = TestHost.get();
        // A natural power rolled at the summon would only get in the way.
        MobPowersConfig.current().mobPowerChance = 0.0;
        host.run("/summon minecraft:warden 0.5 1 8");
        // Takes the first warden in the box; cleanUp leaves none behind, so it is the one just
        // summoned.
        class_7260 warden = host.player().method_51469().method_8390(class_7260.class, AROUND, entity -> true).get(0);
        host.run("/kill " + warden.method_5845());
        // Exactly one dropped formula stack is expected inside the box.
        assertEquals(1, host.player().method_51469().method_8390(class_1542.class, AROUND,
                item -> item.method_6983().method_31574(ModItems.PRIME_GENETIC_FORMULA)).size(), "the warden dropped the formula");
    }
    @Test
    void gameTablesCarryTheModsPoolsOnceLoaded() {
        // The returned host is not used; the call only makes sure it is running before the tables
        // are read.
        TestHost.get();
        // One generator, built from the fixed value 24L, serves the warden draw and all thousand
        // dungeon draws.
        class_5819 random = class_5819.method_43049(24L);
        List<class_1799> warden = class_5455.class_6890.STAND_IN.lootTable(new class_2960("entities/warden")).generate(random);
        assertTrue(warden.stream().anyMatch(stack -> stack.method_31574(ModItems.PRIME_GENETIC_FORMULA)), "the warden drops " + warden);

        // The dungeon chest's V24 pool yields in one roll of a hundred.
        List<class_1799> dungeon = new ArrayList<>();
        // At one hit in a hundred, a thousand draws give about 10 V24 stacks on average, and the
        // chance of none at all is about 0.99 to the power 1000, roughly 4 in 100,000.
        for (int roll = 0; roll < 1000; roll++) {
            dungeon.addAll(class_5455.class_6890.STAND_IN.lootTable(new class_2960("chests/simple_dungeon")).generate(random));
        }
        assertTrue(dungeon.stream().anyMatch(stack -> stack.method_31574(ModItems.COMPOUND_V24)), "dungeon chests gave " + dungeon.size() + " stacks");
    }
}
