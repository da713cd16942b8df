// Stand-in for Fabric API's FabricBlockEntityTypeBuilder: builds a block entity type from its factory and blocks.
package net.fabricmc.fabric.api.object.builder.v1.block.entity;

import java.util.Set;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;

public final class FabricBlockEntityTypeBuilder<T extends class_2586> {
    private final Factory<? extends T> factory;
    private final Set<class_2248> blocks;

    private FabricBlockEntityTypeBuilder(Factory<? extends T> factory, Set<class_2248> blocks) {
        this.factory = factory;
        this.blocks = blocks;
    }

    public static <T extends class_2586> FabricBlockEntityTypeBuilder<T> create(Factory<? extends T> factory, class_2248... blocks) {
        return new FabricBlockEntityTypeBuilder<>(factory, Set.of(blocks));
    }

    /** The type keeps the factory; no data fixer type is attached. */
    public class_2591<T> build() {
        return new class_2591<>(factory, blocks, null);
    }

    @FunctionalInterface
    public interface Factory<T extends class_2586> extends class_2591.class_5559<T> {
        T create(class_2338 pos, class_2680 state);
    }
}
