// Stand-in for the game's ChargingPlayerPhase (Minecraft 1.20.1, intermediary name class_1513).
package net.minecraft;

public class class_1513 implements class_1521 {
    protected class_1513() {}
    public void method_6840(class_243 arg0) {  }
}
