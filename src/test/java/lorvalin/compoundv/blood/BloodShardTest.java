/*
 * Fires the blood shard at a golem summoned about 4.5 blocks ahead. Over twenty ticks it checks
 * that the client renderer drew a shard in some frame, that the golem's last damage was of the
 * blood shard type, and that the golem's health dropped. A second test holds the key while facing
 * yaw 90. It sums each nearby shard's horizontal offset along the look vector to show that the
 * shards form ahead of the player. Cleanup discards nearby living golems, revokes the power and
 * returns the player to the origin.
 */
package lorvalin.compoundv.blood;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_1439;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_5498;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Blood Manipulation's shard, as the README's start fires it at a golem in front: drawn on the client, it hurts the golem. */
class BloodShardTest {
    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        for (class_1439 golem : golems()) golem.method_31472();
        PowerManager.revokeAll(host.player());
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.tick(2);
    }

    @Test
    void slotThreeFiresTheShardWhichIsDrawnAndHurtsTheGolemInFront() {
        class_310 client = class_310.method_1551();
        // Any leftover screen is closed first, so the key lines act on the game rather than on a
        // screen.
        if (client.field_1755 != null) client.method_1507(null);
        client.field_1690.method_31043(class_5498.field_26664);
        host.run("/tp Dev 0.5 1 0.5 0 0");
        host.run("/grantpower blood_manipulation Dev");
        host.run("/summon minecraft:iron_golem 0.5 1 5");
        class_1439 golem = golems().get(0);
        // Full health is asserted up front so that any later drop can only come from the shard.
        assertTrue(golem.method_6032() == golem.method_6063(), "the golem is unhurt before");

        // The start's key line: the binding down for one tick, then ticks, each with its frame. The tap forms the shard in
        // front of the player and launches it once formed; the frames draw it until it hits.
        assertTrue(class_304.press("key.compoundv.ability_3"));
        host.tick(1);
        class_304.release("key.compoundv.ability_3");
        // The check is OR-ed across all twenty ticks because the shard exists only between forming
        // and hitting, and a single frame could miss it.
        boolean drawn = false;
        for (int tick = 0; tick < 20; tick++) {
            host.tick(1);
            drawn |= client.worldRenderer().drawnEntities().stream().anyMatch(BloodShardEntity.class::isInstance);
        }
        assertTrue(drawn, "the shard was drawn in a frame");
        // The null check covers the case where the golem has no recorded damage source, before the
        // damage type is tested.
        assertTrue(golem.method_6081() != null && golem.method_6081().method_49708(ModDamageTypes.BLOOD_SHARD), "hit by " + golem.method_6081());
        assertTrue(golem.method_6032() < golem.method_6063(), "the golem is hurt");
    }

    private java.util.List<class_1439> golems() {
        // Only living golems within twelve blocks of the player's box are returned, so a discarded
        // golem from an earlier run is never picked.
        return host.player().method_51469().method_8390(class_1439.class, host.player().method_5829().method_1014(12.0), class_1297::method_5805);
    }

    @Test
    void heldShardsFormInFrontOfAPlayerFacingWest() {
        host.run("/tp Dev 0.5 1 0.5 90 0");
        host.run("/grantpower blood_manipulation Dev");
        host.run("hold key.compoundv.ability_3");
        // At yaw 90 the player faces west, so the look vector points roughly along negative x.
        class_243 look = host.player().method_5828(1.0F);
        double ahead = 0.0;
        int shards = 0;
        for (BloodShardEntity shard : host.player().method_51469().method_8390(BloodShardEntity.class, host.player().method_5829().method_1014(6.0), class_1297::method_5805)) {
            class_243 offset = shard.method_19538().method_1020(host.player().method_19538());
            // This adds the horizontal dot product of offset and look: a shard one block west adds
            // about +1, and one block east adds about -1. Only the sign of the sum is tested.
            ahead += offset.field_1352 * look.field_1352 + offset.field_1350 * look.field_1350;
            shards++;
        }
        // The key is released only after counting, so the held shards are still in the world while
        // they are counted.
        host.run("release key.compoundv.ability_3");
        assertTrue(shards >= 3, shards + " shards formed");
        assertTrue(ahead > 0.0, "the shards sit behind the player: " + ahead);
    }
}
