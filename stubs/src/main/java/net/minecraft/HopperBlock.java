// Stand-in for the game's HopperBlock (Minecraft 1.20.1, yarn name net.minecraft.block.HopperBlock; its intermediary name is not in mc-names.tsv): a hopper facing down, its default state.
package net.minecraft;

public class HopperBlock extends class_2237 {
    public HopperBlock(class_4970.class_2251 settings) { super(settings); }

    @Override public class_2586 method_10123(class_2338 pos, class_2680 state) { return new HopperBlockEntity(pos, state); }
    @Override public class_2464 method_9604(class_2680 state) { return class_2464.field_11458; }

    @Override
    public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
        return world.field_9236 || type != class_2591.HOPPER ? null
                : (tickWorld, tickPos, tickState, blockEntity) -> HopperBlockEntity.serverTick(tickWorld, tickPos, tickState, (HopperBlockEntity) blockEntity);
    }
}
