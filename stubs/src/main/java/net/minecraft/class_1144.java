// Stand-in for the game's SoundManager (Minecraft 1.20.1, intermediary name class_1144).
package net.minecraft;

public class class_1144 {
    protected class_1144() {}
    public void method_4870(class_1113 arg0) {  }
    public void method_4873(class_1113 arg0) {  }
}
