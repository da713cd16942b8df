/*
 * Spawns three layers of ground particles under an entity when the damage source is one of twelve
 * listed mod damage types. spawnIfPowerKill checks for a server world and a matching source, finds
 * the surface with groundBelow, and emits 20, 14 and 22 particles at rising heights. The spread of
 * each layer scales with the entity's width.
 */
package lorvalin.compoundv.effect;

import lorvalin.compoundv.damage.ModDamageTypes;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_3218;

public final class PowerKillAftermath {
    private PowerKillAftermath() {
    }

    public static void spawnIfPowerKill(class_1309 entity, class_1282 source) {
        // Returns early on the client or for any other source, because these particles are spawned
        // through the server world.
        if (!(entity.method_37908() instanceof class_3218 world) || !isSmolderingPowerKill(source)) {
            return;
        }
        class_2338 ground = groundBelow(entity);
        double x = entity.method_23317();
        // The 0.08 lift keeps the lowest layer just above the surface.
        double y = ground.method_10264() + 0.08;
        double z = entity.method_23321();
        // 0.45 of the width, with a floor of 0.35; a 0.6-wide entity gets 0.35 because 0.27 is
        // below the floor.
        double spread = Math.max(0.35, entity.method_17681() * 0.45);
        world.method_14199(class_2398.field_17430, x, y, z, 20, spread, 0.05, spread, 0.035);
        world.method_14199(class_2398.field_11204, x, y + 0.04, z, 14, spread * 0.8, 0.04, spread * 0.8, 0.025);
        world.method_14199(class_2398.field_11251, x, y + 0.12, z, 22, spread * 0.9, 0.08, spread * 0.9, 0.045);
    }

    private static boolean isSmolderingPowerKill(class_1282 source) {
        // Compares the source's damage type key against each listed type.
        return source.method_49708(ModDamageTypes.LASER_POINTER)
            || source.method_49708(ModDamageTypes.LASER_EYES)
            || source.method_49708(ModDamageTypes.HOMELANDER_FLIGHT_SLAM)
            || source.method_49708(ModDamageTypes.GRANITE_STANDARD)
            || source.method_49708(ModDamageTypes.GRANITE_BULLET)
            || source.method_49708(ModDamageTypes.GRANITE_CHARGED)
            || source.method_49708(ModDamageTypes.STARLIGHT_LIGHT_BURST)
            || source.method_49708(ModDamageTypes.STARLIGHT_CHARGED_FLASH)
            || source.method_49708(ModDamageTypes.STARLIGHT_FLIGHT_SLAM)
            || source.method_49708(ModDamageTypes.STORMFRONT_LIGHTNING)
            || source.method_49708(ModDamageTypes.SOLDIER_BOY)
            || source.method_49708(ModDamageTypes.SPEED_COLLISION);
    }

    private static class_2338 groundBelow(class_1309 entity) {
        class_2338 start = entity.method_24515();
        // Scans at most nine blocks (the start block and eight below it) and never goes below the
        // world's bottom.
        int bottomY = Math.max(entity.method_37908().method_31607(), start.method_10264() - 8);
        for (class_2338 pos = start; pos.method_10264() >= bottomY; pos = pos.method_10074()) {
            // The first non-air block counts as ground, and the block above it is returned; if the
            // entity's own block is solid, the result is the block above it.
            if (!entity.method_37908().method_8320(pos).method_26215()) {
                return pos.method_10084();
            }
        }
        // No solid block in range, so the particles use the entity's own block.
        return start;
    }
}
