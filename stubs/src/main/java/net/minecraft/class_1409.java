// Stand-in for the game's MobNavigation (Minecraft 1.20.1, intermediary name class_1409).
package net.minecraft;

public class class_1409 extends class_1408 {
    protected class_1409() {}
    public void method_35139(boolean arg0) {  }
    public void method_6363(boolean arg0) {  }
}
