// Stand-in for the game's BeaconBlockEntity (Minecraft 1.20.1, intermediary name class_2580).
package net.minecraft;

public class class_2580 extends class_2586 {
    public class_2580(class_2338 pos, class_2680 state) { super(class_2591.BEACON, pos, state); }

    public static void method_16896(class_1937 world, class_2338 pos, class_2680 state, class_2580 blockEntity) {}
}
