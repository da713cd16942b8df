package lorvalin.compoundv.loot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.item.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_5455;
import net.minecraft.class_5819;
import org.junit.jupiter.api.Test;

class ModLootTablesTest {
    @Test
    void gameTablesCarryTheModsPoolsOnceLoaded() {
        TestHost.get();
        class_5819 random = class_5819.method_43049(24L);
        List<class_1799> warden = class_5455.class_6890.STAND_IN.lootTable(new class_2960("entities/warden")).generate(random);
        assertTrue(warden.stream().anyMatch(stack -> stack.method_31574(ModItems.PRIME_GENETIC_FORMULA)), "the warden drops " + warden);

        // The dungeon chest's V24 pool yields in one roll of a hundred.
        List<class_1799> dungeon = new ArrayList<>();
        for (int roll = 0; roll < 1000; roll++) {
            dungeon.addAll(class_5455.class_6890.STAND_IN.lootTable(new class_2960("chests/simple_dungeon")).generate(random));
        }
        assertTrue(dungeon.stream().anyMatch(stack -> stack.method_31574(ModItems.COMPOUND_V24)), "dungeon chests gave " + dungeon.size() + " stacks");
    }
}
