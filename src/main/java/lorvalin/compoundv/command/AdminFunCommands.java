/*
 * Registers two commands, lobotomize and troll, each taking one player argument and requiring
 * permission level 2. lobotomize passes the target to SisterSageManager.forceLobotomy and reports
 * the outcome. troll first looks for a spot for a golem carrying the Shifter power near the
 * target's respawn point in its respawn world. Failing that, it searches rings around the player
 * for a spot outside their view or blocked from it. Every candidate block goes through
 * validGolemPosition, which checks height bounds, the world border, a free collision box without
 * fluid, and solid support below.
 */
package lorvalin.compoundv.command;

import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.mob.MobPowerManager;
import lorvalin.compoundv.sistersage.SisterSageManager;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_1299;
import net.minecraft.class_1439;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;
import net.minecraft.class_3959;
import net.minecraft.server.MinecraftServer;

public final class AdminFunCommands {
    private static final int REQUIRED_PERMISSION_LEVEL = 2;
    /**
     * Fallback ring radii, stepped by 2 from 12 to 28, giving nine rings: 12, 14, ..., 28.
     */
    private static final double MINIMUM_FALLBACK_DISTANCE = 12.0;
    private static final double MAXIMUM_FALLBACK_DISTANCE = 28.0;
    /**
     * A dot product above 0.35 between the look direction and the direction to the spot counts as
     * in view, about a 69.5 degree half-angle.
     */
    private static final double VIEW_CONE_DOT = 0.35;
    /**
     * Ordered by distance from one block above the anchor: +1, 0, +2, -1, +3, -2, +4.
     */
    private static final int[] VERTICAL_OFFSETS = {1, 0, 2, -1, 3, -2, 4};

    private AdminFunCommands() {
    }

    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            dispatcher.register(class_2170.method_9247("lobotomize")
                    .requires(source -> source.method_9259(REQUIRED_PERMISSION_LEVEL))
                    .then(class_2170.method_9244("player", class_2186.method_9305())
                            .executes(context -> lobotomize(
                                    context.getSource(),
                                    class_2186.method_9315(context, "player")))));

