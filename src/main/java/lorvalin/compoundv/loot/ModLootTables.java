/*
 * Hooks Fabric's loot-table modify event to add extra item pools to selected built-in chest and
 * mob tables. register() installs one listener that checks each table id against the identifier
 * constants. Ids in V24_CHEST_TABLES get the Compound V24 pool from addV24, and five chest groups
 * get a V_ONE pool with their own chance through addVOne. The Warden table gets a guaranteed Prime
 * Genetic Formula, and the Warden and Wither tables also get the Tiki-Tiki syringe pool. Each call
 * to register() adds another listener, so calling it twice would add every pool twice.
 */
package lorvalin.compoundv.loot;

import lorvalin.compoundv.item.ModItems;

import java.util.Set;

import net.fabricmc.fabric.api.loot.v2.LootTableEvents;
import net.minecraft.class_219;
import net.minecraft.class_2960;
import net.minecraft.class_44;
import net.minecraft.class_52;
import net.minecraft.class_55;
import net.minecraft.class_65;
import net.minecraft.class_77;
import net.minecraft.class_79;

public final class ModLootTables {
    /**
     * Probabilities from 0 to 1. With these values a chest in V24_CHEST_TABLES yields Compound V
     * with 0.01 × 0.05 = 0.0005, the ruined sample with 0.01 × 0.95 × 0.05 = 0.000475, and plain
     * Compound V24 with 0.01 × 0.95 × 0.95 = 0.009025, following the first-passing-alternative
     * order in addV24.
     */
    private static final float COMPOUND_V24_CHEST_CHANCE = 0.01F;
    private static final float V24_UPGRADE_TO_V_CHANCE = 0.05F;
    private static final float V24_UPGRADE_TO_RUINED_CHANCE = 0.05F;
    /**
     * Each V_ONE chance is its own constant, picked by the branch for its table; 0.0025 is one
     * roll in 400 on average.
     */
    private static final float V_ONE_END_CITY_CHANCE = 0.0025F;
    private static final float V_ONE_BASTION_CHANCE = 0.0025F;
    private static final float V_ONE_WOODLAND_MANSION_CHANCE = 0.0025F;
    private static final float V_ONE_ANCIENT_CITY_CHANCE = 0.0025F;
    private static final float V_ONE_TRIAL_CHANCE = 0.0025F;
    /**
     * About one kill in a million per boss table.
     */
    private static final float TIKI_TIKI_SYRINGE_BOSS_DROP_CHANCE = 0.000001F;

    /**
     * Table ids compared with the id the event passes. ANCIENT_CITY and ANCIENT_CITY_ICE_BOX are
     * different tables: the first gets the V24 pool and the second the V_ONE pool.
     */
    private static final class_2960 END_CITY_TREASURE =
            new class_2960("minecraft", "chests/end_city_treasure");
    private static final class_2960 BASTION_TREASURE =
            new class_2960("minecraft", "chests/bastion_treasure");
    private static final class_2960 WOODLAND_MANSION =
            new class_2960("minecraft", "chests/woodland_mansion");
    private static final class_2960 ANCIENT_CITY =
            new class_2960("minecraft", "chests/ancient_city");
    private static final class_2960 ANCIENT_CITY_ICE_BOX =
            new class_2960("minecraft", "chests/ancient_city_ice_box");
    private static final class_2960 MINESHAFT =
            new class_2960("minecraft", "chests/abandoned_mineshaft");
    private static final class_2960 BURIED_TREASURE =
            new class_2960("minecraft", "chests/buried_treasure");
    private static final class_2960 DESERT_PYRAMID =
            new class_2960("minecraft", "chests/desert_pyramid");
    private static final class_2960 JUNGLE_TEMPLE =
            new class_2960("minecraft", "chests/jungle_temple");
    private static final class_2960 SHIPWRECK_TREASURE =
            new class_2960("minecraft", "chests/shipwreck_treasure");
    private static final class_2960 SIMPLE_DUNGEON =
            new class_2960("minecraft", "chests/simple_dungeon");
    private static final class_2960 STRONGHOLD_LIBRARY =
            new class_2960("minecraft", "chests/stronghold_library");
    /**
     * Entity tables rather than chests: WARDEN gets two pools, WITHER only the syringe pool.
     */
    private static final class_2960 WARDEN =
            new class_2960("minecraft", "entities/warden");
    private static final class_2960 WITHER =
            new class_2960("minecraft", "entities/wither");
    /**
     * Both trial-chamber ids share V_ONE_TRIAL_CHANCE in the same branch.
     */
    private static final class_2960 TRIAL_REWARD_OMINOUS =
            new class_2960("minecraft", "chests/trial_chambers/reward_ominous");
    private static final class_2960 TRIAL_OMINOUS_VAULT =
            new class_2960("minecraft", "chests/trial_chambers/reward_ominous_vault");

