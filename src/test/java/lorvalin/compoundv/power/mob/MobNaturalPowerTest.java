/*
 * Mobs are spawned the way the game does it, initialised before they enter the world. Each mob
 * gets a random source whose every roll is fixed, so the power roll depends only on the configured
 * chance. The cases are a villager at 100%, a husk summoned by command, a villager and a boss at
 * 30%, a cod at 100%, and a villager near a suppression pylon. After each test, the config values
 * read at construction are written back and saved, spawned mobs are removed, and both pylon
 * positions are cleared to air.
 */
package lorvalin.compoundv.power.mob;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.config.MobPowersConfig;
import lorvalin.compoundv.suppression.PowerSuppressionPylon;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1576;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_5819;
import net.minecraft.class_7923;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A mob the game initialises as it spawns rolls for a natural power: bosses at a multiplied chance, fish at a fifth. */
class MobNaturalPowerTest {
    private final Host host = TestHost.get();
    private final MobPowersConfig config = MobPowersConfig.current();
    private final double chance = config.mobPowerChance;
    private final double internalChance = config.internalMobPowerChance;
    private final boolean insanity = config.mobInsanity;
    private final List<class_1308> spawned = new ArrayList<>();

    @BeforeEach
    void calmMobs() {
        // This runs before every test. cleanUp restores the insanity value read at construction.
        config.mobInsanity = false;
    }

    @AfterEach
    void cleanUp() {
        spawned.forEach(class_1308::method_31472);
        config.mobPowerChance = chance;
        config.internalMobPowerChance = internalChance;
        config.mobInsanity = insanity;
        // The restored values are saved as well, so no test's chance outlives it in the stored
        // config.
        config.save();
        class_3218 world = host.player().method_51469();
        world.method_8652(new class_2338(4, 1, 4), class_2246.field_10124.method_9564(), 3);
        world.method_8652(new class_2338(5, 1, 4), class_2246.field_10124.method_9564(), 3);
        host.tick(1);
    }

    /** Spawns the mob as the game does, initialised before it joins the world, every roll of its random coming up 0.5. */
    private class_1308 spawn(class_1299<?> type, double x, double z) {
        class_3218 world = host.player().method_51469();
        class_1308 mob = (class_1308) type.method_5883(world);
        // Every random call is answered by its return type: 0.5 for float and double, false for
        // boolean, and 0 otherwise. Each percentage roll therefore meets the same fixed value.
        mob.field_5974 = (class_5819) Proxy.newProxyInstance(class_5819.class.getClassLoader(), new Class<?>[] {class_5819.class},
                (proxy, method, args) -> switch (method.getReturnType().getName()) {
                    case "float" -> 0.5F;
                    case "double" -> 0.5D;
                    case "boolean" -> false;
                    case "long" -> 0L;
                    default -> 0;
                });
        mob.method_5808(x, 1.0, z, 0.0F, 0.0F);
        // Initialisation happens before the add, in the order the game uses when it spawns mobs.
        mob.method_5943(world, world.method_8404(mob.method_24515()), class_3730.field_16459, null, null);
        world.method_8649(mob);
        // The mob is recorded here so cleanUp removes it even if a later assertion fails.
        spawned.add(mob);
        return mob;
    }

    @Test
    void aSpawningMobRollsANaturalPower() {
        MobPowersConfig.setMobPowerChance(100.0);
        assertNotNull(MobPowerManager.getEffectivePower(spawn(class_1299.field_6077, 0.5, 12.5)));
    }

    @Test
    void aSummonedMobRollsANaturalPower() {
        MobPowersConfig.setMobPowerChance(100.0);
        host.run("/summon minecraft:husk 0.5 1 12.5");
        // The command hands back no entity, so the husk is found by searching a box around 0.5, 1,
        // 12.5.
        class_1308 husk = host.player().method_51469().method_8390(class_1576.class, new class_238(-1, 0, 11, 2, 3, 14), entity -> true).get(0);
        spawned.add(husk);
        assertTrue(MobPowerManager.hasAny(husk));
    }

    @Test
    void aBossRollsAtTheMultipliedChance() {
        // 30% misses a roll of 0.5; three times that for a boss does not.
        MobPowersConfig.setMobPowerChance(30.0);
        assertNull(MobPowerManager.getEffectivePower(spawn(class_1299.field_6077, 0.5, 12.5)));
        // 30% against the fixed 0.5 misses, while the boss at three times that, 90%, clears it.
        assertNotNull(MobPowerManager.getEffectivePower(spawn(class_1299.field_38095, 6.5, 12.5)));
    }

    @Test
    void aFishRollsAtAFifthOfTheChance() {
        MobPowersConfig.setMobPowerChance(100.0);
        // A fifth of 100% is 20%, which is below the fixed 0.5 roll, so the cod gets nothing even
        // at full chance.
        assertFalse(MobPowerManager.hasAny(spawn(class_7923.field_41177.method_10223(new class_2960("cod")), 0.5, 12.5)));
    }

    @Test
    void noMobRollsNearAPoweredSuppressionPylon() {
        class_3218 world = host.player().method_51469();
        world.method_8652(new class_2338(4, 1, 4), PowerSuppressionPylon.BLOCK.method_9564(), 3);
        world.method_8652(new class_2338(5, 1, 4), class_2246.field_10002.method_9564(), 3);
        // Two ticks pass after the blocks are placed, so the pylon's state has settled before the
        // mob spawns nearby.
        host.tick(2);
        MobPowersConfig.setMobPowerChance(100.0);
        assertFalse(MobPowerManager.hasAny(spawn(class_1299.field_6077, 0.5, 12.5)));
    }
}