            dispatcher.register(class_2170.method_9247("troll")
                    .requires(source -> source.method_9259(REQUIRED_PERMISSION_LEVEL))
                    .then(class_2170.method_9244("player", class_2186.method_9305())
                            .executes(context -> troll(
                                    context.getSource(),
                                    class_2186.method_9315(context, "player")))));
        });
    }

    /**
     * Returns the command result: 1 when forceLobotomy succeeds, 0 with an error message
     * otherwise.
     */
    private static int lobotomize(class_2168 source, class_3222 target) {
        if (!SisterSageManager.forceLobotomy(target)) {
            source.method_9213(class_2561.method_43470("Could not lobotomize " + target.method_7334().getName() + "."));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470("Lobotomized "
                + target.method_7334().getName() + "."), true);
        return 1;
    }

    private static int troll(class_2168 source, class_3222 target) {
        // A null location and a failed spawn both end in the same error message and a result of 0.
        SpawnLocation location = trollLocation(source.method_9211(), target);
        if (location == null || !spawnShifterGolem(location)) {
            source.method_9213(class_2561.method_43470("Could not find a hidden safe location for the Shifter golem."));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470("A Shifter golem is waiting for "
                + target.method_7334().getName() + "."), true);
        return 1;
    }

    private static SpawnLocation trollLocation(MinecraftServer server, class_3222 target)  {
        // When no respawn point is set, only the fallback search near the player runs.
        class_2338 spawnPoint = target.method_26280();
        if (spawnPoint != null) {
            // The respawn world is looked up from the target's respawn dimension, so the golem can
            // appear in a different world than the one the player is in.
            class_3218 spawnWorld = server.method_3847(target.method_26281());
            class_243 spawnPosition = findNearAnchor(spawnWorld, spawnPoint, 3);
            if (spawnPosition != null) {
                return new SpawnLocation(spawnWorld, spawnPosition);
            }
        }
        class_3218 world = target.method_51469();
        class_243 fallback = findHiddenNearPlayer(world, target);
        return fallback == null ? null : new SpawnLocation(world, fallback);
    }

    private static class_243 findNearAnchor(class_3218 world, class_2338 anchor, int maximumRadius) {
        if (world == null || anchor == null || !world.method_8621().method_11952(anchor)) {
            return null;
        }
        // Radius 0 tests only the anchor column, and each larger radius tests only the square ring
        // at that Chebyshev distance. All seven vertical offsets are tried on a ring before the
        // radius grows. Example: radius 1 checks the 8 blocks around the centre at offset +1, then
        // those same 8 at offset 0, and so on.
        for (int radius = 0; radius <= maximumRadius; radius++) {
            for (int yOffset : VERTICAL_OFFSETS) {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        if (radius > 0 && Math.max(Math.abs(x), Math.abs(z)) != radius) {
                            continue;
                        }
                        class_243 candidate = validGolemPosition(world, anchor.method_10069(x, yOffset, z));
                        if (candidate != null) {
                            return candidate;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static class_243 findHiddenNearPlayer(class_3218 world, class_3222 player) {
        class_243 look = player.method_5828(1.0F);
        // Adding pi to the angle of the look vector's horizontal part makes step 0 point directly
        // behind the player. Later steps rotate by 30 degrees through all 12 directions.
        double baseAngle = Math.atan2(look.field_1350, look.field_1352) + Math.PI;
        for (double radius = MINIMUM_FALLBACK_DISTANCE; radius <= MAXIMUM_FALLBACK_DISTANCE; radius += 2.0) {
            for (int step = 0; step < 12; step++) {
                double angle = baseAngle + step * Math.PI / 6.0;
                int x = (int) Math.floor(player.method_23317() + Math.cos(angle) * radius);
                int z = (int) Math.floor(player.method_23321() + Math.sin(angle) * radius);
                // Scans each column from five blocks above the player's block Y down to eight
                // below, and takes the first valid spot that is also hidden.
                for (int y = player.method_31478() + 5; y >= player.method_31478() - 8; y--) {
                    class_243 candidate = validGolemPosition(world, new class_2338(x, y, z));
                    if (candidate != null && isOutOfSight(player, candidate)) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    private static class_243 validGolemPosition(class_3218 world, class_2338 feet) {
        // Rejects feet outside the world's vertical bounds, with a three-block margin at the top,
        // and feet outside the world border.
        if (world == null || feet.method_10264() <= world.method_31607() || feet.method_10264() >= world.method_31600() - 3
                || !world.method_8621().method_11952(feet)) {
            return null;
        }
        world.method_22350(feet);
        class_243 position = class_243.method_24955(feet);
        var dimensions = class_1299.field_6147.method_18386();
        // The golem's collision box at this position is shrunk by 1.0E-4 on each side, so faces
        // that only touch neighbouring blocks are not counted as collisions.
        class_238 box = dimensions.method_30757(position).method_1011(1.0E-4);
        if (!world.method_8587(null, box) || world.method_22345(box)) {
            return null;
        }
        class_2338 support = feet.method_10074();
        // The block below must have a non-empty collision shape, so the golem stands on something
        // instead of falling.
        if (world.method_8320(support).method_26220(world, support).method_1110()) {
            return null;
        }
        return position;
    }

    private static boolean isOutOfSight(class_3222 player, class_243 position) {
        // Aims at half the golem's height above its feet and measures from the player's eye
        // position.
        class_243 target = position.method_1031(0.0, class_1299.field_6147.method_17686() * 0.5, 0.0);
        class_243 direction = target.method_1020(player.method_33571());
        // A near-zero vector cannot be normalized, so such a spot is treated as visible.
        if (direction.method_1027() < 1.0E-8) {
            return false;
        }
        // Outside the view cone counts as hidden; inside it, something must block the line of sight.
        if (player.method_5828(1.0F).method_1029().method_1026(direction.method_1029()) <= VIEW_CONE_DOT) {
            return true;
        }
        // Casts a ray from the eye to the target; any hit type other than a miss means something
        // blocks the line of sight.
        class_239 hit = player.method_51469().method_17742(new class_3959(
                player.method_33571(), target,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, player));
        return hit.method_17783() != class_239.class_240.field_1333;
    }

    private static boolean spawnShifterGolem(SpawnLocation location) {
        class_1439 golem = class_1299.field_6147.method_5883(location.world());
        // A null entity aborts the spawn, and the command reports failure.
        if (golem == null) {
            return false;
        }
        class_243 position = location.position();
        // Random yaw between 0 and 360 degrees, with zero pitch.
        golem.method_5808(
                position.field_1352,
                position.field_1351,
                position.field_1350,
                location.world().field_9229.method_43057() * 360.0F,
                0.0F);
        golem.method_5943(
                location.world(),
                location.world().method_8404(golem.method_24515()),
                class_3730.field_16462,
                null,
                null);
        // Existing mob powers are cleared first so the golem ends up with only the Shifter power;
        // if the grant fails, the golem is never added to the world.
        MobPowerManager.revokeAll(golem);
        if (!MobPowerManager.grant(golem, ModPowers.THE_SHIFTER)) {
            return false;
        }
        golem.method_5971();
        // The troll command succeeds only if the world accepts the entity.
        return location.world().method_8649(golem);
    }

    /**
     * Keeps the chosen world with the position, because the respawn search can pick a different
     * world from the player's current one.
     */
    private record SpawnLocation(class_3218 world, class_243 position) {
    }
}
