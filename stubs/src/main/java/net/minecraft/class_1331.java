// Stand-in for the game's FlightMoveControl (Minecraft 1.20.1, intermediary name class_1331).
package net.minecraft;

public class class_1331 extends class_1335 {
    protected class_1331() {}
    public class_1331(class_1308 arg0, int arg1, boolean arg2) {}
}
