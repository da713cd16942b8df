// Stand-in for the game's GameMenuScreen (Minecraft 1.20.1, intermediary name class_433).
package net.minecraft;

public class class_433 extends class_437 {
    protected class_433() {}
    public class_433(boolean arg0) {}
}
