// Stand-in for the game's LightningEntity (Minecraft 1.20.1, intermediary name class_1538).
package net.minecraft;

public class class_1538 extends class_1297 {
    protected class_1538() {}
    public void method_29498(boolean arg0) {  }
}
