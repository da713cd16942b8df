// Stand-in for the game's PersistentState (Minecraft 1.20.1, intermediary name class_18).
package net.minecraft;

public abstract class class_18 {
    private boolean dirty;

    public class_18() {}

    public abstract class_2487 method_75(class_2487 nbt);
    public void method_80() { method_78(true); }
    public void method_78(boolean dirty) { this.dirty = dirty; }
    public boolean method_79() { return dirty; }
}
