// Stand-in for the game's ScreenHandler (Minecraft 1.20.1, intermediary name class_1703).
package net.minecraft;

public abstract class class_1703 {
    protected class_1703() {}
    public class_1703(class_3917 arg0, int arg1) {}
    public void method_7623() {  }
}
