/*
 * Once per in-game day it rolls a 1-in-30 chance. On a hit it tries every second to spawn a husk
 * holding THE_SHIFTER power near some online player's anchor position, out of that player's sight.
 * ShifterDailySpawnState stores the roll and the pending day, and the pending day is cleared only
 * after a spawn succeeds. Players are tried in random order, and each needs a free, supported spot
 * within two blocks of the anchor that passes the hidden-and-distant check.
 */
package lorvalin.compoundv.shifter;

import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.mob.MobPowerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1299;
import net.minecraft.class_1576;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_3959;
import net.minecraft.class_4048;
import net.minecraft.server.MinecraftServer;

/** Rolls and runs the daily Shifter husk spawn event. */
public final class ShifterDailySpawnManager {
    /**
     * method_43048(30) == 0 gives a 1-in-30 chance per day.
     */
    static final int EVENT_ODDS = 30;
    private static final long TICKS_PER_DAY = 24_000L;
    static final double MINIMUM_PLAYER_DISTANCE = 10.0D;
    private static final double MAXIMUM_VISIBILITY_DISTANCE = 128.0D;
    /**
     * A dot product above 0.5 means the target lies less than 60 degrees from the look direction.
     */
    private static final double LOOK_CONE_DOT = 0.5D;
    /**
     * Stops repeated register calls from adding the tick handler more than once.
     */
    private static boolean registered;

    private ShifterDailySpawnManager() {}

    public static void register() {
        if (registered) return;
        registered = true;
        ServerTickEvents.END_SERVER_TICK.register(ShifterDailySpawnManager::tick);
    }

    private static void tick(MinecraftServer server) {
        class_3218 overworld = server.method_30002();
        // Check for a pending spawn once per second.
        if (overworld == null || overworld.method_8510() % 20L != 0L) return;

        // Example: a time of 47999 gives day 1. If the time is set back, needsRoll stays false
        // until the day passes the last rolled one.
        long day = Math.floorDiv(overworld.method_8532(), TICKS_PER_DAY);
        ShifterDailySpawnState state = ShifterDailySpawnState.get(server);
        // A failed roll for a new day clears any earlier pending spawn, and isPending only matches
        // the current day, so an unspawned husk expires at day change.
        if (state.needsRoll(day)) {
            state.recordRoll(day, overworld.field_9229.method_43048(EVENT_ODDS) == 0);
        }
        if (!state.isPending(day)) return;

        // On failure the pending day stays, so the attempt repeats on the next one-second check.
        if (trySpawn(server)) state.completePending();
    }

    private static boolean trySpawn(MinecraftServer server) {
        // Copied before shuffling so the server's own player list isn't reordered.
        List<class_3222> players = new ArrayList<>(server.method_3760().method_14571());
        Collections.shuffle(players);
        for (class_3222 player : players) {
            SpawnCandidate candidate = candidate(server, player);
            if (candidate != null && spawn(candidate)) return true;
        }
        return false;
    }

    private static SpawnCandidate candidate(MinecraftServer server, class_3222 player) {
        // Players who are dead or for whom method_7325 is true are skipped.
        if (player == null || !player.method_5805() || player.method_7325()) return null;
        class_2338 anchor = player.method_26280();
        if (anchor == null) return null;
        class_3218 world = server.method_3847(player.method_26281());
        if (world == null || !world.method_8621().method_11952(anchor)) return null;
        class_243 position = findSpawnPosition(world, anchor);
        return position != null && isHiddenAndDistant(player, world, position)
                ? new SpawnCandidate(world, position) : null;
    }

