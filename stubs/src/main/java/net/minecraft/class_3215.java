// Stand-in for the game's ServerChunkManager (Minecraft 1.20.1, intermediary name class_3215).
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The stand-in keeps every block in memory; what it holds are the blocks marked to be sent again to the players. */
public class class_3215 {
    private final Set<class_2338> pending = new LinkedHashSet<>();

    public class_3215() {}

    /** Marks the block to be sent to the world's players at the end of the tick, with its block entity's update. */
    public void method_14128(class_2338 pos) { pending.add(pos.method_10062()); }

    /** Sends a player who enters the world every block in it and its block entities' data, as the game's chunk data does. */
    void sendAll(class_3218 world, class_3244 player) {
        for (class_2338 pos : new java.util.ArrayList<>(world.blockPositions())) {
            player.method_14364(new class_2626(world, pos));
            class_2586 blockEntity = world.method_8321(pos);
            class_2596<class_2602> data = blockEntity == null ? null : blockEntity.method_38235();
            if (data != null) player.method_14364(data);
        }
    }

    /** Sends each marked block to the players, as the game's chunk holders flush their changes. */
    void sendUpdates(class_3218 world, List<class_3244> players) {
        for (class_2338 pos : pending) {
            class_2626 block = new class_2626(world, pos);
            class_2586 blockEntity = world.method_8321(pos);
            class_2596<class_2602> data = blockEntity == null ? null : blockEntity.method_38235();
            for (class_3244 player : players) {
                player.method_14364(block);
                if (data != null) player.method_14364(data);
            }
        }
        pending.clear();
    }
}
