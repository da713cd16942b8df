// Stand-in for the game's WorldView (Minecraft 1.20.1, intermediary name class_4538).
package net.minecraft;

public interface class_4538 extends class_1920, class_1941, class_8235, class_5539 {
    class_6880<class_1959> method_23753(class_2338 pos);
    class_5455 method_30349();
    boolean method_8608();
    int method_8624(class_2902.class_2903 heightmap, int x, int z);

    /**
     * Null in this stub, while the game gets the chunk at the position's chunk coordinates.
     */
    default class_2791 method_22350(class_2338 pos) { return null; }
    default boolean method_8393(int chunkX, int chunkZ) { return true; }
    default boolean method_22340(class_2338 pos) { return method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4); }
    default boolean method_22347(class_2338 pos) { return method_8320(pos).method_26215(); }
    default boolean method_22345(class_238 box) {
        for (class_2338 pos : class_2338.method_10094(class_3532.method_15357(box.field_1323), class_3532.method_15357(box.field_1322), class_3532.method_15357(box.field_1321),
                class_3532.method_15384(box.field_1320) - 1, class_3532.method_15384(box.field_1325) - 1, class_3532.method_15384(box.field_1324) - 1)) {
            if (!method_8316(pos).method_15769()) return true;
        }
        return false;
    }
    default class_2338 method_8598(class_2902.class_2903 heightmap, class_2338 pos) {
        return new class_2338(pos.method_10263(), method_8624(heightmap, pos.method_10263(), pos.method_10260()), pos.method_10260());
    }
}
