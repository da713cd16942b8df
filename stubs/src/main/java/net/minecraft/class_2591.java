// Stand-in for the game's BlockEntityType (Minecraft 1.20.1, intermediary name class_2591).
package net.minecraft;

import java.util.Set;

public class class_2591<T extends class_2586> {
    static final class_2591<class_2595> CHEST = register("chest", class_2595::new, class_2246.field_10034);
    static final class_2591<class_2597> CONDUIT = register("conduit", class_2597::new, class_2246.field_10502);
    static final class_2591<class_2580> BEACON = register("beacon", class_2580::new, class_2246.field_10327);
    /**
     * Registered with no blocks, whereas the game lists the barrel block here and every shulker
     * box block on the next line.
     */
    static final class_2591<class_3719> BARREL = register("barrel", class_3719::new);
    static final class_2591<class_2627> SHULKER_BOX = register("shulker_box", class_2627::new);
    static final class_2591<class_2589> BREWING_STAND = register("brewing_stand", class_2589::new, class_2246.field_10333);
    static final class_2591<HopperBlockEntity> HOPPER = register("hopper", HopperBlockEntity::new, class_2246.HOPPER);

    private final class_2591.class_5559<? extends T> factory;
    private final Set<class_2248> blocks;

    /** The third argument is the game's data fixer type, which the stand-in does not use. */
    public class_2591(class_2591.class_5559<? extends T> factory, Set<class_2248> blocks, Object type) {
        this.factory = factory;
        this.blocks = blocks;
    }

    private static <T extends class_2586> class_2591<T> register(String id, class_2591.class_5559<? extends T> factory, class_2248... blocks) {
        return class_2378.method_10230(class_7923.field_41181, new class_2960(id), new class_2591<T>(factory, Set.of(blocks), null));
    }

    public T method_11032(class_2338 pos, class_2680 state) { return factory.create(pos, state); }

    @FunctionalInterface
    public static interface class_5559<T extends class_2586> {
        T create(class_2338 pos, class_2680 state);
    }
}
