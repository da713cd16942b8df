/*
 * Turns blood events into visuals, either by calling BloodSpillManager directly or by sending a
 * compact packet to nearby players. The target-based helpers work out an origin and a particle
 * count from the entity's size and look direction. Shard assembly is the only helper here that
 * goes through send(), which builds one buffer for each player within 64 blocks of the origin.
 * Every packet from one send() call carries the same random seed.
 */
package lorvalin.compoundv.effect;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.blood.BloodSpillManager;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;

public final class PhysicalBloodEffects {
    public static final class_2960 EFFECT_PACKET = TheBoysMod.id("physical_blood_effect");
    /**
     * Squared distance, so the comparison in send() needs no square root.
     */
    private static final double TRACKING_DISTANCE_SQUARED = 64.0 * 64.0;

    private PhysicalBloodEffects() {
    }

    /**
     * massive gives 224 particles at strength 2.0, otherwise 96 at 1.0; the other overload caps
     * strength at 0.45, so in practice both cases get 0.45 and only the count differs.
     */
    public static void mouthJet(class_3218 world, class_1309 target, boolean massive) {
        mouthJet(world, target, massive ? 224 : 96, massive ? 2.0F : 1.0F);
    }

    public static void mouthJet(class_3218 world, class_1309 target, int particles, float strength) {
        // A near-zero look vector falls back to +Z, so the jet always has a direction.
        class_243 look = normalized(target.method_5828(1.0F), new class_243(0.0, 0.0, 1.0));
        // Starts at the eyes, moves forward 0.28 of width (at least 0.12) and drops 0.12 of height
        // (at most 0.28); a 0.6 by 1.8 body gives 0.168 forward and 0.216 down.
        class_243 origin = target.method_33571()
            .method_1019(look.method_1021(Math.max(0.12, target.method_17681() * 0.28)))
            .method_1031(0.0, -Math.min(0.28, target.method_17682() * 0.12), 0.0);
        BloodSpillManager.spawnMouthJet(world, origin, look, Math.min(strength, 0.45F), particles);
    }

    public static void goreBurst(class_3218 world, class_1309 target, boolean heavy) {
        // Width times height over 1.08, clamped to 0.65 to 3.0; a 0.6 by 1.8 body gives exactly
        // 1.0, so 320 particles, or 640 when heavy.
        double volume = class_3532.method_15350(target.method_17681() * target.method_17682() / 1.08, 0.65, 3.0);
        int particles = (int) Math.round((heavy ? 640.0 : 320.0) * volume);
        float strength = heavy ? 1.25F : 1.0F;
        BloodSpillManager.spawnBodyBurst(world, target.method_19538(), target.method_17681(), target.method_17682(), strength, particles);
    }

    public static void targetRupture(class_3218 world, class_1309 target) {
        BloodSpillManager.spawnBodyBurst(world, target.method_19538(), target.method_17681(), target.method_17682(), 1.0F, 72);
    }

    public static void tendrilShatter(class_3218 world, class_243 origin, class_243 target) {
        BloodSpillManager.spawnTendrilShatter(world, origin, target, 40);
    }

    public static void shardAssembly(class_3218 world, class_243 fragmentOrigin, class_243 shardCenter, int particles) {
        // A null caster is written to the packet as entity id -1.
        shardAssembly(world, null, fragmentOrigin, shardCenter, particles);
    }

    public static void shardAssembly(class_3218 world, class_1309 caster, class_243 fragmentOrigin, class_243 shardCenter, int particles) {
        // The direction slot carries the full offset from the fragment to the shard centre, not a
        // unit vector; radius and spread are zero.
        send(world, PhysicalBloodEffectType.SHARD_ASSEMBLY, caster, fragmentOrigin, shardCenter.method_1020(fragmentOrigin), 0.0F, 0.0F, 1.0F, particles);
    }

    public static void shardShatter(class_3218 world, class_243 origin) {
        BloodSpillManager.spawnShardShatter(world, origin, 13);
    }

    public static void send(
        class_3218 world,
        PhysicalBloodEffectType type,
        class_243 origin,
        class_243 direction,
        float radius,
        float spread,
        float strength,
        int particles
    ) {
        send(world, type, null, origin, direction, radius, spread, strength, particles);
    }

    public static void send(
        class_3218 world,
        PhysicalBloodEffectType type,
        class_1309 caster,
        class_243 origin,
        class_243 direction,
        float radius,
        float spread,
        float strength,
        int particles
    ) {
        // Zero or negative counts send nothing, and no seed is drawn.
        if (particles <= 0) {
            return;
        }
        // One seed is drawn before the loop, so every recipient of this call gets the same value.
        long seed = world.field_9229.method_43055();
        int casterEntityId = caster == null ? -1 : caster.method_5628();
        for (class_3222 player : world.method_18456()) {
            if (player.method_5707(origin) > TRACKING_DISTANCE_SQUARED) {
                continue;
            }
            // A new buffer is built for each player. The field order below is the packet layout:
            // type byte, caster int, origin, direction, radius, spread, strength, particle count,
            // seed.
            class_2540 buffer = PacketByteBufs.create();
            buffer.writeByte(type.ordinal());
            buffer.writeInt(casterEntityId);
            writeVec(buffer, origin);
            writeVec(buffer, direction);
            buffer.writeFloat(radius);
            buffer.writeFloat(spread);
            buffer.writeFloat(strength);
            buffer.method_10804(particles);
            buffer.writeLong(seed);
            ServerPlayNetworking.send(player, EFFECT_PACKET, buffer);
        }
    }

    private static class_243 normalized(class_243 value, class_243 fallback) {
        // A squared length under 1e-8 (a length under 1e-4) counts as zero, so a degenerate vector
        // is never normalized.
        return value.method_1027() < 1.0e-8 ? fallback : value.method_1029();
    }

    private static void writeVec(class_2540 buffer, class_243 value) {
        // Components are written in x, y, z order.
        buffer.writeDouble(value.field_1352);
        buffer.writeDouble(value.field_1351);
        buffer.writeDouble(value.field_1350);
    }
}
