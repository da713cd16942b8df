/*
 * Defines the mixer as a horizontally facing block that keeps its state in a MixerBlockEntity and
 * forwards world events to it. Placement, rotation and mirroring only touch the FACING property.
 * Right-clicks with relevant items, item entities landing inside, and redstone changes each reach
 * the block entity, which runs the mixing on server ticks. Contents are dropped only when the
 * block turns into a different block.
 */
package lorvalin.compoundv.mixer;

import lorvalin.compoundv.item.ModItems;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2350;
import net.minecraft.class_2383;
import net.minecraft.class_2415;
import net.minecraft.class_2464;
import net.minecraft.class_2470;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_2591;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2753;
import net.minecraft.class_2769;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

public final class MixerBlock extends class_2383 implements class_2343 {
    public static final class_2753 FACING = class_2383.field_11177;

    /**
     * Outline in sixteenths of a block; it reaches 19 high, so the outline pokes 3/16 above the
     * block space.
     */
    private static final class_265 SHAPE = class_2248.method_9541(0, 0, 0, 16, 19, 16);
    /**
     * Collision is a hollow basin: four 2x3x2 corner legs, a 1-thick floor at height 3 to 4, and
     * four 2-thick walls up to height 12. The inside stays open so thrown items can fall onto the
     * floor.
     */
    private static final class_265 COLLISION_SHAPE = class_259.method_17786(
            class_2248.method_9541(0, 0, 0, 2, 3, 2),
            class_2248.method_9541(14, 0, 0, 16, 3, 2),
            class_2248.method_9541(0, 0, 14, 2, 3, 16),
            class_2248.method_9541(14, 0, 14, 16, 3, 16),
            class_2248.method_9541(0, 3, 0, 16, 4, 16),
            class_2248.method_9541(0, 4, 0, 16, 12, 2),
            class_2248.method_9541(0, 4, 14, 16, 12, 16),
            class_2248.method_9541(0, 4, 2, 2, 12, 14),
            class_2248.method_9541(14, 4, 2, 16, 12, 14)
    );

    public MixerBlock(class_4970.class_2251 settings) {
        super(settings);
        // FACING starts at north until placement overrides it.
        method_9590(method_9595().method_11664().method_11657(FACING, class_2350.field_11043));
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        // Faces the opposite of the placer's horizontal look direction, so the front points back
        // at the player.
        return method_9564().method_11657(FACING, context.method_8042().method_10153());
    }

    @Override
    public class_2680 method_9598(class_2680 state, class_2470 rotation) {
        return state.method_11657(FACING, rotation.method_10503(state.method_11654(FACING)));
    }

    @Override
    public class_2680 method_9569(class_2680 state, class_2415 mirror) {
        return state.method_26186(mirror.method_10345(state.method_11654(FACING)));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(FACING);
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new MixerBlockEntity(pos, state);
    }

    @Override
    public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
        // Only the mixer's own block entity type gets a ticker; it is used on both client and
        // server, and tick() splits the work by side.
        return type == ModMixer.BLOCK_ENTITY ? (tickWorld, tickPos, tickState, blockEntity) ->
                MixerBlockEntity.tick(tickWorld, tickPos, tickState, (MixerBlockEntity) blockEntity) : null;
    }

    @Override
    public class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return SHAPE;
    }

    @Override
    public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return COLLISION_SHAPE;
    }

    @Override
    public class_265 method_25959(class_2680 state, class_1922 world, class_2338 pos) {
        // An empty culling shape means the block never hides the faces of its neighbours, which
        // suits the open basin.
        return class_259.method_1077();
    }

    @Override
    public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        // Returns pass when the block entity is missing or the held item is irrelevant, so normal
        // item use can go ahead.
        if (!(world.method_8321(pos) instanceof MixerBlockEntity mixer)) return class_1269.field_5811;
        class_1799 held = player.method_5998(hand);
        if (!isMixerInteraction(held)) return class_1269.field_5811;
        return mixer.interact(player, hand);
    }

    /**
     * Accepts an empty hand, a glass bottle, an empty syringe, or anything MixerRecipes treats as
     * a liquid or ingredient. Any other item gets no invalid-item message because the click never
     * reaches interact.
     */
    private static boolean isMixerInteraction(class_1799 stack) {
        return stack.method_7960()
                || stack.method_31574(class_1802.field_8469)
                || stack.method_31574(ModItems.EMPTY_SYRINGE)
                || MixerRecipes.isSupportedLiquid(stack)
                || MixerRecipes.isIngredient(stack);
    }

    @Override
    public void method_9548(class_2680 state, class_1937 world, class_2338 pos, class_1297 entity) {
        // Server only, and only item entities; pickup rules live in tryAcceptThrownIngredient.
        if (world.field_9236 || !(entity instanceof class_1542 item)) return;
        if (!(world.method_8321(pos) instanceof MixerBlockEntity mixer)) return;
        mixer.tryAcceptThrownIngredient(item);
    }

    @Override
    public void method_9612(class_2680 state, class_1937 world, class_2338 pos, class_2248 sourceBlock, class_2338 sourcePos, boolean notify) {
        if (world.field_9236) return;
        // Any neighbour change re-reads power; setRedstonePowered ignores calls that do not change
        // the stored state.
        if (world.method_8321(pos) instanceof MixerBlockEntity mixer) mixer.setRedstonePowered(world.method_49803(pos));
    }

    @Override
    public void method_9615(class_2680 state, class_1937 world, class_2338 pos, class_2680 oldState, boolean notify) {
        if (world.field_9236) return;
        // Reads power on placement as well, so a mixer placed next to an already powered source
        // counts as powered.
        if (world.method_8321(pos) instanceof MixerBlockEntity mixer) mixer.setRedstonePowered(world.method_49803(pos));
    }

    @Override
    public void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
        // A state change within the same block, such as a new FACING, keeps the contents; only a
        // real block swap drops them.
        if (!state.method_27852(newState.method_26204()) && world.method_8321(pos) instanceof MixerBlockEntity mixer) {
            mixer.dropContents();
        }

        super.method_9536(state, world, pos, newState, moved);
    }
}