    /**
     * Set.of is immutable and throws on duplicate elements when the class loads, so each id may
     * appear only once. END_CITY_TREASURE, BASTION_TREASURE and WOODLAND_MANSION are also in the
     * V_ONE chain, so those chests roll both pools.
     */
    private static final Set<class_2960> V24_CHEST_TABLES = Set.of(
            MINESHAFT,
            ANCIENT_CITY,
            BURIED_TREASURE,
            DESERT_PYRAMID,
            JUNGLE_TEMPLE,
            SHIPWRECK_TREASURE,
            SIMPLE_DUNGEON,
            WOODLAND_MANSION,
            BASTION_TREASURE,
            END_CITY_TREASURE,
            STRONGHOLD_LIBRARY);

    /**
     * Static helpers only; no instances.
     */
    private ModLootTables() {
    }

    public static void register() {
        // The lambda runs once for each loaded table, with id, tableBuilder and source supplied by
        // the event.
        LootTableEvents.MODIFY.register((resourceManager, lootManager, id, tableBuilder, source) -> {
            // Tables whose source is not builtin, such as ones replaced by a data pack, are left
            // untouched.
            if (!source.isBuiltin()) {
                return;
            }
            // Not exclusive with the chain below, so one table can receive both a V24 pool and a
            // V_ONE pool.
            if (V24_CHEST_TABLES.contains(id)) {
                addV24(tableBuilder);
            }
            // The else-if chain gives each id at most one of these pools.
            if (END_CITY_TREASURE.equals(id)) {
                addVOne(tableBuilder, V_ONE_END_CITY_CHANCE);
            } else if (BASTION_TREASURE.equals(id)) {
                addVOne(tableBuilder, V_ONE_BASTION_CHANCE);
            } else if (WOODLAND_MANSION.equals(id)) {
                addVOne(tableBuilder, V_ONE_WOODLAND_MANSION_CHANCE);
            } else if (ANCIENT_CITY_ICE_BOX.equals(id)) {
                addVOne(tableBuilder, V_ONE_ANCIENT_CITY_CHANCE);
            } else if (TRIAL_REWARD_OMINOUS.equals(id) || TRIAL_OMINOUS_VAULT.equals(id)) {
                addVOne(tableBuilder, V_ONE_TRIAL_CHANCE);
            } else if (WARDEN.equals(id)) {
                // The Warden always drops the Prime Genetic Formula.
                tableBuilder.method_336(class_55.method_347()
                        .method_352(class_44.method_32448(1.0F))
                        .method_351(class_77.method_411(ModItems.PRIME_GENETIC_FORMULA)));
            }
            // Bosses have a tiny chance of dropping a Tiki-Tiki syringe.
            if (WARDEN.equals(id) || WITHER.equals(id)) {
                addTikiTikiSyringe(tableBuilder);
            }
        });
    }

    /**
     * Built as a pool of its own, so the syringe roll is independent of the Warden's guaranteed
     * formula pool.
     */
    private static void addTikiTikiSyringe(class_52.class_53 tableBuilder) {
        tableBuilder.method_336(class_55.method_347()
                .method_352(class_44.method_32448(1.0F))
                .method_356(class_219.method_932(TIKI_TIKI_SYRINGE_BOSS_DROP_CHANCE))
                .method_351(class_77.method_411(ModItems.TIKI_TIKI_COMPOSTO_V1)));
    }

    /**
     * Shared by every V_ONE branch; only the chance differs. One roll, with the chance passed to
     * class_219.method_932, yielding ModItems.V_ONE.
     */
    private static void addVOne(class_52.class_53 tableBuilder, float chance) {
        tableBuilder.method_336(class_55.method_347()
                .method_352(class_44.method_32448(1.0F))
                .method_356(class_219.method_932(chance))
                .method_351(class_77.method_411(ModItems.V_ONE)));
    }

    /**
     * Two-stage roll. COMPOUND_V24_CHEST_CHANCE gates the whole pool, and the alternatives then
     * pick the item. The last entry has no condition, so once the outer roll passes exactly one of
     * the three items drops.
     */
    private static void addV24(class_52.class_53 tableBuilder) {
        // The first alternative whose condition passes is dropped; Compound V24 is the fallback.
        tableBuilder.method_336(class_55.method_347()
                .method_352(class_44.method_32448(1.0F))
                .method_356(class_219.method_932(COMPOUND_V24_CHEST_CHANCE))
                .method_351(class_65.method_386(new class_79.class_80[]{
                        class_77.method_411(ModItems.COMPOUND_V)
                                .method_421(class_219.method_932(V24_UPGRADE_TO_V_CHANCE)),
                        class_77.method_411(ModItems.RUINED_V_SAMPLE)
                                .method_421(class_219.method_932(V24_UPGRADE_TO_RUINED_CHANCE)),
                        class_77.method_411(ModItems.COMPOUND_V24)})));
    }
}
