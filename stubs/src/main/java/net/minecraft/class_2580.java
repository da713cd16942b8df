// Stand-in for the game's BeaconBlockEntity (Minecraft 1.20.1, intermediary name class_2580).
package net.minecraft;

public class class_2580 extends class_2586 {
    protected class_2580() {}
    public void method_16896(class_1937 arg0, class_2338 arg1, class_2680 arg2, class_2580 arg3) {  }
}
