// Stand-in for the game's WorldAccess (Minecraft 1.20.1, intermediary name class_1936).
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public interface class_1936 extends class_1924, class_4538, class_1945, class_3746 {
    void method_39279(class_2338 pos, class_2248 block, int delay);
    class_1267 method_8407();
    class_5819 method_8409();
    MinecraftServer method_8503();
    void method_8408(class_2338 pos, class_2248 block);

    default void method_20290(int eventId, class_2338 pos, int data) {}
    default void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) {}
    default void method_8406(class_2394 parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {}
    /**
     * The game passes time of day, and chunk inhabited time and moon size.
     */
    default class_1266 method_8404(class_2338 pos) { return new class_1266(method_8407(), 0L, 0L, 1.0F); }
}
