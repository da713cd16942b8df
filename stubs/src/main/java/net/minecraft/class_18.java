// Stand-in for the game's PersistentState (Minecraft 1.20.1, intermediary name class_18).
package net.minecraft;

public abstract class class_18 {
    protected class_18() {}
    public class_2487 method_75(class_2487 arg0) { return null; }
    public void method_80() {  }
}