    /**
     * Tries radius 0 first, then the ring at radius 1 and then at radius 2, and for each radius
     * the vertical offsets in the order 1, 0, 2, -1. Only cells whose larger horizontal offset
     * equals the radius are tried, so radius 1 gives 8 cells and radius 2 gives 16. A cell is
     * taken if the husk's box there has no collision, method_22345 is false for the box, and the
     * block below has a non-empty collision shape.
     */
    private static class_243 findSpawnPosition(class_3218 world, class_2338 anchor) {
        int[] verticalOffsets = {1, 0, 2, -1};
        class_4048 dimensions = class_1299.field_6071.method_18386();
        for (int radius = 0; radius <= 2; radius++) {
            for (int yOffset : verticalOffsets) {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        if (radius > 0 && Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                        class_2338 feet = anchor.method_10069(x, yOffset, z);
                        if (!world.method_8621().method_11952(feet)) continue;
                        world.method_22350(feet);
                        class_243 position = class_243.method_24955(feet);
                        // Shrinking the box slightly keeps mere contact with neighbouring blocks
                        // from counting as a collision.
                        class_238 box = dimensions.method_30757(position).method_1011(0.0001D);
                        if (!world.method_8587(null, box) || world.method_22345(box)) continue;
                        class_2338 support = feet.method_10074();
                        if (world.method_8320(support).method_26220(world, support).method_1110()) continue;
                        return position;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Counts as hidden when the player is in another world, is more than 128 blocks away, or looks
     * more than 60 degrees away. Otherwise a raycast runs from the eye to the husk's mid-height
     * and must hit something. A player closer than 10 blocks always rejects the spot.
     */
    private static boolean isHiddenAndDistant(class_3222 player, class_3218 spawnWorld,
                                              class_243 spawnPosition) {
        if (player.method_51469() != spawnWorld) return true;
        if (!isAtLeastMinimumDistance(player.method_19538(), spawnPosition)) return false;
        // Beyond the visibility distance the spawn point counts as hidden without a raycast.
        if (player.method_19538().method_1025(spawnPosition)
                > MAXIMUM_VISIBILITY_DISTANCE * MAXIMUM_VISIBILITY_DISTANCE) return true;
        class_243 target = spawnPosition.method_1031(0.0D,
                class_1299.field_6071.method_17686() * 0.5D, 0.0D);
        if (!withinViewCone(player.method_33571(), player.method_5828(1.0F), target)) return true;
        class_239 hit = spawnWorld.method_17742(new class_3959(player.method_33571(), target,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
        // Hidden when the raycast result type is anything other than field_1333.
        return hit.method_17783() != class_239.class_240.field_1333;
    }

    /** True when the squared distance is at least the squared minimum player distance. */
    static boolean isAtLeastMinimumDistance(class_243 playerPosition, class_243 spawnPosition) {
        return playerPosition.method_1025(spawnPosition)
                >= MINIMUM_PLAYER_DISTANCE * MINIMUM_PLAYER_DISTANCE;
    }

    /**
     * A target within about 0.0001 of the eye counts as in view. Example: straight ahead gives a
     * dot of 1, which is inside, while 90 degrees to the side gives 0, which is outside.
     */
    static boolean withinViewCone(class_243 eyePosition, class_243 lookDirection, class_243 target) {
        class_243 direction = target.method_1020(eyePosition);
        if (direction.method_1027() < 1.0E-8D) return true;
        return lookDirection.method_1029().method_1026(direction.method_1029()) > LOOK_CONE_DOT;
    }

    /**
     * Gives the husk a random yaw from 0 to 360 and runs method_5943 with the world's value for
     * its position. It removes any mob powers before granting THE_SHIFTER, and a failed grant or
     * failed add to the world returns false so trySpawn moves on to the next player.
     */
    private static boolean spawn(SpawnCandidate candidate) {
        class_1576 husk = class_1299.field_6071.method_5883(candidate.world());
        if (husk == null) return false;
        class_243 position = candidate.position();
        husk.method_5808(position.field_1352, position.field_1351, position.field_1350,
                candidate.world().field_9229.method_43057() * 360.0F, 0.0F);
        husk.method_5943(candidate.world(), candidate.world().method_8404(husk.method_24515()),
                class_3730.field_16467, null, null);
        MobPowerManager.revokeAll(husk);
        if (!MobPowerManager.grant(husk, ModPowers.THE_SHIFTER)) return false;
        husk.method_5971();
        return candidate.world().method_8649(husk);
    }

    /**
     * Pairs the world and the position chosen for one player.
     */
    private record SpawnCandidate(class_3218 world, class_243 position) {}
}
