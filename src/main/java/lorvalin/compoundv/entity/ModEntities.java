/*
 * Builds and registers ten entity types in static fields, each with a fixed square hitbox, a
 * tracking range and an update rate. All ten use the same spawn group. Registration runs when the
 * class is initialized, so the first access to any field, to register(), or to the SoulOrbEntity
 * constructor that reads SOUL_ORB registers all of them. register() then attaches default
 * attributes to three of the types.
 */
package lorvalin.compoundv.entity;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.blood.BloodShardEntity;
import lorvalin.compoundv.blood.BloodTendrilEntity;
import lorvalin.compoundv.butcher.ButcherTentacleEntity;
import lorvalin.compoundv.butcher.ButcherTentacleHitboxEntity;
import lorvalin.compoundv.deep.DeepInkProjectileEntity;
import lorvalin.compoundv.dragon.EndCrystalAbilityProxyEntity;
import lorvalin.compoundv.goldenboy.GoldenBoyFireBlastEntity;
import lorvalin.compoundv.granite.GraniteHomingShotEntity;
import lorvalin.compoundv.strength.GrabbedBlockEntity;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_2378;
import net.minecraft.class_4048;
import net.minecraft.class_7923;

public final class ModEntities {
    /**
     * Box of 0.39, tracked to 96 blocks and synced every tick; its attributes are attached in
     * register().
     */
    public static final class_1299<ButcherTentacleEntity> BUTCHER_TENTACLE = class_2378.method_10230(
        class_7923.field_41177,
        TheBoysMod.id("butcher_tentacle"),
        FabricEntityTypeBuilder.create(class_1311.field_17715, ButcherTentacleEntity::new)
            .dimensions(class_4048.method_18385(0.39F, 0.39F))
            .trackRangeBlocks(96)
            .trackedUpdateRate(1)
            .build()
    );

    /**
     * Smaller 0.25 box with the same 96-block range as the tentacle; no attributes are registered
     * for it.
     */
    public static final class_1299<ButcherTentacleHitboxEntity> BUTCHER_TENTACLE_HITBOX = class_2378.method_10230(
        class_7923.field_41177,
        TheBoysMod.id("butcher_tentacle_hitbox"),
        FabricEntityTypeBuilder.create(class_1311.field_17715, ButcherTentacleHitboxEntity::new)
            .dimensions(class_4048.method_18385(0.25F, 0.25F))
            .trackRangeBlocks(96)
            .trackedUpdateRate(1)
            .build()
    );

    /**
     * The explicit type argument fixes the builder to SoulOrbEntity; this type has the shortest
     * tracking range, 64 blocks, shared with DEEP_INK and END_CRYSTAL_ABILITY_PROXY.
     */
    public static final class_1299<SoulOrbEntity> SOUL_ORB = class_2378.method_10230(
        class_7923.field_41177,
        TheBoysMod.id("soul_orb"),
        FabricEntityTypeBuilder.<SoulOrbEntity>create(class_1311.field_17715, SoulOrbEntity::new)
            .dimensions(class_4048.method_18385(0.25F, 0.25F))
            .trackRangeBlocks(64)
            .trackedUpdateRate(1)
            .build()
    );

    /**
     * Its attributes come from BloodTendrilEntity in register().
     */
    public static final class_1299<BloodTendrilEntity> BLOOD_TENDRIL = class_2378.method_10230(
        class_7923.field_41177,
        TheBoysMod.id("blood_tendril"),
        FabricEntityTypeBuilder.create(class_1311.field_17715, BloodTendrilEntity::new)
            .dimensions(class_4048.method_18385(0.28F, 0.28F))
            .trackRangeBlocks(96)
            .trackedUpdateRate(1)
            .build()
    );

    /**
     * Tracked out to 128 blocks, further than the tendril.
     */
    public static final class_1299<BloodShardEntity> BLOOD_SHARD = class_2378.method_10230(
        class_7923.field_41177,
        TheBoysMod.id("blood_shard"),
        FabricEntityTypeBuilder.create(class_1311.field_17715, BloodShardEntity::new)
            .dimensions(class_4048.method_18385(0.32F, 0.32F))
            .trackRangeBlocks(128)
            .trackedUpdateRate(1)
            .build()
    );

    /**
     * At 192 blocks, this has the widest tracking range of the ten types.
     */
    public static final class_1299<GraniteHomingShotEntity> GRANITE_HOMING_SHOT = class_2378.method_10230(
        class_7923.field_41177,
        TheBoysMod.id("granite_homing_shot"),
        FabricEntityTypeBuilder.create(class_1311.field_17715, GraniteHomingShotEntity::new)
            .dimensions(class_4048.method_18385(0.34F, 0.34F))
            .trackRangeBlocks(192)
            .trackedUpdateRate(1)
            .build()
    );

    /**
     * Same 0.25 box and 64-block range as the soul orb, written as a single chained line.
     */
    public static final class_1299<DeepInkProjectileEntity> DEEP_INK = class_2378.method_10230(
        class_7923.field_41177,
        TheBoysMod.id("deep_ink"),
        FabricEntityTypeBuilder.create(class_1311.field_17715, DeepInkProjectileEntity::new)
            .dimensions(class_4048.method_18385(0.25F, 0.25F)).trackRangeBlocks(64).trackedUpdateRate(1).build()
    );

    /**
     * A 0.9 box, much larger than the other projectile types.
     */
    public static final class_1299<GoldenBoyFireBlastEntity> GOLDEN_BOY_FIRE_BLAST = class_2378.method_10230(
        class_7923.field_41177,
        TheBoysMod.id("golden_boy_fire_blast"),
        FabricEntityTypeBuilder.create(class_1311.field_17715, GoldenBoyFireBlastEntity::new)
            .dimensions(class_4048.method_18385(0.9F, 0.9F)).trackRangeBlocks(128).trackedUpdateRate(1).build()
    );

    /**
     * A full one-block box, tracked to 160 blocks.
     */
    public static final class_1299<GrabbedBlockEntity> GRABBED_BLOCK = class_2378.method_10230(
        class_7923.field_41177,
        TheBoysMod.id("grabbed_block"),
        FabricEntityTypeBuilder.<GrabbedBlockEntity>create(class_1311.field_17715, GrabbedBlockEntity::new)
            .dimensions(class_4048.method_18385(1.0F, 1.0F)).trackRangeBlocks(160).trackedUpdateRate(1).build()
    );

    /**
     * The only type that syncs every 20 ticks instead of every tick, and the one with the largest
     * box, 2.0.
     */
    public static final class_1299<EndCrystalAbilityProxyEntity> END_CRYSTAL_ABILITY_PROXY = class_2378.method_10230(
        class_7923.field_41177,
        TheBoysMod.id("end_crystal_ability_proxy"),
        FabricEntityTypeBuilder.<EndCrystalAbilityProxyEntity>create(class_1311.field_17715, EndCrystalAbilityProxyEntity::new)
            .dimensions(class_4048.method_18385(2.0F, 2.0F))
            .trackRangeBlocks(64)
            .trackedUpdateRate(20)
            .build()
    );

    private ModEntities() {
    }

    public static void register() {
        FabricDefaultAttributeRegistry.register(BUTCHER_TENTACLE, ButcherTentacleEntity.createTentacleAttributes());
        FabricDefaultAttributeRegistry.register(BLOOD_TENDRIL, BloodTendrilEntity.createAttributes());
        // Uses the generic living-entity attribute set rather than a custom one.
        FabricDefaultAttributeRegistry.register(END_CRYSTAL_ABILITY_PROXY, class_1309.method_26827());
    }
}
