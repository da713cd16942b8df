/*
 * Captures any class_1309 for one afterimage frame at a chosen position. Velocity, ground state
 * and equipment are read from the entity directly, most pose values come from a single
 * SandevistanClient.renderSample call at tickDelta, and renderer-specific and animation state come
 * from their own capture methods. Unlike AfterimageSnapshot, it also keeps the previous limb
 * speed, hand swing and leaning pitch, and it has no cape, elytra, model part or arm fields.
 * Color, opacity and createdAt are stored as given.
 */
package lorvalin.compoundv.client.speed;

import java.util.EnumMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_4050;

/**
 * Complete client-value capture for one living entity's Sandevistan frame.
 */
@Environment(EnvType.CLIENT)
record MobAfterimageSnapshot(
        class_243 position,
        class_243 velocity,
        float yaw,
        float bodyYaw,
        float headYaw,
        float pitch,
        class_4050 pose,
        float animationAge,
        float limbPosition,
        float limbSpeed,
        float handSwingProgress,
        float leaningPitch,
        boolean handSwinging,
        boolean sneaking,
        boolean sprinting,
        boolean swimming,
        boolean onGround,
        boolean usingItem,
        class_1268 activeHand,
        int itemUseTimeLeft,
        float previousLimbSpeed,
        float previousHandSwingProgress,
        float previousLeaningPitch,
        MobRendererSpecificStateSnapshot rendererSpecificState,
        MobAnimationStateSnapshot animationStates,
        Map<class_1304, class_1799> equipment,
        int color,
        float opacity,
        float createdAt)
{
    static MobAfterimageSnapshot capture(
            class_1309 entity,
            class_243 position,
            int color,
            float opacity,
            float createdAt,
            float tickDelta)
    {
        // Every sampled angle, limb and flag value below is read from this one sample rather than
        // from the entity.
        SandevistanClient.RenderSample sample = SandevistanClient.renderSample(entity, tickDelta);
        // One entry per slot, taken through method_7972, then turned into an unmodifiable map by
        // Map.copyOf.
        EnumMap<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
        for (class_1304 slot : class_1304.values())
        {
            equipment.put(slot, entity.method_6118(slot).method_7972());
        }
        return new MobAfterimageSnapshot(
                position,
                entity.method_18798(),
                sample.yaw(),
                sample.bodyYaw(),
                sample.headYaw(),
                sample.pitch(),
                sample.pose(),
                sample.animationAge(),
                sample.limbPosition(),
                sample.limbSpeed(),
                sample.handSwingProgress(),
                sample.leaningPitch(),
                sample.handSwinging(),
                sample.sneaking(),
                sample.sprinting(),
                sample.swimming(),
                entity.method_24828(),
                sample.usingItem(),
                sample.activeHand(),
                sample.itemUseTimeLeft(),
                sample.previousLimbSpeed(),
                sample.previousHandSwingProgress(),
                sample.previousLeaningPitch(),
                MobRendererSpecificStateSnapshot.capture(entity),
                MobAnimationStateSnapshot.capture(entity),
                Map.copyOf(equipment),
                color,
                opacity,
                createdAt);
    }

    /**
     * Returns animationAge minus its whole part; for example, 12.75 gives 0.75.
     */
    float renderTickDelta()
    {
        return animationAge - class_3532.method_15375(animationAge);
    }
}
