/*
 * Exercises End crystals in the server's End: a crystal on the first spike sets off
 * NAQIB_EXPLOSION damage on a nearby mob when destroyed, each crystal gets an
 * EndCrystalAbilityProxyEntity that passes on only the mod's damage, and while a dragon lives an
 * empty spike regrows a crystal on the configured interval. Fields are built per test instance
 * from the shared host, and the cleanup removes every entity in the End, proxies included, so one
 * test's crystals cannot change another's counts.
 */
package lorvalin.compoundv.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.damage.ModDamageTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1439;
import net.minecraft.class_1510;
import net.minecraft.class_1511;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The End's crystals: each gets a proxy that takes the mod's ability damage, a spike's crystal sets off Naqib's pulses, an empty arena regrows them. */
class EndCrystalTest {
    private final Host host = TestHost.get();
    private final class_3218 end = host.server().method_3847(class_1937.field_25181);
    /**
     * The first spike in the list; its coordinates place the crystal.
     */
    private final class_3310.class_3181 spike = class_3310.method_14506(end).get(0);

    @AfterEach
    void cleanUp() {
        List<class_1297> spawned = new ArrayList<>();
        // Copied into a list first so entities are not removed while the world's collection is
        // iterated.
        end.method_27909().forEach(spawned::add);
        spawned.forEach(class_1297::method_31472);
        host.tick(2);
    }

    private <T extends class_1297> T spawn(class_1299<T> type, double x, double y, double z) {
        T entity = type.method_5883(end);
        entity.method_5808(x, y, z, 0.0F, 0.0F);
        end.method_8649(entity);
        return entity;
    }

    private class_1511 spikeCrystal() {
        // Centred on the block (+0.5) and one above the spike's height value.
        return spawn(class_1299.field_6110, spike.method_13966() + 0.5, spike.method_13964() + 1.0, spike.method_13967() + 0.5);
    }

    @Test
    void aDestroyedSpikeCrystalSetsOffNaqibsPulses() {
        class_1511 crystal = spikeCrystal();
        // The golem stands six blocks along x from the crystal.
        class_1439 golem = spawn(class_1299.field_6147, crystal.method_23317() + 6.0, crystal.method_23318(), crystal.method_23321());
        // A player-sourced hit of 1.0, after which the crystal must already be removed.
        crystal.method_5643(host.player().method_48923().method_48802(host.player()), 1.0F);
        assertTrue(crystal.method_31481());
        // Twelve ticks give the pulses time to reach the golem; the failure message shows the
        // actual damage message id.
        host.tick(12);
        assertTrue(golem.method_6081().method_49708(ModDamageTypes.NAQIB_EXPLOSION), golem.method_6081().method_5525());
    }

    @Test
    void theProxyPassesOnlyTheModsDamageToItsCrystal() {
        class_1511 crystal = spawn(class_1299.field_6110, 10.5, 70.0, 10.5);
        // The proxy is found in the crystal's box grown by 1, matched by parentUuid, and exactly
        // one must exist.
        List<EndCrystalAbilityProxyEntity> proxies = end.method_8390(EndCrystalAbilityProxyEntity.class,
                crystal.method_5829().method_1014(1.0), proxy -> crystal.method_5667().equals(proxy.parentUuid()));
        assertEquals(1, proxies.size());
        // Ordinary player damage is refused, returns false, and leaves the crystal; a LASER_EYES
        // source is accepted and destroys it.
        assertFalse(proxies.get(0).method_5643(host.player().method_48923().method_48802(host.player()), 5.0F));
        assertFalse(crystal.method_31481());
        assertTrue(proxies.get(0).method_5643(ModDamageTypes.source(end, ModDamageTypes.LASER_EYES, host.player()), 5.0F));
        assertTrue(crystal.method_31481());
    }

    @Test
    void aCrystalRegrowsOnAnEmptySpikeWhileTheDragonLives() {
        // The live config object is changed in place, so the finally block puts the interval back
        // even if the assertion fails.
        DragonOverhaulConfig config = DragonOverhaulConfig.current();
        int interval = config.crystalRespawnIntervalTicks;
        // With a 5-tick interval, the 8 ticks below fit a single regrowth cycle.
        config.crystalRespawnIntervalTicks = 5;
        try {
            spawn(class_1299.field_6116, 0.0, 120.0, 0.0);
            host.tick(8);
            // The box spans 128 by 200 by 128 around the origin, and exactly one crystal is
            // expected after that cycle.
            assertEquals(1, end.method_8390(class_1511.class, new class_238(-64, 0, -64, 64, 200, 64), crystal -> true).size());
        } finally {
            config.crystalRespawnIntervalTicks = interval;
        }
    }
}
