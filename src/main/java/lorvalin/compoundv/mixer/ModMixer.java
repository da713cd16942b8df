/*
 * Registers the mixer block, its item and its block entity type under the same mixer identifier
 * when the class loads. They are registered in that order because both the item and the block
 * entity type take BLOCK. register() installs a block-break hook that cancels breaking a mixer
 * whose block entity reports batchLocked(). The item adds only a wrapped description tooltip.
 */
package lorvalin.compoundv.mixer;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.item.TooltipUtil;

import java.util.List;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2591;
import net.minecraft.class_4970;
import net.minecraft.class_7923;

public final class ModMixer {
    /**
     * The settings copy class_2246.field_10085, then apply method_9632(4.0F), method_22488, and a
     * predicate that returns true for every state, world and position.
     */
    public static final MixerBlock BLOCK = class_2378.method_10230(
            class_7923.field_41175,
            TheBoysMod.id("mixer"),
            new MixerBlock(class_4970.class_2251.method_9630(class_2246.field_10085).method_9632(4.0F).method_22488()
                    .method_26236((state, world, pos) -> true))
    );

    public static final class_1792 ITEM = class_2378.method_10230(
            class_7923.field_41178,
            TheBoysMod.id("mixer"),
            new MixerItem(BLOCK, new class_1792.class_1793())
    );

    public static final class_2591<MixerBlockEntity> BLOCK_ENTITY = class_2378.method_10230(
            class_7923.field_41181,
            TheBoysMod.id("mixer"),
            FabricBlockEntityTypeBuilder.create(MixerBlockEntity::new, BLOCK).build()
    );

    private ModMixer() {
    }

    /**
     * Returning false from the BEFORE callback cancels the break. Blocks without a
     * MixerBlockEntity, and mixers that are not batch-locked, break normally.
     */
    public static void register() {
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, blockEntity) ->
                !(blockEntity instanceof MixerBlockEntity mixer) || !mixer.batchLocked());
        TheBoysMod.LOGGER.info("Registering Compound V mixer.");
    }

    private static final class MixerItem extends class_1747 {
        private MixerItem(class_2248 block, class_1792.class_1793 settings) {
            super(block, settings);
        }

        @Override
        public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
            // super.method_7851 is not called, so the only tooltip lines added are the ones
            // TooltipUtil builds from this description key.
            TooltipUtil.addWrappedDescription(tooltip, "item.compoundv.mixer.description");
        }
    }

}
